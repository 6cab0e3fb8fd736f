package wsmr.notredame.book;

import android.content.Context;

/** Section labels (R.array.activity_000_labels, parallel to R.array.activity_000_classes). */
public class SectionLabels {
    /** The label of the section at index; "" when there is none (such as -1). */
    public static String getLabel(Context context, int index) {
        String[] labels = context.getResources().getStringArray(R.array.activity_000_labels);
        return index >= 0 && index < labels.length ? labels[index] : "";
    }

    /** Index of the context's class in activity_000_classes, -1 if absent. */
    public static int getThemeIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if ((context.getPackageName() + "." + classes[i]).equals(context.getClass().getName())) {
                return i;
            }
        }
        return -1;
    }
}
