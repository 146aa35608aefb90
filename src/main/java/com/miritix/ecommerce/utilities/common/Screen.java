package com.miritix.ecommerce.utilities.common;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Screen {
    public static int getScreenWidthPx(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeightPx(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * The window width in px divided by the density of the given metrics, e.g. 1080 px at density
     * 3 gives 360.
     */
    public static int getScreenWidthDp(Activity activity, DisplayMetrics displayMetrics) {
        return Math.round(getScreenWidthPx(activity) / displayMetrics.density);
    }
}
