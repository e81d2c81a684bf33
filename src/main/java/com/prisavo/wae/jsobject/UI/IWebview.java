/*
 * Wraps a child WaeWebView as an IView whose page can talk back to the host script view. _create
 * builds the web view on the UI thread and stores it in iview, so open, exec and destory rely on
 * that posted work having already run. The child page gets two bridges: "parentWebview" runs
 * script in the host view and raises events there, and "Webview" exposes this object itself. Page
 * finish, back keys, hide and close reach the host as MessageManager messages tagged with
 * objectId.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.WaeWebViewClient;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.net.MalformedURLException;
import java.net.URL;

public class IWebview extends IView{
    WaeWebView iweb = null;
    Handler handler = null;
    @Override
    protected void init() {
        super.init();
    }

    public void _create(){
        // iview is only assigned inside the posted runnable below, so this guard stops repeat
        // builds only after that runnable has run.
        if (iview!=null)return ;

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created inside the runnable, so the no-argument Handler binds to the UI thread's
                // looper.
                handler = new Handler();
                if(view!=null && view.activity!=null) {
                    iweb = new WaeWebView(view.activity) {
                        @Override
                        protected void init() {
                            // Both values are written before super.init() is called; the
                            // transparent background goes into the shared WaeSettings instance,
                            // not into this view alone.
                            focusWhenInit =false;
                            WaeSettings.s().defaultBackgroundColor =Color.TRANSPARENT;
                            super.init();
                            this.getSettings().setNeedInitialFocus(false);
                            this.getSettings().setUseWideViewPort(false);
                            DisplayMetrics dm = new DisplayMetrics();
                            view.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                            // Scales a page laid out 1920 pixels wide to the real screen width, in
                            // percent with integer division. For example, a 1280-pixel display
                            // gives 1280*100/1920 = 66.
                            this.setInitialScale(dm.widthPixels * 100 /1920);
                            hookJsKey();
                            // These bridge methods act on the host view, while IWebview's own exec
                            // runs script inside iweb.
                            this.addJavascriptInterface(new Object() {
                                @JavascriptInterface
                                public void exec (String js) {
                                    view.execScriptLineAsync(js);
                                }

                                @JavascriptInterface
                                public void sendEvent(String ename, String ev){
                                    MessageManager.sendMessage(view ,objectId ,ename, ev);
                                }
                            }, "parentWebview");
                            // Exposes IWebview itself, so the child page can call open, hide,
                            // close, exec and sendEvent.
                            this.addJavascriptInterface(IWebview.this, "Webview");
                        }

                        @Override
                        public boolean dispatchKeyEvent(KeyEvent event) {
                            // The web view gets the key first. Only an unhandled key-down of back
                            // or escape becomes a "Back" message carrying the key code, and the
                            // matching key-up is not consumed.
                            boolean handled = super.dispatchKeyEvent(event);
                            log("Iwebview dispatch .... get  "+ handled);
                            if(handled){
                                return true;
                            }
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                int code = event.getKeyCode();
                                if(code==KeyEvent.KEYCODE_BACK || code==KeyEvent.KEYCODE_ESCAPE) {
                                    MessageManager.sendMessage(view ,objectId ,"Back", event.getKeyCode());
                                    return true;
                                }
                            }
                            return false;
                        }

                        @Override
                        protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
                            Log.d("IWeb","onFocusChanged: "+gainFocus + " : "+direction +" : "+previouslyFocusedRect);
                            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
                        }
                    };
                    // Each finished page load sends "PageFinish" with 0 to the host.
                    iweb.waeWebViewClient.setOnPageFinish(new WaeWebViewClient.OnFinish() {
                        @Override
                        public void OnFinish() {
                            MessageManager.sendMessage(view, objectId, "PageFinish", 0);
                        }
                    });

                    iview = iweb;
                }

            }
        });
    }

    @JavascriptInterface
    public void open(final String targetUrl){
        if(view!=null && view.activity!=null){
            view.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String resolvedUrl = targetUrl;
                    try{
                        String currentUrl = view.getUrl();
                        Log.d("IWeb","current url : "+currentUrl);
                        URL url = new URL(currentUrl);
                        URL url2 = new URL(url,targetUrl);
                        resolvedUrl = url2.toString();
                    }catch (MalformedURLException e){

                    }
                    Log.d("IWeb","loadurl: " + resolvedUrl);
                    iweb.loadUrl(resolvedUrl);
                }
            });
        }
    }

    @Override
    public void destory() {
        Log.d("IWeb","clean data before IView clean...");
        // Hides the web view and replaces its page with empty plain-text data. It drops the
        // reference before super.destory() runs the IView cleanup.
        if(iweb!=null) {
            iweb.setVisibility(View.GONE);
            iweb.loadData("","text/plain","UTF-8");
            iweb =null;
        }
        super.destory();
    }

    @JavascriptInterface
    public void hide(){
        super.hide();
        MessageManager.sendMessage(view ,objectId ,"Hide", 0);
    }

    @JavascriptInterface
    public void close(int num, String str){
        // Hides first, so the host receives "Hide" and then "Close" with num and str.
        hide();
        MessageManager.sendMessage(view ,objectId ,"Close", num, str);
    }

    @JavascriptInterface
    public void exec (String js) {
        // Runs the script inside the child web view itself, unlike parentWebview.exec.
        iweb.execScriptLineAsync(js);
    }
    @JavascriptInterface
    public void sendEvent(String ename, String ev){
        MessageManager.sendMessage(view ,objectId ,ename, ev);
    }

}
