// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;

/** Maps the loaded source's tracks to renderers: video, audio, text. */
public abstract class MappingTrackSelector extends TrackSelector {

    /**
     * Always three renderers in this order; ExoPlayer's mapping follows the player's actual
     * renderers, whose number and order the renderers factory decides.
     */
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};
    private MappedTrackInfo mapped = null;

    @Override
    public void onSourceLoaded(MediaSource source) {
        TrackGroupArray[] groups = new TrackGroupArray[RENDERER_TYPES.length];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = source.getTrackGroups(RENDERER_TYPES[i]);
        }
        mapped = new MappedTrackInfo(groups);
    }

    public MappedTrackInfo getCurrentMappedTrackInfo() {
        return mapped;
    }

    public static final class MappedTrackInfo {
        private final TrackGroupArray[] groups;

        MappedTrackInfo(TrackGroupArray[] groups) {
            this.groups = groups;
        }

        public int getRendererCount() {
            return groups.length;
        }

        public int getRendererType(int rendererIndex) {
            return RENDERER_TYPES[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return groups[rendererIndex];
        }
    }
}
