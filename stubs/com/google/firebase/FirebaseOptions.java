/*
 * Stand-in for Firebase's com.google.firebase.FirebaseOptions (Firebase is not served by any
 * registry here): the five option values the push library sets and reads, and their Builder.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String apiKey;
    private final String applicationId;
    private final String databaseUrl;
    private final String gcmSenderId;
    private final String storageBucket;

    private FirebaseOptions(Builder b) {
        apiKey = b.apiKey;
        applicationId = b.applicationId;
        databaseUrl = b.databaseUrl;
        gcmSenderId = b.gcmSenderId;
        storageBucket = b.storageBucket;
    }

    public String getApiKey() { return apiKey; }
    public String getApplicationId() { return applicationId; }
    public String getDatabaseUrl() { return databaseUrl; }
    public String getGcmSenderId() { return gcmSenderId; }
    public String getStorageBucket() { return storageBucket; }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String databaseUrl;
        private String gcmSenderId;
        private String storageBucket;

        public Builder() {
        }

        public Builder setApiKey(String v) { apiKey = v; return this; }
        public Builder setApplicationId(String v) { applicationId = v; return this; }
        public Builder setDatabaseUrl(String v) { databaseUrl = v; return this; }
        public Builder setGcmSenderId(String v) { gcmSenderId = v; return this; }
        public Builder setStorageBucket(String v) { storageBucket = v; return this; }

        /**
         * Builds with any values here, including no application id; Firebase's own builder refuses
         * to build without one.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
