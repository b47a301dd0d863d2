/*
 * Stand-in for the Marketing Cloud SDK's request manager (the SDK is not served). The host has no
 * Marketing Cloud server: each request is answered as a failed connection (code 0).
 */
package com.salesforce.marketingcloud.http;

import java.util.EnumMap;
import java.util.Map;

public class RequestManager {
    public interface Listener {
        default void handleUploadResponse(Request request, Response response) {
        }

        default void onResponse(Request request, Response response) {
        }
    }

    private final Map<RequestType, Listener> listeners = new EnumMap<>(RequestType.class);

    public synchronized void registerListener(RequestType type, Listener listener) {
        listeners.put(type, listener);
    }

    public synchronized void unregisterListener(RequestType type) {
        listeners.remove(type);
    }

    public void register(RequestType type, Listener listener) {
        registerListener(type, listener);
    }

    public void unregister(RequestType type) {
        unregisterListener(type);
    }

    public void submit(Request request) {
        enqueue(request);
    }

    public void enqueue(Request request) {
        Response response = new Response(0, "No Marketing Cloud server on this host", null);
        Listener listener;
        synchronized (this) {
            listener = listeners.get(request.requestType());
        }
        if (listener != null) {
            listener.handleUploadResponse(request, response);
            listener.onResponse(request, response);
        }
    }
}
