/*
 * Adds only a static debugPath, the external storage root, to the TvAppActivity it extends, and
 * inherits everything else.
 */
package com.prisavo.wae.cloud.launcher;

import android.os.Environment;

import com.prisavo.wae.tvapp.TvAppActivity;

/**
 * The launcher: opens the home package of the server like TvAppActivity; a "tva/debug" folder
 * under debugPath turns on debug mode (TvAppActivity.checkDebug).
 */
public class TvLauncherActivity extends TvAppActivity {

    public static String debugPath = Environment.getExternalStorageDirectory().getAbsolutePath();
}
