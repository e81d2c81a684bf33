// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/** Reads through to the upstream source (nothing is stored: no media bytes are read). */
public class CacheDataSource implements DataSource {
    public static final int FLAG_BLOCK_ON_CACHE = 1;
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 2;

    private final DataSource upstream;

    public interface EventListener {
    }

    public CacheDataSource(Cache cache, DataSource upstream, DataSource cacheRead, DataSink cacheWrite, int flags, EventListener listener) {
        // Keeps only upstream; cache, sink, flags and listener go unused, where ExoPlayer reads
        // and fills the cache.
        this.upstream = upstream;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        return upstream.open(dataSpec);
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }
}
