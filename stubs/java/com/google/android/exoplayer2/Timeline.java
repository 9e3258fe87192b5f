// Stand-in for ExoPlayer 2.8's Timeline: the window count of the prepared source, handed to
// Player.EventListener.onTimelineChanged.
package com.google.android.exoplayer2;

public class Timeline {

    private final int windowCount;

    Timeline(int windowCount) {
        this.windowCount = windowCount;
    }

    public int getWindowCount() {
        return windowCount;
    }
}
