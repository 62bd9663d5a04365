/*
 * Checks what the sign-up and sign-in screens do when the push token broadcast carries no token.
 * Each test opens a screen and presses the button that asks for a token, so the loading view
 * shows. It then sends the bare KEY_PUSH_TOKEN broadcast and idles so the screen's receiver runs.
 * Sign-up must show the push error and hide loading; sign-in must hide loading and open
 * RegisterActivity_ with the stored phone.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.TestSupport;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The push token broadcast that carries no token, on the sign-up and sign-in screens. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.grantPermissions();
        // The SIM line number is the same phone that both screens are given.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+34600000001");
    }

    private static void noTokenArrives() {
        // The intent carries no extras at all, which is the case under test.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BroadcastFields.KEY_PUSH_TOKEN));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen and asks for the token as the user does; the loading view shows. */
    private static Activity waitingForToken(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // Precondition for both tests: loading is visible before the broadcast, so GONE afterwards
        // shows that the broadcast hid it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        return activity;
    }

    private static Activity register() {
        // The screen is started with an auth token and a phone number as intent extras, set
        // through the generated intent builder.
        Activity activity = Robolectric.buildActivity(RegisterActivity_.class, RegisterActivity_.intent(RuntimeEnvironment
                .getApplication()).authToken("auth").phoneNumber("+34600000001").get()).setup().get();
        ((EditText) activity.findViewById(R.id.et_name)).setText("Ana");
        return waitingForToken(activity, R.id.btn_continue);
    }

    private Activity login() {
        // Saved before the screen is built, so it starts with a stored phone and an old token; the
        // test later expects this phone as the phoneNumber extra.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DigitsNumberPhone", "+34600000001")
                .putString("DigitsToken", "old").commit();
        return waitingForToken(Robolectric.buildActivity(LoginActivity_.class).setup().get(), R.id.btn_begin);
    }

    @Test
    public void registerWithoutTokenShowsTheErrorAndHidesLoading() {
        Activity activity = register();
        noTokenArrives();
        // The Snackbar's message is read from the design library's text view id.
        assertEquals(app.getString(R.string.login_push_error),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void loginWithoutTokenSignsInAgainAndHidesLoading() {
        Activity activity = login();
        noTokenArrives();
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        Intent next = shadowOf(app).getNextStartedActivity();
        // Without a token, sign-in falls back to sign-up: RegisterActivity_ opens with the stored
        // phone.
        assertEquals(RegisterActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals("+34600000001", next.getStringExtra("phoneNumber"));
    }
}
