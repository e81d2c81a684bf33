// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.source;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/** A side-loaded sample such as a subtitle file: one text track of the given format. */
public class SingleSampleMediaSource implements MediaSource {

    private final DataSource.Factory factory;
    private final Uri uri;
    private final Format format;
    private final long durationUs;

    SingleSampleMediaSource(DataSource.Factory factory, Uri uri, Format format, long durationUs) {
        this.factory = factory;
        this.uri = uri;
        this.format = format;
        this.durationUs = durationUs;
    }

    @Override
    public long load(Context context) throws IOException {
        factory.createDataSource().open(new DataSpec(uri));
        return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
    }

    @Override
    public TrackGroupArray getTrackGroups(int trackType) {
        // Given as a text track whatever the format's sample type, while ExoPlayer maps the sample
        // to whichever renderer supports its format.
        return trackType == C.TRACK_TYPE_TEXT ? new TrackGroupArray(new TrackGroup(format)) : new TrackGroupArray();
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public SingleSampleMediaSource createMediaSource(Uri uri, Format format, long durationUs) {
            return new SingleSampleMediaSource(dataSourceFactory, uri, format, durationUs);
        }
    }
}
