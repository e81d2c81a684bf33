// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.source;

public class ConcatenatingMediaSource extends CompositeMediaSource {
    public ConcatenatingMediaSource(MediaSource... sources) {
        super(true, sources);
    }

    public void addMediaSource(MediaSource source) {
        sources.add(source);
    }
}
