/*
 * Reads the current resources: heightPixels follows the current orientation, while
 * smallestScreenWidthDp is the same in both.
 */
package com.dralano.quranrawaeia.manshawi;

import android.content.Context;

/**
 * Screen measures.
 */
public final class DisplayUtils {

    /** True when the screen's smallest width is 600dp or more */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen height in pixels */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
