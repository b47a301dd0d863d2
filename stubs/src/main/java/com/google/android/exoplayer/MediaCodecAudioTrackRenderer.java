// Stand-in for ExoPlayer v1 (not served): only what com.talnelix.NVideoImpl calls. It plays nothing.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public static final int MSG_SET_VOLUME = 1;

    /**
     * Every constructor here ignores its arguments and decodes nothing, unlike ExoPlayer's
     * renderer.
     */
    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector selector) {
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector selector, Handler eventHandler,
            AudioCapabilities capabilities) {
    }

    public MediaCodecAudioTrackRenderer(SampleSource[] sources, MediaCodecSelector selector, Handler eventHandler,
            AudioCapabilities capabilities) {
    }
}
