package com.melnolia.eaglesounds.birdsounds.ringtone;

import android.content.Context;

public final class ScreenUtils
{
    private ScreenUtils()
    {
    }

    /**
     * A tablet is a device whose screen is at least 600dp wide in its narrower direction.
     */
    public static boolean isTablet(Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels, the unit of a view's width.
     */
    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
