/*
 * Drives RegisterActivity_ through sign-up against BackendStub. setUp starts the backend, fixes
 * the device id and opens the screen with PHONE and an auth token. submit() fills and sends the
 * form and returns the push token service start it caused; deliverToken() runs that service so its
 * broadcast lets the screen post the user. Results are read from default shared preferences, the
 * next started activity, the shown messages and the local repositories. Each test stops its
 * backend in tearDown.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.Steps;
import com.veldato.controlmovil.geoposition.TestSupport;
import com.veldato.controlmovil.geoposition.database.repositories.ContactListRepository;
import com.veldato.controlmovil.geoposition.database.repositories.ContactRepository;
import com.veldato.controlmovil.geoposition.database.repositories.LocatorListRepository;
import com.veldato.controlmovil.geoposition.database.repositories.NotificationRepository;
import com.veldato.controlmovil.geoposition.services.PushTokenIntentService_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * ADMIN owns a list and asks PHONE into it; PHONE is the number signing up on the screen.
     */
    private static final String ADMIN = "+34600000001", PHONE = "+34600000002";

    private BackendStub backend;
    private Application app;
    private SharedPreferences preferences;
    private RegisterActivity_ activity;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        TestSupport.grantPermissions();
        // The device id the screen is expected to save as the IMEI preference.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        activity = Robolectric.buildActivity(RegisterActivity_.class,
                RegisterActivity_.intent(app).phoneNumber(PHONE).authToken("digits").get()).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Fills the form and continues; returns the push token request it started, if any. */
    private Intent submit(String name, String email) {
        // et_name, et_email and loading are fields the test reaches directly on the generated
        // subclass.
        activity.et_name.setText(name);
        activity.et_email.setText(email);
        activity.findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the next recorded service start, or null when the form was rejected before a
        // token was requested.
        return shadowOf(app).getNextStartedService();
    }

    /** The token service runs and its broadcast reaches the screen, which posts the user. */
    private void deliverToken(Intent tokenRequest) {
        // create() then handleIntent() run the service's intent handling at once, on the test
        // thread.
        Robolectric.buildIntentService(PushTokenIntentService_.class, tokenRequest).create().handleIntent();
    }

    @Test
    public void newPhoneOpensMainAndStoresTheReply() throws Exception {
        // The admin registers first so Steps.petition can find his list locally and ask PHONE into
        // it before PHONE signs up.
        Steps.register(ADMIN, "admin@mail.example", 201);
        String adminList = Steps.petition(ADMIN, PHONE);

        deliverToken(submit("Ana", "ana@mail.example"));
        // The logged-in flag turns true only once the reply has been handled; waitUntil keeps
        // idling the main looper so the reply can be delivered.
        TestSupport.waitUntil(() -> preferences.getBoolean("com.veldato.controlmovil.geoposition_user_logged", false));

        assertEquals(MainActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ana", preferences.getString("com.veldato.controlmovil.geoposition_user_name", ""));
        assertEquals("ana@mail.example", preferences.getString("com.veldato.controlmovil.geoposition_user_email", ""));
        assertEquals("356938035643809", preferences.getString("com.veldato.controlmovil.geoposition_device_imei", ""));
        // Its own list, and the admin's pending petition: a contact, a link and a notification.
        assertNotNull(LocatorListRepository.findByAdminId(PHONE));
        // The petition leaves a stored contact for the admin, linked to the admin's list.
        assertNotNull(ContactListRepository.findByContactList(ContactRepository.findContactByPhone(ADMIN),
                LocatorListRepository.findByIdList(adminList)));
        assertTrue(NotificationRepository.areActionsNotifications());
    }

    @Test
    public void invalidFormShowsItsMessageAndSendsNothing() {
        // The cases run in order on the same screen: an empty name, a two-letter name that is too
        // short, then an email with nothing after the @.
        assertRejected("", "", R.string.login_empty_name);
        assertRejected("Al", "", R.string.login_name_min_chars);
        assertRejected("Ana", "ana@", R.string.login_email_not_valid);
    }

    private void assertRejected(String name, String email, int message) {
        // A rejected form starts no token service and shows its own message.
        assertNull(submit(name, email));
        assertTrue(Steps.shows(activity.getWindow().getDecorView(), activity.getString(message)));
    }

    @Test
    public void emptyPushTokenHidesTheOverlayAndShowsTheError() {
        submit("Ana", "");
        // Sends the token broadcast directly, by its literal action and extra keys and with an
        // empty token, without running the service.
        app.sendBroadcast(new Intent("push_tokencom.veldato.controlmovil.geoposition_")
                .putExtra("push_token_objectcom.veldato.controlmovil.geoposition_", ""));
        shadowOf(Looper.getMainLooper()).idle();

        // After the error the loading overlay is hidden again.
        assertEquals(View.GONE, activity.loading.getVisibility());
        assertTrue(Steps.shows(activity.getWindow().getDecorView(), activity.getString(R.string.login_push_error)));
    }

    @Test
    public void phoneKnownUnderAnotherEmailShowsItsMessage() throws Exception {
        // PHONE is already registered under another email, so the screen's post of the same phone
        // with a new email is refused.
        Steps.register(PHONE, "first@mail.example", 201);

        deliverToken(submit("Ana", "ana@mail.example"));
        TestSupport.waitUntil(() -> Steps.shows(activity.getWindow().getDecorView(),
                activity.getString(R.string.login_email_phone_not_match)));

        // The user is not marked logged in and no activity is opened.
        assertFalse(preferences.getBoolean("com.veldato.controlmovil.geoposition_user_logged", false));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
