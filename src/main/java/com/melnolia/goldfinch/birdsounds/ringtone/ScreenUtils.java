/*
 * Reads the orientation and display size from a context's resources, keeping no state between
 * calls.
 */
package com.melnolia.goldfinch.birdsounds.ringtone;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenUtils {
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The smaller of the display's width and height, in pixels.
     */
    public static int getSmallestScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Rotation swaps width and height, so taking the minimum gives the same value in portrait
        // and landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
