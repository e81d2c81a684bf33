// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * Has no read or close, unlike ExoPlayer's DataSource.
 */
public interface DataSource {
    /** Opens the data; gives its length in bytes or C.LENGTH_UNSET, or throws when it can't be had. */
    long open(DataSpec dataSpec) throws IOException;

    Uri getUri();

    interface Factory {
        DataSource createDataSource();
    }
}
