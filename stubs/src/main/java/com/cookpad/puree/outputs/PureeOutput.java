/*
 * Stand-in for Puree's output base class (see com.cookpad.puree.Puree).
 */
package com.cookpad.puree.outputs;

import com.google.gson.JsonObject;

public abstract class PureeOutput {
    protected OutputConfiguration conf;

    public abstract String type();

    public OutputConfiguration configure(OutputConfiguration conf) {
        return conf;
    }

    public void initialize() {
        conf = configure(new OutputConfiguration());
    }

    public abstract void receive(JsonObject log);
}
