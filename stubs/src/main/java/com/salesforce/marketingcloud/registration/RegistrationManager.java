/* Stand-in for the Marketing Cloud SDK's registration (the SDK is not served): it keeps the contact key and attributes it is given. */
package com.salesforce.marketingcloud.registration;

import java.util.HashMap;
import java.util.Map;

public class RegistrationManager {
    private String contactKey;
    private final Map<String, String> attributes = new HashMap<>();

    public Editor edit() {
        return new Editor();
    }

    public final class Editor {
        private String contactKey = RegistrationManager.this.contactKey;
        private final Map<String, String> attributes = new HashMap<>();

        public Editor setContactKey(String contactKey) {
            this.contactKey = contactKey;
            return this;
        }

        public Editor setAttribute(String key, String value) {
            attributes.put(key, value);
            return this;
        }

        public boolean commit() {
            synchronized (RegistrationManager.this) {
                RegistrationManager.this.contactKey = contactKey;
                RegistrationManager.this.attributes.putAll(attributes);
            }
            return true;
        }
    }
}
