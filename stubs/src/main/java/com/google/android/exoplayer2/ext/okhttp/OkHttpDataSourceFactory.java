// Stand-in for the ExoPlayer 2 API (not served): only what YLBioFragment and YLStreamingVideoFragment call. It decodes and shows nothing.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;

import okhttp3.Call;

public final class OkHttpDataSourceFactory implements DataSource.Factory {
    public final Call.Factory callFactory;
    public final String userAgent;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }
}
