/*
 * Checks that the permanent notification service posts an ongoing notification with the
 * permanent-notification text as soon as it is created, and removes it when destroyed.
 */
package com.veldato.controlmovil.geoposition.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.utils.Notificator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermanentNotificationServiceTest {

    @Test
    public void showsTheOngoingNotificationWhileRunning() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        // create alone, without startCommand, must be enough for the notification to appear.
        ServiceController<PermanentNotificationService_> service = Robolectric.buildService(PermanentNotificationService_.class).create();

        Notification shown = notifications.getNotification(Notificator.PERMANENT_NOTIFY_ID);
        // The ongoing flag is tested as a bit, so other flags may be set alongside it.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.commons_permanent_notification),
                shadowOf(shown).getContentText());

        // Destroying the service must cancel the notification under PERMANENT_NOTIFY_ID.
        service.destroy();
        assertNull(notifications.getNotification(Notificator.PERMANENT_NOTIFY_ID));
    }
}
