// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.source;

import android.content.Context;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sources played together (merged) or one after another (concatenated). */
abstract class CompositeMediaSource implements MediaSource {

    /** Safe to add to while a loader thread opens the parts. */
    final List<MediaSource> sources = new CopyOnWriteArrayList<MediaSource>();
    private final boolean sequential;
    private volatile int opened = 0;

    CompositeMediaSource(boolean sequential, MediaSource... sources) {
        this.sequential = sequential;
        this.sources.addAll(Arrays.asList(sources));
    }

    @Override
    public long load(Context context) throws IOException {
        opened = 0;
        return loadAppended(context);
    }

    @Override
    public boolean hasAppended() {
        return opened < sources.size();
    }

    /** Opens the parts from the first not yet opened on, including any added meanwhile. */
    @Override
    public long loadAppended(Context context) throws IOException {
        long total = sequential ? 0 : C.TIME_UNSET;
        for (; opened < sources.size(); opened++) {
            long duration = sources.get(opened).load(context);
            if (sequential) {
                total = duration == C.TIME_UNSET || total == C.TIME_UNSET ? C.TIME_UNSET : total + duration;
            } else if (total == C.TIME_UNSET) {
                total = duration;
            }
        }
        return total;
    }

    @Override
    public TrackGroupArray getTrackGroups(int trackType) {
        // Groups from every part are joined, for concatenated parts too; ExoPlayer maps only the
        // tracks of the period being played.
        List<TrackGroup> groups = new ArrayList<TrackGroup>();
        for (MediaSource source : sources) {
            TrackGroupArray array = source.getTrackGroups(trackType);
            for (int i = 0; i < array.length; i++) {
                groups.add(array.get(i));
            }
        }
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }
}
