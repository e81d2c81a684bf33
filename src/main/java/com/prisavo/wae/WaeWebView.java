package com.prisavo.wae;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.prisavo.wae.jsobject.DATA.Parameters;
import com.prisavo.wae.jsobject.EventListener;
import com.prisavo.wae.jsobject.EventTransition;
import com.prisavo.wae.jsobject.RawKey;
import com.prisavo.wae.jsobject.UI.JTouchEvent;
import com.prisavo.wae.pak.WaePackage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are compared and hashed only by viewID, which each one gets from a static counter when
 * it is built, so sets of views such as beMonitoredList treat two objects with the same viewID as
 * one.
 */
public class WaeWebView extends WebView {

    /**
     * Exposed to page scripts as the global "iwae" in init. destroy tears down every object in its
     * objectPool and then sets this field to null.
     */
    public WaeJsObjectHelper jsObjectHelper;
    /**
     * Exposed to page scripts as the global "waeparams". destroy releases it and sets it to null.
     */
    public Parameters waeparams;


    /**
     * Static, so one map is shared by every instance in the process.
     */
    static public HashMap<String, WaeWebView> aliases = new HashMap<String, WaeWebView>();
    /**
     * Overwritten in init with WaeSettings.defaultBackgroundColor, which is then applied to the
     * view.
     */
    public int backgroundColor = 0;
    public String preloadJS = null;

    /**
     * Read only by addAtouchView_old. When true, the first scale seen is cached in the fixScale
     * field and reused for every later overlay.
     */
    public static boolean useFixScale = true ;
    /**
     * Pre-incremented in beforeInit, so the first view gets ID 1 and later views get increasing
     * IDs.
     */
    private static int maxViewID = 0;

    public static int totalViewsNum = 1;

