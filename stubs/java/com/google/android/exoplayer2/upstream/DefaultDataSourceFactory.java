// Stand-in for ExoPlayer 2.8's DefaultDataSourceFactory: the constructor the app calls; it opens
// no connection.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent,
            TransferListener<? super DataSource> listener) {
    }
}
