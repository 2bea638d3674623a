/*
 * Static helpers that read screen size and theme attributes; getThemedContext gives a context
 * whose theme the colour lookups then read.
 */
package com.ixlerel.dev500880.app769356;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {
    /**
     * A screen is wide from 600dp of its smallest width on.
     */
    public static boolean isWideScreen(Context context) {
        // For example, a smallest width of 411dp gives false and 600dp gives true, whatever the
        // orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        // The width in pixels for the current orientation, so it changes when the device rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The resource a theme attribute points to, such as the toolbar theme; 0 when it is not set.
     */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final resource rather than an
        // attribute reference.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        // Attribute lookups through the returned context see themeRes on top of the base context's
        // theme, e.g. a toolbar theme read with resolveThemeRes.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The primary text colour of a themed context.
     */
    public static int getPrimaryColor(Context themed) {
        return resolveColorAttr(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour of a themed context, or the given colour when it has none.
     */
    public static int getSecondaryColor(Context themed, int primaryColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = values.getColor(0, primaryColor);
        // The TypedArray must be recycled once read; the colour is copied out before that.
        values.recycle();
        return color;
    }

    /**
     * The colour of a theme attribute, such as colorPrimary; 0 when it is not set.
     */
    public static int resolveColorAttr(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // The default of 0 cannot be told apart from an attribute that is set to fully transparent
        // black.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
