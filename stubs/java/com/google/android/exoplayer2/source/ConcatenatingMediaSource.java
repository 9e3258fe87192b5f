// Stand-in for ExoPlayer 2.8's ConcatenatingMediaSource: keeps its sources in order, one window
// each, so the stand-in player knows the window count.
package com.google.android.exoplayer2.source;

import java.util.Arrays;
import java.util.List;

public final class ConcatenatingMediaSource implements MediaSource {

    private final List<MediaSource> mediaSources;

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = Arrays.asList(mediaSources.clone());
    }

    public int getSize() {
        return mediaSources.size();
    }

    public MediaSource getMediaSource(int index) {
        return mediaSources.get(index);
    }
}
