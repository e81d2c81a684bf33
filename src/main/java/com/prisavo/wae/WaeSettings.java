/*
 * Holds engine settings in two places: static flags read directly, and the fields of one lazily
 * made instance reached through s(). The instance fields cover WebView, cache and dialog settings
 * and the tva package load policy. save writes a subset of them, plus the static
 * isOutputConsoleMessage, to the app's main SharedPreferences, and load reads them back over the
 * in-memory values. encodeURIComponent is a standalone helper for passing text to page script.
 */
package com.prisavo.wae;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Process-wide settings of the engine: debug flags, WebView and cache limits, dialog titles,
 * the tva package load policy, key and UI modes and the page permissions by origin.
 */
public class WaeSettings {

    public enum BackAction { SKIP, CONFIRM, EXIT_LAST, EXIT }

    public enum LOADMODE { NO_BLOCKING, FORCE_SYNC, FAST, SYNC }

    public enum TVA_BACK_MODE { NONE, ESCASBACK, BACKESCFORCEGOBACK }

    public enum FORCE_TV_UI { SKIP, AUTO, UI1080, UI720 }

    public enum TVA_HOME_TYPE { INTERNAL, EXTERNAL }

    public static boolean isOutputConsoleMessage = false;
    public static boolean isDebugMode = false;
    public static int defaultBackgroundColor = Color.BLACK;
    public static boolean disableCacheForDebug = false;
    public static boolean useNewEvalFeature = true;
    public static boolean useMuteOnPlayer = false;

    private static WaeSettings settings = null;

    /**
     * The instance is made on the first call, and every later caller shares it.
     */
    public static WaeSettings s() {
        if (settings == null) {
            settings = new WaeSettings();
        }
        return settings;
    }

    public boolean supportVideoElements = true;
    /**
     * 32 MiB, which is 33,554,432 bytes; maxDbSize is 16 MiB.
     */
    public long maxCacheSize = 32 * 1024 * 1024;
    public long maxDbSize = 16 * 1024 * 1024;
    public int maxViewCount = 8;
    public String alertTitle = "Alert";
    public String confirmTitle = "Confirm";
    public String promptTitle = "Prompt";
    public LOADMODE loadmode = LOADMODE.FAST;
    public String tvaLoaderUrl = null;
    public String tvaPathErrorUrl = null;
    public Runnable tvaPathErrorRunnable = null;
    public boolean hideTvaUpdateProgress = false;
    public TVA_BACK_MODE BACK_MODE = TVA_BACK_MODE.NONE;
    public FORCE_TV_UI uimode = FORCE_TV_UI.AUTO;
    public boolean disableIM = false;
    public boolean useLocalImageCache = false;
    public String localImageCacheRoot = null;
    public boolean enableExtraMediaTracker = false;
    public String mPlayerUserAgent = null;
    /** origin ("scheme://host[:port]", "file://" or "default") to a list such as ":a:b:" */
    public HashMap<String, String> permissions = new HashMap<String, String>();

    private String webViewUserAgent = null;
    private TVA_HOME_TYPE homeType = TVA_HOME_TYPE.INTERNAL;

    private WaeSettings() {
        // The "default" origin starts with ":", a list holding no names.
        permissions.put("default", ":");
    }

    public String getWebViewUserAgent() {
        return webViewUserAgent;
    }

    public TVA_HOME_TYPE getHomeType() {
        return homeType;
    }

    public String getTVAHOME(Context context) {
        // The context is not used; the folder is the tva folder at the root of external storage.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/tva";
    }

    /** Percent-encodes as UTF-8 for decodeURIComponent, with spaces and apostrophes encoded too. */
    public static String encodeURIComponent(String s) {
        if (s == null) {
            return "";
        }
        try {
            // URLEncoder writes a space as "+", which decodeURIComponent would keep, so it becomes
            // %20; a literal + was already %2B, so nothing clashes. Example: "a b'c" gives
            // "a%20b%27c".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support; if the exception were thrown,
            // the text would come back unencoded.
            return s;
        }
    }

    private SharedPreferences preferences() {
        return WaeApplication.getWaeApplication().getSharedPreferences(WaeApplication.MAIN_SP_TAG, Context.MODE_PRIVATE);
    }

    public void save() {
        // commit writes synchronously, so the values are stored when save returns; the keys are
        // the same ones load reads.
        preferences().edit()
                .putString("loadmode", loadmode.name())
                .putString("BACK_MODE", BACK_MODE.name())
                .putString("uimode", uimode.name())
                .putBoolean("hideTvaUpdateProgress", hideTvaUpdateProgress)
                .putBoolean("useLocalImageCache", useLocalImageCache)
                .putString("localImageCacheRoot", localImageCacheRoot)
                .putBoolean("isOutputConsoleMessage", isOutputConsoleMessage)
                .commit();
    }

    public void load() {
        SharedPreferences sp = preferences();
        // Each read defaults to the current value, so a missing key leaves the field unchanged; a
        // stored enum name that matches no constant makes valueOf throw IllegalArgumentException.
        loadmode = LOADMODE.valueOf(sp.getString("loadmode", loadmode.name()));
        BACK_MODE = TVA_BACK_MODE.valueOf(sp.getString("BACK_MODE", BACK_MODE.name()));
        uimode = FORCE_TV_UI.valueOf(sp.getString("uimode", uimode.name()));
        hideTvaUpdateProgress = sp.getBoolean("hideTvaUpdateProgress", hideTvaUpdateProgress);
        useLocalImageCache = sp.getBoolean("useLocalImageCache", useLocalImageCache);
        localImageCacheRoot = sp.getString("localImageCacheRoot", localImageCacheRoot);
        isOutputConsoleMessage = sp.getBoolean("isOutputConsoleMessage", isOutputConsoleMessage);
    }
}
