// Stand-in for ExoPlayer 2.8's DefaultBandwidthMeter: a BandwidthMeter that is also a
// TransferListener, as the app casts it to one; it measures nothing.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
}
