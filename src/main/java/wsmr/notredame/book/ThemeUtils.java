package wsmr.notredame.book;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Colours that the theme gives. */
public class ThemeUtils {
    /** The resource id that the theme gives the attribute, 0 if none. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int resolveColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    /** Black on light colours, white on dark ones. */
    public static int getContrastColor(int color) {
        int luminance = 299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color);
        return luminance >= 128000 ? Color.BLACK : Color.WHITE;
    }

    /** The theme's window background colour; white when it is not a colour. */
    public static int getWindowColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? value.data : Color.WHITE;
    }
}
