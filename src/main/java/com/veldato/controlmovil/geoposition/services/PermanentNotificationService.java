/*
 * Shows the permanent notification for as long as the service exists: it is posted when the
 * service is created and cancelled when it is destroyed.
 */
package com.veldato.controlmovil.geoposition.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.utils.Notificator;

import org.androidannotations.annotations.EService;

/**
 * Keeps the app's permanent notification in the status bar while the service runs.
 */
@EService
public class PermanentNotificationService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Notificator.setPermanentNotification(this, getString(R.string.commons_permanent_notification));
    }

    @Override
    public void onDestroy() {
        Notificator.cancelPermanentNotification(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only when started.
        return null;
    }
}
