/*
 * Drives the push service one push at a time and checks what it does to the database, the posted
 * notification, broadcasts and started services. Each test first sets the logged-in preference;
 * the last test shows that pushes of types 1 and 7 do nothing while it is false. push builds a new
 * service instance for every call. The assertions then read the stored rows, the shadowed
 * notification manager and the application's recorded broadcasts and services. Types 1 to 6 carry
 * contact and petition events, while 7 and 8 open and close a channel socket.
 */
package com.veldato.controlmovil.geoposition.services;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import com.veldato.controlmovil.geoposition.TestSupport;
import com.veldato.controlmovil.geoposition.database.DatabaseHelper;
import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.entities.LocatorList;
import com.veldato.controlmovil.geoposition.database.repositories.ContactListRepository;
import com.veldato.controlmovil.geoposition.database.repositories.ContactRepository;
import com.veldato.controlmovil.geoposition.database.repositories.LocatorListRepository;
import com.veldato.controlmovil.geoposition.database.repositories.NotificationRepository;
import com.veldato.controlmovil.geoposition.ui.activities.MainActivity_;
import com.veldato.controlmovil.geoposition.ui.activities.NotificationActivity_;
import com.veldato.controlmovil.geoposition.utils.Notificator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes delivered as the push stand-in does: the service started with "pushtype" and "body".
 */
