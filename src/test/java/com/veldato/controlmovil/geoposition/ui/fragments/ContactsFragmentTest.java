/*
 * Tests the contacts tab of MainActivity against a backend stub: inviting, untracking, and opening
 * a tracked contact on the map, including a full location round trip. setUp signs the admin in and
 * delivers a new-contact push, so each test starts with CONTACT stored locally. trackContact makes
 * the contact tracked through a petition, an acceptance and a second sign-in, and openContacts
 * then builds MainActivity so its list reflects that state. Websocket services started during a
 * test are collected in sockets and destroyed before the backend stops. The last test plays both
 * ends on one app by switching the stored phone.
 */
package com.veldato.controlmovil.geoposition.ui.fragments;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.Steps;
import com.veldato.controlmovil.geoposition.TestSupport;
import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.entities.InfoContact;
import com.veldato.controlmovil.geoposition.database.repositories.ContactListRepository;
import com.veldato.controlmovil.geoposition.database.repositories.ContactRepository;
import com.veldato.controlmovil.geoposition.database.repositories.InfoContactRepository;
import com.veldato.controlmovil.geoposition.database.repositories.LocatorListRepository;
import com.veldato.controlmovil.geoposition.services.MyGcmListenerService;
import com.veldato.controlmovil.geoposition.services.WebsocketService_;
import com.veldato.controlmovil.geoposition.ui.activities.MainActivity_;
import com.veldato.controlmovil.geoposition.ui.activities.SubscriptionActivity_;
import com.veldato.controlmovil.geoposition.ui.custom_views.OsmMarkerOverlay;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    /**
     * ADMIN is this device's user and CONTACT the other phone. Channel ids join them, e.g.
     * "+34611111111+34622222222".
     */
    private static final String ADMIN = "+34611111111", CONTACT = "+34622222222", EMAIL = "admin@mail.example";
    /**
     * Preference key for the device's own phone. The round-trip test rewrites it to act as the
     * contact.
     */
    private static final String USER_PHONE = "com.veldato.controlmovil.geoposition_user_phone";

    private BackendStub backend;
    private Application app;
    private MainActivity_ main;
    /**
     * Services built during a test, kept so tearDown can destroy each of them. The list is empty
     * for tests that open no socket.
     */
    private final List<ServiceController<?>> sockets = new ArrayList<>();

    /** The admin is signed in, and a contact with the app arrives through the new-contact push. */
    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantPermissions();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(USER_PHONE, ADMIN)
                .putBoolean("com.veldato.controlmovil.geoposition_user_logged", true).commit();
        Steps.register(ADMIN, EMAIL, 201);
        push(MyGcmListenerService.PUSH_NEW_CONTACT, new JSONObject().put("phonenumber", CONTACT));
    }

    @After
    public void tearDown() {
        // Sockets are destroyed before the backend they talk to is stopped.
        for (ServiceController<?> socket : sockets) {
            socket.destroy();
        }
        backend.stop();
    }

    private void push(int type, JSONObject body) {
        // The extras form the push's sender and data. pushtype travels as text, e.g. type 3 as
        // "3", and body as JSON text.
        Intent intent = new Intent(app, MyGcmListenerService.class).putExtra("from", "backend")
                .putExtra("pushtype", String.valueOf(type)).putExtra("body", body.toString());
        // startCommand(0, 1) delivers the intent once, with flags 0 and start id 1.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private void openContacts() {
        // setupActivity drives the activity to resumed, and idling runs its posted loading.
        // Clearing the recorded service starts leaves later checks seeing only the services the
        // test's own actions start.
        main = Robolectric.setupActivity(MainActivity_.class);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
    }

    /**
     * 0 means not tracked (after an unsubscribed invite or an untrack), and 1 means invited. Both
     * values come from the repository, not the UI.
     */
    private int trackedStatus() {
        return ContactListRepository.getContactTrackedStatus(ContactRepository.findContactByPhone(CONTACT),
                LocatorListRepository.findByAdminId(ADMIN));
    }

    private boolean shows(int message) {
        // The message is formatted with CONTACT as its one argument before the view tree is
        // searched for it.
        return Steps.shows(main.getWindow().getDecorView(), String.format(main.getString(message), CONTACT));
    }

    /** The contact accepts the admin's petition, and the admin's next sign-in stores it tracked. */
    private String trackContact() throws Exception {
        // The list id is returned so the round-trip test can name it in the open-socket push.
        String listId = Steps.petition(ADMIN, CONTACT);
        Steps.accept(listId, CONTACT);
        // The admin already exists from setUp, so the backend answers 200 and includes the
        // accepted contact.
        Steps.register(ADMIN, EMAIL, 200);
        return listId;
    }

    @Test
    public void inviteOpensSubscriptionWithoutOneAndMarksTheContactInvitedWithOne() throws Exception {
        // Without a subscription, the first click opens SubscriptionActivity and the status stays
        // 0. After subscribe, the same click invites the contact and the status becomes 1.
        openContacts();
        main.findViewById(R.id.rl_action).performClick();
        // The start is asynchronous. peek leaves it recorded, so the get below still returns it.
        TestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(SubscriptionActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, trackedStatus());

        Steps.subscribe(ADMIN);
        main.findViewById(R.id.rl_action).performClick();
        TestSupport.waitUntil(() -> trackedStatus() == 1 && shows(R.string.list_invited_description));
    }

    @Test
    public void untrackDropsTheContactHereAndOnTheBackend() throws Exception {
        trackContact();
        openContacts();
        // For a tracked contact, the action asks for confirmation first. Its positive button does
        // the untrack.
        main.findViewById(R.id.rl_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> trackedStatus() == 0 && shows(R.string.list_untracked_description));

        // In the admin's sign-in answer, the first listAdmin entry's users array is empty once the
        // backend has removed CONTACT.
        assertEquals(0, Steps.register(ADMIN, EMAIL, 200).getJSONArray("listAdmin").getJSONObject(0)
                .getJSONArray("users").length());
    }

    /** Location on, the contact's row asks for the socket; the expected channel opens the map. */
    private LocationsFragment openTrackedMap() throws Exception {
        // The GPS provider is enabled on the shadow before the activity is built.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openContacts();
        main.findViewById(R.id.rl_item_contact).performClick();
        // The tab is added asynchronously under the tag main_map_tab. One more idle lets its views
        // settle before the fragment is returned.
        TestSupport.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("main_map_tab") != null);
        shadowOf(Looper.getMainLooper()).idle();
        return (LocationsFragment) main.getSupportFragmentManager().findFragmentByTag("main_map_tab");
    }

    @Test
    public void showOnMapOpensTheContactsChannel() throws Exception {
        trackContact();
        LocationsFragment map = openTrackedMap();
        // The channel is the admin's phone followed by the contact's phone.
        assertEquals(ADMIN + CONTACT, map.channelId);
        assertEquals(CONTACT, map.tv_username.getText().toString());
    }

    @Test
    public void trackedSideAnswersWithItsFixAndTheMapShowsIt() throws Exception {
        String listId = trackContact();
        LocationsFragment map = openTrackedMap();

        // The tracked device, played by this same app: its own phone and the open-socket push.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(USER_PHONE, CONTACT).commit();
        // The socket name matches the map's channel, and listId is the one trackContact produced.
        push(MyGcmListenerService.PUSH_OPEN_SOCKET, new JSONObject().put("socket", ADMIN + CONTACT).put("listId", listId));
        // Robolectric records service starts without running them, so the socket the push
        // requested is built from that recorded intent.
        sockets.add(Robolectric.buildService(WebsocketService_.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1));
        // A second instance, built without an intent, is the tracker's side. Each request intent
        // the map starts is fed to it below.
        ServiceController<WebsocketService_> tracker = Robolectric.buildService(WebsocketService_.class).create();
        sockets.add(tracker);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        Contact contact = ContactRepository.findContactByPhone(CONTACT);
        // Each poll advances the main looper 500 ms, so one 12 s request cycle takes about 24
        // polls. Each poll also feeds any new service intent to the tracker and reports the fix
        // again, and the loop ends once the details text is non-empty.
        TestSupport.waitUntil(() -> {
            // The map asks for the position every 12 s, each time starting the tracker's side.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent request = shadowOf(app).getNextStartedService();
            // The result is null when no service has been started since the last one was taken.
            if (request != null) tracker.withIntent(request).startCommand(0, 1);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            return map.tv_user_details.getText().length() > 0;
        });

        // The received fix is stored in the contact's InfoContact row.
        InfoContact stored = InfoContactRepository.findByContact(contact);
        assertEquals(40.4168, stored.getLatitude(), 1e-9);
        assertEquals(-3.7038, stored.getLongitude(), 1e-9);
        // The details show the fix time formatted as dd-MM-yyyy HH:mm in the default locale.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(new Date(fix.getTime())),
                map.tv_user_details.getText().toString());
        // The marker overlay is the map's first overlay, and its first item carries the contact's
        // point.
        OsmMarkerOverlay marker = (OsmMarkerOverlay) map.map_view.getOverlays().get(0);
        assertEquals(40.4168, marker.getItem(0).getPoint().getLatitude(), 1e-6);
        assertEquals(View.GONE, map.loading.getVisibility());
    }
}
