package com.veldato.controlmovil.geoposition.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;
import com.veldato.controlmovil.geoposition.utils.LogDev;

import org.androidannotations.annotations.EIntentService;
import org.androidannotations.annotations.ServiceAction;

/**
 * Gets the push token and hands it to the screens with the KEY_PUSH_TOKEN broadcast. Without a
 * token the broadcast carries no extras, which the receivers treat as the error.
 */
@EIntentService
public class PushTokenIntentService extends IntentService {

    private static final String TAG = "PushTokenIntentService";

    public PushTokenIntentService() {
        super("PushTokenIntentService");
    }

    @ServiceAction
    void generatePushtoken() {
        Intent intent = new Intent(BroadcastFields.KEY_PUSH_TOKEN);

        String token = InstanceID.getInstance(this).getToken();
        if (token != null && !token.equals("")) {
            intent.putExtra(BroadcastFields.KEY_PUSH_TOKEN_OBJECT, token);
            LogDev.d(TAG, "PUSH TOKEN OBTAINED");
        } else {
            LogDev.d(TAG, "PUSH TOKEN NOT AVAILABLE");
        }
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The actions are dispatched by the generated class
    }
}