@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    /**
     * Prefix of the app's preference keys, also appended as a suffix to broadcast actions and
     * extras, e.g. "new_contact" + P.
     */
    private static final String P = "com.veldato.controlmovil.geoposition_";

    private Application app;

    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        // Marks a user as logged in; commit writes it synchronously before any push runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(P + "user_logged", true).commit();
    }

    @Test
    public void newContactAndNewPetitionStoreRowsNotifyAndBroadcast() {
        TestSupport.contact("Ana", "611", false);
        // Type 1 for a phone already stored as not installed flips it to installed without adding
        // a row, so the contact table still holds exactly one.
        push(1, "{\"phonenumber\":\"611\"}");
        assertTrue(ContactRepository.findContactByPhone("611").isInstalled());
        assertEquals(1, DatabaseUtils.queryNumEntries(DatabaseHelper.getDatabase(), "contact"));
        assertPosted(1, "Nuevo contacto en Localizador", "Ana ya usa la aplicación", MainActivity_.class, "new_contact");

        // Type 2 from an unknown phone stores a contact named by its phone, the list L9 with that
        // phone as admin, and a link with tracked status 1.
        push(2, "{\"user\":\"700\",\"listId\":\"L9\",\"listName\":\"Casa\"}");
        assertEquals("700", ContactRepository.findContactByPhone("700").getName());
        LocatorList list = LocatorListRepository.findByIdList("L9");
        assertEquals("700", list.getAdminID());
        assertEquals(1, ContactListRepository.getContactTrackedStatus(ContactRepository.findContactByPhone("700"), list));
        assertPosted(2, "Localizador: nueva petición", "700 quiere ver tu ubicación", NotificationActivity_.class, "new_petition");
    }

    @Test
    public void answersToAPetitionChangeTheLinkNotifyAndBroadcast() {
        Contact bea = TestSupport.contact("Ana", "622", false);
        LocatorList list = TestSupport.list("L1", "600");
        // Before any link exists between this contact and L1, an answer push stores no
        // notification row and sends no broadcast.
        push(3, "{\"user\":\"622\",\"listId\":\"L1\"}");
        assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseHelper.getDatabase(), "notification"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        TestSupport.link(bea, list, 1, false);
        // Type 3 moves the link's tracked status from 1 to 2.
        push(3, "{\"user\":\"622\",\"listId\":\"L1\"}");
        assertEquals(2, ContactListRepository.getContactTrackedStatus(bea, list));
        assertPosted(3, "Localizador: petición aceptada", "Ana ha aceptado tu petición", NotificationActivity_.class, "accept_petition");

        // Type 4 deletes the link, which is why types 5 and 6 below need a fresh link first.
        push(4, "{\"user\":\"622\",\"listId\":\"L1\"}");
        assertNull(ContactListRepository.findByContactList(bea, list));
        assertPosted(4, "Localizador: petición rechazada", "Ana ha rechazado tu petición", NotificationActivity_.class, "cancel_petition");

        TestSupport.link(bea, list, 1, false);
        push(5, "{\"user\":\"622\",\"listId\":\"L1\"}");
        assertNull(ContactListRepository.findByContactList(bea, list));
        assertPosted(5, "Localizador: permiso retirado", "Ana ya no comparte su ubicación contigo", NotificationActivity_.class, "revoke_petition");
        // The revoke broadcast carries the contact's stored name, not the phone.
        assertEquals("Ana", lastBroadcast().getStringExtra("revoke_petition_user_name" + P));

        TestSupport.link(bea, list, 1, false);
        push(6, "{\"user\":\"622\",\"listId\":\"L1\"}");
        assertNull(ContactListRepository.findByContactList(bea, list));
        // Type 6 deletes the list itself along with the link.
        assertNull(LocatorListRepository.findByIdList("L1"));
        assertPosted(6, "Localizador: un contacto ha salido", "Ana ha dejado de localizarte", NotificationActivity_.class, "quit_petition");
    }

    @Test
    public void openAndCloseSocketSetTheListActiveStartTheSocketAndBroadcastTheClose() {
        TestSupport.list("L1", "600");
        // Type 7 whose socket equals the list id sets active to 2; a different socket sets it to 1
        // and starts WebsocketService_ with that channel.
        push(7, "{\"socket\":\"L1\",\"listId\":\"L1\"}");
        assertEquals(2, active("L1"));
        push(7, "{\"socket\":\"ch5\",\"listId\":\"L1\"}");
        assertEquals(1, active("L1"));
        // One service is recorded per type-7 push on a stored list, read here in order: first the
        // one from the socket "L1" push, then the ch5 one.
        assertEquals("L1", shadowOf(app).getNextStartedService().getStringExtra("channelId"));
        Intent socket = shadowOf(app).getNextStartedService();
        assertEquals(WebsocketService_.class.getName(), socket.getComponent().getClassName());
        assertEquals("ch5", socket.getStringExtra("channelId"));
        // List L2 was never stored, so no service is started.
        push(7, "{\"socket\":\"ch6\",\"listId\":\"L2\"}");
        assertNull(shadowOf(app).getNextStartedService());

        // Type 8 resets active to 0 and broadcasts the closed channel id.
        push(8, "{\"socket\":\"ch5\",\"listId\":\"L1\"}");
        assertEquals(0, active("L1"));
        assertEquals("close_channel_socket" + P, lastBroadcast().getAction());
        assertEquals("ch5", lastBroadcast().getStringExtra("close_channel_extra" + P));
    }

    @Test
    public void nothingHappensWhileNoUserIsLoggedIn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(P + "user_logged", false).commit();
        push(1, "{\"phonenumber\":\"611\"}");
        push(7, "{\"socket\":\"L1\",\"listId\":\"L1\"}");
        assertNull(ContactRepository.findContactByPhone("611"));
        assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseHelper.getDatabase(), "notification"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * pushtype travels as a string, and each push is handled by a freshly created service
     * instance.
     */
    private void push(int type, String body) {
        Intent intent = new Intent(app, MyGcmListenerService.class)
                .putExtra("pushtype", String.valueOf(type)).putExtra("body", body);
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    /** The stored notification row, the posted notification and the last broadcast of a push. */
    private void assertPosted(int type, String title, String text, Class<?> target, String action) {
        // getLast50 is called with true only for type-2 pushes; the first row it returns must
        // carry the push's type.
        List<com.veldato.controlmovil.geoposition.database.entities.Notification> rows =
                NotificationRepository.getLast50(type == 2);
        assertEquals(type, rows.get(0).getType());
        android.app.Notification posted = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(Notificator.DEFAULT_NOTIFY_ID);
        assertEquals(title, posted.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals(text, posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(target.getName(), opens.getComponent().getClassName());
        // Types 1 to 5 expect their own number in the "notification" extra; higher types expect
        // Notificator.DEFAULT, e.g. type 6.
        assertEquals(type <= 5 ? type : Notificator.DEFAULT, opens.getIntExtra("notification", -1));
        assertEquals(action + P, lastBroadcast().getAction());
    }

    /**
     * Throws if nothing was broadcast, so it is called only after a push that broadcasts.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Reads the active column of the list row; longForQuery throws if no row has that id.
     */
    private static long active(String idList) {
        return DatabaseUtils.longForQuery(DatabaseHelper.getDatabase(),
                "SELECT active FROM locator_list WHERE id_lista = ?", new String[]{idList});
    }
}
