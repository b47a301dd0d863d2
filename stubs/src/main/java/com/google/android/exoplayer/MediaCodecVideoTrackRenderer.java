// Stand-in for ExoPlayer v1 (not served): only what com.talnelix.NVideoImpl calls. It plays nothing.
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener {
        void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);
        void onDroppedFrames(int count, long elapsed);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void onDrawnToSurface(Surface surface);
        void onDecoderInitializationError(DecoderInitializationException e);
        void onCryptoError(MediaCodec.CryptoException e);
    }

    /**
     * Ignores every argument, so the event listener is never called; ExoPlayer's renderer decodes
     * video and reports through it.
     */
    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector selector,
            long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify) {
    }
}
