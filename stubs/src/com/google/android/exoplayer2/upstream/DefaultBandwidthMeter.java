// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Measures nothing; ExoPlayer's estimates bandwidth from transfers.
 */
public class DefaultBandwidthMeter implements TransferListener {

    private static DefaultBandwidthMeter singleton = null;

    public static synchronized DefaultBandwidthMeter getSingletonInstance(Context context) {
        if (singleton == null) {
            singleton = new DefaultBandwidthMeter();
        }
        return singleton;
    }
}
