// Stand-in for the ExoPlayer 2 API (not served): only what YLBioFragment and YLStreamingVideoFragment call. It decodes and shows nothing.
package com.google.android.exoplayer2;

/**
 * Declares only part of ExoPlayer 2's Player; the library's interface also has members such as
 * getPlaybackState and stop.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        void onTimelineChanged(Timeline timeline, Object manifest);
        void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups,
                             com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections);
        void onLoadingChanged(boolean isLoading);
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onRepeatModeChanged(int repeatMode);
        void onPlayerError(ExoPlaybackException error);
        void onPositionDiscontinuity();
        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }

    void addListener(EventListener listener);
    void setPlayWhenReady(boolean playWhenReady);
    boolean getPlayWhenReady();
    void seekToDefaultPosition();
    void seekTo(long positionMs);
    long getCurrentPosition();
}
