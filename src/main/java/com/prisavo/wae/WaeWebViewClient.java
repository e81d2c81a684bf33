/*
 * Drives a WaeWebView's page life. At each page start the old page's objects are dropped before
 * the bridge script and the view's preloadJS run. Both scripts run again when the page finishes,
 * after which the optional OnFinish callback fires. Load errors are recorded on the view, and
 * requests may be served from WaeWebviewCache.
 */
package com.prisavo.wae;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Page life of a WaeWebView: a new page drops the old page's objects and gets the "wae" script
 * (assets/wae.js) that makes and calls objects through "iwae"; tva:// links load as packages.
 */
public class WaeWebViewClient extends WebViewClient {

    public interface OnFinish {
        void OnFinish();
    }

    private static String bridgeScript = null;
    private OnFinish onFinish = null;

    public void setOnPageFinish(OnFinish onFinish) {
        this.onFinish = onFinish;
    }

    private static String bridgeScript(WaeWebView view) {
        // Read from assets once and kept for all views; a failed read isn't cached, so the next
        // page tries again.
        if (bridgeScript == null) {
            try (InputStream in = view.getContext().getAssets().open("wae.js")) {
                bridgeScript = IOUtils.toString(in, "UTF-8");
            } catch (IOException e) {
                Log.e("wae", "assets/wae.js is missing: " + e.getMessage());
                // An empty script is run when the asset can't be read.
                return "";
            }
        }
        return bridgeScript;
    }

    private static void injectScripts(WaeWebView view) {
        view.execScriptBlockSync(bridgeScript(view));
        if (view.preloadJS != null) {
            view.execScriptBlockSync(view.preloadJS);
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        WaeWebView view = (WaeWebView) webView;
        if (view.jsObjectHelper != null) {
            // Old objects go before the script runs, so the new page starts with only persistent
            // and singleton objects.
            view.jsObjectHelper.onPageStarted();
        }
        injectScripts(view);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        WaeWebView view = (WaeWebView) webView;
        if (view.activity != null) {
            view.activity.web_load_count++;
        }
        // The scripts run a second time once the document has loaded.
        injectScripts(view);
        if (onFinish != null) {
            onFinish.OnFinish();
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        WaeWebView view = (WaeWebView) webView;
        view.erroCode = errorCode;
        view.errorUrl = failingUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        String lower = url.toLowerCase();
        if (lower.startsWith("tva://") || lower.startsWith("tvas://")) {
            // The view loads tva links itself and returning true stops the WebView's default
            // handling; any other URL returns false and loads normally.
            webView.loadUrl(url);
            return true;
        }
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        WaeWebviewCache cache = WaeWebviewCache.getWaeWebviewCache();
        if (WaeSettings.s().useLocalImageCache && cache != null) {
            // A null from the cache lets the WebView fetch the resource itself.
            return cache.get(url);
        }
        return null;
    }

    @Override
    public void onScaleChanged(WebView webView, float oldScale, float newScale) {
        super.onScaleChanged(webView, oldScale, newScale);
        ((WaeWebView) webView).measureAtouchView();
    }
}
