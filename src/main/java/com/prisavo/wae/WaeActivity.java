/*
 * Base activity that hosts a stack of web views, newest first in views, plus an AbsoluteLayout
 * overlay over the content frame. Every key and touch it dispatches updates lastActivedSecond.
 * Keys can be redirected to HoldKeyView, touches feed a gesture detector, and wheel scrolls go to
 * page objects. BACK is resolved here through the exit flags, web history and backAction, and
 * ActivityResult routes activity results to per-request listeners.
 */
package com.prisavo.wae;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.prisavo.wae.jsobject.DATA.Parameters;
import com.prisavo.wae.jsobject.Internationalization;
import com.prisavo.wae.jsobject.UI.JTouchEvent;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Base of the engine's activities: holds the WaeWebViews of the page, the overlay layers and the
 * state the page objects share (key holder, back policy, idle time, touch receivers).
 */
public class WaeActivity extends Activity {

    public static int dbMode = 0;

    /**
     * Config entries from config.xml, keyed by element name; onCreate loads them only when nothing
     * has filled the map yet.
     */
    public Map<String, String> values = new HashMap<String, String>();
    public WaeSettings.BackAction backAction = WaeSettings.BackAction.EXIT_LAST;
    public int web_load_count = 0;
    /**
     * Page web views with the front one first; BACK handling uses the first, and onDestroy
     * destroys them all.
     */
    public LinkedList<WaeWebView> views = new LinkedList<WaeWebView>();
    public AddingView addingView = null;
    /**
     * While set and unfocused, this view receives every key event in place of the focused view.
     */
    public View HoldKeyView = null;
    public View topView = null;
    public boolean forceExitOnBack = false;
    public boolean forceExitOnDblBack = false;
    public String exitMessageOnDblBack = null;
    public WaeApplication application;
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    public AbsoluteLayout abs_layout;
    public int xpadding = 0;
    public boolean isPaused = false;
    public long lastActivedSecond = 0;
    public JTouchEvent jTouchEventWheel = null;
    public JTouchEvent jTouchEventGestureObj = null;

