// Stand-in for ExoPlayer 2.8's PlayerControlView: a plain FrameLayout, here only for its nested
// VisibilityListener interface that the player activities implement.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class PlayerControlView extends FrameLayout {

    public PlayerControlView(Context context) {
        super(context);
    }

    public interface VisibilityListener {

        void onVisibilityChange(int visibility);
    }
}
