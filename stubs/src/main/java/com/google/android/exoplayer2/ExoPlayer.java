// Stand-in for the ExoPlayer 2 API (not served): only what YLBioFragment and YLStreamingVideoFragment call. It decodes and shows nothing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {
    interface EventListener extends Player.EventListener {
    }

    void prepare(MediaSource mediaSource);
    void release();
}
