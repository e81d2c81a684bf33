/*
 * Shows a video in a SurfaceView placed on the activity's root view and plays it with ExoPlayer,
 * reporting player events as messages. _create builds the surface and the player on the UI thread,
 * then sends Created. setDataSource picks an HLS or progressive source from the url, prepares it
 * and sends Prepared. State changes become Completion, BufferingUpdate and Error messages that
 * carry the current url. Most calls first check _has_destroied and then post their work to the UI
 * thread, where a null player means destory has already run. The volume methods act on the system
 * music stream, not on the player.
 */
package com.prisavo.wae.jsobject.Media;

import android.media.AudioManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.prisavo.wae.jsobject.UI.IView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class EVideoPlayer1 extends IView {
    private static final String VTAG = "EVideoPlayer";
    private static int logEnabled = -1;
    @Override
    public void destory() {
        log("VideoPlayer destroy!");
        if(player != null){
            player.release();
            player = null;
        }
    }

    SurfaceView mSurfaceView=null;
    /**
     * Static, so every instance shares one meter; only the HLS data sources use it.
     */
    private final static DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    SimpleExoPlayer player = null;
    Player.EventListener eventListener = null;
    /**
     * Applied when the surface is bound; the shown code never changes it from true.
     */
    boolean playWhenReady = true;
    /**
     * Stays empty until initVideoView fills it; the data source factories in setDataSource use it.
     */
    String userAgent = "";
    /**
     * Set by setFullScreen and cleared by move, so a repeated setFullScreen call on a visible view
     * skips the relayout.
     */
    boolean isFullscreen = false;

    /**
     * The url last passed to setDataSource; every event message includes it so each event names
     * its source.
     */
    String url = null;

    boolean _has_destroied(){
        // Destroyed means the view or its activity has been cleared; callers return early in that
        // case.
        return (this.view == null || this.view.activity ==null);
    }
    /**
     * Both helpers post to the UI thread. The player is built inside _runOnPlayer, so later calls
     * to it go to that same thread.
     */
    void _runOnPlayer(Runnable run){
        this.view.activity.runOnUiThread(run);
    }
    void _runOnUI(Runnable run){
        this.view.activity.runOnUiThread(run);
    }

    @Override
    public void _create(){
        this._runOnPlayer(new Runnable() {
            @Override
            public void run() {
                try{
                    iview = initVideoView();
                }catch(Exception e){
                    log("initVideoView meet : "+e.getLocalizedMessage());
                    e.printStackTrace();
                    return;
                }
                if(iview == null){
                    return;
                }
                MessageManager.sendMessage(view,objectId,"Created");
            }
        });

    }

    private View initVideoView(){

        // Not focusable, so key focus stays with other views.
        mSurfaceView = new SurfaceView(this.view.activity);
        mSurfaceView.setFocusable(false);
        mSurfaceView.setFocusableInTouchMode(false);
        // The callbacks do nothing; the surface's lifecycle is left to the player bound through
        // setVideoSurfaceView below.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            }
        });

        // Z-order settings take effect only if made before the view is attached, which happens two
        // lines below.
        mSurfaceView.setZOrderMediaOverlay(true);
        mSurfaceView.setZOrderOnTop(false);
        // A 100x100 pixel placeholder until move or setFullScreen resizes it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100,100);
        this.view.activity.getRootView().addView(mSurfaceView,params);


        // The guard keeps a single player if _create runs again, but a new SurfaceView is still
        // added to the root view each time.
        if(player==null) {
            userAgent = Util.getUserAgent(this.view.activity, "TVA EVideoPlayer");
            player = new SimpleExoPlayer.Builder(this.view.activity.getApplicationContext()).build();
            eventListener = new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState) {
                        case Player.STATE_ENDED:
                            log("STATE_ENDED");
                            // Sent once playback reaches the end of the source.
                            MessageManager.sendMessage(view, objectId, "Completion",url);
                            break;
                        case Player.STATE_BUFFERING://缓冲
                            log("STATE_BUFFERING");
                            // Only 0 while buffering and 100 once ready are ever sent; there are
                            // no values in between.
                            MessageManager.sendMessage(view, objectId, "BufferingUpdate",url, 0, "buffering");
                            break;
                        case Player.STATE_READY://准备完毕
                            log("STATE_READY");
                            MessageManager.sendMessage(view, objectId, "BufferingUpdate",url, 100, "ready");
                            break;
                        // Idle, before prepare or after stop, sends nothing.
                        case Player.STATE_IDLE:
                            break;
                        default:
                            break;
                    }
                }


                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    log("onPlayError"+error.toString());
                    // The error text goes out as an Error message; the player is not released
                    // here.
                    MessageManager.sendMessage(view, objectId, "Error",url, error.toString());
                }
            };
            player.addListener(eventListener);
            // The video listener only logs sizes and the first rendered frame.
            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    log("video size change "+width+"x"+height);
                }

                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                    log("sufacesize change: "+width+"x"+height);
                }

                @Override
                public void onRenderedFirstFrame() {
                    log("render start ...");
                }
            });
        }
        // Binds output to the newest surface, including when an existing player is reused.
        player.setVideoSurfaceView(mSurfaceView);
        player.setPlayWhenReady(playWhenReady);

        return mSurfaceView;
    }

    @Override
    public void move(int x, int y, int w, int h) {
        super.move(x, y, w, h);
        // A move leaves full screen, so the next setFullScreen resizes again.
        isFullscreen = false;
    }

    /**
     * Returns at once if the view is already full screen and visible. Otherwise, on the UI thread,
     * it sizes the view to the display's real size, which includes the system bars. For example, a
     * 1080x2340 display gives width 1080, height 2340 and zero margins.
     */
    public void setFullScreen(){
        log("setFullScreen"
                +" isFullscreen : "+isFullscreen
                +" isvisbile : "+this.iview.getVisibility());
        if(isFullscreen && this.iview.getVisibility()== View.VISIBLE) {
            return;
        }

        this._runOnUI(new Runnable() {
            @Override
            public void run() {
                if(iview.getVisibility()!= View.VISIBLE) {
                    iview.setVisibility(View.VISIBLE);
                }
                DisplayMetrics displayMetrics = new DisplayMetrics();
                view.activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;
                log("setFullScreen: "+screenWidth+"x"+screenHeight);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iview.getLayoutParams();
                // Layout params are null only if the view has none yet; fresh ones are created in
                // that case.
                if(params==null) {
                    params = new FrameLayout.LayoutParams(screenWidth, screenHeight);
                }
                params.leftMargin = 0;
                params.topMargin = 0;
                params.height = screenHeight;
                params.width = screenWidth;
                if(iview.getVisibility() != View.VISIBLE) {
                    iview.setLayoutParams(params);
                    iview.setVisibility(View.VISIBLE);
                }else {
                    iview.setLayoutParams(params);
                }
                // The flag is set inside the posted task, so a second call made before the task
                // runs posts another relayout.
                isFullscreen = true;
            }
        });

    }

    /**
     * Sets FLAG_KEEP_SCREEN_ON on the whole activity window; nothing in this file clears it.
     */
    public void keepScreenOn(){
        this.view.activity.getWindow().setFlags(
                                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void setDataSource(String url){
        log("setDataSource "+url);
        if(this._has_destroied()){
            log("setDataSource since mediaplayer has be destoried!");
            return;
        }

        // Visibility is changed on the UI thread, while the source is built on the calling thread.
        if(this.iview.getVisibility() != View.VISIBLE){
            this.view.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iview.setVisibility(View.VISIBLE);
                }
            });

        }

        // Stored before prepare so that the state events prepare triggers already carry the new
        // url.
        this.url = url;

        Uri uri = Uri.parse(url);
        MediaSource mediaSource=null;

        // Any url containing ".m3u8" anywhere is treated as HLS, so one ending in live.m3u8?t=1
        // matches; all others use a progressive source.
        if(url.contains(".m3u8")) {
            DataSource.Factory dataSourceFactory =
                    new DefaultDataSourceFactory(this.view.activity, BANDWIDTH_METER,
                            new DefaultHttpDataSourceFactory(userAgent, BANDWIDTH_METER));
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }else{
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                    this.view.activity.getApplicationContext(), userAgent);

            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

        }

        // A final copy so the posted task can capture it.
        final MediaSource preparedSource = mediaSource;
        this.view.activity.runOnUiThread(new Runnable() {
            public void run() {
                // destory may have run between posting this task and running it.
                if(player == null)return;
                // prepare replaces any earlier source, and playback starts whatever the
                // playWhenReady field holds.
                player.prepare(preparedSource);
                player.setPlayWhenReady(true);

                // Sent right after prepare, before the player reaches READY. The getDuration call
                // here returns 0 and posts a separate Play message.
                MessageManager.sendMessage(view,objectId,"Prepared",EVideoPlayer1.this.url,getDuration(),getVolume());
            }
        });

    }



    /**
     * Resumes by setting playWhenReady; the switch has no effect.
     */
    public void start(){
        if(this._has_destroied()){
            return;
        }
        this.view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(player == null)return;
                player.setPlayWhenReady(true);
                int state = player.getPlaybackState();
                switch (state){
                    case Player.STATE_READY:
                        break;
                    default:
                        break;
                }

            }
        });
    }
    public void pause(){
        if(this._has_destroied()){
            return;
        }
        this.view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(player == null)return;
                player.setPlayWhenReady(false);
                int state = player.getPlaybackState();
                switch (state){
                    case Player.STATE_READY:
                        break;
                    default:
                        break;
                }

            }
        });
    }
    public void stop(){
        // Unlike start and pause, stop and seekTo call the player directly on the caller's thread.
        if(this._has_destroied() || player == null){
            return;
        }
        player.stop();
    }
    public void seekTo(int position){
        if(this._has_destroied() || player == null){
            return;
        }
        // Position in milliseconds, widened from int to long.
        player.seekTo(position);
    }

    /**
     * True only when the player wants to play and is READY, so buffering counts as not playing.
     */
    public boolean isPlaying(){
        int state = player.getPlaybackState();
        return player.getPlayWhenReady() &&
                (state == Player.STATE_READY);
    }

    /**
     * The return value is not a position: it is -1 if destroyed and 0 otherwise. The real duration
     * and position arrive later in a Play message, in milliseconds, and the duration is
     * C.TIME_UNSET while unknown. getDuration works the same way.
     */
    public int getCurrentPosition(){
        if(this._has_destroied()){
            return -1;
        }
        this.view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long duration = player.getDuration();
                long current = player.getCurrentPosition();
                MessageManager.sendMessage(view, objectId, "Play", duration, current);
            }
        });
        return 0;
    }
    public int getDuration(){
        if(this._has_destroied()){
            return -1;
        }
        this.view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long duration = player.getDuration();
                long current = player.getCurrentPosition();
                MessageManager.sendMessage(view, objectId, "Play", duration, current);
            }
        });

        return 0;
    }
    /**
     * Returns the system music stream's volume as a fraction of its maximum, so 6 of 15 gives 0.4.
     */
    public float getVolume(){
        float volume = this.view.activity.application.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = this.view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return volume*1.0f/maxVolume;
    }

    public void setVolume(float vol){

        // The fraction is scaled to stream steps and truncated, so 0.5 with a maximum of 15 sets
        // step 7. Flags 0 means no volume UI is shown.
        int volume = (int)(this.view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*vol);
        this.view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);

    }

    public void setMute(boolean mute){
        // Mutes the music stream for everything playing on it, not just this player.
        this.view.activity.application.audioManager.setStreamMute(AudioManager.STREAM_MUSIC,mute);
    }

}
