// Stand-in for ExoPlayer 2 (not served on Maven Central): only what the app calls. The player keeps
// its state, position, speed and tracks and tells its listeners; it decodes and renders nothing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {

    public PlayerView(Context context) {
        super(context);
    }

    public void setUseController(boolean useController) {
    }

    /**
     * Does nothing; ExoPlayer's view shows the player's video.
     */
    public void setPlayer(Player player) {
    }
}
