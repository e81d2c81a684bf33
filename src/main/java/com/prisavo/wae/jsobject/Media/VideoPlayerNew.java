/*
 * Plays video through ExoPlayer behind a script-facing object. _create builds a SurfaceView on the
 * UI thread, attaches it to the activity root, builds the player and reports "Created" through
 * MessageManager. setDataSource picks an HLS or progressive source, optionally disk-cached through
 * MyCacheDataSourceFactory, and prepares the player on the UI thread; setDataSource0 and
 * appendDataSource instead build a concatenated progressive playlist. Player callbacks record the
 * playback state in player_state and forward buffering, completion, render-start and error events
 * as messages. Playback commands are posted to the UI thread and return early once the view or
 * player is gone; volume calls act on the system music stream, and the static cache settings and
 * SimpleCache are shared by every instance.
 */
package com.prisavo.wae.jsobject.Media;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.jsobject.UI.IView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerNew extends IView {
    private static final String VTAG = "VideoPlayer";
    private static int logEnabled = -1;

    @Override
    public void destory() {
        log("VideoPlayer destroy!");
        if (null != player) {
            player.release();
            player = null;
        }
        hide();
    }

    /**
     * Reports destroyed when the view or its activity is gone. Callers check this before they
     * touch view.activity, since every post goes through that activity.
     */
    boolean _has_destroied() {
        return view == null || view.activity == null;
    }

    /**
     * runOnUiThread runs the task at once when called on the UI thread and posts it otherwise, so
     * all player access happens on the UI thread.
     */
    void _runOnPlayer(Runnable runnable) {
            view.activity.runOnUiThread(runnable);
    }

    void _runOnUI(Runnable runnable) {
            view.activity.runOnUiThread(runnable);
    }

    @Override
    public void _create() {
        // initVideoView creates and attaches a View, so it has to run on the UI thread. "Created"
        // is sent only when it returns a view without throwing; a failure leaves iview null, and
        // setDataSource and setFullScreen then keep retrying.
        _runOnPlayer(new Runnable() {
            @Override
            public void run() {
                try {
                    iview = initVideoView();
                } catch (Exception e) {
                    log("initVideoView meet : " + e.getLocalizedMessage());
                    e.printStackTrace();
                    return;
                }
                if (iview == null)
                    return;
                MessageManager.sendMessage(view,objectId, "Created");
            }
        });
    }

    /**
     * Seconds of media that the load control keeps buffering beyond the default rule; a value of
     * zero or below leaves DefaultLoadControl's decision unchanged.
     */
    public static int maxBufferSecond = -1;
    static private final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    // when true, setFullScreen lays the view out as 1920x1080
    public static boolean Force_1080P_Fullscreen = false;

    SurfaceView mSurfaceView;
    SimpleExoPlayer player = null;
    Player.EventListener eventListener = null;
    /**
     * Applied to the player in initVideoView.
     */
    boolean playWhenReady = true;
    /**
     * Filled in by initVideoView from WaeSettings; it stays empty until the view is built, and
     * every data source factory built after that sends it as the HTTP user agent.
     */
    String userAgent = "";
    /**
     * Holds the last playbackState from onPlayerStateChanged, or 0 after onPlayerError; isPlaying
     * decides from it.
     */
    int player_state = 0;

    /**
     * Tracks the last start/pause command, because the buffering and ready states alone cannot
     * tell a paused player from a playing one; each data source call clears it.
     */
    boolean is_paused=false;

    boolean enableTouchEvent = true;
    boolean isFullscreen = false;
    String url = null;

    public void enableTouchMessage(boolean enabled){
        log("enableTouchMessage unused !");
    }
    
    public void enableKeyMessage(boolean enabled) {
        log("enableKeyMessage unused !");
    }

    public void showPlayerStatusInfo(String src, int displayms) {
        log("showPlayerStatusInfo unused !");
    }

    public void hidePlayerStatusInfo() {
        log("hidePlayerStatusInfo unused !");
    }


    /**
     * Clearing isFullscreen makes the next setFullScreen call lay the view out again instead of
     * returning early.
     */
    public void setLocation(final int width, final int height, final int left, final int top) {
        log("setLcation: " +width + "x" + height);
        move(left , top , width, height);
        isFullscreen = false;
    }


    public void setVisible(boolean visible) {
        if (visible)
            show();
        else
            hide();
    }

    public void addSubtitle(String url) {
        log("addSubtitle unsed: ");
    }

    public void setPsidMode(boolean b) {
        log("setPsidMode unsed: ");
    }

    void cleanOKLisener() {
        log("cleanOKLisener unsed: " );
    }


    public void resume() {
        start();
    }

    public void prepare() {
        log( "prepare needn't ");
    }

    public void prepareAsync() {
        log("prepareAsync needn't ");
    }



    /**
     * The answer arrives as a "GetStatus" message, not a return value. It reports "Stopped" at
     * once when the view is missing; otherwise the UI thread decides, using isPlaying.
     */
    public void checkStatus() {

        if (view == null || view.activity == null || iview == null) {
            MessageManager.sendMessage(view,objectId, "GetStatus", "Stopped");
            return;
        }

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player == null)
                {
                    MessageManager.sendMessage(view,objectId, "GetStatus", "Stopped");
                    return;
                }
                if (!isPlaying()) {
                    MessageManager.sendMessage(view,objectId, "GetStatus", "Stopped");
                    return;
                } else {
                    MessageManager.sendMessage(view,objectId, "GetStatus", "Playing");
                    return;
                }

            }
        });
    }

    public boolean isReady() {
        return view != null;
    }

    /**
     * getPlaytime gives seconds and the cast applies before the multiplication, so 12.7 s becomes
     * 12 and then 12000. The -1 that getPlaytime returns when destroyed becomes -1000.
     */
    public int getCurrentPosition() {
        return (int)getPlaytime() * 1000;
    }

    public void notifyPlayingInfo(String type,String info)
    {
            // postAtFrontOfQueue runs this ahead of other queued UI work. Both values are in
            // milliseconds, taken from the cached play time and duration.
            view.activity.uiHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj = new JSONObject();

                    try {
                        obj.put("CURRENT_POSITION", getCurrentPosition());
                        obj.put("DURATION", getDuration());

                        MessageManager.sendMessage(view,objectId, "ShowPlayingInfo", obj.toString(), type, info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    private void measumePlayedTime()
    {
        log("unsed measumePlayedTime");
    }

    public int getDuration() {
        // Same conversion as getCurrentPosition: 95.4 s gives 95000, and an unknown duration (-1)
        // gives -1000.
        return (int)getTotaltime() * 1000;
    }


    public void setLooping(boolean looping) {
        log("unused setLooping");
    }

    public int getBufferPercentage() {
        log("getBufferPercentage is unimplemented " );
        return 0;
    }


    /**
     * Returns the music stream's volume index, not a fraction; it is 0 whenever any link in the
     * chain to the audio manager is missing.
     */
    public int getVolume() {
        if (view == null || view.activity == null || view.activity.application == null || view.activity.application.audioManager == null)
            return 0;
        return view.activity.application.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        if (view.activity.application == null || view.activity.application.audioManager == null)
            return 0;
        return view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void turnUpVolume() {
        if (view.activity.application == null || view.activity.application.audioManager == null)
            return ;
        // Steps the music stream by one index from its current value; flags 0 means no system
        // volume panel is shown.
        view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getVolume() + 1, 0);
    }

    public void turnDownVolume() {
        if (view.activity.application == null || view.activity.application.audioManager == null)
            return ;
        view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getVolume() - 1, 0);
    }

    public void setVolume(int volume) {
        log("unused setVolue");
    }

    public void setVolumeWithPercentage(int percentage) {
        // Percentage becomes a fraction for setCurrentVolume, e.g. 50 gives 0.5.
        setCurrentVolume(percentage/100f);
    }

    public void setSoundOff() {
        setMute(true);
    }

    public void setSoundOn() {
        setMute(false);
    }

    public void setOnCompletionListener() {
        log("unused setOnCompletionListener ");
    }


    public void setOnBufferingUpdateListener() {
        log("unused setOnBufferingUpdateListener ");

    }

    public void setOnErrorListener() {
        log("unused setOnErrorListener ");

    }

    public void setVideoViewScale(int which) {
        log("unused setVideoViewScale ");

    }

    public void seekToWithPercentage(int percentage) {
        log("unused seekToWithPercentage in Js Thread , start running . precentage" + percentage);

    }

    public String getPlayList() {
        log("unused getPlayList");
        return "";
    }

    public void play(int index) {
        log("unused play");
    }

    public void addPlayItem(int currentsize, String url) {
        log("unused addPlayItem");
    }

    public void appendPlayItem(String url) {
        log("unused appendPlayItem");
    }

    public void exec(String ... args) {
        log("function VideoPlayer.exec isn't implemented  ");
    }

   private void resetVideoPlayerGlobDate() {
       log("unused resetVideoPlayerGlobDate  ");
    }
    private void resetVideoPlayerUI() {
        log("unused resetVideoPlayerUI  ");
    }

    /**
     * Cache limits in bytes; a non-positive value makes setDataSource skip the disk cache for
     * non-HLS URLs.
     */
    public static long  maxCacheSize = -1;
    public static long  maxFileSize  = -1;
    /**
     * Created lazily by MyCacheDataSourceFactory and shared by every player; its directory and
     * evictor size are fixed at the moment of creation.
     */
    public static SimpleCache simpleCache = null;
    public static String cachePath = null;

    /**
     * Takes sizes in megabytes, e.g. cache 200 gives 209715200 bytes. The new limits only affect
     * data source factories built afterwards, and a SimpleCache that already exists keeps its
     * original path and evictor.
     */
    public static void setCachePathByM(String path, int cache, int file){
        cachePath = path;
        maxCacheSize = cache * 1024 * 1024;
        maxFileSize = file * 1024 * 1024;
    }

    /**
     * _create builds the view asynchronously, so until iview exists this call re-posts itself
     * every second with the same URL.
     */
    public void setDataSource(final String newUrl) {
        is_paused=false;
        log("setDataSource " + newUrl);
        if ( _has_destroied() ){
            log("setDataSource since mediaplayer has be destoried!");
            return;
        }

        if ( iview == null ) {
            view.activity.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setDataSource(newUrl);
                }
            }, 1000);
            return;
        }

        // The first data source call makes a view visible again if hide() or move() hid it.
        if (iview.getVisibility() != View.VISIBLE)
            view.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iview.setVisibility(View.VISIBLE);
                }
            });

        url = newUrl;
        Uri uri = Uri.parse(newUrl);
        MediaSource mediaSource;
        // Any URL containing ".m3u8" anywhere, query string included, is treated as HLS; HLS never
        // goes through the disk cache.
        if (newUrl.contains(".m3u8")) {
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(view.activity, BANDWIDTH_METER,
                    new DefaultHttpDataSourceFactory(userAgent, BANDWIDTH_METER));
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        } else {
            log("setDataSource maxFileSize " + maxFileSize + " maxCacheSize " + maxCacheSize);
            // non-positive cache settings disable the cache
            if (maxFileSize > 0 && maxCacheSize > 0) {
                // Progressive media read through this factory shares the static SimpleCache with
                // every other player.
                DataSource.Factory dataSourceFactory = new MyCacheDataSourceFactory(view.activity, maxCacheSize, maxFileSize, userAgent);
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            } else {
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                // Upstream HTTP uses 15 s connect and read timeouts and allows redirects between
                // http and https.
                DataSource.Factory defaultdataSourceFactory = new DefaultDataSourceFactory(view.activity.getApplicationContext(), bandwidthMeter,
                        new DefaultHttpDataSourceFactory(userAgent, null, 15000, 15000, true));
                mediaSource = new ProgressiveMediaSource.Factory(defaultdataSourceFactory).createMediaSource(uri);
            }
        }

        // The media source is built on the calling thread, while preparing it happens on the UI
        // thread. "Prepared" is sent right after prepare, so the duration it carries is whatever
        // getTotaltime has cached, possibly -1000.
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player == null)
                    return ;
                player.prepare(mediaSource);
                player.setPlayWhenReady(true);
                MessageManager.sendMessage(view,objectId, "Prepared", url, getDuration(), getVolume());
            }
        });
    }

    /**
     * The playlist built by setDataSource0 and extended by appendDataSource; the player keeps
     * reading it, so appended items play without another prepare.
     */
    ConcatenatingMediaSource concatenatedSource = null;

    /**
     * Unlike setDataSource, this always uses the cached progressive path, ignoring the cache
     * limits, and does not retry when the view is not yet built. Each call replaces the playlist
     * with a new one holding just this URL.
     */
    public void setDataSource0(final String newUrl) {
        is_paused = false;
        if ( _has_destroied() ){
            log("setDataSource0 failed since mediaplayer has be destoried!");
            return;
        }
        if ( iview == null ) {
            log("setDataSource0 fail since iview is null!");
            return;

        }
        if (iview.getVisibility() != View.VISIBLE)
            view.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iview.setVisibility(View.VISIBLE);
                }
            });

        url = newUrl;
        Uri uri = Uri.parse(newUrl);
        MediaSource mediaSource;

            DataSource.Factory dataSourceFactory = new MyCacheDataSourceFactory(view.activity, maxCacheSize, maxFileSize, userAgent);
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

            concatenatedSource = new ConcatenatingMediaSource(mediaSource);

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player == null)
                    return ;
                player.prepare(concatenatedSource);
                player.setPlayWhenReady(true);
                MessageManager.sendMessage(view,objectId, "Prepared", url, getDuration(), getVolume());
            }
        });
    }

    /**
     * The first call, with no playlist yet, starts one through setDataSource0. Later calls add to
     * the playlist already playing, and url moves to the newest item, which later event messages
     * report even while earlier items are still playing.
     */
    public void appendDataSource(final String newUrl) {
        if (concatenatedSource == null) {
            setDataSource0(newUrl);
            return;
        }
        url = newUrl;
        Uri uri = Uri.parse(newUrl);
        MediaSource mediaSource;

        DataSource.Factory dataSourceFactory = new MyCacheDataSourceFactory(view.activity, maxCacheSize, maxFileSize, userAgent);
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        concatenatedSource.addMediaSource(mediaSource);

    }


    /**
     * Resuming only flips playWhenReady, so playback continues from the current position in the
     * current source.
     */
    public void start() {
        if ( _has_destroied() ){
            return;
        }
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player == null)
                    return ;
                player.setPlayWhenReady(true);
                player.getPlaybackState();
                is_paused=false;
            }
        });

    }

    public void pause() {
        if ( _has_destroied() ) {
            return;
        }
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player == null)
                    return ;
                player.setPlayWhenReady(false);
                player.getPlaybackState();
                is_paused=true;
            }
        });

    }

    /**
     * is_paused is left as it is; isPlaying still turns false because the listener records the
     * idle state that stop produces.
     */
    public void stop() {
        if ( _has_destroied() ){
            return;
        }

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != player)
                    player.stop();
            }
        });

    }

    public void seekTo(final int msec) {
        if ( _has_destroied() ){
            return;
        }

        _runOnUI(new Runnable() {
            @Override
            public void run() {
                if (player != null)
                    player.seekTo(msec);
            }
        });

    }

    /**
     * Buffering counts as playing, so the result is true while buffering or ready and not paused
     * by pause().
     */
    public boolean isPlaying() {
        int state[] = {Player.STATE_BUFFERING, Player.STATE_READY};
        log("isPlaying ?" + player_state);

        if (player_state == state[0] || player_state == state[1]) {
            return !is_paused;
        }
        else
            return false;
    }

    /**
     * The refresh is posted to the UI thread. When called from another thread, the value returned
     * is the one stored by an earlier refresh; on the UI thread the runnable runs first, so the
     * value is current.
     */
    public float getPlaytime() {
        if ( _has_destroied() ) return -1;

        _runOnUI(mUpdatePlaytime);
        return mPlaytime;
    }

    float mPlaytime = -1;
    /**
     * Shared by getPlaytime; it converts the player's milliseconds to seconds, e.g. 12700 gives
     * 12.7. notifyAll wakes any thread waiting on the player's monitor.
     */
    Runnable mUpdatePlaytime = new Runnable() {
        @Override
        public void run() {
            if ( ! _has_destroied() && player != null) {
                synchronized (player) {
                    mPlaytime = player.getCurrentPosition() / 1000.0f;
                    player.notifyAll();
                }
            } else {
                mPlaytime = -1;
            }
        }
    };

    long mPlaytimeUpdateTime = -1;

    /**
     * A positive duration is cached and returned without asking the player again. While the
     * duration is unknown the player reports a negative value, so the cache stays non-positive and
     * the next call queries again; onRenderedFirstFrame also refreshes it.
     */
    public float getTotaltime() {
        if ( _has_destroied() ) return -1;

        if (mDuration > 0) return mDuration;
        _runOnUI(new Runnable() {
            @Override
            public void run() {
                if (player != null)
                    mDuration = player.getDuration() / 1000f;
            }
        });

        return mDuration;
    }

    float mDuration = -1;

    public boolean getIsFull()
    {
        return isFullscreen;
    }

    public float getCurrentVolume() {
        if (view.activity.application == null)
            return 0;
        if (view.activity.application.audioManager == null)
            return 0;
        // A fraction of the stream's maximum, e.g. index 7 of 15 gives about 0.467.
        return view.activity.application.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)*1f / view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setCurrentVolume(float percent){
        if (view.activity.application == null)
            return;
        if (view.activity.application.audioManager == null)
            return;
        // The fraction scales the maximum index and is truncated, e.g. 0.5 of 15 gives 7.
        int volume = (int)(view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent);
        view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public void setMute(boolean bMute) {
        if (view.activity.application == null)
            return;
        if (view.activity.application.audioManager == null)
            return;
        view.activity.application.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, bMute);
    }

    public void getDensity(int i, int i1, int i2, int i3) {
        log("getDensity unused!");
    }

    public void setMaxFreezeCount(int i) {
        log("setMaxFreezeCount unused!");
    }

    public void startFreezeChecker() {
        log("startFreezeChecker unused!");
    }

    public void stopFreezeChecker() {
        log("stopFreezeChecker unused!");
    }

    public void initview() {
        log("initview unused!");

    }

    public int getAudioTrackLength() {
        log("getAudioTrackLength unused!"  );
        return -1;
    }

    public String getAudioTrackLanguage(int i) {
        log("getAudioTrackLanguage unused!"  );
        return "";
    }

    public boolean selectAudioTrackByIdx(int i) {
        log("selectAudioTrackByIdx unused!"  );
        return false;
    }

    public int getSubtitleTrackLength() {
        log("getSubtitleTrackLength unused!"  );
        return -1;
    }

    public String getSubtitleTrackLanguage(int i) {
        log("getSubtitleTrackLanguage unused!"  );
        return "";
    }

    public boolean selectSubtitleTrackByIdx(int i) {
        log("selectSubtitleTrackByIdx unused!"  );
        return false;
    }

    public boolean setVolume(float v, float v1) {
        log("setVolume unused left right!"  );
        return false;
    }

    public void BufferSwitch(int i) {
        log("BufferSwitch unused !"  );
    }

    public void getSize() {
        log("getSize unused !"  );
    }

    /**
     * Must run on the UI thread. It creates the surface, attaches it to the root with a 10x10
     * placeholder size until move or setFullScreen lays it out, and builds the player only on the
     * first call; later calls reuse that player and only rebind the surface.
     */
    private View initVideoView() {

        mSurfaceView = new SurfaceView(view.activity){

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            Log.d("wae","videoplayer new touch event ");
            log( "MotionEvent " + ev.getAction() );
            if (enableTouchEvent && ev.getAction() == MotionEvent.ACTION_DOWN)
                MessageManager.sendMessage(view,objectId, "Touch", "touch down ");

            return super.dispatchTouchEvent(ev);
        }
    };

        // Not focusable, so key focus stays with other views.
        mSurfaceView.setFocusable(false);
        mSurfaceView.setFocusableInTouchMode(false);

        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {


            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

        // Media-overlay Z order places this surface above other surfaces in the window but below
        // the window's own views.
        mSurfaceView.setZOrderMediaOverlay(true);
        mSurfaceView.setZOrderOnTop(false);

        FrameLayout.LayoutParams  lp = new FrameLayout.LayoutParams(10,10);

        view.activity.getRootView().addView(mSurfaceView, lp );

        if (player == null) {
            String playerUserAgent = WaeSettings.s().mPlayerUserAgent;
            userAgent = Util.getUserAgent(view.activity, playerUserAgent);

            SimpleExoPlayer.Builder builder =  new SimpleExoPlayer.Builder(view.activity.getApplicationContext());
            builder.setLoadControl(new DefaultLoadControl(){
                @Override
                public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs,
                                                     float playbackSpeed) {
                    // The default policy is checked first; the extra rule can only extend loading,
                    // never stop it. With maxBufferSecond 60 and 45000000 us buffered, 45 < 60, so
                    // loading continues.
                    if (super.shouldContinueLoading(playbackPositionUs, bufferedDurationUs, playbackSpeed))
                        return true;
                    // keep buffering until maxBufferSecond seconds are loaded
                    if (maxBufferSecond > 0 && bufferedDurationUs/1000/1000 < maxBufferSecond)
                        return true;
                    return false;
                }
            });
            player = builder.build();
            mDuration = -1;
            eventListener= new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Recorded before the message is sent, so a script that calls checkStatus when
                    // it receives the message sees the new state.
                    player_state = playbackState;
                    switch (playbackState)
                    {
                        case Player.STATE_BUFFERING:
                            log("STATE_BUFFERING");
                            MessageManager.sendMessage(view,objectId, "BufferingUpdate", url,0,"buffering");
                            break;
                        case Player.STATE_READY:
                            log("STATE_READY");
                            MessageManager.sendMessage(view,objectId, "BufferingUpdate", url,100,"ready");
                            break;
                        case Player.STATE_ENDED:
                            log("STATE_ENDED");
                            MessageManager.sendMessage(view,objectId, "Completion", url);
                            break;
                        default:
                            log("other playbackState: "+playbackState);
                    }

                }
                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Resetting to 0 makes isPlaying false after an error.
                    player_state = 0;
                    log("onPlayError" + error.toString());
                    MessageManager.sendMessage(view,objectId, "Error", url,error.toString());
                }
            };
            player.addListener(eventListener);

            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    log("video size change "+width+"x"+height);

                }

                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                    log("sufacesize change: "+width + "x" + height);
                }

                @Override
                public void onRenderedFirstFrame() {
                    // The duration is refreshed once real media has rendered, replacing any
                    // earlier non-positive value.
                    if (player != null)
                        mDuration = player.getDuration()/1000f;

                    log( "render start ..." );
                    MessageManager.sendMessage(view, objectId, "RenderStart", url, "MEDIA_INFO_VIDEO_RENDERING_START");

                }
            });
        }

        // Rebinding happens on every call, so the player always renders into the latest surface.
        player.setVideoSurfaceView(mSurfaceView);
        player.setPlayWhenReady(playWhenReady);

        return mSurfaceView;
    }

    @Override
    public void show() {
        show(false);
    }

    public void setOnTop(boolean isOnTop) {
        log("unused setOnTop: " + isOnTop);
    }

    public void enableExtraTrack(boolean playExtraTrack) {
        log("unused enableExtraTrack: ");

    }

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public int getCurrentIndex() {
        return 0;
    }

    public int getTotalParts() {
        return 1;
    }

    /**
     * Like setDataSource, this re-posts itself until the view exists, here every 500 ms.
     */
    public void setFullScreen()
    {
        if (iview == null) {
            log("iview == null, setFullScreen isFullscreen : " + isFullscreen);
            view.activity.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setFullScreen();
                }
            }, 500);
            return;
        }
        log("setFullScreen isFullscreen : " + isFullscreen + " isvisbile : " + iview.getVisibility());
        // The skip needs the view to be visible too, since move can hide the view without clearing
        // isFullscreen.
        if (isFullscreen && iview.getVisibility() == View.VISIBLE) {
            log("setFullScreen isFullscreen , no need change " );
            return;
        }
        // isFullscreen is set only after the layout runs on the UI thread, so two calls made close
        // together can both pass the check above and both lay out the view.
        _runOnUI(new Runnable() {
            @Override
            public void run() {
                log("setFullScreen setFullscreen : " + isFullscreen + " isvisbile : " + iview.getVisibility() );
                if (iview.getVisibility() != View.VISIBLE) {
                    iview.setVisibility(View.VISIBLE);
                }
                log("setFullScreen setFullscreen : " + -1 + "x" + -1);
                // By default the view fills its parent. The 1080p option fixes it at 1920x1080
                // instead.
                int w = FrameLayout.LayoutParams.MATCH_PARENT, h = FrameLayout.LayoutParams.MATCH_PARENT;
                if (Force_1080P_Fullscreen) {
                    h = 1080;
                    w = 1920;
                }
                log("setFullScreen setFullscreen ! " + w + "x" + h);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iview.getLayoutParams();
                if (null == lp) {
                    lp = new FrameLayout.LayoutParams(w, h);
                }

                lp.leftMargin = 0;
                lp.topMargin = 0;
                lp.height = h;
                lp.width = w;

                iview.setLayoutParams(lp);

                // reset scale value
                iview.setScaleX(1);
                iview.setScaleY(1);

                if (iview.getVisibility() != View.VISIBLE) {
                    iview.setVisibility(View.VISIBLE);
                }
                isFullscreen = true;
            }
        });

    }

    /**
     * All work runs on the UI thread. The requested rectangle, scaled when force_1080p is set, is
     * stored in nx, ny, nw, nh and reported as a "Move" message before the layout changes.
     */
    @Override
    public void move(final int x, final int y, final int w, final int h) {

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        if ( iview == null ) return ;

            Rect frame = new Rect();
            view.activity.getRootView().getWindowVisibleDisplayFrame(frame);
            int visibleWidth = frame.width()-view.activity.xpadding*2;

            nx = x;
            ny = y;
            nw = w;
            nh = h;

            // coordinates are given for a 1920 wide layout; scale them to the visible width
            if ( force_1080p ) {
                // With a visible width of 1280, scale is about 0.667, so x = 960 becomes 640. The
                // compound assignments truncate the products back to whole pixels.
                float scale = visibleWidth * 1.0f / 1920;
                Log.d("UI_IView", " window metrics : " + frame.width() + "x" + frame.height() + " ratio: " + scale);
                nx *= scale;
                ny *= scale;
                nw *= scale;
                nh *= scale;
            }

            Log.d("IView", "move window orig : " + w + "x" + h + ":" + x + ":" + y + "  move window to : " + nw + "x" + nh + ":" + nx + ":" + ny);

            MessageManager.sendMessage(view, objectId, "Move", nx, ny, nw, nh);


            // Only a positive width with a non-negative height is laid out; any other size hides
            // the view (GONE) but still sends the "Move" message above.
            if (w > 0 && h >= 0) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iview.getLayoutParams();
                if (null == lp) {
                    lp = new FrameLayout.LayoutParams(nw, nh);
                }
                lp.gravity = Gravity.LEFT;
                lp.leftMargin = nx;
                lp.topMargin = ny;
                lp.height = nh;
                lp.width = nw;
                iview.setLayoutParams(lp);
            } else
                iview.setVisibility(View.GONE);
            }
        });
    }

    public void keepScreenOn()
    {
        // Keeps the screen on while the window shows.
        view.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public boolean isLooping() {

        return false;
    }

    /**
     * Builds cache-backed data sources. Reads are served from the shared SimpleCache when
     * possible; otherwise they go upstream over HTTP with 15 s timeouts, and the data is written
     * back into the cache as it is read.
     */
    public static class MyCacheDataSourceFactory implements DataSource.Factory {



        private final Context context;
        private final long maxCacheSize;
        private final long maxFileSize;
        private final DefaultDataSourceFactory defaultDatasourceFactory;

        MyCacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize, String userAgent) {
            super();
            this.context = context;
            this.maxCacheSize = maxCacheSize;
            this.maxFileSize = maxFileSize;
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            defaultDatasourceFactory = new DefaultDataSourceFactory(this.context, bandwidthMeter,
                    new DefaultHttpDataSourceFactory(userAgent, null, 15*1000, 15*1000, true));
        }

        @Override
        public DataSource createDataSource() {
            // The cache directory and the SimpleCache are created on first use. Whichever factory
            // gets here first fixes the eviction limit from its maxCacheSize, and later factories
            // reuse that cache.
            if (cachePath == null) {
                cachePath = context.getCacheDir().getAbsolutePath();
            }

            if (simpleCache == null) {
                LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheSize);
                simpleCache = new SimpleCache(new File(cachePath, "media"), evictor);
            }

            // FLAG_BLOCK_ON_CACHE makes a read wait while another reader holds the same cached
            // span instead of bypassing the cache. FLAG_IGNORE_CACHE_ON_ERROR sends reads straight
            // upstream after a cache error. maxFileSize bounds each cache file, so larger media is
            // stored in several fragments.
            return new CacheDataSource(simpleCache, defaultDatasourceFactory.createDataSource(),
                    new FileDataSource(), new CacheDataSink(simpleCache, maxFileSize),
                    CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
        }
    }

}
