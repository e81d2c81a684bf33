// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/** Lets sources of other packages open a URI as UriMediaSource does. */
public abstract class UriMediaSourceAccess extends UriMediaSource {
    protected UriMediaSourceAccess(DataSource.Factory factory, Uri uri) {
        super(factory, uri);
    }
}
