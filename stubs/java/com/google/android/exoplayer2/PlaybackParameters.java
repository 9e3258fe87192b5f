// Stand-in for ExoPlayer 2.8's PlaybackParameters: only a type for Player.EventListener; the
// stand-in player never changes them.
package com.google.android.exoplayer2;

public final class PlaybackParameters {

    private PlaybackParameters() {
    }
}
