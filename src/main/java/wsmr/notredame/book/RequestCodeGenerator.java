package wsmr.notredame.book;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, seeded from the clock so they differ across runs too. */
public final class RequestCodeGenerator {
    private static final AtomicInteger last = new AtomicInteger((int) System.currentTimeMillis());

    /** A new request code each call. */
    public static int next() {
        return last.incrementAndGet();
    }
}
