/* Stand-in for the Marketing Cloud SDK's behaviour listener (the SDK is not served). */
package com.salesforce.marketingcloud.behaviors;

import android.os.Bundle;

public interface BehaviorListener {
    void onBehavior(Behavior behavior, Bundle data);
}
