package wsmr.notredame.book;

import android.content.Context;

import java.util.Arrays;

/** Section labels (R.array.activity_000_labels, parallel to R.array.activity_000_classes). */
public class SectionLabels {
    /** The label of the section at index; "" when there is none (such as -1). */
    public static String getLabel(Context context, int index) {
        String[] labels = context.getResources().getStringArray(R.array.activity_000_labels);
        return index >= 0 && index < labels.length ? labels[index] : "";
    }

    /** Index of the context's class in activity_000_classes, -1 if absent. */
    public static int getThemeIndex(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(context.getClass().getSimpleName());
    }
}
