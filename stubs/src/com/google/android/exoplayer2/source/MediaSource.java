// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.source;

import android.content.Context;

import java.io.IOException;

/**
 * A blocking load and a track lookup stand where ExoPlayer's MediaSource has prepareSource and
 * createPeriod.
 */
public interface MediaSource {

    /** Opens the media (an unreachable one throws) and gives its duration in ms, or C.TIME_UNSET. */
    long load(Context context) throws IOException;

    /** The track groups by track type (C.TRACK_TYPE_*), once loaded. */
    TrackGroupArray getTrackGroups(int trackType);

    /** True when parts were added after the last load (a playlist only). */
    default boolean hasAppended() {
        return false;
    }

    /** Opens the parts added since the last load and gives their duration in ms, or C.TIME_UNSET. */
    default long loadAppended(Context context) throws IOException {
        return 0;
    }
}
