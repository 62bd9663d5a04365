/*
 * Drives the login screen's begin button and terms link with telephony and preference state set
 * per test. It then checks which activity or service was started, the toast, the dialog and the
 * stored preferences. Robolectric only records started services without running them, so the test
 * that expects the push-token service runs it by hand before checking its results.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.TestSupport;
import com.veldato.controlmovil.geoposition.services.PushTokenIntentService_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Prefix of the preference keys the sign-in writes.
     */
    private static final String KEY = "com.veldato.controlmovil.geoposition_";

    private Application app;
    private SharedPreferences preferences;
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantPermissions();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Idling after the click runs any work the click posted to the main looper before the test
     * asserts.
     */
    private LoginActivity_ begin() {
        LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        activity.findViewById(R.id.btn_begin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void beginSignsInTheLineNumberAndOpensRegister() {
        shadowOf(telephony).setLine1Number("+34600111222");
        LoginActivity_ activity = begin();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterActivity_.class.getName(), next.getComponent().getClassName());
        // The line number is passed on unchanged; the auth token only has to be non-empty.
        assertEquals("+34600111222", next.getStringExtra("phoneNumber"));
        assertFalse(next.getStringExtra("authToken").isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void beginWithoutALineNumberStaysWithTheError() {
        // With no line number, no activity starts, the screen stays open and a toast gives the
        // reason.
        shadowOf(telephony).setLine1Number(null);
        LoginActivity_ activity = begin();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("This device has no phone number to sign in", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void beginWithTheOldSignInMovesItAndOpensUserInfo() {
        // A device id plus the DigitsNumberPhone and DigitsToken preferences lead to the
        // push-token service starting instead of the register screen.
        shadowOf(telephony).setDeviceId("356938035643809");
        preferences.edit().putString("DigitsNumberPhone", "+34600111222").putString("DigitsToken", "old-token").commit();
        LoginActivity_ activity = begin();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PushTokenIntentService_.class.getName(), service.getComponent().getClassName());
        // Runs the recorded intent by hand, then idles the main looper so work posted meanwhile
        // runs before UserInfoActivity_ is checked.
        Robolectric.buildIntentService(PushTokenIntentService_.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(UserInfoActivity_.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Values end up under prefixed keys: the phone and token from the Digits preferences, the
        // device id as device_imei, a non-empty push token, and the logged flag set.
        assertFalse(preferences.getString(KEY + "user_push_token", "").isEmpty());
        assertEquals("+34600111222", preferences.getString(KEY + "user_phone", ""));
        assertEquals("old-token", preferences.getString(KEY + "user_digits_token", ""));
        assertEquals("356938035643809", preferences.getString(KEY + "device_imei", ""));
        assertTrue(preferences.getBoolean(KEY + "user_logged", false));
    }

    @Test
    public void termsOpenInADialogThatOkCloses() {
        LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        activity.findViewById(R.id.tv_terms_condition).performClick();
        // The terms link opens an AlertDialog whose message is the commons_terms_conditions
        // string.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.commons_terms_conditions),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK closes the dialog once the main looper has run.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
