/*
 * Answers two stateless questions from a Context's resources: whether the screen's size class is
 * large or bigger, and how many pixels the display's shorter side spans.
 */
package com.elratec.laguthomasaryaoffline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts that ColumnGridLayoutManager sizes its columns by.
 */
public final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    /**
     * True when the configuration's screen size is large or bigger.
     */
    public static boolean isLargeScreen(Context context)
    {
        // Masking keeps only the size bits of screenLayout, so the comparison sees the size class
        // and not the other layout flags packed into the same int.
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display's shorter side in pixels, which is its width when upright: 1200 for a 1200 by
     * 1600 screen in either orientation.
     */
    public static int getReferenceWidth(Context context)
    {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
