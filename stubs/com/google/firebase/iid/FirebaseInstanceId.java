/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (Firebase is not served by
 * any registry here): no Firebase server is involved. A token is made on the device (random, per
 * authorized entity and scope) the first time it is asked for and kept in the default app's
 * shared preferences, so later calls answer the same token.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String PREFS = "com.google.firebase.iid";

    /**
     * This never throws, whereas Firebase's getInstance() throws IllegalStateException while there
     * is no default app.
     */
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token for the default app's sender, or null while there is no default app. */
    public String getToken() {
        try {
            FirebaseApp app = FirebaseApp.getInstance();
            return token(app.getApplicationContext(), app.getOptions().getGcmSenderId(), "*");
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        return token(FirebaseApp.getInstance().getApplicationContext(), authorizedEntity, scope);
    }

    private static synchronized String token(Context context, String entity, String scope) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "token|" + entity + "|" + scope;
        String token = sp.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + entity;
            sp.edit().putString(key, token).commit();
        }
        return token;
    }
}
