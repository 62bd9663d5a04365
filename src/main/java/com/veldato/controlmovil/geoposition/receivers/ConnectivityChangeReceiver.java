/*
 * On each broadcast it receives, checks whether a connected network exists and, if so, sends the
 * KEY_RECONNECT_SOCKET broadcast for whichever component holds the socket.
 */
package com.veldato.controlmovil.geoposition.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldato.controlmovil.geoposition.LocalizadorApp;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;
import com.veldato.controlmovil.geoposition.utils.LogDev;

import org.androidannotations.annotations.EReceiver;

/**
 * Asks the web socket to connect again when the network comes back.
 */
@EReceiver
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectivityChange";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is sent when no network is connected, so reconnecting waits for the next change
        // that finds one.
        if (LocalizadorApp.isActiveNetwork(context)) {
            LogDev.d(TAG, "NETWORK ACTIVE, RECONNECT SOCKET");
            context.sendBroadcast(new Intent(BroadcastFields.KEY_RECONNECT_SOCKET));
        }
    }
}
