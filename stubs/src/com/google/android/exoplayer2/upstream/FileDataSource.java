// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class FileDataSource implements DataSource {

    private Uri uri;

    public static class FileDataSourceException extends IOException {
        public FileDataSourceException(String message) {
            super(message);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        uri = dataSpec.uri;
        File file = new File(uri.getPath());
        if (!file.isFile()) {
            throw new FileDataSourceException("no file " + file);
        }
        // Whole length, ignoring the spec's position and length; ExoPlayer returns bytes left from
        // position.
        return file.length();
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
