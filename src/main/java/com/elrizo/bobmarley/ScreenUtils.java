/*
 * Two static helpers that read the given Context's resources: one decides whether the screen
 * counts as wide, the other gives a reference width in pixels.
 */
package com.elrizo.bobmarley;

import android.content.Context;

/**
 * Screen measures for ColumnGridLayoutManager.
 */
final class ScreenUtils {
    /** Tablets start here: a smallest width of 600dp. */
    private static final int WIDE_SMALLEST_WIDTH_DP = 600;

    private ScreenUtils() {
    }

    static boolean isWide(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device is wide in both
        // orientations or in neither.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= WIDE_SMALLEST_WIDTH_DP;
    }

    static int getReferenceWidth(Context context) {
        // The dimension resource converted to pixels and rounded to a whole pixel.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
