/*
 * Stand-in for Puree's buffered output (see com.cookpad.puree.Puree): logs wait in a buffer and go
 * to emit in batches of logsPerRequest, one flush interval after the first of them arrives. A batch
 * that fails is tried again after another interval, maxRetryCount times at most, then dropped.
 */
package com.cookpad.puree.outputs;

import android.os.Handler;
import android.os.Looper;

import com.cookpad.puree.async.AsyncResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public abstract class PureeBufferedOutput extends PureeOutput {
    private final List<JsonObject> buffer = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean scheduled;
    private boolean emitting;
    private int retries;

    public abstract void emit(JsonArray jsonLogs, AsyncResult result);

    @Override
    public synchronized void receive(JsonObject log) {
        buffer.add(log);
        schedule();
    }

    private synchronized void schedule() {
        if (scheduled || emitting || buffer.isEmpty()) return;
        scheduled = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        }, conf.flushIntervalMillis);
    }

    private void flush() {
        final int count;
        JsonArray batch = new JsonArray();
        synchronized (this) {
            scheduled = false;
            count = Math.min(buffer.size(), conf.logsPerRequest);
            for (int i = 0; i < count; i++) batch.add(buffer.get(i));
            emitting = true;
        }
        emit(batch, new AsyncResult(new Runnable() {
            @Override
            public void run() {
                done(count);
            }
        }, new Runnable() {
            @Override
            public void run() {
                done(++retries > conf.maxRetryCount ? count : 0);
            }
        }));
    }

    private synchronized void done(int sent) {
        buffer.subList(0, sent).clear();
        if (sent > 0) retries = 0;
        emitting = false;
        schedule();
    }
}
