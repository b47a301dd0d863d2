// Stand-in for ExoPlayer v1 (not served): only what com.talnelix.NVideoImpl calls. It plays nothing.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface HttpDataSource extends DataSource {

    class InvalidResponseCodeException extends IOException {
    }
}
