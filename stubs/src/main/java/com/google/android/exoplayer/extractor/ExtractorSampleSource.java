// Stand-in for ExoPlayer v1 (not served): only what com.talnelix.NVideoImpl calls. It plays nothing.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;

public class ExtractorSampleSource implements SampleSource {

    public static class UnrecognizedInputFormatException extends Exception {
    }

    public ExtractorSampleSource(Uri uri, DataSource dataSource, DefaultAllocator allocator,
            int requestedBufferSize) {
    }
}
