/*
 * Keeps static state shared by all notices: a replaceable typeface, and a debug log call that
 * always uses the tag NotificationService.
 */
package com.talmefen.service.notification;

import android.graphics.Typeface;
import android.util.Log;

/**
 * Shared settings of the notices: the font of the scrolling text (null keeps the default) and
 * their log.
 */
public class NotificationService {

    public static Typeface fontFace = null;

    public static void log(String message) {
        Log.d("NotificationService", message);
    }
}
