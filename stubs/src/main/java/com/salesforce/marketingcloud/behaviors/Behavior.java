/* Stand-in for the Marketing Cloud SDK's behaviours, the app and push events its components follow (the SDK is not served). */
package com.salesforce.marketingcloud.behaviors;

public enum Behavior {
    BEHAVIOR_APP_FOREGROUNDED,
    BEHAVIOR_APP_BACKGROUNDED,
    BEHAVIOR_SDK_PUSH_RECEIVED,
    BEHAVIOR_SDK_NOTIFICATION_OPENED
}
