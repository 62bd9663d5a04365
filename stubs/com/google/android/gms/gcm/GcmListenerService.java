// Stand-in for Google Cloud Messaging's GcmListenerService
// (com.google.android.gms.gcm.GcmListenerService). There is no push network: the service hands
// each intent it is started with to onMessageReceived, as the push receiver would, so a run or a
// test delivers a push by starting the subclass with the extras "from" and the message's data.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /**
     * Called for each push message.
     *
     * @param from Sender of the message
     * @param data The message's data
     */
    public abstract void onMessageReceived(String from, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onMessageReceived(intent.getStringExtra("from"), intent.getExtras());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
