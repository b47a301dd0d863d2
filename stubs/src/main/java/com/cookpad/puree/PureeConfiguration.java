/*
 * Stand-in for Puree's configuration (see Puree): which outputs take which log classes.
 */
package com.cookpad.puree;

import android.content.Context;

import com.cookpad.puree.outputs.PureeOutput;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PureeConfiguration {
    private final Gson gson = new Gson();
    private final Map<Class<?>, List<PureeOutput>> outputs;

    private PureeConfiguration(Map<Class<?>, List<PureeOutput>> outputs) {
        this.outputs = outputs;
    }

    Gson gson() {
        return gson;
    }

    List<PureeOutput> outputsFor(Class<?> logClass) {
        List<PureeOutput> found = outputs.get(logClass);
        return found != null ? found : new ArrayList<PureeOutput>();
    }

    Set<PureeOutput> outputs() {
        Set<PureeOutput> all = new LinkedHashSet<>();
        for (List<PureeOutput> list : outputs.values()) all.addAll(list);
        return all;
    }

    public static class Builder {
        private final Map<Class<?>, List<PureeOutput>> outputs = new LinkedHashMap<>();

        /**
         * The context is ignored; Puree's own builder keeps it to create its SQLite log storage,
         * while logs here are held only in memory.
         */
        public Builder(Context context) {
        }

        public Builder register(Class<?> logClass, PureeOutput output) {
            if (!outputs.containsKey(logClass)) outputs.put(logClass, new ArrayList<PureeOutput>());
            outputs.get(logClass).add(output);
            return this;
        }

        public PureeConfiguration build() {
            return new PureeConfiguration(outputs);
        }
    }
}
