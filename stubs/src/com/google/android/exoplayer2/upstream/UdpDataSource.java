// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/** A UDP stream: open binds the URI's port (udp://host:port) and waits for nothing more. */
public class UdpDataSource implements DataSource {

    private Uri uri;

    public UdpDataSource(int maxPacketSize, int socketTimeoutMillis) {
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        // Socket closed at once, constructor arguments unused; ExoPlayer keeps it open to read.
        new DatagramSocket(new InetSocketAddress(uri.getPort() < 0 ? 0 : uri.getPort())).close();
        return C.LENGTH_UNSET;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
