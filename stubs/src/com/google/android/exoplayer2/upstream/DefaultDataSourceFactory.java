// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/** Data sources for file URIs (FileDataSource) and everything else (the http factory). */
public class DefaultDataSourceFactory implements DataSource.Factory {

    private final DataSource.Factory network;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this(context, null, new DefaultHttpDataSourceFactory(userAgent, null));
    }

    public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory network) {
        this.network = network;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private Uri uri;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                uri = dataSpec.uri;
                String scheme = uri.getScheme();
                // Only file URIs stay local; content, asset and other local schemes go to the
                // network factory, while ExoPlayer opens them locally.
                return (scheme == null || scheme.equals("file") ? new FileDataSource() : network.createDataSource()).open(dataSpec);
            }

            @Override
            public Uri getUri() {
                return uri;
            }
        };
    }
}
