// Stand-in for ExoPlayer v1 (not served): only what com.talnelix.NVideoImpl calls. It plays nothing.
package com.google.android.exoplayer;

import java.util.ArrayList;
import java.util.List;

public interface ExoPlayer {

    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
        void onPlayWhenReadyCommitted();
        void onPlayerError(ExoPlaybackException error);
    }

    final class Factory {
        public static ExoPlayer newInstance(int rendererCount) {
            return new StandIn();
        }
    }

    void addListener(Listener listener);
    void prepare(TrackRenderer... renderers);
    void sendMessage(TrackRenderer target, int messageType, Object message);
    int getPlaybackState();
    void setPlayWhenReady(boolean playWhenReady);
    void seekTo(long positionMs);
    void release();
    long getDuration();
    long getCurrentPosition();

    /** Keeps what it is given. It decodes nothing, so a prepared player stays preparing (2); idle is 1. */
    final class StandIn implements ExoPlayer {
        private final List<Listener> listeners = new ArrayList<Listener>();
        private TrackRenderer[] renderers = new TrackRenderer[0];
        private int state = 1;
        private boolean playWhenReady;
        private long position;

        /**
         * Listeners are only stored and never called, so no state change or error reaches them;
         * ExoPlayer reports both through them.
         */
        public void addListener(Listener listener) { listeners.add(listener); }
        public void prepare(TrackRenderer... renderers) { this.renderers = renderers; state = 2; }
        /**
         * Messages such as a surface or volume are dropped, while ExoPlayer delivers them to the
         * target renderer.
         */
        public void sendMessage(TrackRenderer target, int messageType, Object message) {}
        public int getPlaybackState() { return state; }
        public void setPlayWhenReady(boolean playWhenReady) { this.playWhenReady = playWhenReady; }
        public void seekTo(long positionMs) { position = positionMs; }
        public void release() { state = 1; renderers = new TrackRenderer[0]; listeners.clear(); }
        /**
         * Always -1, ExoPlayer v1's unknown-time value.
         */
        public long getDuration() { return -1; }
        public long getCurrentPosition() { return position; }
    }
}
