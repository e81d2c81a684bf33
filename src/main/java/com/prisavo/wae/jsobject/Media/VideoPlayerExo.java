/*
 * Wraps an ExoPlayer instance as a script-facing video object. _create builds a PlayerView and the
 * player on the UI thread and reports "Created". setDataSource picks a media source from the URL,
 * then prepares and starts it; the other commands are posted to the UI thread. Player events go
 * back to the script as MessageManager messages keyed by objectId, and a self-reposting runnable
 * polls position and duration into fields that the time getters read. Track length queries cache
 * the mapped track groups, so they must run before the language or selection calls for a source,
 * and the volume calls act on the system music stream rather than on the player.
 */
package com.prisavo.wae.jsobject.Media;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.jsobject.UI.IView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on IView for view (which holds the activity), iview (the on-screen view set by _create)
 * and objectId; most methods assume view.activity is non-null once the object is created.
 */
public class VideoPlayerExo extends IView {

    static private int logEnabled = -1;

    /**
     * Static, so shared by every player. It is read on each loading decision, so a change applies
     * at the next check, and it is compared against whole seconds of buffered media.
     */
    static public int maxBufferSecond = 60 ;                            // can be set before playing.
    /**
     * Read each time setFullScreen runs; when true the view is laid out at 1920x1080 and scaled to
     * the window width.
     */
    static public boolean Force_1080P_Fullscreen = false;               // force video layout to 1080p in full screen mode
    static private final String VTAG = "VideoPlayer";
    /**
     * Shared by every instance and used only when building HLS sources.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Created once in initVideoView and nulled by destory; every posted command checks it for null
     * before use.
     */
    SimpleExoPlayer player = null;
    PlayerView playerView;

    Player.EventListener eventListener = null;
    /**
     * Never reassigned in this code, so initVideoView always sets the player to start as soon as
     * it is ready.
     */
    boolean playWhenReady = true;
    DefaultTrackSelector trackSelector;
    /**
     * Filled in initVideoView; a data source built before that uses the empty string.
     */
    String userAgent = "";

    /**
     * Poll period of updatePlayerState, in milliseconds.
     */
    int updatePlayerStateInterval = 1000;
    /**
     * Captured once per source by the poller and reset by setDataSource.
     */
    long duration = -1 ;                                             // in ms, -1 means not set
    long playtime = -1 ;                                             // in ms

    /**
     * Written only by the poller, so it can lag the player by up to one poll period; it turns
     * false on the first tick after playback stops.
     */
    boolean mIsPlaying = false;


    /**
     * Runs on the UI thread while playing: it records the duration once and the position on each
     * tick, then reposts itself after updatePlayerStateInterval. When a tick finds the player not
     * playing it stops reposting, and the READY handler restarts it through
     * startUpdatePlayerState.
     */
    Runnable updatePlayerState = new Runnable(){
        @Override
        public void run() {
            if(player==null){
                mIsPlaying = false;
                return;
            }
            if(player.isPlaying()) {
                mIsPlaying = true;
                if (duration == -1) {
                    duration = player.getDuration();
                }

                playtime = player.getCurrentPosition();
            }else{
                mIsPlaying = false;
                return ;
            }

            // Removing before reposting keeps a single chain of this runnable in the queue, even
            // if startUpdatePlayerState has posted it again meanwhile.
            view.activity.uiHandler.removeCallbacks(this);
            view.activity.uiHandler.postDelayed(this, updatePlayerStateInterval); // keep go
        }
    };

    boolean isFullscreen = false;

    /**
     * Last URL passed to setDataSource; the listeners include it in their messages.
     */
    String url = null ;
    /**
     * Group array and renderer index of the audio renderer, filled by getAudioTrackLength and
     * cleared for each new source; selectAudioTrackByIdx needs both.
     */
    TrackGroupArray audioTrackGroup = null;
    int audioTrackGroupIdx = -1;

    /**
     * Same pair for the text renderer, filled by getSubtitleTrackLength and used by the subtitle
     * language and selection calls.
     */
    TrackGroupArray subtitleTrackGroup = null;
    int subtitleTrackGroupIdx = -1;

    @Override
    public void destory(){
        // Releases the player and drops the reference, so any queued command finds null and
        // returns; the view is only hidden.
        log("VideoPlayer destroy!");
        if(player!=null) {
            player.release();
            player = null;
        }
        hide();
    }

    boolean _has_destroied() {
        // Callers use this as the guard before posting to view.activity, which would throw on a
        // null view or activity.
        if (view == null || view.activity == null) {
            return true;
        }
        return false;
    };

    void _runOnPlayer(Runnable run){
        // Player commands and UI changes both go to the activity's UI thread, so the player is
        // created and driven on that thread.
        view.activity.runOnUiThread(run);
    }

    void _runOnUI(Runnable run){
        view.activity.runOnUiThread(run);

    }