    private ViewGroup container;
    /** Gestures go to the page object holding them (jTouchEventGestureObj). */
    private final GestureDetector gestures = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Only reached when jTouchEventGestureObj is set, because dispatchTouchEvent feeds the
            // detector only then.
            jTouchEventGestureObj.fireGestureDownEvent();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            jTouchEventGestureObj.fireScrollEvent(distanceX, distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The last two values are the total travel from the down event to the final one, so a
            // down at x=100 and an up at x=400 gives 300.
            jTouchEventGestureObj.fireFlingEvent(velocityX, velocityY, e2.getX() - e1.getX(), e2.getY() - e1.getY());
            return true;
        }
    });
    private long lastBackTime = 0;
    private ActivityResult activityResult = null;

    /** Gives the view shown while a page loads. */
    public interface AddingView {
        View getProgressView();
    }

    public static void log(String message) {
        if (WaeSettings.isOutputConsoleMessage) {
            Log.d("WaeActivity", message);
        }
    }

    /** The server set by the page or the activator ("mainhosturl" in JS_CONFIG), null when unset. */
    public static String getServerAddr(Context context) {
        // MODE_MULTI_PROCESS makes the read pick up values that other processes wrote to the same
        // preferences file.
        return context.getSharedPreferences(Parameters.SP_TAG, Context.MODE_MULTI_PROCESS).getString("mainhosturl", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A subclass that filled values before this call keeps them and skips config.xml; a
        // missing asset is only logged.
        if (values.isEmpty()) {
            try {
                initConfig(getAssets().open("config.xml"));
            } catch (IOException e) {
                log("no config.xml: " + e.getMessage());
            }
        }
        super.onCreate(savedInstanceState);
        application = (WaeApplication) getApplication();
        lastActivedSecond = System.currentTimeMillis() / 1000;
    }

    /** Reads a config of the form {@code <config><NAME>value</NAME>...</config>} into values. */
    public void initConfig(InputStream input) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                // Depth 2 means direct children of the root, so <config><TITLE> Home
                // </TITLE></config> stores TITLE=Home. An element with child elements makes
                // nextText throw, which ends the parse but keeps the entries read so far.
                if (type == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    values.put(parser.getName(), parser.nextText().trim());
                }
            }
        } catch (Exception e) {
            Log.w("wae", "initConfig: " + e.getMessage());
        } finally {
            try {
                // The stream is always closed here, so callers hand over ownership of it.
                input.close();
            } catch (IOException e) {
            }
        }
    }

    public WaeWebView startWebView(int layoutRes, int containerId, String url) {
        // Must run before showView, which adds views to the container found here.
        setContentView(layoutRes);
        container = (ViewGroup) findViewById(containerId);
        WaeWebView web = new WaeWebView(this);
        web.setTag("webview");
        container.addView(web);
        abs_layout = new AbsoluteLayout(this);
        // Added after the layout, so the overlay lies above the web views and covers the whole
        // content frame.
        getRootView().addView(abs_layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The new view becomes the front page for BACK handling.
        views.addFirst(web);
        web.requestFocus();
        web.loadUrl(url);
        return web;
    }

    public FrameLayout getRootView() {
        return (FrameLayout) findViewById(android.R.id.content);
    }

    public void showView(WaeWebView view) {
        if (view.getParent() == null) {
            container.addView(view);
        }
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
        view.requestFocus();
    }

    public void show(View view, int index, boolean focus) {
        if (view.getParent() == null) {
            // index only places a newly added view; bringToFront then moves it to the top in any
            // case.
            getRootView().addView(view, index);
        }
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
        if (focus) {
            view.requestFocus();
        }
    }

    public void hide(View view) {
        // GONE keeps the view attached, so a later show makes it visible again without adding it.
        view.setVisibility(View.GONE);
    }

    public ActivityResult getActivityResult() {
        if (activityResult == null) {
            activityResult = new ActivityResult(this);
        }
        return activityResult;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an ActivityResult already made by getActivityResult gets results; other results are
        // left to the base class.
        if (activityResult != null) {
            activityResult.dispatch(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        lastActivedSecond = System.currentTimeMillis() / 1000;
        // A holder that already has focus gets keys the normal way; otherwise it takes them ahead
        // of the focused view.
        if (HoldKeyView != null && !HoldKeyView.hasFocus()) {
            return HoldKeyView.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        lastActivedSecond = System.currentTimeMillis() / 1000;
        if (jTouchEventGestureObj != null) {
            gestures.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /** Mouse wheel turns go to the page object holding the wheel. */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (jTouchEventWheel != null && event.getAction() == MotionEvent.ACTION_SCROLL) {
            // Axis values are cast to int, which drops fractions toward zero, and the wheel event
            // is consumed.
            jTouchEventWheel.fireWheelEvent(event.getAction(), (int) event.getAxisValue(MotionEvent.AXIS_HSCROLL),
                    (int) event.getAxisValue(MotionEvent.AXIS_VSCROLL));
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /** BACK that the page left: exit at once, on a second BACK in time, or as backAction says. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every BACK returns true below, so the default finishing never runs, even when no branch
        // acts.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        WaeWebView web = views.peekFirst();
        // Order matters: forced exit wins, then the double-press rule, then web history, then the
        // confirm dialog, and last EXIT_LAST.
        if (forceExitOnBack || backAction == WaeSettings.BackAction.EXIT) {
            finish();
        } else if (forceExitOnDblBack) {
            long now = System.currentTimeMillis();
            // Example: with a 2000 ms interval, a second BACK 1500 ms after the first finishes; at
            // 2500 ms it only shows the message again, and every press restarts the timing.
            if (web != null && now - lastBackTime < web.mDoubleKeyEventSpacingInterval) {
                finish();
            } else if (exitMessageOnDblBack != null) {
                Toast.makeText(this, exitMessageOnDblBack, Toast.LENGTH_SHORT).show();
            }
            lastBackTime = now;
        } else if (web != null && web.canGoBack()) {
            web.goBack();
        } else if (backAction == WaeSettings.BackAction.CONFIRM) {
            WaeDialog.confirm(this, WaeSettings.s().confirmTitle, Internationalization.get("TAG_EXIT", "EXIT ?"),
                    (context, command) -> {
                        if ("ok".equalsIgnoreCase(command)) {
                            finish();
                        }
                    });
        } else if (backAction == WaeSettings.BackAction.EXIT_LAST) {
            finish();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (WaeWebView view : views) {
            view.destroy();
        }
        views.clear();
        super.onDestroy();
    }

    /** Starts activities for a result and hands each result to the listener it was started with. */
    public static class ActivityResult {
        public interface ActivityResultListener {
            void run(int resultCode, Intent data);
        }

        private final Activity activity;
        private final Map<Integer, ActivityResultListener> listeners = new HashMap<Integer, ActivityResultListener>();
        /**
         * Request codes start at 1000 and grow by one per start, so each pending result has its
         * own code.
         */
        private int nextRequestCode = 1000;

        public ActivityResult(Activity activity) {
            this.activity = activity;
        }

        public void start(final Intent intent, ActivityResultListener listener) {
            final int requestCode;
            // Locked because start may be called off the UI thread while dispatch runs on it.
            synchronized (listeners) {
                requestCode = nextRequestCode++;
                listeners.put(requestCode, listener);
            }
            // The listener is registered before startActivityForResult is posted to the UI thread,
            // so the result can never arrive before it.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.startActivityForResult(intent, requestCode);
                }
            });
        }

        void dispatch(int requestCode, int resultCode, Intent data) {
            ActivityResultListener listener;
            synchronized (listeners) {
                // remove makes each listener run at most once; an unknown code does nothing.
                listener = listeners.remove(requestCode);
            }
            if (listener != null) {
                listener.run(resultCode, data);
            }
        }
    }
}
