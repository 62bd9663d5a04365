// Stand-in for Google's InstanceID (com.google.android.gms.iid.InstanceID), the client that gives
// the app its push token. The token is made once per install and kept in the stand-in's own
// SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {

    private static final String PREFERENCES_NAME = "com.google.android.gms.iid.InstanceID";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * The push token of this install, made on the first call
     *
     * @return The token, or null when a new token could not be kept
     */
    public String getToken() {
        synchronized (InstanceID.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                if (!preferences.edit().putString(KEY_TOKEN, token).commit()) {
                    return null;
                }
            }
            return token;
        }
    }
}
