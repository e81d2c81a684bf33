/*
 * Makes a rounded, outlined background drawable.
 */
package com.prisavo.tools.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class WidgetBackgroundUtil {

    /** A rounded rectangle of the colour, corners of the radius, with a border of the given width in a darker shade. */
    public static Drawable getRadiusBackground(int radius, float strokeWidth, int argb) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(argb);
        drawable.setCornerRadius(radius);
        // The mask keeps alpha and the low seven bits of each channel, so 0xFFC0C0C0 gives
        // 0xFF404040; the width is truncated to whole pixels.
        drawable.setStroke((int) strokeWidth, argb & 0xFF7F7F7F);
        return drawable;
    }
}
