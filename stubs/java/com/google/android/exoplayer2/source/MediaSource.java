// Stand-in for ExoPlayer 2.8's MediaSource: only a type; the stand-in sources load nothing.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
