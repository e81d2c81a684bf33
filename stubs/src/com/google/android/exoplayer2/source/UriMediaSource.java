// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.source;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.HashMap;

/** A media file or stream at a URI: opened through its data source; duration from the platform's metadata. */
public abstract class UriMediaSource implements MediaSource {

    private final DataSource.Factory factory;
    final Uri uri;
    private boolean audio = true;

    protected UriMediaSource(DataSource.Factory factory, Uri uri) {
        this.factory = factory;
        this.uri = uri;
    }

    @Override
    public long load(Context context) throws IOException {
        factory.createDataSource().open(new DataSpec(uri));
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(uri.toString(), new HashMap<String, String>());
            }
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            audio = !"no".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            return duration == null ? C.TIME_UNSET : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return C.TIME_UNSET;
        } finally {
            retriever.release();
        }
    }

    @Override
    public TrackGroupArray getTrackGroups(int trackType) {
        // No video track is ever reported, even for video files; ExoPlayer exposes a container's
        // video tracks too.
        if (trackType == C.TRACK_TYPE_AUDIO && audio) {
            // Always the same AAC format, not read from the media as ExoPlayer does.
            return new TrackGroupArray(new TrackGroup(new Format.Builder().setId("audio").setSampleMimeType("audio/mp4a-latm").build()));
        }
        return new TrackGroupArray();
    }
}
