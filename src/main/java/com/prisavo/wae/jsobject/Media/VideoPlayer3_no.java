/*
 * Plays video through ExoPlayer into a SurfaceView added to the activity's root FrameLayout.
 * Script calls control it, and it reports back through MessageManager messages such as Created,
 * Prepared, BufferingUpdate, Completion, Error and Play. _create builds the view and the player on
 * the UI thread. setDataSource then picks an HLS or progressive source from the URL text and
 * prepares it, and player state changes are turned into messages. getAudioTrack and
 * setAudioTrackByIdx share the cached mappedTrackInfo and rendererIdx to list and choose audio
 * tracks through the DefaultTrackSelector, while volume and mute act on the device's music stream.
 */
package com.prisavo.wae.jsobject.Media;

import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.prisavo.wae.jsobject.UI.IView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

/**
 * Exo
 */
public class VideoPlayer3_no extends IView {
    /**
     * Built once in initVideoView and reused by later calls. After destory it is null, so the
     * calls that check it do nothing.
     */
    SimpleExoPlayer player = null;
    Player.Listener eventListener = null;
    /**
     * Applied when the view is first built. setDataSource always starts playback regardless of
     * this value.
     */
    boolean playWhenReady = true;
    String userAgent = "";
    /**
     * Cleared by setDataSource and set on the first STATE_READY. Prepared is sent once per source,
     * while BufferingUpdate repeats on every state change.
     */
    boolean hasPrePrared = false;
    /**
     * Set by setFullScreen once the view fills the screen. move clears it.
     */
    boolean isFullscreen = false;
    /**
     * Last URL given to setDataSource. It is attached to every player message.
     */
    String url = null;
    DefaultTrackSelector trackSelector ;
    /**
     * speed and pitch are both stored so that changing one keeps the other when PlaybackParameters
     * is rebuilt.
     */
    float speed = 1.0f;
    float pitch = 1.0f;

    SurfaceView mSurfaceView;

    @Override
    public void destory(){
        log("VideoPlayer destroy!");
        if(player != null){
            player.release();
            player = null;
        }
    }

    /**
     * Returns true once the host view or its activity is gone. setDataSource and the transport
     * calls return early when it does.
     */
    boolean _has_destroied() {
        return view == null || view.activity == null;
    }

    /**
     * _runOnPlayer and _runOnUI both post to the activity's UI thread.
     */
    void _runOnPlayer(Runnable runnable){
        view.activity.runOnUiThread(runnable);
    }


    void _runOnUI(Runnable runnable){
        view.activity.runOnUiThread(runnable);
    }

