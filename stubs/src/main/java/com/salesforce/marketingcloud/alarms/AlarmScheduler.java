/*
 * Stand-in for the Marketing Cloud SDK's alarm scheduler (the SDK is not served): an alarm fires on
 * the main thread after its delay, which doubles after each failure and is reset by a success.
 */
package com.salesforce.marketingcloud.alarms;

import android.os.Looper;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class AlarmScheduler {
    static final long FIRST_DELAY_MS = 60_000L;
    static final long MAX_DELAY_MS = 24 * 60 * 60_000L;

    public interface Handler {
        void handleAlarm(Alarm.Type alarm);
    }

    public interface Listener {
        void onAlarm(Alarms.Type alarm);
    }

    private final android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
    private final Map<Alarm.Type, Handler> handlers = new EnumMap<>(Alarm.Type.class);
    private final Map<Alarms.Type, Listener> listeners = new EnumMap<>(Alarms.Type.class);
    private final Map<Enum<?>, Long> delays = new HashMap<>();
    private final Map<Enum<?>, Runnable> pending = new HashMap<>();

    public void registerHandler(Handler handler, Alarm.Type type) {
        handlers.put(type, handler);
    }

    public void unregisterHandlers(Alarm.Type[] types) {
        for (Alarm.Type type : types) {
            handlers.remove(type);
            cancel(type);
        }
    }

    /** Sets the alarm after its delay; each call since the last success doubles the delay. */
    public void scheduleAlarm(Alarm.Type type) {
        set(type, () -> {
            Handler handler = handlers.get(type);
            if (handler != null) handler.handleAlarm(type);
        });
    }

    public void cancelAlarm(Alarm.Type type) {
        cancel(type);
        delays.remove(type);
    }

    public void resetBackoff(Alarm.Type type) {
        delays.remove(type);
    }

    public void register(Listener listener, Alarms.Type... types) {
        for (Alarms.Type type : types) listeners.put(type, listener);
    }

    public void unregister(Alarms.Type... types) {
        for (Alarms.Type type : types) {
            listeners.remove(type);
            cancel(type);
        }
    }

    public void schedule(Alarms.Type type) {
        set(type, () -> {
            Listener listener = listeners.get(type);
            if (listener != null) listener.onAlarm(type);
        });
    }

    public void recordSuccess(Alarms.Type type) {
        delays.remove(type);
    }

    public void recordFailure(Alarms.Type type) {
        schedule(type);
    }

    private synchronized void set(Enum<?> type, Runnable fire) {
        long delay = delays.containsKey(type) ? Math.min(delays.get(type) * 2, MAX_DELAY_MS) : FIRST_DELAY_MS;
        delays.put(type, delay);
        cancel(type);
        Runnable run = () -> {
            synchronized (this) {
                pending.remove(type);
            }
            fire.run();
        };
        pending.put(type, run);
        main.postDelayed(run, delay);
    }

    private synchronized void cancel(Enum<?> type) {
        Runnable run = pending.remove(type);
        if (run != null) main.removeCallbacks(run);
    }
}
