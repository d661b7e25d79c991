package com.renmelin.muzicadepetrecere2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Toolbar colours from the theme the attribute {@code R.attr.toolbar_theme} points to.
 */
public class ThemeUtils {

    /**
     * @return the resource id the theme attribute points to, 0 if unset.
     */
    public static int resolveAttribute(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        if (ctx.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return ctx with the theme themeResId laid over its own theme, or ctx itself for 0.
     */
    public static Context getThemedContext(Context ctx, int themeResId) {
        if (themeResId == 0) {
            return ctx;
        }
        return new ContextThemeWrapper(ctx, themeResId);
    }

    /**
     * @return the theme's {@code android:textColorPrimary} (black when unset).
     */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * @return the theme's {@code colorAccent}, else fallback.
     */
    public static int getAccentColor(Context themed, int fallback) {
        return getColor(themed, R.attr.colorAccent, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
