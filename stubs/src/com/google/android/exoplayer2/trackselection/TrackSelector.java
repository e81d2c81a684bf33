// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * A load callback stands where ExoPlayer's has selectTracks.
 */
public abstract class TrackSelector {
    /** The player's source has loaded: its tracks can be mapped. */
    public abstract void onSourceLoaded(MediaSource source);
}
