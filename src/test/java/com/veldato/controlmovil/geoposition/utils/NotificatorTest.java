/*
 * Checks which screen each notification type opens and the int extra "notification" it carries.
 * assertOpens sends through Notificator.sendNotification and reads back the notification stored
 * under DEFAULT_NOTIFY_ID. It checks the text, the target activity and the extra, and that the
 * manager holds one notification.
 */
package com.veldato.controlmovil.geoposition.utils;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.veldato.controlmovil.geoposition.ui.activities.MainActivity_;
import com.veldato.controlmovil.geoposition.ui.activities.NotificationActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificatorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void assertOpens(int type, Class<?> screen, int extra) {
        Notificator.sendNotification(app, "Title", "Message " + type, type);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification notification = shadowOf(manager).getNotification(Notificator.DEFAULT_NOTIFY_ID);
        assertEquals("Message " + type, shadowOf(notification).getContentText().toString());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(extra, intent.getIntExtra("notification", -1));
        // The count stays 1 across the several sends in one test, because each send reuses
        // DEFAULT_NOTIFY_ID and replaces the last one.
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void eachTypeOpensItsScreenWithItsExtra() {
        // Type 1 opens MainActivity with extra 1, and types 2 to 5 open NotificationActivity with
        // the type as extra. Type 7 gets Notificator.DEFAULT.
        assertOpens(1, MainActivity_.class, 1);
        for (int type = 2; type <= 5; type++) {
            assertOpens(type, NotificationActivity_.class, type);
        }
        assertOpens(7, NotificationActivity_.class, Notificator.DEFAULT);
    }
}
