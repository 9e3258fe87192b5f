// Stand-in for ExoPlayer 2.8's TransferListener<S>: only the generic type (nothing is transferred).
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
