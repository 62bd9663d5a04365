/*
 * Checks that submitting the user-info form for a phone the backend already knows signs the user
 * in, opens MainActivity and updates the stored list rather than adding a second one. The phone is
 * registered on the backend stub first, and the phone and both tokens are seeded in preferences.
 * The test fills the three fields and clicks continue, then waits on the logged flag before
 * asserting.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.Steps;
import com.veldato.controlmovil.geoposition.TestSupport;
import com.veldato.controlmovil.geoposition.database.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    private BackendStub backend;

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void updateOfAKnownUserOpensMain() throws Exception {
        backend = TestSupport.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.grantPermissions();
        // The device id is set on Robolectric's shadow, so getDeviceId returns this value during
        // sign-in.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The phone and the two tokens are stored before the activity is created, so the form is
        // submitted for this phone.
        preferences.edit().putString("com.veldato.controlmovil.geoposition_user_phone", "+34600000003")
                .putString("com.veldato.controlmovil.geoposition_user_digits_token", "digits")
                .putString("com.veldato.controlmovil.geoposition_user_push_token", "push").commit();
        // The first registration answers 201. The form later sends the same email for the same
        // phone.
        Steps.register("+34600000003", "dora@mail.example", 201);

        UserInfoActivity_ activity = Robolectric.setupActivity(UserInfoActivity_.class);
        activity.et_name.setText("Dora");
        activity.et_surname.setText("Lee");
        activity.et_email.setText("dora@mail.example");
        activity.findViewById(R.id.btn_continue).performClick();
        // The phone is known with this email: the backend answers 200 and the app opens.
        TestSupport.waitUntil(() -> preferences.getBoolean("com.veldato.controlmovil.geoposition_user_logged", false));

        // getNextStartedActivity takes the oldest activity start that Robolectric recorded, so
        // this is what the click opened.
        assertEquals(MainActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The surname typed in the form has been written to preferences.
        assertEquals("Lee", preferences.getString("com.veldato.controlmovil.geoposition_user_surname", ""));
        // The second sign-in updates the user's own list instead of storing it again.
        assertEquals(1, DatabaseUtils.queryNumEntries(DatabaseHelper.getDatabase(), "locator_list",
                "admin_id = ?", new String[]{"+34600000003"}));
    }
}
