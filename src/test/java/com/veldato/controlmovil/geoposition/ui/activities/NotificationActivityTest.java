/*
 * Checks that answering a pending list petition from NotificationActivity reaches BackendStub and
 * the local database. setUp starts the backend, saves this user's phone in preferences, registers
 * the admin, has him petition the phone, and only then registers the phone. answer() clicks a row
 * button, waits until the result shows, and reads the backend's state back by registering the same
 * phone again.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.Steps;
import com.veldato.controlmovil.geoposition.TestSupport;
import com.veldato.controlmovil.geoposition.database.repositories.ContactListRepository;
import com.veldato.controlmovil.geoposition.database.repositories.NotificationRepository;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    /**
     * ADMIN owns the list; PHONE and EMAIL belong to the user who answers the petition.
     */
    private static final String ADMIN = "+34644444444", PHONE = "+34633333333", EMAIL = "me@mail.example";

    private BackendStub backend;
    private NotificationActivity_ activity;

    /** The admin asks this user into his list before the user signs in, which stores the petition. */
    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes the phone synchronously, so it is stored before the web service calls
        // below and before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.veldato.controlmovil.geoposition_user_phone", PHONE).commit();
        Steps.register(ADMIN, "admin@mail.example", 201);
        Steps.petition(ADMIN, PHONE);
        Steps.register(PHONE, EMAIL, 201);
        activity = Robolectric.setupActivity(NotificationActivity_.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Each test starts its own backend on a free port, so each one is stopped here.
        backend.stop();
    }

    /** Answers the petition with the row's button and returns the backend's view of the user. */
    private JSONObject answer(int button, int message) throws Exception {
        activity.findViewById(button).performClick();
        // Waits, within TestSupport's ten seconds, until no actionable notification is left and
        // the result message is visible.
        TestSupport.waitUntil(() -> !NotificationRepository.areActionsNotifications()
                && Steps.shows(activity.getWindow().getDecorView(), activity.getString(message)));
        // Registering the same phone and email again is expected to return 200 with the user's
        // lists; here it only reads the backend's state.
        JSONObject lists = Steps.register(PHONE, EMAIL, 200);
        // Both answers must clear the pending petition.
        assertEquals(0, lists.getJSONArray("listPending").length());
        return lists;
    }

    @Test
    public void acceptJoinsTheList() throws Exception {
        JSONObject lists = answer(R.id.rl_action_accept, R.string.list_acepted_petition);
        // Accepting puts the admin's list in "list" and stores one link that getAllTrackingMe
        // returns.
        assertEquals(1, lists.getJSONArray("list").length());
        assertEquals(1, ContactListRepository.getAllTrackingMe().size());
    }

    @Test
    public void declineDropsThePetition() throws Exception {
        JSONObject lists = answer(R.id.rl_action_cancel, R.string.list_canceled_petititon);
        // Declining leaves no list on the backend and no such link locally.
        assertEquals(0, lists.getJSONArray("list").length());
        assertEquals(0, ContactListRepository.getAllTrackingMe().size());
    }
}
