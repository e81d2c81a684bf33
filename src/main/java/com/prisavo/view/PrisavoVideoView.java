/*
 * Plays one video at a time on a SurfaceView, building a fresh MediaPlayer for each path and
 * releasing the old one. The prepared flag gates every call that needs a ready player, while start
 * requests, looping and the scale type are remembered and applied once preparation ends. Surface
 * callbacks attach and detach the player's display, and setScaleType resizes the view inside its
 * parent.
 */
package com.prisavo.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A video surface over android.media.MediaPlayer, used like VideoView: setVideoPath prepares the
 * player, start/pause/seekTo drive it, and the prepared, completion, error and buffering listeners
 * hear it. The scale type fits the picture into the view's place.
 */
public class PrisavoVideoView extends SurfaceView implements TalmefenMediaPlayerControl {

    public interface VideoViewTouchListener {
        void onTouch();
    }

    public interface VideoViewKeyListener {
        void onkeyDown(int keyCode, KeyEvent event);
    }

    private MediaPlayer player = null;
    /**
     * True only from the prepared callback until an error, a stop or a new path; it guards every
     * call the player would reject before then.
     */
    private boolean prepared = false;
    /**
     * Records a start asked for before preparation ended, so playback begins as soon as the player
     * is ready; pause and stop cancel it.
     */
    private boolean startWhenPrepared = false;
    private boolean looping = false;
    private ScaleType scaleType = ScaleType.FILLSCREEN;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private final List<MediaPlayer.OnBufferingUpdateListener> bufferingListeners = new ArrayList<MediaPlayer.OnBufferingUpdateListener>();
    private VideoViewTouchListener touchListener;
    private VideoViewKeyListener keyListener;
    private SurfaceHolder surface = null;

    public PrisavoVideoView(Context context) {
        super(context);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                surface = holder;
                if (player != null) player.setDisplay(holder);
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                surface = null;
                // The player is kept and only its display is detached; the next surfaceCreated
                // attaches it again.
                if (player != null) player.setDisplay(null);
            }
        });
    }

    public void setVideoPath(String path) {
        stopPlayback();
        prepared = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            mp.setLooping(looping);
            // Posted so the resize runs on the UI thread now that the video size is known, which
            // AUTO and WIDTH need.
            post(() -> setScaleType(scaleType));
            if (preparedListener != null) preparedListener.onPrepared(mp);
            // The user listener runs before the deferred start, so calling pause inside it cancels
            // that start.
            if (startWhenPrepared) mp.start();
        });
        player.setOnCompletionListener(mp -> {
            if (completionListener != null) completionListener.onCompletion(mp);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            // After an error the view treats the player as unusable until a new path is set.
            prepared = false;
            // Returning false, also when no listener is set, makes MediaPlayer go on to call the
            // completion listener.
            return errorListener != null && errorListener.onError(mp, what, extra);
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            for (MediaPlayer.OnBufferingUpdateListener listener : bufferingListeners) {
                listener.onBufferingUpdate(mp, percent);
            }
        });
        if (surface != null) player.setDisplay(surface);
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Synchronous failures such as a bad path reach the same error listener, with
            // MEDIA_ERROR_IO as the extra code, and the player stays unprepared.
            if (errorListener != null) errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public MediaPlayer getMediaPlayer() {
        return player;
    }

    public void start() {
        startWhenPrepared = true;
        if (prepared) player.start();
    }

    public void pause() {
        startWhenPrepared = false;
        if (prepared && player.isPlaying()) player.pause();
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void stopPlayback() {
        startWhenPrepared = false;
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
        prepared = false;
    }

    public boolean canPause() {
        return prepared;
    }

    public boolean canSeekBackward() {
        return prepared;
    }

    public boolean canSeekForward() {
        return prepared;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int msec) {
        if (prepared) player.seekTo(msec);
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (prepared) player.setLooping(looping);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void addOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListeners.add(listener);
    }

    public void setTouchListener(VideoViewTouchListener listener) {
        touchListener = listener;
    }

    public void setKeyListener(VideoViewKeyListener listener) {
        keyListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the press, not moves or release, reaches the touch listener, and the event still
        // gets default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN && touchListener != null) touchListener.onTouch();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyListener != null) keyListener.onkeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    /** Fits the picture into the parent's area as the scale type says, centred. */
    @Override
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        ViewGroup.LayoutParams lp = getLayoutParams();
        ViewGroup parent = (ViewGroup) getParent();
        // Without layout params or a laid-out parent nothing is resized, but the type is stored so
        // the prepared callback can apply it later.
        if (lp == null || parent == null || parent.getWidth() == 0) return;
        int width = parent.getWidth(), height = parent.getHeight();
        float aspect;
        switch (scaleType) {
            case W16H10: aspect = 16f / 10; break;
            case W16H9: aspect = 16f / 9; break;
            case W4H3: aspect = 4f / 3; break;
            case AUTO:
                // Before preparation or with no video height, AUTO falls back to aspect 0, which
                // fills the whole parent.
                aspect = prepared && player.getVideoHeight() > 0 ? (float) player.getVideoWidth() / player.getVideoHeight() : 0;
                break;
            case WIDTH:
                aspect = prepared && player.getVideoHeight() > 0 ? (float) player.getVideoWidth() / player.getVideoHeight() : 0;
                // WIDTH keeps the parent's width and derives the height from the video, so a
                // 1280x720 video 1920 wide gets 1080, which may exceed the parent; zeroing aspect
                // skips the fit below.
                if (aspect > 0) height = (int) (width / aspect);
                aspect = 0;
                break;
            default: aspect = 0;
        }
        if (aspect > 0) {
            // Fits inside the parent: at 1920x1080 with W4H3, 1920/1.333 = 1440 exceeds 1080, so
            // width becomes 1080*1.333 = 1440 and height stays 1080.
            if (width / aspect <= height) height = (int) (width / aspect);
            else width = (int) (height * aspect);
        }
        // With aspect 0, as for FILLSCREEN, the view takes the parent's full width and height.
        lp.width = width;
        lp.height = height;
        setLayoutParams(lp);
    }
}