    /**
     * One static params object shared by every instance. init assigns it to each new view, so
     * changing its fields would affect them all.
     */
    private static final LinearLayout.LayoutParams defaultLayout =  new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,  android.view.ViewGroup.LayoutParams.FILL_PARENT);

     /**
      * Static and shared across views. It is set when a foreground load finds the same package
      * already downloading; the running update's callback then loads into this view and clears the
      * field one second later.
      */
     private static WaeWebView waitView = null;

    public Set<WaeWebView> beMonitoredList = null;
    private boolean canbeMonitored = true;

    /**
     * Passing true always replaces the set with a new empty one and drops earlier entries. Passing
     * false keeps the current set as it is.
     */
    public  void  setCanbeMonitored(boolean flag){
        canbeMonitored = flag;
        if(flag){
            beMonitoredList =  new HashSet<WaeWebView>(5);
        }
    }

    public boolean isCanbeMonitored(){
        return this.canbeMonitored;
    }

    /**
     * Creates the set lazily. It returns false when a view with the same viewID is already
     * present, because HashSet uses the equals and hashCode defined below.
     */
    public boolean addWeaWebView2MonitoredList(WaeWebView view){
        if(beMonitoredList  == null){
            beMonitoredList =  new HashSet<WaeWebView>(5);
        }
        return beMonitoredList.add(view);
    }


    public boolean isForeground =  true ;

    /**
     * Defaults to 200, the HTTP OK status; errorUrl stays null until something records a failed
     * load.
     */
    public int erroCode = 200;
    public String errorUrl = null ;


    /**
     * Overlay views positioned over page content. measureAtouchView rescales them from their
     * stored originals, and destroy empties the set.
     */
    private Set<View> atouchViews = new HashSet<View>(5);

    /**
     * Positions an overlay in page coordinates. It changes pt in place and records the view for
     * later rescaling, but it does not attach the view to any parent. For AbsoluteLayout params it
     * scales x and width by getScaleX and y and height by getScaleY; with scaleX 1.5, x 100
     * becomes 150. For RelativeLayout params only the view's padding is scaled. Other param types
     * are stored unchanged.
     */
    public  void addAtouchView(View  atouchView ,  ViewGroup.LayoutParams pt)
    {
        JSONObject json =new JSONObject();
        float scaleX = this.getScaleX();
        float scaleY = this.getScaleY();
        int paddingLeft,paddingTop, paddingRight,paddingBottom ;
        if (pt instanceof   AbsoluteLayout.LayoutParams)
        {
            AbsoluteLayout.LayoutParams abLayoutParams = (AbsoluteLayout.LayoutParams)pt ;

            // The unscaled geometry is written into the view's tag before scaling, so
            // measureAtouchView can always rescale from the original numbers and not from values
            // that were already multiplied.
            try {
                json.put("height",abLayoutParams.height);
                json.put("width",abLayoutParams.width);
                json.put("x",abLayoutParams.x);
                json.put("y",abLayoutParams.y);
                atouchView.setTag(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

             Log.d("wae", "addAtouchView 1 debug videoplayer abLayoutParams x,y " +abLayoutParams.x+":"+abLayoutParams.y+" "+abLayoutParams.width+"x"+abLayoutParams.height);
             // Only positive values are scaled, so zero and the negative size constants such as -1
             // for MATCH_PARENT pass through as they are.
             if(abLayoutParams.height>0) abLayoutParams.height = (int) (abLayoutParams.height*scaleY) ;
             if(abLayoutParams.width>0)  abLayoutParams.width = (int) (abLayoutParams.width * scaleX) ;
             if(abLayoutParams.x>0)  abLayoutParams.x = (int) (abLayoutParams.x * scaleX) ;
             if(abLayoutParams.y>0)  abLayoutParams.y = (int) (abLayoutParams.y * scaleY) ;
             Log.d("wae", "addAtouchView 2 debug videoplayer abLayoutParams x,y " +abLayoutParams.x+":"+abLayoutParams.y+" "+abLayoutParams.width+"x"+abLayoutParams.height);
        }
        else if (pt instanceof   RelativeLayout.LayoutParams){
            paddingLeft= atouchView.getPaddingLeft();
            paddingRight= atouchView.getPaddingRight();
            paddingTop= atouchView.getPaddingTop();
            paddingBottom = atouchView.getPaddingBottom();
            atouchView.setPadding((int)(paddingLeft*scaleX),(int)(paddingTop*scaleY),(int)(paddingRight*scaleX),(int)(paddingBottom*scaleY));
        }
        // The params are applied only after scaling, so the view never lays out with the raw page
        // values.
        atouchView.setLayoutParams(pt);
        this.atouchViews.add(atouchView);
    }

    /**
     * A value of -1 means no scale has been captured yet. The first addAtouchView_old call with
     * useFixScale set stores getScale() here.
     */
    float fixScale = -1.0f ;
    /**
     * Works like addAtouchView, but applies one uniform factor from getScale() to both axes. The
     * factor is either the cached fixScale or, when useFixScale is false, the current scale. With
     * a factor of 2.0, an AbsoluteLayout width of 320 becomes 640.
     */
    public  void  addAtouchView_old(View  atouchView ,  ViewGroup.LayoutParams pt)
    {
        JSONObject json =new JSONObject();
        // This local shadows the fixScale field. The field only caches a value, and this local is
        // the factor actually used below.
        float fixScale;
        int paddingLeft,paddingTop, paddingRight,paddingBottom ;
        if(useFixScale){
            if(this.fixScale <  0 ){
                this.fixScale =  this.getScale();
            }
            fixScale = this.fixScale;
        }else{
            fixScale = this.getScale();
        }
        Log.d("wae","addAtouchView debug videoplayer for "+fixScale+" fixScale is "+this.fixScale+"view's scale: "+atouchView.getScaleX()+"x"+atouchView.getScaleY());
        Log.d("wae", "addAtouchView debug videoplayer for "+fixScale+" this.scale: "+this.getScaleX()+" x "+this.getScaleY());
        Log.d("wae","addAtouchView debug videoplayer for widthxheight "+this.getWidth() +" x " + this.getHeight());
        if (pt instanceof   AbsoluteLayout.LayoutParams)
        {
            AbsoluteLayout.LayoutParams abLayoutParams = (AbsoluteLayout.LayoutParams)pt ;

            try {
                json.put("height",abLayoutParams.height);
                json.put("width",abLayoutParams.width);
                json.put("x",abLayoutParams.x);
                json.put("y",abLayoutParams.y);
                atouchView.setTag(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("wae", "addAtouchView 1 debug videoplayer abLayoutParams x,y " +abLayoutParams.x+":"+abLayoutParams.y+" "+abLayoutParams.width+"x"+abLayoutParams.height);
            if(abLayoutParams.height>0) abLayoutParams.height = (int) (abLayoutParams.height*fixScale) ;
            if(abLayoutParams.width>0)  abLayoutParams.width = (int) (abLayoutParams.width * fixScale) ;
            if(abLayoutParams.x>0)  abLayoutParams.x = (int) (abLayoutParams.x * fixScale) ;
            if(abLayoutParams.y>0)  abLayoutParams.y = (int) (abLayoutParams.y * fixScale) ;
            Log.d("wae", "addAtouchView 2 debug videoplayer abLayoutParams x,y " +abLayoutParams.x+":"+abLayoutParams.y+" "+abLayoutParams.width+"x"+abLayoutParams.height);
        }else if (pt instanceof   RelativeLayout.LayoutParams){
            paddingLeft= atouchView.getPaddingLeft();
            paddingRight= atouchView.getPaddingRight();
            paddingTop= atouchView.getPaddingTop();
            paddingBottom = atouchView.getPaddingBottom();
            atouchView.setPadding((int)(paddingLeft*fixScale),(int)(paddingTop*fixScale),(int)(paddingRight*fixScale),(int)(paddingBottom*fixScale));
        }
        atouchView.setLayoutParams(pt);
        this.atouchViews.add(atouchView);
    }

    /**
     * Reapplies the current getScale() to every overlay, always working from the original values
     * kept in its tag. With a stored width of 200 and a new scale of 1.25, the width becomes 250
     * whatever it was before. Views whose tag is null are skipped. Any other tag is expected to be
     * the JSONObject written by addAtouchView, and the view is expected to hold AbsoluteLayout
     * params.
     */
    public  void  measureAtouchView()
    {
        for(View atouchView : atouchViews){
            log("measureAtouchView... from debug for videoplayer:  atouchViews "+atouchView);
            Object tagObj = atouchView.getTag();
            log("measureAtouchView... from  tag "+ tagObj);
            if(tagObj != null){
                JSONObject oldjson = (JSONObject)tagObj;
                try {
                    // The values were put as ints, so the JSONObject returns them boxed as
                    // Integer, and the cast unboxes them.
                    int oldwidth = (Integer) oldjson.get("width");
                    int oldheight = (Integer) oldjson.get("height");
                    int oldx = (Integer) oldjson.get("x");
                    int oldy = (Integer) oldjson.get("y");
                    AbsoluteLayout.LayoutParams abLayoutParams = (AbsoluteLayout.LayoutParams)atouchView.getLayoutParams() ;
                    float scale = this.getScale() ;
                    log(" debug for videoplayer:  scale "+ scale);
                    // As in addAtouchView, zero and negative originals are not scaled. They keep
                    // whatever the current params hold.
                    if(oldheight>0) abLayoutParams.height = (int) (oldheight*scale) ;
                    if(oldwidth>0)  abLayoutParams.width = (int) (oldwidth*scale) ;
                    if(oldx>0)  abLayoutParams.x = (int) (oldx*scale) ;
                    if(oldy>0)  abLayoutParams.y = (int) (oldy*scale) ;
                    Log.d("wae", "measureAtouchView 2 debug videoplayer layoutParams x,y " +abLayoutParams.x+":"+abLayoutParams.y);
                    atouchView.setLayoutParams(abLayoutParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }


    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
    }



    public boolean focusWhenInit = false ;


    public  WaeWebChromeClient waeWebChromeClient=null;
    public  WaeWebViewClient waeWebViewClient=null;
    private Handler mHandler = null;
    public  String last_jscode = "";
    public   String lastTvaUrl= null;
    /**
     * The completion callback given to WaePackage.updateOnBg. It notifies the static listener and
     * then calls wae.onUpdate in the page with lastTvaUrl. The URL is URI-encoded in Java and
     * decoded in JS so that quotes in it cannot end the string literal.
     */
    public Runnable updateOverRunnable= new Runnable() {
        @Override public void run() {
            if(onUpdateListener!=null){
                onUpdateListener.onCompletion(WaeWebView.this);
            }
            String jscode="wae.onUpdate( decodeURIComponent(\""+WaeSettings.encodeURIComponent(lastTvaUrl)+"\") );";
            execScriptLineAsync(jscode);
        }
    };


    /**
     * Static, so one listener receives onStart and onCompletion from every WaeWebView.
     */
    static OnUpdateListener onUpdateListener=null ;
    public static  void  setOnUpdateListener(OnUpdateListener listener)
    {
        onUpdateListener = listener;
    }


    /**
     * Set in beforeInit and cleared at the end of destroy. Once it is null, the UI-thread helpers
     * and convertTvaUrlToStandardUrl return early.
     */
    public WaeActivity activity;


    public int getViewID() {
        return viewID;
    }

    private int viewID;

    /**
     * beforeInit must run before init, because init registers jsObjectHelper and waeparams as
     * JavaScript interfaces and those objects are created in beforeInit.
     */
    public  WaeWebView(WaeActivity activity)
    {
        super(activity) ;
        this.beforeInit(activity);
        // sendKeyCode and sendCombinationKey use this to inject key events. They create it again
        // lazily if it is ever null.
        instrumentation = new Instrumentation();

        this.init();
    }




    private void beforeInit(WaeActivity activity)
    {
        jsObjectHelper = new WaeJsObjectHelper(this) ;
        waeparams  =  new Parameters(this);
        viewID =  ++ maxViewID ;
        this.activity=activity;
    }

    /**
     * Configures scrolling, WebSettings, storage directories, clients, download handling and the
     * JS bridges. Settings that come later override earlier ones, so the debug cache block has to
     * stay after the default cache setup.
     */
    protected void init() {

        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings;

        // focusWhenInit is checked twice: touch focus is requested before the settings are applied
        // and plain focus after the clients and bridges are installed.
        if (this.focusWhenInit)
        {
            this.requestFocusFromTouch();
        }

        webSettings = this.getSettings();
        // Video in the page needs a hardware layer, and autoplay needs media playback that is not
        // tied to a user gesture.
        if (WaeSettings.s().supportVideoElements) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null); //support video
            webSettings.setMediaPlaybackRequiresUserGesture(false); //set autoplay
        }

        webSettings.setAllowUniversalAccessFromFileURLs(false);




        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webSettings.setDomStorageEnabled(true);

        // With multiple windows enabled, window.open and target=_blank requests go to the
        // WebChromeClient set below and do not load in this view.
        webSettings.setSupportMultipleWindows(true);

        if(WaeSettings.s().getWebViewUserAgent()!=null){
            webSettings.setUserAgentString(WaeSettings.s().getWebViewUserAgent());
        }


        // All WebView storage (geolocation, databases and app cache) goes into subfolders of the
        // directory that WaeSettings.getTVAHOME returns.
        String dir = WaeSettings.s().getTVAHOME(this.getContext());
        webSettings.setGeolocationDatabasePath(dir+"/geo");
        webSettings.setDatabasePath(dir+"/db");

        webSettings.setAppCachePath(dir+"/app");
        webSettings.setAllowFileAccess(true);

        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // This debug switch has to follow the lines above, because it overrides both the app-cache
        // flag and the cache mode they set.
        if(WaeSettings.disableCacheForDebug){
            webSettings.setAppCacheEnabled(false);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        webSettings.setAppCacheMaxSize(WaeSettings.s().maxCacheSize);

        webSettings.setDefaultTextEncodingName("UTF-8");

        // Stores the default color in the field and applies it in the same statement.
        this.setBackgroundColor(this.backgroundColor=WaeSettings.defaultBackgroundColor);
        this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        waeWebViewClient =new WaeWebViewClient();

        setWebViewClient(waeWebViewClient);
        waeWebChromeClient = new WaeWebChromeClient(this);
        setWebChromeClient(waeWebChromeClient);
        CookieManager.getInstance().setAcceptCookie(true);


        this.setLayoutParams(defaultLayout);

        // Fills the static EventTransition key table that dispatchKeyEvent consults last.
        EventTransition.openDefaultJsKeyTransition();

        // Downloads are not handled in the WebView. They are handed to any external activity that
        // can view the URL with the given MIME type.
        this.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                startIntentByMime(url, mimetype);
            }
        });
        // The Handler is bound to the thread that builds the view. jsObjectHelper and the package
        // updates post their callbacks through it.
        if( mHandler == null)  mHandler = new Handler();

        jsObjectHelper.mHandler=mHandler;
        // "iwae" and "waeparams" are the names by which page scripts reach these Java objects.
        this.addJavascriptInterface(jsObjectHelper, "iwae");
        this.addJavascriptInterface(this.waeparams, "waeparams");
        if (focusWhenInit)
            this.requestFocus();
    }



    /**
     * Runs a block of script in the page, and the call never waits for the result. With
     * useNewEvalFeature on KitKat or later it posts evaluateJavascript to the UI thread. Otherwise
     * it loads a javascript: URL that evals the URI-encoded code, so newlines, quotes and percent
     * signs survive being loaded as a URL. Nothing runs when activity is null or the view is
     * disabled, as it is after destroy.
     */
    public void execScriptBlockSync(final String raw_jscode)
    {
        if(WaeSettings.useNewEvalFeature  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            if(activity==null) return;

            activity.runOnUiThread(new Runnable() {
                @SuppressLint("NewApi")
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public void run() {
                    if (isEnabled())
                    {
                        evaluateJavascript(raw_jscode,null);
                    }
                }
            });

            return ;
        }

        String real_jscode =  "eval(decodeURIComponent(\""+WaeSettings.encodeURIComponent(raw_jscode)+"\"));" ;
        String  jscode = "javascript:"+real_jscode;
        loadUrlOnUIThread(jscode);
    }

    /**
     * Wraps the code in setTimeout with a 1 ms delay, so it runs after the JavaScript task
     * currently executing. last_jscode keeps the unwrapped code. Unlike execScriptBlockSync, the
     * javascript: fallback sends the code without URI-encoding it.
     */
    public void execScriptLineAsync(String jscode) {

        last_jscode = jscode;
        jscode = "setTimeout(function(){" + jscode + "},1);";
        if(WaeSettings.useNewEvalFeature){
            if(activity==null) return;
            final String  jscode_tmp = jscode;
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("NewApi")
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public void run() {
                    if (isEnabled())
                    {
                        evaluateJavascript(jscode_tmp,null);
                    }
                }
            });
        }else{
            loadUrlOnUIThread("javascript:" + jscode);
        }
    }


    public   String convertTvaUrlToStandardUrl( String standardUrl){
        if(activity == null ){
            Log.e("wae","convertTvaUrlToStandardUrl , activity is null");
            return WaeSettings.s().tvaPathErrorUrl ;
        }
        String url =null ;
        int index =standardUrl.indexOf('#');
        String tmp_path =null ;
        boolean forceForegroundUpdate = false;
        // A '#' at index 0 does not count as a fragment, so that URL is handled as having no path
        // part.
        if(index>0){
            url =  standardUrl.substring(0,index);
            tmp_path= standardUrl.substring(index+1);
            // a fragment starting with "##" forces a foreground update
            if(tmp_path!=null && tmp_path.startsWith("#")){
                tmp_path= tmp_path.substring(1);
                forceForegroundUpdate = true;
            }

        }else{
            url=standardUrl ;
            tmp_path="index.html" ;
        }


        if(WaeSettings.s().loadmode == WaeSettings.LOADMODE.NO_BLOCKING ){

            url =  url.replace("tva://", "http://").replace("tvas://", "https://");
            WaePackage pkg= new WaePackage(activity, url,standardUrl) ;
            String onlinePath = pkg.getCurrentPath();
            if(onlinePath == null || onlinePath.isEmpty()){
                //try to load from local
                pkg.updateByLocal();
                onlinePath = pkg.getCurrentPath();
            }

            if(onlinePath != null && ! onlinePath.isEmpty()){
                return  "file://"+onlinePath+"/"+tmp_path;
            }
            String jsloaderUrl = WaeSettings.s().tvaLoaderUrl;
            log(  "NO_BLOCKING loaderUrl: " +jsloaderUrl);
            if( jsloaderUrl  == null){
                return WaeSettings.s().tvaPathErrorUrl ;
            }

            String quotedurl =null ;
            try {
                quotedurl = URLEncoder.encode( url,"utf-8");
                return jsloaderUrl + "?u="+quotedurl  ;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return WaeSettings.s().tvaPathErrorUrl;
            }


        }


        // Decides whether the page waits for a foreground update. FORCE_SYNC always waits and FAST
        // never does; any other mode waits only when the fragment began with "##".
        boolean fetch_local_file = forceForegroundUpdate ;
        if(WaeSettings.s().loadmode ==WaeSettings.LOADMODE.FORCE_SYNC  ) {
            fetch_local_file = true  ;
        }else if (WaeSettings.s().loadmode==WaeSettings.LOADMODE.FAST) {
            fetch_local_file  = false ;
        }
        url =  url.replace("tva://", "http://").replace("tvas://", "https://");
        activity.web_load_count=0;

        WaePackage pkg = new WaePackage(activity,url,standardUrl) ;

        String localurl = pkg.getCurrentPath();
        if(localurl!=null && localurl.length()>0 ){
            localurl="file://"+localurl+"/"+tmp_path;
        }else{
            localurl="";
        }

        // The else branch above makes localurl "" and never null, so this block runs exactly when
        // the package has no current path.
        if(localurl==null || localurl.length()==0){
            if(WaeSettings.s().tvaPathErrorRunnable != null ) WaeSettings.s().tvaPathErrorRunnable.run();
            if(WaeSettings.s().tvaPathErrorUrl!=null) localurl = WaeSettings.s().tvaPathErrorUrl;
        };

        WaeActivity.log("localurl： "+localurl) ;
        // Background branch: the package is already present and no foreground update is needed.
        // The local URL is returned at once and the package updates in the background. Only
        // updateOnBg triggers updateOverRunnable, so with the progress UI the listener's
        // onCompletion and the page's wae.onUpdate are not called.
        if (pkg.getCurrentPath().equals("") == false && fetch_local_file == false ) {

            //in this case, we might update for next time.
            if (tmp_path == null || tmp_path.equals("")) {
            }
            WaeActivity.log("before updateOnBg... ");
            lastTvaUrl = standardUrl;


            if(onUpdateListener!=null){
                onUpdateListener.onStart(this);
            }
            if(WaeSettings.s().hideTvaUpdateProgress){
                pkg.updateOnBg(mHandler, updateOverRunnable);

            }else{
                pkg.updateWithProgress(this.activity, mHandler, new Runnable() {
                    @Override
                    public void run() {
                        WaeActivity.log("updateWithProgress over!");
                    }
                });
            }

            // History is cleared one second later, so the package page that was just loaded
            // becomes the first entry for back navigation.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(WaeWebView.this==null) return ;
                    WaeWebView.this.clearHistory();
                }
            }, 1000);

        } else {  //should update foregroundly.

            WaeActivity.log("convertTvaUrlToStandardUrl getCurrentPath :"+pkg.getCurrentPath()+": or forceForegroundUpdate is : "+fetch_local_file);
            // When this package URL is already downloading, no second update is started. The view
            // is parked in waitView and "" is returned, so loadUrl stops; the callback of the
            // update that is already running then loads into waitView.
            if(WaePackage.isDownloading(url)){
                WaeActivity.log("convertTvaUrlToStandardUrl: "+url+" isDownloading! load errorurl: "+WaeSettings.s().tvaPathErrorUrl);
                waitView  = this;
                return  "";
            }


            // Each foreground request tags the package with a new index from this view's counter.
            // If two requests are made, the first callback sees idx 1 against a count of 2 and
            // returns, so only the latest request loads its page.
            pkg.set_load_url_idx(++load_url_count);
            final String tmp_path_f=  tmp_path;
            pkg.updateWithProgress(activity, mHandler, new Runnable() {
                public void run() {
                    WaeActivity.log("Wae callback is called, load_url_idx is " + pkg.get_load_url_idx()+" current is "+load_url_count);
                    if(pkg.get_load_url_idx() != load_url_count){
                        log("Wae callback is called, load_url_idx is not same!");
                        return ;
                    }

                    if (pkg.getCurrentPath().equals("")) {
                        loadUrl(WaeSettings.s().tvaPathErrorUrl);
                    } else {
                        String real_url ="file://" + pkg.getCurrentPath()+ "/" + tmp_path_f;
                        WaeActivity.log("load url in callback is "+ real_url +" in "+activity);
                        // When a view was parked in waitView, the page goes there and not to this
                        // instance. The static field is cleared after that view's history clear.
                        if(waitView!=null){
                            waitView.loadUrl(real_url);
                            waitView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(waitView==null ) return ;
                                    waitView.clearHistory();
                                    waitView = null ;
                                }
                            },1000);

                        }else{
                            loadUrl(real_url);
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(WaeWebView.this==null) return ;
                                    WaeWebView.this.clearHistory();
                                }
                            }, 1000);
                        }

                    }

                    //the package was only updated from local files, so update again in background.
                    if(pkg.isUpdateByLocal){
                        WaeActivity.log("found update by local, so do update again ... ");
                        lastTvaUrl = standardUrl;
                        if(onUpdateListener!=null){
                            onUpdateListener.onStart(WaeWebView.this);
                        }
                        pkg.updateOnBg(mHandler, updateOverRunnable);
                    }


                }
            });
            // Both branches return tvaPathErrorUrl. That page is shown while the foreground update
            // runs, and the callback above replaces it with the real page.
            if(pkg.getCurrentPath().equals("")){
                WaeActivity.log("load url WaePackage.errorUrlString" + WaeSettings.s().tvaPathErrorUrl);
                return  WaeSettings.s().tvaPathErrorUrl ;

            }else{
                WaeActivity.log("load url 222 WaePackage.errorUrlString"+ WaeSettings.s().tvaPathErrorUrl );
                return  WaeSettings.s().tvaPathErrorUrl ;

            }
        }
        return  localurl ;
    }
    /**
     * Counts the foreground update requests made by this instance. The callback compares it with
     * the index stored in the package.
     */
    int load_url_count =0;

    public void loadUrl(String url,Map<String, String> additionalHttpHeaders) {
        WaeActivity.log("loadUrl: " + url);
        String url_l = url.toLowerCase();
        int index = url_l.indexOf("tva://");
        int indexs = url_l.indexOf("tvas://");

        if (index != 0 && indexs != 0) {
            super.loadUrl(url,additionalHttpHeaders);
            return;
        }

        String realUrl = convertTvaUrlToStandardUrl(url);
        if(realUrl == null || "".equals(realUrl)){
            return ;
        }

        loadUrl(realUrl,additionalHttpHeaders);
    }


    public void loadUrl(String url) {
        // A null URL is ignored, so callers may pass a tvaPathErrorUrl that was never set.
        if(url ==  null) return ;
        String url_l = url.toLowerCase();
        int index = url_l.indexOf("tva://");
        int indexs = url_l.indexOf("tvas://");

        if (index != 0 && indexs != 0) {
            super.loadUrl(url);
            return;
        }

        String realUrl = convertTvaUrlToStandardUrl(url);
        WaeActivity.log("load realUrl: " + realUrl);
        if(realUrl == null  || realUrl.length() <=0 ){
            return ;
        }
        loadUrl(realUrl);

    }

    /**
     * Lets other threads load URLs. It is a no-op once activity is null, and the posted runnable
     * does nothing if the view has been disabled in the meantime.
     */
    public void loadUrlOnUIThread(String url){
        if(activity==null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (isEnabled())
                {
                    loadUrl(url);
                }
            }
        });
    }
    /**
     * When no installed activity can handle the URL and MIME type, this only logs and never throws
     * to the caller.
     */
    public void startIntentByMime(String url, String mimetype){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try{
            getContext().startActivity(intent);
        }catch (ActivityNotFoundException ex){
            log("Couldn't find activity to view mimetype: " + mimetype);
        }
    }

    /**
     * Same as startIntentByMime, but it uses a caller-chosen action and sets no MIME type.
     */
    public void startIntentByAction(String url, String action){
        Intent intent = new Intent(action);
        intent.setData(Uri.parse(url));
        try{
            getContext().startActivity(intent);
        }catch (ActivityNotFoundException ex){
            log("Couldn't find activity for action: " + action);
        }
    }

    /**
     * Makes the view focusable in both normal and touch modes before requesting focus, so the
     * request can succeed even when focus was turned off earlier.
     */
    public void requestFocusByForce(){
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
    }




    public static  enum   WebViewStatus {
        PageStarted,ProgressChanged,PageFinished
    }
    /**
     * Every callback is an empty no-op by default, so subclasses override only the events they
     * need.
     */
    public static  class  OnUpdateListener
    {
        public  void onStart(WaeWebView wwv)
        {}
        public  void onCompletion(WaeWebView wwv)
        {}
        public  void onError(WaeWebView wwv)
        {}
    }
    public  interface IStatusInfoBroadcast{
        public  void send(WebViewStatus status,String value);
    }

    private    IStatusInfoBroadcast minfoBroadcast = null;
    public void  initWebViewStatusBroadcast(IStatusInfoBroadcast iStatusInfoBroadcast){
        this.minfoBroadcast = iStatusInfoBroadcast;

    }
    /**
     * initWebViewStatusBroadcast must be called before this; otherwise minfoBroadcast is still
     * null.
     */
    void broadcastStatus(WebViewStatus status, String value){
        this.minfoBroadcast.send(status, value);
    }







    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int w =  MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        log("onMeasure: "+w+"x"+h );
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    boolean canExecAgain= false;
    private long preResponseKeyDownTime =0 ;
    private  int preKeyCode=-1;
    public long mDoubleKeyEventSpacingInterval =800;


    private   long preKeyDownTime=0;

    /**
     * Maps a key code to JavaScript that runs on key down. hookJsKey fills it, and
     * dispatchKeyEvent checks it only after rawKeyMap and curKeyJsMap.
     */
    public HashMap<Integer, String> keyJSMap =  new  HashMap<Integer, String> ();


    /**
     * A JS function expression taking a key character and a numeric code. It builds a keydown
     * event and redefines keyCode with Object.defineProperty, because the value set by
     * initKeyboardEvent cannot be assigned directly, and then dispatches the event on the
     * document. Callers append the argument list, for example "('a',65)".
     */
    public static String sendKeyJSCode="(function(c,v){ console.log(\"get key: \" + v); var e=document.createEvent(\"KeyboardEvent\"); e.initKeyboardEvent('keydown',true,true,document.defaultView,c,0,'',0); delete e.keyCode; Object.defineProperty(e,'keyCode',{'value': v}); document.dispatchEvent(e); })";

    /**
     * When this is set, dispatchTouchEvent sends every touch to it and the page gets none.
     */
    public  JTouchEvent  jTouchEvent = null;



    Instrumentation instrumentation ;
    /**
     * Injects a key press and release through Instrumentation on a new thread, because
     * sendKeyDownUpSync may not be called on the main thread. The injected event comes back
     * through dispatchKeyEvent, and any failure is only printed.
     */
    private void sendKeyCode(final int keyCode)
    {
        new Thread()
        { public void run()
        {
            try
            {
                if (instrumentation == null) {
                    instrumentation = new Instrumentation();
                }
                instrumentation.sendKeyDownUpSync(keyCode);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        } }.start();
    }

    /**
     * Sends modifier down, key down, key up and modifier up, in that order, on a worker thread.
     * The target key is therefore pressed while the combination key is held.
     */
    public  void  sendCombinationKey(final int keycode,final int combinationKeyCode)
    {
        new Thread()
        { public void run()
        {
            try
            {

                if (instrumentation == null) {
                    instrumentation = new Instrumentation();

                }
                KeyEvent keyDownDown = new KeyEvent(KeyEvent.ACTION_DOWN,  combinationKeyCode);
                KeyEvent myKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
                KeyEvent myKeyEventUp = new KeyEvent(KeyEvent.ACTION_UP, keycode);
                KeyEvent keyDownUp = new KeyEvent(KeyEvent.ACTION_UP, combinationKeyCode);

                instrumentation.sendKeySync(keyDownDown);
                instrumentation.sendKeySync(myKeyEvent);
                instrumentation.sendKeySync(myKeyEventUp);
                instrumentation.sendKeySync(keyDownUp);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        } }.start();
    }

    /**
     * -1 means no override. In that case onCreateInputConnection asks for a numeric keyboard.
     */
    public int custume_inputtype = -1 ;


    /**
     * Divides the raw coordinates by the scale of the view that jTouchEvent targets, so they map
     * back to unscaled page units. With x 300 and scaleX 1.5, fireEvent receives 200. The event is
     * always consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if( this.jTouchEvent!= null){
            log("process JtouchEvent on view");

            float fixScale =  this.jTouchEvent.view.getScaleX();
            float fixScaleY =  this.jTouchEvent.view.getScaleY();

            this.jTouchEvent.fireEvent(ev.getAction(), (int) (ev.getX() / fixScale), (int) (ev.getY() / fixScaleY));
            return true;
        }else {
            return  super.dispatchTouchEvent(ev) ;
        }

    }


    public void log(String logstring)
    {
        if (WaeSettings.isOutputConsoleMessage)
        {
            Log.d("WaeWebView", logstring);
        }
    }


    /**
     * The order matters. Pooled JS objects and the bridges are released first. setEnabled(false)
     * then turns queued execScript and loadUrlOnUIThread runnables into no-ops. The chrome client
     * is released before super.destroy, and activity is cleared last.
     */
    @Override
    public void destroy()
    {
        log(this+"will destory ");

        atouchViews.clear();
        if (jsObjectHelper != null && jsObjectHelper.objectPool != null)
        {
            if (jsObjectHelper.objectPool.size() > 0)
            {
                // The loop runs over a copy of the pool's values, so destory calls that change the
                // pool cannot disturb it.
                Collection<WaeAbstractJsObject> dict = jsObjectHelper.objectPool.values();
                List<WaeAbstractJsObject> al = new ArrayList<WaeAbstractJsObject> (dict.size());
                al.addAll(dict);
                for (WaeAbstractJsObject one : al)
                {
                    one.destory();
                }
                al.clear();
            }
            jsObjectHelper.objectPool.clear();
        }
        if(waeparams!=null){
            waeparams.destory();
            waeparams=null;
        }
        if(jsObjectHelper!=null){
            jsObjectHelper.destory();
            jsObjectHelper =null ;
        }
        this.setEnabled(false);
        this.destroyDrawingCache();
        // freeMemory runs only when the current thread has id 1.
        if (Thread.currentThread().getId() == 1) {
            this.freeMemory();
        }
        if(beMonitoredList!= null){
            beMonitoredList.clear();
            beMonitoredList=null ;
        }

        if(waeWebChromeClient!=null){
            waeWebChromeClient.destroy();
            waeWebChromeClient =null;
        }
        super.destroy();
        activity =null ;
    }
    /**
     * When custume_inputtype is set, it replaces the input type and leaves imeOptions alone.
     * Otherwise every editor gets a numeric keyboard with IME_ACTION_NEXT added.
     */
    @SuppressWarnings("unchecked")
    @Override
    public  InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        Log.d("SoftInput", "SoftInput onCreateInputConnection:   " + custume_inputtype);

        if(custume_inputtype != -1){
            outAttrs.inputType = custume_inputtype;
            return  super.onCreateInputConnection(outAttrs);
        }
        Log.d("SoftInput", "SoftInput onCreateInputConnection:   " + outAttrs.imeOptions);
        outAttrs.imeOptions |= (EditorInfo.IME_ACTION_NEXT);
        outAttrs.inputType = EditorInfo.TYPE_CLASS_NUMBER;
        Log.d("SoftInput", "SoftInput onCreateInputConnection: 2 :  " + outAttrs.imeOptions);
        return  super.onCreateInputConnection(outAttrs);
    }

    /**
     * Maps the D-pad to WASD (keyCodes 65, 68, 87 and 83) and both center and Enter to 'f' (70),
     * sent to the page as synthetic keydown events.
     */
    public void hookJsKey()
    {
        keyJSMap.put(KeyEvent.KEYCODE_DPAD_LEFT,   sendKeyJSCode+"('a',65)");
        keyJSMap.put(KeyEvent.KEYCODE_DPAD_RIGHT,  sendKeyJSCode+"('d',68)");
        keyJSMap.put(KeyEvent.KEYCODE_DPAD_UP,     sendKeyJSCode+"('w',87)");
        keyJSMap.put(KeyEvent.KEYCODE_DPAD_DOWN,   sendKeyJSCode+"('s',83)");
        keyJSMap.put(KeyEvent.KEYCODE_DPAD_CENTER, sendKeyJSCode+"('f',70)");
        keyJSMap.put(KeyEvent.KEYCODE_ENTER,   sendKeyJSCode+"('f',70)");
    }
    /**
     * If the WebView does not handle a key other than BACK, ESCAPE is tried again as BACK with the
     * original event object, so Escape can navigate back.
     */
    @Override
    public boolean onKeyDown(int keycode, android.view.KeyEvent event)
    {
        boolean  ret= false;
        ret = super.onKeyDown(keycode,event);
        if(ret == false && keycode != KeyEvent.KEYCODE_BACK ) {
            log("webview onkeydown return false!");
            if(keycode == KeyEvent.KEYCODE_ESCAPE ){
                log("retry escape as back!");
                ret=  super.onKeyDown(KeyEvent.KEYCODE_BACK,event);
            }
        }
        return ret;
    }


    public Runnable onImeClosedListener= null;



    /**
     * Fires onImeClosedListener on the down press of BACK or ESCAPE while the input method is
     * active. The key still goes to super, so the keyboard closes as usual.
     */
    @Override
    public  boolean     onKeyPreIme(int keyCode, android.view.KeyEvent event) {
        if(onImeClosedListener!=null){
            if (keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_BACK) {
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                Log.d("waewebview", "SoftInput onKeyPreIme 1 " + keyCode + " : " + imm.isActive());
                if (imm.isActive()) {
                    Log.d("waewebview", "SoftInput onKeyPreIme 2 " + keyCode );
                    if( event.getAction() == KeyEvent.ACTION_DOWN){
                        onImeClosedListener.run();
                    }
                }

            }
        }
         return  super.onKeyPreIme(keyCode,event);
    }




    /**
     * Checked first. Both down and up events for these keys are consumed, but only the down event
     * reaches onkeydown.
     */
    public  HashMap<Integer, RawKey>  rawKeyMap= new  HashMap<Integer, RawKey> ();

    /**
     * Checked second, before keyJSMap, so a per-page mapping overrides the default one. A null or
     * empty script means the key is sent to the page through EventListener.
     */
    public  HashMap<Integer, String>  curKeyJsMap= new  HashMap<Integer, String> ();

    /**
     * Tries the sources in order: rawKeyMap, curKeyJsMap, keyJSMap, and then the EventTransition
     * remap table. A matched key is consumed on both down and up, but it acts only on down. An
     * unmatched key may then be turned into BACK handling by BACK_MODE before it falls through to
     * the default WebView dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent)
    {

        boolean   catched=false;
        int keycode = keyEvent.getKeyCode();
        log("webview dispatchKeyEvent");
        if( rawKeyMap.containsKey(keycode)){
             if(keyEvent.getAction()==KeyEvent.ACTION_DOWN){
                 rawKeyMap.get(keycode).onkeydown(keycode);
             }
            catched =true ;
        }else{
            log("curKeyJsMap: " + "webview dispatchKeyEvent keydown: " + keycode +" in "+this+" : "+keyJSMap.size());
            if (curKeyJsMap.containsKey(keycode) )
            {
                log("webview dispatchKeyEvent keydown: " + keycode +" in curKeyJsMap "+curKeyJsMap);
                if(keyEvent.getAction()==KeyEvent.ACTION_DOWN){
                    String jscode = curKeyJsMap.get(keycode);
                    if(jscode==null || jscode.equals("")){
                        log( "webview dispatchKeyEvent keydown: " + keycode + " will send KeyEvent to WebPage ");
                        EventListener.sendKeyEvent(keycode);
                    }else{
                        log( "webview dispatchKeyEvent keydown: " + keycode + " will exec jscode " + jscode);
                        execScriptBlockSync(jscode);
                    }

                }else{
                    log("webview dispathkeyEvent : " + keyEvent.getAction() +" ==? "+KeyEvent.ACTION_DOWN);
                }
                catched=true ;
            }else if (keyJSMap.containsKey(keycode))
            {

                if(keyEvent.getAction()==KeyEvent.ACTION_DOWN){
                    String jscode = keyJSMap.get(keycode);
                    if(jscode==null || jscode.equals("")){
                        Log.d("waewebview", "webview dispatchKeyEvent keydown: " + keycode + " will send KeyEvent to WebPage " + this);
                        EventListener.sendKeyEvent(keycode);
                    }else{
                        Log.d("waewebview", "webview dispatchKeyEvent keydown: " + keycode + " will exec jscode " + jscode);
                        execScriptBlockSync(jscode);
                    }

                }
                catched=true ;
            }else if (!EventTransition.keysTransition.isEmpty())
            {

                Integer keyCodeTransiton = EventTransition.keysTransition.get(keycode);
                if (keyCodeTransiton != null){
                    if(keyEvent.getAction() == KeyEvent.ACTION_DOWN ){
                        // With no combination key set, the remapped code is injected on its own;
                        // otherwise it is sent while that modifier is held.
                        if(EventTransition.mCombinationKey==0){
                            this.sendKeyCode(keyCodeTransiton);
                        }else{
                            sendCombinationKey(keyCodeTransiton,EventTransition.mCombinationKey);
                        }
                    }
                    catched=true ;
                }

            }

            if(catched==false){
               // ESCASBACK injects a BACK key for Escape and consumes both down and up. The
               // injected BACK comes through this method again.
               if(WaeSettings.s().BACK_MODE== WaeSettings.TVA_BACK_MODE.ESCASBACK){
                  if(keycode == KeyEvent.KEYCODE_ESCAPE){
                      log("webview dispatchKeyEvent try fix escape to back keycode "+keycode);
                      if(keyEvent.getAction()==KeyEvent.ACTION_DOWN){
                          this.sendKeyCode(KeyEvent.KEYCODE_BACK);
                      }
                      return true ;
                  }
               } else if(WaeSettings.s().BACK_MODE== WaeSettings.TVA_BACK_MODE.BACKESCFORCEGOBACK &&
                        (keycode == KeyEvent.KEYCODE_BACK || keycode == KeyEvent.KEYCODE_ESCAPE)
                       ){
                   log("webview dispatchKeyEvent force back , "+keycode);
                   // BACKESCFORCEGOBACK moves back in history on key down when canGoBack allows
                   // it; otherwise the event falls through to the default dispatch.
                   if(keyEvent.getAction()==KeyEvent.ACTION_DOWN){
                       if(this.canGoBack()){
                           this.goBack();
                           return true ;
                       }
                   }
               }
            }

        }
        if(catched){
            return   true ;
        }else {
            boolean  ret =  super.dispatchKeyEvent(keyEvent);
            log("webview dispatchKeyEvent use default , return  "+ret);
            return  ret;
        }
    }


    /**
     * A URL prefix. While it is set, goBack jumps to the nearest earlier history entry whose URL
     * starts with it, and canWaeWebViewGoBack always reports true.
     */
    private  String mOneBackStepUrl  = null;
    public void setOneBackStepUrl(String repeatedUrl){
         mOneBackStepUrl=repeatedUrl;
    }

    /**
     * Without a prefix set, it reports true only when the current index is above 0 and the current
     * URL differs from the very first history entry. This way a history that returns to its
     * starting page does not count as having somewhere to go.
     */
    public boolean canWaeWebViewGoBack(){
        log("check can GoBack");
        if(mOneBackStepUrl!=null){
            return true;
        }

        WebBackForwardList webBackForwardList = this.copyBackForwardList();
        WebHistoryItem webHistoryItem = null;
        int currentIndex = webBackForwardList.getCurrentIndex() ;
        if(currentIndex>0){
            webHistoryItem =  webBackForwardList.getItemAtIndex(0);
            String referUrl = this.getUrl();
            return !referUrl.equals(webHistoryItem.getUrl());
        }else {
            return false;
        }
    }
    /**
     * Adds a check to the WebView's own answer. With exactly one history entry, going back is
     * allowed only when the current URL differs from that entry, ignoring case; with more entries
     * it is always allowed.
     */
    @Override
    public boolean canGoBack()
    {
        boolean  can_goback= super.canGoBack();
        if(!can_goback){
            log("check can Go Back is false !!");
            return  false ;
        }

        WebBackForwardList webBackForwardList = this.copyBackForwardList();
        WebHistoryItem webHistoryItem = null;
        int historySizes = webBackForwardList.getSize();
        log("can go back is false , history count is : "+historySizes);
        if (historySizes == 0)
            return false;
        if(historySizes!=1)
            return true ;
        else{ //size is ==1
            webHistoryItem =  webBackForwardList.getItemAtIndex(0);
            return  this.getUrl().compareToIgnoreCase(webHistoryItem.getUrl()) != 0 ;
        }
    }


    /**
     * Closing a full-screen custom view takes priority over history. Without a prefix, it finds
     * the first history entry whose URL equals the current one and jumps to the entry just before
     * it, so repeated copies of the page are skipped: in [A,B,B] at index 2, the match at 1 gives
     * 1-2-1 = -2, which lands on A.
     */
    public  void goBack(){
        log("do goBack, check waeWebChromeClient.mCustomView : "+ waeWebChromeClient.mCustomView);
        if(waeWebChromeClient.mCustomView!=null){
            log("wae found video view: " + waeWebChromeClient.mCustomView);
            waeWebChromeClient.onHideCustomView();
            return ;
        }

        WebBackForwardList webBackForwardList = this.copyBackForwardList();
        int historySizes = webBackForwardList.getSize();


        if(mOneBackStepUrl ==  null){

            for(int i=0;i<historySizes;++i){
                WebHistoryItem webHistoryItem =  webBackForwardList.getItemAtIndex(i);
                if(getUrl().equals(webHistoryItem.getUrl())== true){
                    int i_steps =  i-webBackForwardList.getCurrentIndex()-1 ;
                    Log.w("wae_test" ,"goBack steps : "+i_steps);
                    goBackOrForward(i_steps);
                    return ;
                }
            }
        }else{
            // Searches backward from the entry before the current one, with steps starting at -1.
            // From index 4 with the match at index 2, it goes back -2 and clears the prefix. When
            // nothing matches, the finally block goes back one step, and the prefix stays set.
            try{
                int steps = -1;
                for(int i=webBackForwardList.getCurrentIndex()-1;i>=0;--i){
                    WebHistoryItem webHistoryItem =  webBackForwardList.getItemAtIndex(i);
                    String  current_url =  webHistoryItem.getUrl();
                    if(current_url.startsWith(mOneBackStepUrl)==true){
                        goBackOrForward(steps);
                        mOneBackStepUrl=null;
                        return ;
                    }
                    steps--;
                }
            }finally {
                if(mOneBackStepUrl!= null){
                    goBackOrForward(-1);
                }
            }
        }

    }

    /**
     * Uses only viewID, matching equals, so views can be keyed in hash sets and maps.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result +viewID;
        return result;
    }


    /**
     * Two instances are equal when they are the same class and have the same viewID.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass())  return false;
        WaeWebView other = (WaeWebView) obj;

        return this.viewID == other.viewID;
    }




}
