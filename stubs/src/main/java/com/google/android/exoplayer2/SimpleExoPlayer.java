// Stand-in for the ExoPlayer 2 API (not served): only what YLBioFragment and YLStreamingVideoFragment call. It decodes and shows nothing.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

/** Keeps what it is given. A prepared player buffers, then reports ready on the main thread; released, it is idle. */
public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private MediaSource mediaSource;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long position;

    public void addListener(Player.EventListener listener) { listeners.add(listener); }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        setState(STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() { setState(STATE_READY); }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    public boolean getPlayWhenReady() { return playWhenReady; }
    public void seekToDefaultPosition() { position = 0; }
    public void seekTo(long positionMs) { position = positionMs; }
    public long getCurrentPosition() { return position; }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        mediaSource = null;
        state = STATE_IDLE;
    }

    private void setState(int state) {
        this.state = state;
        notifyState();
    }

    private void notifyState() {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
