// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public class SimpleCache implements Cache {
    public SimpleCache(File directory, CacheEvictor evictor) {
        // Only makes the folder; evictor unused.
        directory.mkdirs();
    }
}
