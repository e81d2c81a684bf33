// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player without decoders: prepare opens the source on a worker thread (an unreachable source is
 * an error), learns its duration and tracks, and is then ready; while it plays, the position runs
 * with the clock at the set speed until the end. Listeners hear it on the player's looper.
 */
public class SimpleExoPlayer implements Player {

    private final Context context;
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<VideoListener>();
    private final List<TextOutput> textOutputs = new CopyOnWriteArrayList<TextOutput>();
    private final TrackSelector trackSelector;
    private MediaSource source = null;
    private int state = STATE_IDLE;
    private boolean playWhenReady = false;
    private long durationMs = C.TIME_UNSET;
    private long positionMs = 0;
    private long since = 0;
    private float speed = 1f;
    private int generation = 0;
    private final Runnable end = this::checkEnd;

    SimpleExoPlayer(Context context, TrackSelector trackSelector) {
        this.context = context;
        this.trackSelector = trackSelector;
    }

    public static final class Builder {
        private final Context context;
        private TrackSelector trackSelector = null;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The renderers factory is ignored here, while ExoPlayer builds the player's renderers
         * from it.
         */
        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
        }

        public Builder setTrackSelector(TrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        /**
         * The load control is dropped, while ExoPlayer uses it to decide how much to buffer.
         */
        public Builder setLoadControl(LoadControl loadControl) {
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context, trackSelector);
        }
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    /**
     * Outputs are stored but never given cues, while ExoPlayer sends subtitle cues to them.
     */
    public void addTextOutput(TextOutput output) {
        textOutputs.add(output);
    }

    /**
     * Does nothing, so no video is shown; ExoPlayer renders video onto this view's surface.
     */
    public void setVideoSurfaceView(SurfaceView surfaceView) {
    }

    public void prepare(final MediaSource mediaSource) {
        source = mediaSource;
        positionMs = 0;
        durationMs = C.TIME_UNSET;
        open(false);
    }

    /**
     * Opens the source, or only the parts appended to it once the earlier ones have played, and
     * plays on from the position reached.
     */
    private void open(final boolean appended) {
        final int token = ++generation;
        final MediaSource mediaSource = source;
        setState(STATE_BUFFERING);
        new Thread(() -> {
            try {
                final long duration = appended ? mediaSource.loadAppended(context) : mediaSource.load(context);
                handler.post(() -> {
                    if (token != generation) return;
                    durationMs = !appended || duration == C.TIME_UNSET ? duration : durationMs + duration;
                    if (trackSelector != null) trackSelector.onSourceLoaded(mediaSource);
                    since = SystemClock.elapsedRealtime();
                    setState(STATE_READY);
                    // Sent once the source is ready, even with no video track or surface;
                    // ExoPlayer sends it only after a video frame is drawn.
                    handler.post(() -> {
                        for (VideoListener listener : videoListeners) {
                            listener.onRenderedFirstFrame();
                        }
                    });
                    schedule();
                });
            } catch (final IOException e) {
                handler.post(() -> {
                    if (token != generation) return;
                    setState(STATE_IDLE);
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(e));
                    }
                });
            }
        }).start();
    }

    private boolean running() {
        return playWhenReady && state == STATE_READY;
    }

    private void setState(int newState) {
        state = newState;
        tell();
    }

    /** Listeners hear of a change later on the player's looper, as ExoPlayer tells them. */
    private void tell() {
        final boolean play = playWhenReady;
        final int now = state;
        handler.post(() -> {
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(play, now);
            }
        });
    }

    private void schedule() {
        handler.removeCallbacks(end);
        if (running() && durationMs != C.TIME_UNSET) {
            // rounded up, so that at any speed the position has reached the end when it runs
            handler.postDelayed(end, (long) Math.ceil(Math.max(0, durationMs - getCurrentPosition()) / speed));
        }
    }

    private void checkEnd() {
        if (running() && durationMs != C.TIME_UNSET && getCurrentPosition() >= durationMs) {
            positionMs = durationMs;
            if (source.hasAppended()) {
                open(true);
            } else {
                setState(STATE_ENDED);
            }
        } else {
            schedule();
        }
    }

    public void setPlayWhenReady(boolean play) {
        if (play == playWhenReady) return;
        positionMs = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
        playWhenReady = play;
        tell();
        schedule();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return running();
    }

    public long getCurrentPosition() {
        long position = positionMs + (running() ? (long) ((SystemClock.elapsedRealtime() - since) * speed) : 0);
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public long getDuration() {
        return durationMs;
    }

    public void seekTo(long position) {
        positionMs = durationMs == C.TIME_UNSET ? Math.max(0, position) : Math.max(0, Math.min(position, durationMs));
        since = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED && positionMs < durationMs) {
            setState(STATE_READY);
        }
        checkEnd();
    }

    /**
     * Only speed is used; pitch, which ExoPlayer applies to audio, is dropped.
     */
    public void setPlaybackParameters(PlaybackParameters parameters) {
        positionMs = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
        speed = parameters.speed;
        schedule();
    }

    public void stop() {
        generation++;
        handler.removeCallbacks(end);
        positionMs = getCurrentPosition();
        // Clears playWhenReady, which ExoPlayer's stop leaves as it was.
        playWhenReady = false;
        setState(STATE_IDLE);
    }

    public void release() {
        generation++;
        handler.removeCallbacks(end);
        listeners.clear();
        videoListeners.clear();
        textOutputs.clear();
        state = STATE_IDLE;
    }
}
