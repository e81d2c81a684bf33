// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {

    /** Whether to buffer more: up to 50 s ahead of the position. */
    public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        return bufferedDurationUs < 50_000_000L;
    }
}
