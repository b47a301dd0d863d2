/* Stand-in for the Marketing Cloud SDK's alarm kinds that handlers serve (the SDK is not served). */
package com.salesforce.marketingcloud.alarms;

public final class Alarm {
    private Alarm() {
    }

    public enum Type { ET_ANALYTICS }
}
