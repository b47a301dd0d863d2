/*
 * Stand-in for Puree's emit result (see com.cookpad.puree.Puree): the output says whether a
 * batch got through.
 */
package com.cookpad.puree.async;

public class AsyncResult {
    private final Runnable onSuccess;
    private final Runnable onFail;

    public AsyncResult(Runnable onSuccess, Runnable onFail) {
        this.onSuccess = onSuccess;
        this.onFail = onFail;
    }

    public void success() {
        onSuccess.run();
    }

    public void fail() {
        onFail.run();
    }
}
