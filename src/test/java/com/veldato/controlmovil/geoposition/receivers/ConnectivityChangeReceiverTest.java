/*
 * Checks that a connectivity broadcast makes the receiver send a socket-reconnect broadcast only
 * while an active network is reported.
 */
package com.veldato.controlmovil.geoposition.receivers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.veldato.controlmovil.geoposition.utils.BroadcastFields;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends one connectivity change and runs the main looper so the receiver handles it. Then it
     * counts every reconnect broadcast sent so far, so the count adds up across calls.
     */
    private long reconnects() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> BroadcastFields.KEY_RECONNECT_SOCKET.equals(intent.getAction())).count();
    }

    @Test
    public void aNetworkBackAsksTheSocketToReconnect() {
        assertEquals(1, reconnects());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the count stays at 1 (1 from before plus 0 new), so this change
        // must not ask for a reconnect.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(1, reconnects());
    }
}
