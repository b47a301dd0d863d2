/* Stand-in for the Marketing Cloud SDK's alarm kinds that listeners serve (the SDK is not served). */
package com.salesforce.marketingcloud.alarms;

public final class Alarms {
    private Alarms() {
    }

    public enum Type { FETCH_CLOUDPAGE_MESSAGES, UPDATE_INBOX_MESSAGE_STATUS }
}
