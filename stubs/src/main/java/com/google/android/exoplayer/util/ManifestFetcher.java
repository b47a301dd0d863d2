// Stand-in for ExoPlayer v1 (not served): only what com.talnelix.NVideoImpl calls. It plays nothing.
package com.google.android.exoplayer.util;

import android.os.Looper;

import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

/** Fetches nothing: the callback is kept and never called. */
public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);
        void onSingleManifestError(IOException e);
    }

    private ManifestCallback<T> callback;

    public ManifestFetcher(String manifestUri, DataSource uriDataSource, HlsPlaylistParser parser) {
    }

    public void singleLoad(Looper callbackLooper, ManifestCallback<T> callback) {
        this.callback = callback;
    }
}
