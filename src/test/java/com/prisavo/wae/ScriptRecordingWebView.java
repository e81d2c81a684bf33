/*
 * Shadows WebView so that each script passed to evaluateJavascript is kept before Robolectric's
 * own handling, letting tests search every event and not only the last one.
 */
package com.prisavo.wae;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Robolectric's WebView keeping every script the app runs in the page, in order. */
@Implements(WebView.class)
public class ScriptRecordingWebView extends ShadowWebView {

    /**
     * A copy-on-write list, so scripts can be added while awaitEvent is reading it.
     */
    public final List<String> scripts = new CopyOnWriteArrayList<String>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
