/*
 * Stand-in for Puree, the log collector (not served by any registry): called members only. Logs
 * sent to it are turned into JSON and handed to the outputs registered for their class, which
 * buffer them and emit them in batches.
 */
package com.cookpad.puree;

import com.cookpad.puree.outputs.PureeOutput;
import com.google.gson.JsonObject;

public class Puree {
    private static PureeConfiguration configuration;

    public static synchronized void initialize(PureeConfiguration conf) {
        configuration = conf;
        for (PureeOutput output : conf.outputs()) {
            output.initialize();
        }
    }

    /** Hands the log to its outputs; a log sent before initialize is dropped. */
    public static synchronized void send(Object log) {
        if (configuration == null) return;
        JsonObject json = configuration.gson().toJsonTree(log).getAsJsonObject();
        for (PureeOutput output : configuration.outputsFor(log.getClass())) {
            output.receive(json);
        }
    }
}