    @Override
    public void _create() {
        // "Created" is sent only when the view was built without an exception and is non-null, so
        // a script should wait for it before other calls.
        _runOnPlayer(new Runnable() {
            @Override
            public void run() {
                try {
                    log("init video view ... ");
                    iview = initVideoView();
                    log("init video view : " + iview);
                }catch (Exception e){
                    log("initVideoView meet : " + e.getLocalizedMessage());
                    e.printStackTrace();
                    return;
                }
                if (iview == null) return;
                MessageManager.sendMessage(view , objectId, "Created");
            }
        });
    }

    // In theory GUI part can be init in any thread , at current we make sure it is run on Player Thread
    private View  initVideoView(){
        // The view starts at 100x100 in the activity's root view until setFullScreen or
        // setLocation resizes it. The controller and focus are disabled, so it only draws video
        // and never takes key focus.
        playerView = new PlayerView(view.activity) {
        };
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);
        playerView.setUseController(false);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        view.activity.getRootView().addView(playerView, params);

        // The player and its listeners are built once per object; the check keeps a repeated init
        // from creating a second player.
        if (player == null) {
            String playerUserAgent = WaeSettings.s().mPlayerUserAgent;

            userAgent = Util.getUserAgent(view.activity, playerUserAgent);

            // Kept in a field because the track query and selection methods read its mapped info
            // and override its parameters.
            trackSelector = new DefaultTrackSelector(
                    new AdaptiveTrackSelection.Factory());

            // EXTENSION_RENDERER_MODE_PREFER gives available extension decoders priority over the
            // platform ones.
            DefaultRenderersFactory renderersFactory =
                    new DefaultRenderersFactory(view.activity, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

            DefaultLoadControl loadControl = new DefaultLoadControl(){
                @Override
                public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
                    // Keeps loading whenever the default policy would, and otherwise while the
                    // buffer is at most maxBufferSecond whole seconds. With 60: 45 s buffered
                    // gives 45 <= 60, so it keeps loading; 60.9 s truncates to 60 and still loads;
                    // 61 s stops.
                    if(super.shouldContinueLoading(playbackPositionUs,bufferedDurationUs,playbackSpeed)){return true;}
                    return maxBufferSecond >= bufferedDurationUs /1000/1000 ;
                }
            };

            SimpleExoPlayer.Builder builder =
                    new SimpleExoPlayer.Builder(view.activity.getApplicationContext(), renderersFactory);
            builder.setTrackSelector(trackSelector);
            builder.setLoadControl(loadControl);
            player = builder.build();
            eventListener = new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Buffering is reported as 0 and ready as 100. READY starts the position
                    // poller, ENDED stops it and reports completion, and IDLE sends nothing. The
                    // callback also fires when playWhenReady changes, so resuming while READY
                    // restarts polling.
                    switch (playbackState) {
                        case Player.STATE_BUFFERING:
                            // 正在缓冲...
                            log("STATE_BUFFERING");
                            MessageManager.sendMessage(view, objectId, "BufferingUpdate", url, 0, "buffering");
                            return;
                        case Player.STATE_READY:
                            log("STATE_READY");
                            MessageManager.sendMessage(view, objectId, "BufferingUpdate", url, 100, "ready");
                            startUpdatePlayerState();
                            return;
                        case Player.STATE_ENDED:
                            log("STATE_ENDED");                            ///< end of the stream.
                            MessageManager.sendMessage(view, objectId, "Completion", url);
                            endUpdatePlayerState();
                            return;
                        case Player.STATE_IDLE:
                            break;
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // The error is forwarded with the URL; the player is not reset here.
                    log("onPlayError" + error.toString());
                    MessageManager.sendMessage(view, objectId, "Error", url, error.toString());
                }
            };
            player.addListener(eventListener);
            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    log("VideoListener video size change " + width + "x" + height);
                }

                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                    log("VideoListener sufacesize change: " + width + "x" + height);
                }

                @Override
                public void onRenderedFirstFrame() {
                    // RenderStart marks the first drawn frame of the current source.
                    log("render start ...");
                    MessageManager.sendMessage(view, objectId, "RenderStart", url, "MEDIA_INFO_VIDEO_RENDERING_START");
                }
            });
            player.addTextOutput(new TextOutput() {
                @Override
                public void onCues(List<Cue> cues) {
                    // Only the first cue's text is forwarded; an empty list sends an empty string
                    // so the script can clear its subtitle.
                    if( cues.size() > 0 ){
                        String msg = "" + cues.get(0).text;
                        MessageManager.sendMessage(view, objectId, "UpdateSubtitle", msg);
                    }else{
                        MessageManager.sendMessage(view, objectId, "UpdateSubtitle", "");
                    }
                }

            });
        }


        // Binds the view to the player; this runs on every init, not only when the player is first
        // built.
        playerView.setPlayer(player);
        player.setPlayWhenReady(playWhenReady);

        return playerView;
    }

    void startUpdatePlayerState() {
        // Removing first means repeated READY events never stack several polling chains.
        view.activity.uiHandler.removeCallbacks(updatePlayerState);
        view.activity.uiHandler.post(updatePlayerState);
    }

    void endUpdatePlayerState() {
        // Stops polling; mIsPlaying and playtime keep their last values.
        view.activity.uiHandler.removeCallbacks(updatePlayerState);
    }


    public void setFullScreen(){
        // iview must already exist, that is after "Created". The early return skips re-layout only
        // when already full screen and visible; setLocation clears isFullscreen so the next call
        // lays out again.
        log("setFullScreen isFullscreen : " + isFullscreen + " isvisbile : "  + iview.getVisibility() + " iview is： " + iview) ;
        if ( isFullscreen  && iview.getVisibility() == View.VISIBLE) {
            log("setFullScreen isFullscreen , no need change ");
            return;
        }
        _runOnUI(new Runnable() {
            @Override
            public void run() {
                log("setFullScreen setFullscreen : " + isFullscreen + " isvisbile : "  + iview.getVisibility() );
                if( iview.getVisibility() != View.VISIBLE ){
                    iview.setVisibility(View.VISIBLE);
                }
                // Without the 1080p option the view fills its parent.
                int width = FrameLayout.LayoutParams.MATCH_PARENT ;
                int height = FrameLayout.LayoutParams.MATCH_PARENT ;
                log("setFullScreen setFullscreen : " + width + "x" + height);
                if(Force_1080P_Fullscreen) {
                    // The layout is fixed at 1920x1080 (1920*9/16) and scaled to the visible
                    // window width less the activity padding on both sides. A 1280 px wide frame
                    // with xpadding 0 gives ratio 1280/1920 = 0.667 on both axes.
                    width = 1920;
                    height = width * 9 / 16;
                    Rect rect = new Rect();
                    view.activity.getRootView().getWindowVisibleDisplayFrame(rect);
                    float ratio = (rect.width() - 2 * view.activity.xpadding) * 1.f / width ;
                    log(" window metrics : " + rect.width() + "x" + rect.height() + " ratio: " + ratio);

                    iview.setScaleX(ratio);
                    iview.setScaleY(ratio);
                }
                log("setFullScreen setFullscreen ! " + width + "x" + height);
                // Existing params are reused, but the margins that setLocation may have set are
                // zeroed so the view sits at the top left.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)iview.getLayoutParams();
                if( params == null ){
                    params = new FrameLayout.LayoutParams(width, height);
                }
                params.gravity = Gravity.LEFT ;
                params.leftMargin = 0;
                params.topMargin = 0;
                params.height = height;
                params.width = width;
                if( iview.getVisibility() != View.VISIBLE ){
                    iview.setLayoutParams(params);
                    iview.setVisibility(View.VISIBLE);
                }else{
                   iview.setLayoutParams(params);
                }
                // The 1080p layout keeps the ratio set above.
                if(!Force_1080P_Fullscreen) {
                    iview.setScaleX(1);
                    iview.setScaleY(1);
                }

                // Set inside the posted runnable, so getIsFull stays false until the UI thread has
                // applied the layout.
                isFullscreen = true ;

            }
        });

    }

    public void keepScreenOn(){
        // The flag is set on the activity window and is not cleared anywhere in this class.
        view.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Static cache settings shared by every player. Both sizes must be above zero or progressive
     * sources skip the cache, and simpleCache is built on first use by MyCacheDataSourceFactory.
     */
    static public long     maxCacheSize = -1;
    static public long         maxFileSize = -1;
    static public SimpleCache  simpleCache = null;
    static public String cachePath = null ;
    // unit M
    static public void  setCachePathByM(String path , int maxCacheM, int maxFileM){
                                      // Sizes use long arithmetic: 4096 M gives 4096*1024L*1024 =
                                      // 4294967296 bytes, which would overflow an int. Call this
                                      // before setDataSource; an already built simpleCache is not
                                      // rebuilt with new values.
                                      cachePath = path;
                                      maxCacheSize = maxCacheM*1024L*1024;
                                      maxFileSize = maxFileM*1024L*1024;
    }

    // 1.  Data source
    public void setDataSource(String url) {

        // State from the previous source is cleared before the destroyed check, so the getters
        // report unset values and polling stays stopped until the new source is READY.
        duration = -1;          // clean status
        playtime = -1;          // clean status
        audioTrackGroup = null;     // the new source's tracks are looked up again
        subtitleTrackGroup = null;
        endUpdatePlayerState();

        log("setDataSource " + url + " iview is " + iview);   ///< 播放 影片
        if (_has_destroied()) {
            log("setDataSource since mediaplayer has be destoried!");
            return;
        }
        this.url = url;
        final MediaSource mediaSource;
        Uri uri = Uri.parse(url);
        if (url.contains("udp://")) {
            final DataSource.Factory dataSourceFactory =
                   new DataSource.Factory() {
                       @Override
                       public DataSource createDataSource() {
                           return new UdpDataSource(2000, 100000);
                       }
                   };

            DefaultExtractorsFactory extractorsFactory =
                    new DefaultExtractorsFactory();

            mediaSource =    new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .setExtractorsFactory(extractorsFactory).createMediaSource(uri);

        } else if ( !url.contains("file://") && url.contains("://") ) {
            // HLS is chosen by a .m3u8 anywhere in the URL, query included, and never uses the
            // disk cache.
            if (url.contains(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(
                        new DefaultDataSourceFactory(view.activity, BANDWIDTH_METER,
                                new DefaultHttpDataSourceFactory(userAgent, BANDWIDTH_METER))
                ).createMediaSource(uri);

            } else {
                // 组装资源，支持第三方字幕
                DataSource.Factory dataSourceFactory ;

                log("setDataSource maxFileSize " + maxFileSize + " maxCacheSize " + maxCacheSize) ;

                // The cache is used only when setCachePathByM has set positive sizes.
                if( maxFileSize > 0 && maxCacheSize > 0 ){
                    dataSourceFactory = new MyCacheDataSourceFactory(view.activity, maxCacheSize, maxFileSize, userAgent) ;
                }else {
                    dataSourceFactory = new DefaultDataSourceFactory(view.activity.getApplicationContext(), userAgent);
                }
                // Without a subtitle= parameter the URL plays as a single progressive source.
                if (url.indexOf("subtitle=") < 0) {
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(uri);
                }else{
                    ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(uri);

                    String  baseUrl = url;
                    if( url.indexOf("?") > 0) {
                        baseUrl = url.substring(0, url.indexOf("?"));
                    }
                    String sublist = url.replaceAll(".*subtitle=([^&]*).*", "$1");
                    log("check subtitle  sublist : " + sublist);

                    // The list splits on ':', '|' or '-', so the example yields ["zh.srt",
                    // "ja.srt"] and an array of three sources with the video first.
                    String[] suffixes = sublist.split("[:|-]"); // e.g. "zh.srt:ja.srt"
                    MediaSource[] sources = new MediaSource[ suffixes.length + 1 ];

                    sources[0] = videoSource;
                    for( int i = 0 ; i < suffixes.length ; i++ ){
                        log("check subtitle  try use suffix : " + suffixes[i]);
                        String suburl = baseUrl.replaceFirst(".(mp4|mkv)", "." + suffixes[i]);

                        log("check subtitle , try to use srturl  " + suburl);
                        // The language is the suffix with srt and any dots before it removed:
                        // "zh.srt" gives "zh", while a bare "srt" gives an empty string and falls
                        // back to the device language.
                        String lang = suffixes[i].replaceAll("[\\.]*srt","");
                        if( lang.isEmpty() ){
                            lang = Locale.getDefault().getLanguage();
                        }
                        final Uri subtitleUri =   Uri.parse(suburl);
                        Format textFormat =
                                new Format.Builder()
                                        .setLanguage(lang)
                                        .setSampleMimeType(MimeTypes.APPLICATION_SUBRIP).build();

                        // Each subtitle loads through the same data source factory as the video,
                        // so it is cached along with it when caching is on; it is declared SubRip
                        // with an unset duration.
                        SingleSampleMediaSource subtitleSource =  new SingleSampleMediaSource.Factory(dataSourceFactory)
                                .createMediaSource(subtitleUri, textFormat, C.TIME_UNSET);

                        sources[i+1] = subtitleSource ;
                    }
                    log("check subtitle with mslist: " + sources.length);
                    // Merging exposes the subtitles as text tracks of the video, which
                    // getSubtitleTrackLength then finds.
                    mediaSource = new MergingMediaSource(sources);
                }
            }
        } else {
            if( !url.contains("://") ){
                uri = Uri.parse("file://" + url);
            }
            final FileDataSource fileDataSource = new FileDataSource();
            try {
                fileDataSource.open(new DataSpec(uri));
            } catch (FileDataSource.FileDataSourceException e) {
                log("local url meed error!" + e.getLocalizedMessage());
            }

            DataSource.Factory factory =
                    new DataSource.Factory() {
                        @Override
                        public DataSource createDataSource() {
                            return fileDataSource;
                        }
                    };

            mediaSource = new ProgressiveMediaSource.Factory(factory).setExtractorsFactory(new DefaultExtractorsFactory()).createMediaSource(fileDataSource.getUri());
        }


        // Exo 必须保证在 主线程调用
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the view, then prepares and starts playback on the UI thread. Prepared
                // reads getDuration while duration is still -1, which yields (int)(-0.001)*1000 =
                // 0, so the real length shows up only in later getTotaltime calls.
                if (iview.getVisibility() != View.VISIBLE) {
                    iview.setVisibility(View.VISIBLE);
                }
                if( player == null ){
                    return ;
                }
                player.prepare(mediaSource);
                player.setPlayWhenReady(true);
                MessageManager.sendMessage(view, objectId, "Prepared", url, getDuration(), getVolume() );
            }
        });
    }

    // 2.Prepare, do nothing in exo

    // 3.start
    public void start() {
        // setPlayWhenReady(true) resumes from a paused position; the value from getPlaybackState
        // is discarded.
        if(_has_destroied()){return ;}
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if( player == null ) return ;
                // start anyway
                player.setPlayWhenReady(true);
                player.getPlaybackState();
            }
        });
    }

    // 4 stop or pause
    public void pause(){
        // Pauses by clearing playWhenReady, keeping the prepared source and position; the poller
        // stops on its next tick.
        if(_has_destroied()){return ;}
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( player == null ) return ;
                player.setPlayWhenReady(false);
                player.getPlaybackState();
            }
        });

    }

    public void stop(){
        if(_has_destroied()){return ;}
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // stop moves the player to the idle state, and it plays again only after a new
                // prepare, which setDataSource performs.
                if( player == null) return ;
                player.stop();
            }
        });
    }

    public void seekTo(final int msec){
        // msec goes straight to the player as milliseconds; playtime changes only on the next poll
        // tick.
        if(_has_destroied()){return ;}
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( player == null ) return ;
                player.seekTo(msec);
            }
        });
    }

    public boolean isPlaying(){
        return mIsPlaying ;
    }

    public float getPlaytime(){
        // Seconds from the polled value: 12345 ms gives 12.345, and the unset -1 gives -0.001.
        if(_has_destroied()){return -1 ;}
        return playtime/1000.f ;
    }

    public  float getTotaltime() {
        if(_has_destroied()){return -1 ;}
        return duration/1000.f ;
    }

    // in 0 - 1
    public float getCurrentVolume(){
        // Music stream volume as a fraction of its maximum, so 7 of 15 gives 0.467; returns 0 when
        // the audio manager is missing.
        if( view.activity.application == null ) return 0;
        if( view.activity.application.audioManager == null ) return 0;

        return view.activity.application.audioManager.getStreamVolume( AudioManager.STREAM_MUSIC)*1.f/view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void    setCurrentVolume( float value ){
        if( view.activity.application == null ) return ;
        if( view.activity.application.audioManager == null ) return ;

        // The fraction is scaled and truncated: 0.5 with a maximum of 15 gives index 7. Flags 0
        // change the volume without showing the system volume UI.
        int max = view.activity.application.audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
        int index = (int)( value*max);
        view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index , 0);
    }

    public void        setMute(boolean ismute) {
        if( view.activity.application == null ) return ;
        if( view.activity.application.audioManager == null ) return ;
        // Mutes the whole music stream, not only this player.
        view.activity.application.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, ismute);
    }


    // Following interface is unused in exo
    public void  getDensity(int arg0, int arg1, int arg2, int arg3) {
        log("getDensity unused!");
    }

    public void setMaxFreezeCount( int max ){
        log("setMaxFreezeCount unused!");
    }

    public void startFreezeChecker(){
        log("startFreezeChecker unused!");
    }

    public void stopFreezeChecker(){
        log("stopFreezeChecker unused!");
    }

    public void initview(){
        log("initview unused!");
    }

    public boolean getIsFull(){
        return isFullscreen ;
    }

    /**
     * Static, so disabling extra tracks on one player affects every instance; each track query and
     * selection method checks it first.
     */
    public static boolean diable_extra_track = false ;
    public void enableExtraTrack(boolean enable){
        diable_extra_track = !enable;
    }

    public void debugTrackInfo(){
        log("debugTrackInfo: player is: " + player);
        // Logs each renderer's groups and formats. It also stores each renderer's array in
        // audioTrackGroup as it goes, leaving the last renderer's groups cached for the audio
        // track calls.
        if(player==null) return ;

        MappingTrackSelector.MappedTrackInfo mappedAudioTrackInfo = trackSelector.getCurrentMappedTrackInfo() ;
        log("debugTrackInfo: mappedAudioTrackInfo : " + mappedAudioTrackInfo);
        int count = mappedAudioTrackInfo.getRendererCount();
        for(int i = 0 ; i < count ; i++ ) {
            log("TrackInfo: " + i  + " type : " + mappedAudioTrackInfo.getRendererType(i));
            TrackGroupArray trackGroupArray = mappedAudioTrackInfo.getTrackGroups(i);
            audioTrackGroup = trackGroupArray;
            for (int j = 0; j < trackGroupArray.length; j++) {
                TrackGroup trackGroup = trackGroupArray.get(j);

                log("found TrackGroup " + j + " : " + trackGroup + " : " + trackGroup.length );

                for (int k = 0; k < trackGroup.length; k++) {
                    Format format = trackGroup.getFormat(k) ;
                    log("get format " + format);
                    String mimeType = format.sampleMimeType ;
                    log("getAudioTrack: trackGroup: " + trackGroup.toString());
                    log("getAudioTrack: format    : " + format.toString());
                    log("getAudioTrack: format.mimeType    : " + format.sampleMimeType );
                    log("getAudioTrack: format.id    : " + format.id );
                    log("getAudioTrack: format.lang    : " + format.language );
                }
            }
        }
    }


    public int getAudioTrackLength(){
        // Counts the track groups of the first audio renderer and caches that array and renderer
        // index for the language and selection calls. Returns -1 with no player, with extra tracks
        // disabled, before tracks are mapped, or with no audio renderer.
        log("getAudioTrackLength: player is: " + player);
        if(player==null) return -1 ;

        if (diable_extra_track) {
            log("getAudioTrackLength: return -1, diable_extra_track  ");
            return -1;
        }
        // Once a group array is cached it is returned on every later call, until setDataSource
        // clears it.
        if(audioTrackGroup != null ) return audioTrackGroup.length;

        // Mapped info is null until the player has mapped tracks for the prepared source, so an
        // early call returns -1 and can be retried later.
        MappingTrackSelector.MappedTrackInfo mappedAudioTrackInfo = trackSelector.getCurrentMappedTrackInfo() ;
        log("getAudioTrackLength: mappedAudioTrackInfo : " + mappedAudioTrackInfo);
        if( mappedAudioTrackInfo == null ){
            return -1 ;
        }
        int count = mappedAudioTrackInfo.getRendererCount();
        for(int i = 0 ; i < count ; i++ ) {
            int type = mappedAudioTrackInfo.getRendererType(i) ;
            log("TrackInfo: " + i + " type : " + type);
            if( type != C.TRACK_TYPE_AUDIO) continue ;

            audioTrackGroupIdx = i;
            audioTrackGroup =  mappedAudioTrackInfo.getTrackGroups(i);
            for(int j = 0 ; j < audioTrackGroup.length ; j++ ) {
                TrackGroup trackGroup = audioTrackGroup.get(j);
                log("found TrackGroup " + j + " : " + trackGroup + " : " + trackGroup.length );

                for(int k = 0 ; k < trackGroup.length ; k++ ){
                    Format format = trackGroup.getFormat(k) ;
                    log("get format " + format);
                    String mimeType = format.sampleMimeType ;
                    log("getAudioTrack: trackGroup: " + trackGroup.toString());
                    log("getAudioTrack: format    : " + format.toString());
                    log("getAudioTrack: format.mimeType    : " + format.sampleMimeType );
                    log("getAudioTrack: format.id    : " + format.id );
                    log("getAudioTrack: format.lang    : " + format.language );
                }
            }
            return audioTrackGroup.length ;
        }

        return -1 ;
    }

    public String getAudioTrackLanguage(int trackIndex){
        if(diable_extra_track) return "" ;
        if (audioTrackGroup == null) return "";
        if (trackIndex >= audioTrackGroup.length) return "";
        if (trackIndex < 0) return "";

        TrackGroup trackGroup = audioTrackGroup.get(trackIndex);
        if (trackGroup == null) return "";

        // Language of the first format in the group, which is null when the stream declares none.
        return trackGroup.getFormat(0).language;
    }

    public boolean selectAudioTrackByIdx(int idx){
        if (diable_extra_track) return false;
        // Needs getAudioTrackLength to have run for this source so that the renderer index is set.
        if (audioTrackGroupIdx == -1) return false;
        if (audioTrackGroup == null) return false;
        if (audioTrackGroup.length == 0) return false;
        if (audioTrackGroup.length == 1) return false;  // no need to add extra track

        // Overrides the audio renderer's selection to group idx, track 0 within it; idx 1 selects
        // the first track of the second audio group.
        DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride(idx , 0);
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters().setSelectionOverride(
                audioTrackGroupIdx,audioTrackGroup,selectionOverride);
        trackSelector.setParameters(builder);

        return true;
    }

    public int getSubtitleTrackLength(){
        if (diable_extra_track) {
            log("getSubtitleTrackLength return , diable_extra_track");
            return -1;
        }
        if(player==null) return -1 ;
        // The loop has no break, so with several text renderers the last one's groups and index
        // are kept; -1 means no text renderer was found.
        if(subtitleTrackGroup != null ) return subtitleTrackGroup.length;

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if( mappedTrackInfo == null){
            return -1;
        }
        int length = -1;
        int count = mappedTrackInfo.getRendererCount();
        for(int i = 0 ; i < count ; i++ ) {
            int type = mappedTrackInfo.getRendererType(i) ;
            log("getSubtitleTrackLength check track: idx " + i  + " type: " + type);
            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);
            if( type == C.TRACK_TYPE_TEXT){
                length = trackGroupArray.length;
                subtitleTrackGroupIdx = i;
                subtitleTrackGroup = trackGroupArray;
                for (int j = 0; j < trackGroupArray.length; j++) {
                    TrackGroup trackGroup = trackGroupArray.get(j);
                    log("check track: idx "+ i +"  TrackGroup " + j + " : " + trackGroup );

                    for(int k = 0 ; k < trackGroup.length ; k++ ){
                         Format format = trackGroup.getFormat(k) ;
                         log("get format " + format);
                         String mimeType = format.sampleMimeType ;
                         log("check track: trackGroup: " + trackGroup.toString());
                         log("check track: format    : " + format.toString());
                         log("check track: format.mimeType    : " + format.sampleMimeType );
                         log("check track: format.id    : " + format.id );
                         log("check track: format.lang    : " + format.language );
                    }
                }
            }
        }

        return length ;
    }

    public String getSubtitleTrackLanguage(int trackIndex){
        if(diable_extra_track) return "" ;
        if(subtitleTrackGroup==null) return "" ;
        if(trackIndex>=subtitleTrackGroup.length) return "" ;
        if(trackIndex<0) return "" ;

        // As with audio, returns the language of the first format in the chosen group.
        return subtitleTrackGroup.get(trackIndex).getFormat(0).language;
    }


    public boolean selectSubtitleTrackByIdx(int trackIndex){
        if(diable_extra_track) return false ;
        log("selectSubtitleTrackByIdx: " + trackIndex);

        if( subtitleTrackGroupIdx == -1) return false ;
        if( subtitleTrackGroup == null) return false ;
        if( subtitleTrackGroup.length == 0) return false;
        // A negative index returns true without changing the selection.
        if( trackIndex < 0) {
            return true;
        }

        // Selects track 0 of group trackIndex in the text renderer found by
        // getSubtitleTrackLength.
        DefaultTrackSelector.SelectionOverride selectionOverride = new DefaultTrackSelector.SelectionOverride( trackIndex , 0);
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters().setSelectionOverride(
            subtitleTrackGroupIdx,subtitleTrackGroup,selectionOverride);
        trackSelector.setParameters(builder);

        return true;
    }


    public boolean setPlaySpeed(float speed) {
        // The null check runs on the calling thread and the speed is applied later on the UI
        // thread; 1.5 plays at one and a half times normal speed.
        if(player == null) return false;
        final PlaybackParameters param = new PlaybackParameters(speed);
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.setPlaybackParameters(param);
            }
        });
        return true;
    }

   public  boolean setVolume(float left, float right){
       log("setVolume unused left right!");
       return false;
   }

    public void BufferSwitch(int res_id) {
        log("BufferSwitch unused !");
    }

    public void getSize() {
        log("getSize unused !");
    }

    public void enableTouchMessage(boolean enable) {
        log("enableTouchMessage unused !");
    }

    public void enableKeyMessage(boolean enable) {
        log("enableKeyMessage unused !");
    }

    public void showPlayerStatusInfo(String info, int timeoutInS) {
        log("showPlayerStatusInfo unused !");
    }

    public void hidePlayerStatusInfo() {
        log("hidePlayerStatusInfo unused !");
    }

    public void setLocation(int width, int height, int xoffset, int yoffset) {

        log("setLcation: " + width + "x" + height);
        // Moves and resizes through IView, then clears isFullscreen so the next setFullScreen lays
        // out again.
        this.move(xoffset , yoffset , width , height);
        isFullscreen = false ;
    }

    public void setVisible(boolean visible) {
        // A false value hides the view; true goes to IView.show.
        if (!visible) {
            hide();
            return;
        }
        show(visible);
    }

    public void addSubtitle(String sub_url) {
        log("addSubtitle unsed: ");
    }

    public void setPsidMode(boolean ispisd) {
        log("setPsidMode unsed: ");
    }

    void cleanOKLisener() {
        log("cleanOKLisener unsed: ");
    }

    public void resume() {
        start();
    }

    public void prepare(){
        log("prepare needn't ");
    }

    public void prepareAsync(){
        log("prepareAsync needn't ");
    }

    public void checkStatus(){
        // Reports Stopped when the view, its activity or iview is missing, or when the player is
        // gone. Otherwise it answers from mIsPlaying, which can lag by one poll period.
        if( view == null || view.activity == null || iview == null ){
            MessageManager.sendMessage(view , objectId, "GetStatus",
                    "Stopped");
        }else {
            view.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if( player == null ){
                        MessageManager.sendMessage(view , objectId, "GetStatus",
                                "Stopped");
                    }
                    else if (!isPlaying()) {
                        MessageManager.sendMessage(view , objectId, "GetStatus",
                                "Stopped");
                    } else {
                        MessageManager.sendMessage(view , objectId, "GetStatus",
                                "Playing");
                    }
                }
            });
        }

    }

    public boolean isReady() {
        // True whenever a view is attached, whether or not the player has been created.
        if (view == null) return false;
        return true ;
    }

    public int getCurrentPosition(){
        // The cast applies before the multiply, so the position is in whole seconds: playtime
        // 12345 ms gives 12.345, then 12, then 12000.
        return (int) getPlaytime() * 1000 ;
    }

    /* Sends current position and duration, posted to the front of the UI queue. */
    public void notifyPlayingInfo(final String name, final String clientid){
        // Posted at the front of the UI queue, so the reply goes out before other queued work; the
        // values come from the poller fields.
        view.activity.uiHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("CURRENT_POSITION", getCurrentPosition());
                    obj.put("DURATION", getDuration());
                    MessageManager.sendMessage(view , objectId, "ShowPlayingInfo"
                                           ,obj.toString() , name , clientid );
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void measumePlayedTime(){
        log("unsed measumePlayedTime");
    }


    public int getDuration(){
        // Same truncation as getCurrentPosition: duration 95500 ms gives 95000, and an unset -1
        // gives 0.
        return (int) getTotaltime() *1000;
    }

    public void setLooping(boolean value){
         log("unused setLooping");
    }

    public int getBufferPercentage(){
        log("getBufferPercentage is unimplemented ");
        return 0;
    }

    public int getVolume(){
        // Returns the raw music stream index, not a fraction; the one-step volume methods build on
        // it.
        if( view == null ) return 0;

        if(view.activity == null ) return 0;

        if(  view.activity.application == null ) return 0;
        if(  view.activity.application.audioManager == null ) return 0;

        return view.activity.application.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume(){
        if( view.activity.application == null ) return 0;
        if( view.activity.application.audioManager == null ) return 0;
        return view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void turnUpVolume(){
        if( view.activity.application == null ) return ;
        if( view.activity.application.audioManager == null ) return ;
        // Steps the music stream by one index from its current value.
        view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getVolume()+1 , 0);
    }

    public void turnDownVolume(){
        if( view.activity.application == null ) return ;
        if( view.activity.application.audioManager == null ) return ;
        view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getVolume()-1 , 0);
    }

    public void setVolume( int value ){
        log("unused setVolue");
    }

    /* volume_percent in [0-100] */
    public void setVolumeWithPercentage( int volume_percent ){
        // Percent to fraction: 50 gives 0.5, which setCurrentVolume scales to the stream's range.
        float volume = volume_percent/100.f ;
        setCurrentVolume(volume);
    }

    public void setSoundOff() {
        setMute(true);
    }

    public void setSoundOn() {
        setMute(false);
    }

    public void setOnCompletionListener(){
         log("unused setOnCompletionListener ");
    }

    public void setOnBufferingUpdateListener(){
         log("unused setOnBufferingUpdateListener ");
    }

    public void setOnErrorListener(){
         log("unused setOnErrorListener ");
    }

    public void setVideoViewScale(int mode){
        log("unused setVideoViewScale ");
    }

    public void seekToWithPercentage(int pericentage){
        log("unused seekToWithPercentage in Js Thread , start running . precentage" + pericentage);
    }

    public String getPlayList(){
        log("unused getPlayList");
        return "";
    }

    public void play(int idx){
        log("unused play");
    }

    public void addPlayItem(int idx,String url){
        log("unused addPlayItem");
    }

    public void appendPlayItem(String url){
        log("unused appendPlayItem");
    }

    public void exec( String ... params ){
        log("function VideoPlayer.exec isn't implemented  ");
    }


    private void resetVideoPlayerGlobDate(){
        log("unused resetVideoPlayerGlobDate  ");
    }

    private void resetVideoPlayerUI(){
        log("unused resetVideoPlayerUI  ");
    }

    @Override
    public void show(){ show(true); }


    public void setOnTop( boolean isontop ){
        log("unused setOnTop: " + isontop);
    }


    /**
     * A single item is assumed: the index is 0 and the count 1.
     */
    public int getCurrentIndex(){
        return 0;
    }
    public int getTotalParts(){
        return 1;
    }
    public boolean canPause(){
        return true;
    }
    public boolean canSeekBackward(){
        return true;
    }
    public boolean canSeekForward(){
        return true;
    }

    public boolean isLooping(){
       return false;
    }


    
    /**
     * Builds cache-backed HTTP data sources for progressive playback. The SimpleCache is static
     * and created on the first createDataSource call, so the first factory's maxCacheSize and
     * cachePath decide the cache for the rest of the process.
     */
    public static class MyCacheDataSourceFactory implements DataSource.Factory {

        private final Context context;
        private final DefaultDataSourceFactory defaultDatasourceFactory;
        private final long maxFileSize, maxCacheSize;

        /**
         * Network reads go through a default HTTP source carrying the given user agent and this
         * factory's own bandwidth meter.
         */
        MyCacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize, String userAgent) {
            super();
            this.context = context;
            this.maxCacheSize = maxCacheSize;
            this.maxFileSize = maxFileSize;
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            defaultDatasourceFactory = new DefaultDataSourceFactory(this.context,
                    bandwidthMeter,
                    new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
        }



        @Override
        public DataSource createDataSource() {
            // With no path set, the cache goes into a "media" folder under the app's cache
            // directory.
            if( cachePath == null ) cachePath = context.getCacheDir().getAbsolutePath();

            if( simpleCache == null ){
                LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheSize);
                simpleCache = new SimpleCache(new File(cachePath, "media"), evictor);
            }

            // Cached data is read through FileDataSource, and misses go upstream while being
            // written to the cache in files of at most maxFileSize bytes. FLAG_BLOCK_ON_CACHE
            // waits while another reader holds the same cache key; FLAG_IGNORE_CACHE_ON_ERROR
            // falls back to upstream after a cache error.
            return new CacheDataSource(simpleCache,
                    defaultDatasourceFactory.createDataSource(),
                    new FileDataSource(), new CacheDataSink(simpleCache, maxFileSize),
                    CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
        }


    }


    void init_track_info() {
    }
}
