// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public final class Util {
    /** "app/version (Linux;Android release) ExoPlayerLib" */
    public static String getUserAgent(Context context, String applicationName) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "?";
        }
        // Ends in bare "ExoPlayerLib"; ExoPlayer appends its library version after a slash.
        return applicationName + "/" + version + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib";
    }
}
