/*
 * Checks that revoking tracking from the tracking-me screen drops the admin's list both on the
 * device and on the backend stub. The admin registers and petitions the user, the user accepts and
 * then signs in, so the list arrives in the user's sign-in answer. The test confirms the revoke
 * dialog and waits for the local table to empty and the canceled message to show. It then checks
 * the empty view and a fresh sign-in answer.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.Steps;
import com.veldato.controlmovil.geoposition.TestSupport;
import com.veldato.controlmovil.geoposition.database.repositories.ContactListRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingMeContactsActivityTest {

    private static final String ADMIN = "+34655555555", PHONE = "+34666666666", EMAIL = "me@mail.example";

    private BackendStub backend;

    @After
    public void tearDown() {
        // Stops the backend stub that the test started.
        backend.stop();
    }

    @Test
    public void revokeLeavesTheAdminsList() throws Exception {
        backend = TestSupport.startBackend();
        // The user's own phone is stored under the app's preference key before anything else runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.veldato.controlmovil.geoposition_user_phone", PHONE).commit();
        // This user is in the admin's list when signing in, so the list tracks him here.
        Steps.register(ADMIN, "admin@mail.example", 201);
        // The admin must exist on the backend before the petition. accept takes the list id that
        // petition returns.
        Steps.accept(Steps.petition(ADMIN, PHONE), PHONE);
        Steps.register(PHONE, EMAIL, 201);
        TrackingMeContactsActivity_ activity = Robolectric.setupActivity(TrackingMeContactsActivity_.class);
        // Runs the work the activity posted during setup, so the list is on screen before the
        // click.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.rl_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The revoke completes asynchronously, so the test polls until the repository is empty and
        // the message is shown.
        TestSupport.waitUntil(() -> ContactListRepository.getAllTrackingMe().isEmpty()
                && Steps.shows(activity.getWindow().getDecorView(), activity.getString(R.string.list_canceled_petititon)));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty_tracking_me_contacts).getVisibility());
        // Signing in again answers 200 for a known user. An empty "list" array means the backend
        // dropped the list too.
        assertEquals(0, Steps.register(PHONE, EMAIL, 200).getJSONArray("list").length());
    }
}
