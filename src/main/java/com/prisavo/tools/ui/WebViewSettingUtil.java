/*
 * Computes a web view's starting zoom percentage from the screen width.
 */
package com.prisavo.tools.ui;

import android.app.Activity;
import android.util.DisplayMetrics;

public class WebViewSettingUtil {

    /** The scale, in percent, that fits a 1920 wide page (1280 wide with use720) on the activity's screen. */
    public static float getInitScaleValue(Activity activity, boolean use720) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: 1920 px wide at scaledDensity 1.5 gives 1920*100/1920/1.5, about 66.7.
        return metrics.widthPixels * 100f / (use720 ? 1280 : 1920) / metrics.scaledDensity;
    }
}
