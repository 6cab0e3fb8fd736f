package wsmr.notredame.book;

public final class ObjectEquality {
    /** Null-safe equals: two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
