/* Stand-in for the Marketing Cloud SDK's config (the SDK is not served): it keeps the app's settings. */
package com.salesforce.marketingcloud;

public final class MarketingCloudConfig {
    private final String applicationId;
    private final String accessToken;
    private final String senderId;
    private final String notificationChannelName;

    private MarketingCloudConfig(Builder builder) {
        applicationId = builder.applicationId;
        accessToken = builder.accessToken;
        senderId = builder.senderId;
        notificationChannelName = builder.notificationChannelName;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String applicationId() {
        return applicationId;
    }

    public String accessToken() {
        return accessToken;
    }

    /** The app sets no cloud page option, so cloud pages stay off. */
    public boolean cloudPagesEnabled() {
        return false;
    }

    public static final class Builder {
        private String applicationId;
        private String accessToken;
        private String senderId;
        private String notificationChannelName;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setSenderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder setNotificationChannelName(String notificationChannelName) {
            this.notificationChannelName = notificationChannelName;
            return this;
        }

        /**
         * Checks none of the settings, unlike the real builder, which refuses to build without
         * required values such as the application id and access token.
         */
        public MarketingCloudConfig build() {
            return new MarketingCloudConfig(this);
        }
    }
}
