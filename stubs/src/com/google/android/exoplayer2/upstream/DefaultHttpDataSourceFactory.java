// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** HTTP sources: open asks the server for the URI and fails on a status other than 2xx. */
public class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private final String userAgent;
    private final int connectMs;
    private final int readMs;

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener) {
        this(userAgent, listener, 8000, 8000, false);
    }

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener, int connectMs, int readMs, boolean crossProtocolRedirects) {
        // The listener and the crossProtocolRedirects flag are dropped; ExoPlayer reports
        // transfers to the listener and, with the flag, follows redirects between http and https.
        this.userAgent = userAgent;
        this.connectMs = connectMs;
        this.readMs = readMs;
    }

    public DefaultHttpDataSourceFactory(String userAgent, int connectMs, int readMs, boolean crossProtocolRedirects) {
        this(userAgent, null, connectMs, readMs, crossProtocolRedirects);
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private Uri uri;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                uri = dataSpec.uri;
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(connectMs);
                connection.setReadTimeout(readMs);
                if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
                int code = connection.getResponseCode();
                long length = connection.getContentLengthLong();
                connection.disconnect();
                if (code / 100 != 2) {
                    // A plain IOException, while ExoPlayer throws its InvalidResponseCodeException
                    // subclass.
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                return length < 0 ? C.LENGTH_UNSET : length;
            }

            @Override
            public Uri getUri() {
                return uri;
            }
        };
    }
}
