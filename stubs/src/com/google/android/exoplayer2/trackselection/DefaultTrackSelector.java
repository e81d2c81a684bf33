// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.Map;

public class DefaultTrackSelector extends MappingTrackSelector {

    /** The chosen group and tracks, by renderer index. */
    private Map<Integer, SelectionOverride> overrides = new HashMap<Integer, SelectionOverride>();

    public DefaultTrackSelector(TrackSelection.Factory factory) {
    }

    public DefaultTrackSelector(Context context, TrackSelection.Factory factory) {
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(new HashMap<Integer, SelectionOverride>(overrides));
    }

    public void setParameters(ParametersBuilder builder) {
        overrides = builder.overrides;
    }

    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }

    public static final class ParametersBuilder {
        private final Map<Integer, SelectionOverride> overrides;

        ParametersBuilder(Map<Integer, SelectionOverride> overrides) {
            this.overrides = overrides;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            if (override.groupIndex < 0 || override.groupIndex >= groups.length) {
                throw new IndexOutOfBoundsException("no track group " + override.groupIndex);
            }
            // Kept by renderer index only, and nothing here applies it; ExoPlayer also keys
            // overrides by the renderer's track groups and uses them to choose tracks.
            overrides.put(rendererIndex, override);
            return this;
        }
    }
}
