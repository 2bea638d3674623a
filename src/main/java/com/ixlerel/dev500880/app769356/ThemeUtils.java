package com.ixlerel.dev500880.app769356;

import android.content.Context;

public class ThemeUtils {
    /**
     * A screen is wide from 600dp of its smallest width on.
     */
    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
