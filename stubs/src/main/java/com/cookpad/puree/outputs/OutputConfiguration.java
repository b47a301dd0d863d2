/*
 * Stand-in for Puree's output settings (see com.cookpad.puree.Puree).
 */
package com.cookpad.puree.outputs;

public class OutputConfiguration {
    int flushIntervalMillis = 2 * 60 * 1000;
    int logsPerRequest = 100;
    int maxRetryCount = 5;

    public void setFlushIntervalMillis(int flushIntervalMillis) {
        this.flushIntervalMillis = flushIntervalMillis;
    }

    public void setLogsPerRequest(int logsPerRequest) {
        this.logsPerRequest = logsPerRequest;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }
}
