// Stand-in for the ExoPlayer 2 API (not served): only what YLBioFragment and YLStreamingVideoFragment call. It decodes and shows nothing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/** Keeps its player and settings; it draws no frames and no controls. */
public final class SimpleExoPlayerView extends FrameLayout {
    private SimpleExoPlayer player;
    private boolean useController = true;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleExoPlayer getPlayer() { return player; }
    public void setPlayer(SimpleExoPlayer player) { this.player = player; }
    public void setUseController(boolean useController) { this.useController = useController; }
    public void setResizeMode(int resizeMode) { this.resizeMode = resizeMode; }
}
