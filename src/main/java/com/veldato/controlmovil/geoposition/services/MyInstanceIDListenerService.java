package com.veldato.controlmovil.geoposition.services;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * 	InstanceID is a unique ID that identifies an app instance. InstanceID periodically pings GCM,
 *  and the instance is responsible for refreshing tokens it requires GCM communication.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised.
     */
    @Override
    public void onTokenRefresh() {

        // Fetch updated Instance ID token.
        PushTokenIntentService_.intent(this).generatePushtoken().start();
    }
}
