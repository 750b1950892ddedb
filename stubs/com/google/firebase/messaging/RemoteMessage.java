/*
 * Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (Firebase is not served by
 * any registry here): the bundle a delivery carries, read with Firebase's key names; every key that
 * is not one of those is part of the data map.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getTo() { return bundle.getString("google.to"); }
    public String getFrom() { return bundle.getString("from"); }
    public String getMessageId() { return bundle.getString("google.message_id"); }
    public String getMessageType() { return bundle.getString("message_type"); }
    public String getCollapseKey() { return bundle.getString("collapse_key"); }
    public long getSentTime() { return bundle.getLong("google.sent_time"); }
    public int getTtl() { return bundle.getInt("google.ttl"); }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.equals("from")
                    && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();

        public Builder(String to) {
            bundle.putString("google.to", to);
        }

        public Builder addData(String key, String value) {
            bundle.putString(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new Bundle(bundle));
        }
    }
}
