/* Stand-in for the Marketing Cloud SDK's behaviour manager (the SDK is not served): it keeps who follows which behaviours. */
package com.salesforce.marketingcloud.behaviors;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class BehaviorManager {
    private final Map<BehaviorListener, EnumSet<Behavior>> listeners = new HashMap<>();

    public synchronized void register(BehaviorListener listener, EnumSet<Behavior> behaviors) {
        listeners.put(listener, EnumSet.copyOf(behaviors));
    }

    public synchronized void unregister(BehaviorListener listener) {
        listeners.remove(listener);
    }
}
