/*
 * Sets up process-wide state. It stores itself in the static uniWaeApp during attachBaseContext
 * and installs MultiDex there. onCreate then gives WebView a per-process data directory, turns on
 * debug flags for debuggable builds, computes a sound volume from the music stream and loads two
 * key sounds into a shared SoundPool. It also creates the cookie sync manager, initialises
 * DataCacher and tracks the current activity through lifecycle callbacks. execute runs background
 * tasks on a static thread pool that is built lazily on first use.
 */
package com.prisavo.wae;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.prisavo.tools.DataCacher;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WaeApplication extends Application {
    public static final String INDEX_PAGE_IN_SP_TAG = "INDEX_PAGE";
    public static final String MAIN_SP_TAG = "MAIN";
    public static final int SOUND_POOL_SIZE = 10;
    public static HashMap<String, String> localDrawableMap = new HashMap<String, String>();
    /**
     * music volume
     */
    public static float SOUND_VOLUME_RATE = 0.5f;
    public static Typeface localtypeface = null;
    public static String DESTDIR = "";
    public static boolean MARK = true;

    public static WaeApplication uniWaeApp = null;

    public static void log(String message) {
        if (!WaeSettings.isOutputConsoleMessage) {
            return;
        }
        Log.d("WaeApp", message);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Set first, so uniWaeApp is non-null before any later step here runs.
        uniWaeApp = this;

        super.attachBaseContext(base);
        MultiDex.install(this);
        // getSystemService goes through the base context, so audioManager can only be fetched
        // after super.attachBaseContext.
        if (null == audioManager) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
    }

    public void attachBaseContextPublic(Context base) {
        // Once the base context is set, running this again only reinstalls MultiDex; audioManager
        // is only fetched when it is still null.
        if (getBaseContext() != null) {
            MultiDex.install(this);
            return;
        }
        attachBaseContext(base);
    }

    public static WaeApplication getWaeApplication() {
        return uniWaeApp;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    private static ThreadPoolExecutor threadPool = null;
    private static final int THREAD_POOL_SIZE = 2;
    public String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Finds this process by matching its pid; the result is null for a null context or when no
        // entry matches.
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    private void initWebView() {
        // From Android 9 processes of one app cannot share a WebView data directory, so each gets
        // its own process name as suffix, or none if the name is not found; it runs first in
        // onCreate because the suffix must be set before WebView is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(getApplicationContext());
            if (processName == null) {
                return;
            }
            WebView.setDataDirectorySuffix(processName);
        }
    }

    //是否是debug
    public static boolean isApkDebugable(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // FLAG_DEBUGGABLE mirrors the manifest's debuggable attribute; any exception yields
            // false.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public void onCreate() {
        initWebView();
        // The debug flags are only ever switched on here, so other builds keep the WaeSettings
        // defaults.
        if (isApkDebugable(getApplicationContext())) {
            WaeSettings.s().isDebugMode = true;
            WaeSettings.isOutputConsoleMessage = true;
        }

        super.onCreate();
        if (null == audioManager) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        int volumeOfMyShelf = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Current music volume over its maximum, times SOUND_VOLUME_RATE: volume 6 of 15 at rate
        // 0.5 gives 0.2.
        soundVolumeOfMyShelf = ((float) volumeOfMyShelf / maxVolume) * SOUND_VOLUME_RATE;
        Log.d("WAE", "soundVolumeOfMyShelf :" + soundVolumeOfMyShelf);
        // Keys 2 and 0 hold the SoundPool ids of the focus-change and OK sounds; both puts follow
        // both loads, so an IOException from either asset leaves the map empty.
        if (soundPoolMap.isEmpty()) {
            try {
                int focusChangeSound = soundPool.load(getAssets().openFd("audio/navigation_key.ogg"), 1);
                int okSound = soundPool.load(getAssets().openFd("audio/ok_key.ogg"), 1);
                Log.d("WAE", "soundPoolMap : focusChangeSound " + focusChangeSound);
                soundPoolMap.put(2, focusChangeSound);
                soundPoolMap.put(0, okSound);
                Log.d("WAE", "soundPoolMap : okSound " + okSound);
            } catch (IOException e) {
                Log.w("wae", "audio data isn't exist!");
                Log.w("wae", e.getMessage());
            }
        }

        CookieSyncManager.createInstance(this);

        //init cache
        log("here to use FileOperateUtil to init cache ...");
        DataCacher.getDataCacher(this.getApplicationContext()).initCacheData();

        // mCurrentActivity follows the latest started or resumed activity and is cleared when that
        // same activity pauses, stops, saves state or is destroyed; creation sets it only when
        // none is current, so between a pause and the next resume getCurrentActivity returns null.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity,
                                                    Bundle outState) {
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity,
                                          Bundle savedInstanceState) {
                if (mCurrentActivity == null) {
                    mCurrentActivity = activity;
                }
            }
        });
    }

    public static void execute(Runnable task) {
        // Pool of 2 core threads, at most 8, idle extras ending after 3 s, and a queue of 2; with
        // 8 threads busy and 2 tasks queued, an eleventh task is rejected, and the caught
        // exception is only logged, so that task never runs.
        if (threadPool == null) {
            ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(THREAD_POOL_SIZE);
            threadPool = new ThreadPoolExecutor(THREAD_POOL_SIZE, 8, 3,
                    TimeUnit.SECONDS, queue);
        }
        try {
            threadPool.execute(task);
        } catch (Exception e) {
            Log.d("Wae","Application run thread meet exception: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.w("wae", "WaeApplication on Low memory ");
        super.onLowMemory();
    }

    public AudioManager audioManager = null;
    /**
     * Plays at most SOUND_POOL_SIZE streams at once on the music stream; it is created with the
     * instance, before onCreate loads sounds.
     */
    public SoundPool soundPool = new SoundPool(SOUND_POOL_SIZE, AudioManager.STREAM_MUSIC, 5);
    /**
     * Maps a sound key, 0 or 2 as set in onCreate, to a SoundPool sound id.
     */
    public HashMap<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>(SOUND_POOL_SIZE);
    /**
     * Stays 1.0 until onCreate replaces it with the computed volume.
     */
    public float soundVolumeOfMyShelf = 1.0f;
    Activity mCurrentActivity = null;

    public Runnable resume_callback_for_notifyservice = null;

}
