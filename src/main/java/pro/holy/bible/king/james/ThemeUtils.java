package pro.holy.bible.king.james;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a screen's theme, for colouring the music controls like the
 * toolbar.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that a theme attribute (such as R.attr.toolbar_theme) points at; 0 if none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the style themeResId laid over its theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of a theme attribute (such as R.attr.colorPrimary); 0 if the theme has none. */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    /** The theme's primary text colour; black if it has none. */
    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour; the given colour if it has none. */
    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return resolveColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int resolveColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
