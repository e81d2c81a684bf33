/*
 * Bridges WebView browser events to the app's WaeActivity and WaeDialog. JavaScript alert, confirm
 * and prompt calls and geolocation requests become WaeDialog dialogs, and each dialog's close
 * command settles the pending result. Storage quota requests are doubled up to the WaeSettings
 * caps, and console messages go to a shared Writer, to logcat, or both. onCreateWindow builds a
 * new WaeWebView, counts it in WaeWebView.totalViewsNum and tags it with its opener; onCloseWindow
 * reads that tag to show the opener again. For fullscreen video, onShowCustomView sets
 * mCustomView, prevCallback and prevOrientation, and onHideCustomView restores the state they
 * record.
 */
package com.prisavo.wae;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class WaeWebChromeClient extends WebChromeClient {
    /**
     * Static, so every client shares it; onShowCustomView reads it only to pick reverse landscape,
     * and any other value, including this unspecified default, gives plain landscape.
     */
    public static int mDeviceOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Callback saved by onShowCustomView; it is told its view is hidden in onHideCustomView, and
     * also in onProgressChanged at exactly 10 percent, which then clears it.
     */
    protected CustomViewCallback prevCallback;
    /**
     * Activity orientation saved just before fullscreen video starts, put back by
     * onHideCustomView.
     */
    private int prevOrientation;
    /**
     * JsResult of the dialog on screen; set when an alert, confirm or prompt opens and reset to
     * null when its dialog closes.
     */
    public JsResult currentResult = null;
    /**
     * Non-null while a fullscreen view is attached to the activity root; a second show request is
     * refused while it is set.
     */
    View mCustomView = null;
    int mSystemUiVisibility = 0;
    /**
     * Static sink shared by all clients; after its first IOException it is set to null, so later
     * messages reach logcat at most.
     */
    public static Writer consoleWriter;
    /**
     * Shared by all instances; built on first use by getDefaultVideoPoster.
     */
    public static Bitmap poster;
    private WaeWebView myview;

    /**
     * After this, onProgressChanged returns early and onConsoleMessage labels sourceless messages
     * with plain "--".
     */
    public void destroy() {
        myview = null;
        prevCallback = null;
    }

    public WaeWebChromeClient(WaeWebView myview) {
        super();
        this.myview = myview;
        prevCallback = null;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // The dialog names the requesting origin; permission is granted only for an "ok" command
        // in any letter case, and the false retain flag means the answer is not kept for later
        // requests.
        WaeDialog.confirm(myview.activity, WaeSettings.s().confirmTitle, origin + " wants to use your location", new WaeDialog.OnCloseListener() {
            @Override
            public void onClose(Context context, String command) {
                callback.invoke(origin, "ok".equalsIgnoreCase(command), false);
            }
        });
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the required size, capped at maxCacheSize: with a 5 MB cap, 2 MB required
        // gives 4 MB, while 3 MB required gives 6 MB, which is not below the cap, so 5 MB. A
        // doubled value equal to the cap takes the else branch and gets the same amount.
        long newQuota = requiredStorage * 2;
        if (newQuota < WaeSettings.s().maxCacheSize) {
            quotaUpdater.updateQuota(newQuota);
        } else {
            quotaUpdater.updateQuota(WaeSettings.s().maxCacheSize); // sorry, can't give you more.
        }
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

        // Same doubling rule based on the estimated size and capped at maxDbSize: an estimate of 1
        // MB yields 2 MB unless maxDbSize is lower.
        long newQuota = estimatedSize * 2;
        Log.v("wae", "quota increased! " + newQuota);
        if (newQuota < WaeSettings.s().maxDbSize) {
            quotaUpdater.updateQuota(newQuota);
        } else {
            quotaUpdater.updateQuota(WaeSettings.s().maxDbSize); // sorry, can't give you more.
        }
    }


    /**
     * Writes to consoleWriter when one is set, then to logcat only if
     * WaeSettings.isOutputConsoleMessage is on; it returns true either way, telling WebView the
     * message was handled.
     */
    public boolean onConsoleMessage(ConsoleMessage cm) {
        if (consoleWriter != null) {
            String srcUrl = cm.sourceId();
            // With no source id, the label is "--" plus the view's current URL, or just "--" once
            // destroy() has cleared the view.
            if (srcUrl == null || srcUrl.isEmpty()) {
                if (myview == null) {
                    srcUrl = "--";
                } else {
                    srcUrl = "--" + myview.getUrl();
                }
            }
            try {

                // Each entry reads "[source][line]", a tab, then the message, ended by CRLF;
                // flushing after every write keeps the output current.
                consoleWriter.write("[" + srcUrl + "][" + cm.lineNumber()
                        + "]\t" + cm.message() + "\r\n");
                consoleWriter.flush();
            } catch (IOException e) {
                Log.d("wae", " onConsoleMessage consoleWriter meet ex: " + e.getLocalizedMessage());
                // Dropping the writer stops retries after a failure.
                consoleWriter = null;
            }
        }

        if (!WaeSettings.isOutputConsoleMessage) {
            return true;
        }
        String srcUrl = cm.sourceId();
        if (srcUrl == null || srcUrl.isEmpty()) {
            if (myview == null) {
                srcUrl = "--";
            } else {
                srcUrl = "--" + myview.getUrl();
            }
        }
        Log.d("wae", "[" + srcUrl + "][" + cm.lineNumber()
                + "]\t" + cm.message());

        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message,
                             final JsResult result) {
        // Returning true below tells WebView this code settles the result, so the page's script
        // waits until the close listener calls confirm or cancel. A registered customAlertDialog
        // takes precedence over the stock WaeDialog.alert.
        currentResult = result;
        if (WaeDialog.customAlertDialog != null) {
            WaeDialog.customAlertDialog.show(myview.activity, message, new WaeDialog.OnCloseListener() {
                @Override
                public void onClose(Context context, String command) {
                    currentResult = null;
                    Log.d("wae", "alert confirm!");
                    // Only "ok", in any case, confirms; any other command, including null,
                    // cancels.
                    if ("ok".equalsIgnoreCase(command)) {
                        result.confirm();
                    } else {
                        result.cancel();
                    }
                }
            });
            return true;
        }

        WaeDialog.alert(myview.activity, WaeSettings.s().alertTitle, message, new WaeDialog.OnCloseListener() {
            @Override
            public void onClose(Context context, String command) {
                currentResult = null;
                if ("ok".equalsIgnoreCase(command)) {
                    result.confirm();
                } else {
                    result.cancel();
                }
            }
        });

        return true;
    }


    @Override
    public boolean onJsConfirm(WebView view, String url, String message,
                               final JsResult result) {
        // Same flow as onJsAlert but with the confirm dialogs, so the script's confirm() returns
        // true only after an "ok" command.
        currentResult = result;
        if (WaeDialog.customConfirmDialog != null) {
            WaeDialog.customConfirmDialog.show(myview.activity, message, new WaeDialog.OnCloseListener() {
                @Override
                public void onClose(Context context, String command) {
                    currentResult = null;
                    if ("ok".equalsIgnoreCase(command)) {
                        result.confirm();
                    } else {
                        result.cancel();
                    }
                }
            });
            return true;
        }

        WaeDialog.confirm(myview.activity, WaeSettings.s().confirmTitle, message, new WaeDialog.OnCloseListener() {
            @Override
            public void onClose(Context context, String command) {
                currentResult = null;
                if ("ok".equalsIgnoreCase(command)) {
                    result.confirm();
                } else {
                    result.cancel();
                }
            }
        });

        return true;
    }


    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, final JsPromptResult result) {

        // For prompts the command carries the typed text: any non-null string, even an empty one,
        // is returned to the script, and null means cancel.
        currentResult = result;

        if (WaeDialog.customPromptDialog != null) {
            WaeDialog.customPromptDialog.show(myview.activity, message, defaultValue, new WaeDialog.OnCloseListener() {
                @Override
                public void onClose(Context context, String command) {
                    currentResult = null;
                    if (command != null) {
                        result.confirm(command);
                    } else {
                        result.cancel();
                    }
                }
            });
            return true;
        }

        WaeDialog.prompt(myview.activity, WaeSettings.s().promptTitle, message, defaultValue, new WaeDialog.OnCloseListener() {
            @Override
            public void onClose(Context context, String command) {
                currentResult = null;
                if (command != null) {
                    result.confirm(command);
                } else {
                    result.cancel();
                }
            }
        });
        return true;
    }

    /**
     * Request the host application to be made active and the browser window to be focused. 
     * Note that WebView can be created programmatically and not added to the view system,
     * in which case this method can be called to move focus to the created WebView.
     * The default implementation does nothing.
     */
    @Override
    public void onRequestFocus(WebView view) {
        super.onRequestFocus(view);
    }

    /**
     * Notify the host application to update its visited links database. 
     * Parameters:
     * callback - A list of visited URLs.
     */
    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        super.getVisitedHistory(callback);
    }

    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (myview == null) {
            return;
        }
        // At exactly 10 percent, a pending fullscreen callback is told its view is hidden and
        // dropped; mCustomView itself is not touched here.
        if (newProgress == 10) {
            if (prevCallback != null) {
                prevCallback.onCustomViewHidden();
            }
            prevCallback = null;
        }
        // The activity's progress view is shown on any update that finds it hidden and is hidden
        // at 100, so a later update below 100 shows it again.
        if (myview.activity.addingView != null) {
            View drawerView = myview.activity.addingView.getProgressView();
            if (drawerView != null) {
                if (!drawerView.isShown()) {
                    myview.activity.show(drawerView, -1, false);
                }
                if (newProgress == 100) {
                    myview.activity.hide(drawerView);
                }
            }
        }
        // notify the views monitoring this one
        if (myview.isCanbeMonitored() && myview.beMonitoredList != null
                && !myview.beMonitoredList.isEmpty()) {
            Iterator<WaeWebView> it = myview.beMonitoredList.iterator();
            while (it.hasNext()) {
                WaeWebView vw = it.next();
                // Each monitoring view gets the progress as a decimal string, for example 42
                // becomes "42".
                vw.broadcastStatus(WaeWebView.WebViewStatus.ProgressChanged,
                        newProgress + "");
            }
        }
    }

    /**
     * Request the host application to create a new window.
     * A new WaeWebView is created, placed via WebView.WebViewTransport.setWebView
     * and shown; the opener is kept as its tag.
     * Returns:
     * True if the request has been handled or False to use the default implementation.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog,
                                  boolean isUserGesture, Message resultMsg) {
        Log.d("wae", "onCreateWindow");
        // Once the static count reaches maxViewCount, the user is told and false is returned, so
        // no new window is created.
        if (WaeWebView.totalViewsNum >= WaeSettings.s().maxViewCount) {
            Log.v("wae", "max views has reached: " + WaeSettings.s().maxViewCount);
            WaeDialog.message(myview.activity, "FATAL", "Application Open Too Many Views!");
            return false;
        }
        if (view instanceof WaeWebView) {
            WaeWebView vw = (WaeWebView) view;
            WaeActivity context = vw.activity;
            WaeWebView webView = new WaeWebView(context);
            // The new view goes to the front of the activity's list and is counted before WebView
            // receives it.
            context.views.addFirst(webView);
            WaeWebView.totalViewsNum++;
            Log.v("wae", "oncreatewindow , total views count is: " + WaeWebView.totalViewsNum);
            // resultMsg.obj must be the transport object; the new view is set on it before
            // sendToTarget delivers the message, and only then is the view shown.
            WaeWebView.WebViewTransport trans = (WaeWebView.WebViewTransport) resultMsg.obj;
            trans.setWebView(webView);
            resultMsg.sendToTarget();
            // make it shown!!
            context.showView(webView);
            // link the new view back to its opener, so closing it can show the opener again
            webView.setTag(vw);
            return true;
        }

        Log.v("wae", "fatal: view is not WaeWebView!");
        WaeDialog.message(myview.activity, "FATAL", "System Fatal Error, No Wae Object meet!");
        return false;
    }

    /**
     * Notify the client to close the given WebView and, if it is in the current
     * view, back out of the view.
     * The view is hidden, its timers paused, it is removed from its parent
     * and the view that opened it is shown again.
     */
    @Override
    public void onCloseWindow(WebView window) {
        Log.v("wae", "on close window ... total views:" + WaeWebView.totalViewsNum);
        Log.v("wae", "my view: " + myview.getUrl());
        Log.v("wae", " view: " + window.getUrl());
        // Decremented unless it equals 1, so closing the last counted view leaves the count at 1.
        if (WaeWebView.totalViewsNum != 1) {
            WaeWebView.totalViewsNum--;
        }
        if (window instanceof WaeWebView) {
            WaeWebView myView = (WaeWebView) window;
            // Releases the objects the closing view kept in its persistent pool.
            myView.jsObjectHelper.persistentObjectPool.clear();

            // Keys are copied into an array first, so removing every alias whose value is the
            // closing view does not disturb iteration over the live key set.
            if (WaeWebView.aliases.containsKey(myView)) {
                Object[] aliasNames = WaeWebView.aliases.keySet().toArray();
                for (int j = 0; j < aliasNames.length; j++) {
                    if (WaeWebView.aliases.get(aliasNames[j]) == myView) {
                        WaeWebView.aliases.remove(aliasNames[j]);
                    }
                }
            }
            myView.setVisibility(View.GONE);

            // the view is not destroyed here; pausing its timers is the least work to close it
            myView.pauseTimers();
            // update showing view
            Object tag = myView.getTag();
            // The view is detached from its parent before the opener is brought back.
            if (myView.getParent() != null) {
                ((ViewGroup) myView.getParent()).removeView(myView);
            }
            // The tag set in onCreateWindow leads back to the opener, which is shown, made visible
            // and focused; a view without a WaeWebView tag is only hidden and detached.
            if (tag instanceof WaeWebView) {
                WaeWebView cwview = (WaeWebView) tag;
                myView.activity.showView(cwview);
                cwview.setVisibility(View.VISIBLE);
                cwview.requestFocus();
                Log.v("wae", " cwview: " + cwview.getUrl());
            }
        }
        super.onCloseWindow(window);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // The blank 400x400 ARGB_8888 bitmap is created once and returned to every caller
        // afterwards.
        if (poster == null) {
            poster = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        }
        return poster;
    }

    @Override
    public View getVideoLoadingProgressView() {
        Log.v("wae", "getVideoLoadingProgressView");
        return super.getVideoLoadingProgressView();
    }

    @Override
    @Deprecated
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // This orientation-aware overload only logs and delegates; it never sets mCustomView, so
        // onHideCustomView returns early for views shown through it.
        Log.v("wae", "onShowCustomView 2: " + view.toString());
        super.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onHideCustomView() {
        Log.v("wae", "onHideCustomView");
        // Nothing to undo unless onShowCustomView attached a view.
        if (mCustomView == null) {
            return;
        }
        // Hide the custom view.
        WindowManager.LayoutParams attrs = myview.activity.getWindow().getAttributes();
        // Clears FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS, reversing onShowCustomView, before
        // detaching the fullscreen view.
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        myview.activity.getWindow().setAttributes(attrs);
        myview.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Remove the custom view from its container.
        myview.activity.getRootView().removeView(mCustomView);
        mCustomView = null;
        // Show the content view.
        if (prevCallback != null) {
            prevCallback.onCustomViewHidden();
        }
        myview.setVisibility(View.VISIBLE);
        myview.activity.setRequestedOrientation(prevOrientation);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Calls super first; if a fullscreen view is already showing, the new one is refused at
        // once by reporting it hidden.
        super.onShowCustomView(view, callback);
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        // Add the custom view to its container.
        mCustomView = view;
        // Attaching to the activity root, hiding the page view and setting the fullscreen flags
        // together let the video fill the screen.
        myview.activity.getRootView().addView(mCustomView);
        prevCallback = callback;

        myview.setVisibility(View.GONE);
        WindowManager.LayoutParams attrs = myview.activity.getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        myview.activity.getWindow().setAttributes(attrs);
        myview.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Must be saved before the setRequestedOrientation calls below overwrite it;
        // onHideCustomView restores this value.
        prevOrientation = myview.activity.getRequestedOrientation();
        Log.v("wae", "onShowCustomView , RequestedOrientation: " + mDeviceOrientation);
        if (mDeviceOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            myview.activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            myview.activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        // Left to the default handling, so no dialog from this class appears before unload.
        return super.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public boolean onJsTimeout() {
        return super.onJsTimeout();
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        super.onReceivedTouchIconUrl(view, url, precomposed);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // The string form only delegates; logging happens in the ConsoleMessage overload above.
        super.onConsoleMessage(message, lineNumber, sourceID);
    }

}