    @Override
    public void _create() {
        // If building the view throws or gives null, only a log line results and no Created
        // message is sent.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    iview = initVideoView();
                }catch (Exception e){
                    log("initVideoView meet : " + e.getLocalizedMessage() );
                    e.printStackTrace();
                    return;
                }
                if(iview == null) return;
                MessageManager.sendMessage(view,objectId,"Created");
            }
        };
        _runOnPlayer(runnable);
    }


    private View initVideoView()
    {
        mSurfaceView = new SurfaceView(view.activity);
        mSurfaceView.setFocusable(false);
        mSurfaceView.setFocusableInTouchMode(false);
        // The callbacks do nothing. The player attaches to the surface itself through
        // setVideoSurfaceView below.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback(){
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
            }
            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int f, int w, int h) {
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });


        // A media-overlay surface sits above an ordinary SurfaceView but still below the window's
        // own views. setZOrderOnTop(false) keeps it from covering them.
        mSurfaceView.setZOrderMediaOverlay(true);
        mSurfaceView.setZOrderOnTop(false);
        // The view starts at 100 by 100 pixels, and move or setFullScreen gives it its real size.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100,100);

        FrameLayout fl = view.activity.getRootView();
        fl.addView(mSurfaceView,layoutParams);

        // The player is built only once. A later call reuses it and only rebinds it to the new
        // surface.
        if(player == null) {
            // Kept for the HTTP data sources that setDataSource builds.
            userAgent = Util.getUserAgent(view.activity, "TVA EVideoPlayer");
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            // Kept in a field so getAudioTrack and setAudioTrackByIdx can read track info and set
            // overrides.
            trackSelector = new DefaultTrackSelector(view.activity, videoTrackSelectionFactory);

            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(view.activity);

            SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(view.activity.getApplicationContext());

            playerBuilder.setTrackSelector(trackSelector);


            player = playerBuilder.build();

            log("Videoplayer3 create get player: "+player);

            eventListener = new Player.Listener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState) {
                        // BufferingUpdate carries 0 and buffering while loading and 100 and ready
                        // once playable. Other states send nothing.
                        case Player.STATE_BUFFERING:
                            log("STATE_BUFFERING");
                            MessageManager.sendMessage(view,objectId,"BufferingUpdate",url,0,"buffering");
                            break;
                        case Player.STATE_READY:
                            log("STATE_READY");
                            if(!hasPrePrared) {
                                hasPrePrared = true;
                                // Prepared carries the URL, the value getDuration returns, and the
                                // music volume as a 0 to 1 ratio.
                                MessageManager.sendMessage(view,objectId,"Prepared",url,getDuration(),getVolume());
                            }
                            MessageManager.sendMessage(view,objectId,"BufferingUpdate",url,100,"ready");
                            break;
                        case Player.STATE_ENDED:
                            log("STATE_ENDED");
                            MessageManager.sendMessage(view,objectId,"Completion",url);
                            break;
                    }
                }
                @Override
                public void onPlayerError(ExoPlaybackException e) {
                    log("onPlayError: "+e.toString());
                    // Errors reach the script only as the exception's text, next to the URL.
                    MessageManager.sendMessage(view,objectId,"Error",url,e.toString());
                }

            };
            player.addListener(eventListener);

            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    log("video size change "+width+"x"+height);
                }
                @Override
                public void onRenderedFirstFrame() {
                    log("render start ...");
                }
                @Override
                public void onSurfaceSizeChanged(int width, int height) {
                    log("sufacesize change: "+width+"x"+height);
                }
            });
        }

        player.setVideoSurfaceView(mSurfaceView);

        player.setPlayWhenReady(playWhenReady);

        return mSurfaceView;
    }

    /**
     * When true, setFullScreen moves the view to 1920 by 1080 at the origin instead of using
     * MATCH_PARENT layout.
     */
    public static boolean force1080pfullscreen = false;

    @Override
    public void move(int x, int y, int w, int h) {
        super.move(x, y, w, h);
        // A move leaves full screen, so the next setFullScreen resizes again.
        isFullscreen = false;
    }

    public void setFullScreen() {
        if(iview == null){
            log("setFullscreen but iview is null!");
            return;
        }

        log("setFullScreen isFullscreen : "+isFullscreen + " isvisbile : " +iview.getVisibility());

        // A view that is already full screen but hidden goes on, so the call shows it again.
        if(isFullscreen && iview.getVisibility() == View.VISIBLE)return;

        if(force1080pfullscreen){
            move(0,0,1920,1080);
            // This is set after move because move clears isFullscreen. In the reverse order the
            // flag would stay false.
            isFullscreen = true;
        }
        else{
            _runOnUI(new Runnable() {
                @Override
                public void run() {
                    if(iview.getVisibility() != View.VISIBLE)iview.setVisibility(View.VISIBLE);
                    // MATCH_PARENT makes the view fill the root layout.
                    log("setFullScreen: "+-1+"x"+-1);
                    // The cast relies on the view having been added to the root FrameLayout with
                    // FrameLayout params.
                    FrameLayout.LayoutParams lp = (  FrameLayout.LayoutParams )iview.getLayoutParams();
                    if(lp == null){
                        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
                    }
                    lp.leftMargin = 0;
                    lp.topMargin = 0;
                    lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    iview.setLayoutParams(lp);
                    iview.setScaleX(1.0f);
                    iview.setScaleY(1.0f);
                    if(iview.getVisibility() != View.VISIBLE)iview.setVisibility(View.VISIBLE);
                    // The flag is set inside the posted runnable, so a second call made before it
                    // runs does the resize again.
                    isFullscreen = true;
                }
            });
        }
    }

    public void keepScreenOn(){
        // Keeps the screen on while the window shows.
        view.activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void setDataSource(String newUrl){
        log("setDataSource "+newUrl);

        if(_has_destroied()){
            log("setDataSource since mediaplayer has be destoried!");
            return ;
        }

        // _create builds the view asynchronously. Until iview exists, the call re-posts itself
        // every 1000 ms with no limit. new Handler() binds to the calling thread's Looper.
        if(this.iview == null){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    setDataSource(newUrl);
                }
            },1000);
            return;
        }

        if(iview.getVisibility() != View.VISIBLE){
            view.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iview.setVisibility(View.VISIBLE);
                }
            });
        }

        // The URL is stored before prepare so that messages from the new source carry it.
        url = newUrl;

        Uri uri = Uri.parse(newUrl);

        MediaSource mediaSource = null;
        log("VideoPlayer3 try play "+newUrl);

        if (newUrl.contains(".m3u8"))
        {
            DefaultBandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(view.activity);
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(view.activity, bandwidthMeter, new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
            HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
            mediaSource = factory.createMediaSource(uri);
        }
        else if(newUrl.contains("file://")){

            FileDataSource fds = new FileDataSource();
            try{
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(view.activity.getApplicationContext(), bandwidthMeter, new DefaultHttpDataSourceFactory(userAgent, null, 15000, 15000, true));
                ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
                mediaSource = factory.createMediaSource(uri);
            }catch(Exception e){e.printStackTrace();}

        }
        else
        {
            ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(new DefaultHttpDataSourceFactory(userAgent, 15000, 15000, true));
            mediaSource = factory.createMediaSource(uri);
        }

        // Track info belonged to the old source. It is cleared so setAudioTrackByIdx reads it
        // again.
        mappedTrackInfo = null;

        // Cleared so the first READY of the new source sends Prepared again.
        hasPrePrared = false;

        MediaSource finalMediaSource = mediaSource;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // prepare and setPlayWhenReady run on the UI thread, which is where the player was
                // built.
                player.prepare(finalMediaSource);
                player.setPlayWhenReady(true);
            }
        });
    }

    /**
     * start and pause only set playWhenReady, on the UI thread, so the position and the loaded
     * source are kept.
     */
    public void start() {
        if(_has_destroied())return;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(player == null)return;
                player.setPlayWhenReady(true);
                int s = player.getPlaybackState();
            }
        });
    }

    public void pause() {
        if(_has_destroied())return;
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(player == null)return;
                player.setPlayWhenReady(false);
                int s = player.getPlaybackState();
            }
        });

    }

    /**
     * Unlike start and pause, stop and seekTo call the player on the caller's thread.
     */
    public void stop() {
        if(_has_destroied() || player == null)return;
        player.stop();
    }

    public void seekTo(int ms) {
        if(_has_destroied() || player == null)return;
        player.seekTo(ms);
    }

    public boolean isPlaying() {
        if(player == null)return false;
        int state = player.getPlaybackState();
        // Buffering or an ended stream counts as not playing, even when playWhenReady is true.
        return player.getPlayWhenReady() && state == Player.STATE_READY;
    }

    /**
     * The position arrives in a Play message holding the duration and the position in milliseconds
     * as floats. The int returned is 0 once that is posted, or -1 after teardown.
     */
    public int getCurrentPosition() {

        if(_has_destroied())return -1;

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(player == null)return;
                float duration  = player.getDuration();
                float time  = player.getCurrentPosition();
                MessageManager.sendMessage(view,objectId,"Play",duration,time);
            }
        });

        return 0;
    }

    /**
     * This sends the same Play message as getCurrentPosition, with the same return values.
     */
    public int getDuration() {

        if(_has_destroied())return -1;

        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(player == null)return;
                float duration  = player.getDuration();
                float time  = player.getCurrentPosition();
                MessageManager.sendMessage(view,objectId,"Play",duration,time);
            }
        });

        return 0;
    }

    public float getVolume() {
        int curVolume = view.activity.application.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int dvMaxVolume = view.activity.application.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For example, a music volume of 7 out of 15 gives about 0.467.
        return curVolume * 1.0f / dvMaxVolume;
    }

    public void setVolume(float vol) {

        // The result is truncated, so 0.5 on a 15-step stream gives 7. Flags of 0 show no volume
        // UI.
        int v = (int)(view.activity.application.audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC)*vol);
        view.activity.application.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
    }

    public void setMute(boolean mute) {
        // This mutes or unmutes the device's music stream, not only this player.
        view.activity.application.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
    }

    public void setPlaySpeed(float f) {
        log("setPlaySpeed :"+f);
        speed = f;
        PlaybackParameters playbackParameters = new PlaybackParameters(speed,pitch);
        // The stored pitch is reused, so the speed changes without changing the pitch.
        player.setPlaybackParameters(playbackParameters);
    }

    public void setPlayPitch(float f) {
        pitch = f;
        PlaybackParameters playbackParameters = new PlaybackParameters(speed,pitch);
        player.setPlaybackParameters(playbackParameters);
    }

    public void setPlayEffects(float newSpeed,float newPitch){
        speed = newSpeed;
        pitch = newPitch;
        PlaybackParameters playbackParameters = new PlaybackParameters(speed,pitch);
        player.setPlaybackParameters(playbackParameters);
    }

    public float getSpeed() {
        return speed;
    }

    public float getPitch() {
        return pitch;
    }

    // 获取音频轨道数目
    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = null;
    /**
     * Counts the formats across all groups of the first audio renderer and records that renderer
     * in rendererIdx. Returns -1 when there is no player, no track info yet, or no audio renderer.
     */
    public int getAudioTrack(){
        if(player == null)return -1;
        // Track info is read again on each call, so it reflects the current source.
        mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        if(mappedTrackInfo == null)return -1;
        int rendererCount = mappedTrackInfo.getRendererCount();
        // Only the first audio renderer is counted, because the method returns from inside the
        // loop.
        for (int i = 0; i < rendererCount; ++i) {
            if (mappedTrackInfo.getRendererType(i) != C.TRACK_TYPE_AUDIO) {
                continue;
            }
            // 找到音频Renderer
            rendererIdx = i;
            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);
            int formatCount=0;
            for (int groupIndex = 0; groupIndex < trackGroupArray.length; ++groupIndex) {
                TrackGroup trackGroup = trackGroupArray.get(groupIndex);
                for (int formatIndex = 0; formatIndex < trackGroup.length; ++formatIndex) {
                    Format format = trackGroup.getFormat(formatIndex);
                    log("get format "+format);
                    String type = format.sampleMimeType;

                    log("getAudioTrack: trackGroup: " + trackGroup.toString());
                    log("getAudioTrack: format    : " + format.toString());
                    log("getAudioTrack: format.mimeType    : " + format.sampleMimeType);
                    log("getAudioTrack: format.id    : " + format.id);
                    log("getAudioTrack: format.lang    : " + format.language);

                    // Every format in every group is counted. For example, groups of 1 and 2
                    // formats give 3.
                    ++formatCount;
                }
            }
            return formatCount;
        }
        return -1;
    }
    /**
     * The audio renderer index found by getAudioTrack. It is -1 until one is found.
     */
    int rendererIdx = -1;
    public void setAudioTrackByIdx(int trackIndex){
        if(player == null)return;
        if(trackSelector == null)return;
        // The first call fills mappedTrackInfo. The call below refreshes rendererIdx and the
        // count.
        if(mappedTrackInfo == null)getAudioTrack();
        if(mappedTrackInfo == null)return;
        int nAudio = getAudioTrack();
        // Valid indexes run from 0 to the count minus one. Anything else does nothing.
        if(nAudio < 0 || !(trackIndex<nAudio))return;

        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();

        // trackIndex counts formats across the renderer's groups, as getAudioTrack does, so it is
        // turned into a group and a format within that group.
        TrackGroupArray groups = mappedTrackInfo.getTrackGroups(rendererIdx);
        int group = 0;
        // For example, with group lengths 1 and 2, trackIndex 2 drops to 1 in group 1. Since 1 is
        // less than 2, the loop stops and the override is group 1, format 1.
        while (trackIndex >= groups.get(group).length) {
            trackIndex -= groups.get(group).length;
            group++;
        }
        builder = builder.setSelectionOverride(rendererIdx, groups,
                new DefaultTrackSelector.SelectionOverride(group,trackIndex));
        // Setting the parameters makes the selector choose tracks again with the override in
        // place.
        trackSelector.setParameters(builder);
    }
}
