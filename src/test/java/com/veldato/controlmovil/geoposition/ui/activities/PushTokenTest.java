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

import com.google.android.gms.iid.InstanceID;
import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.TestSupport;
import com.veldato.controlmovil.geoposition.services.PushTokenIntentService_;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push token reaching the sign-up and sign-in screens, and the broadcast that carries none. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    private static final String TOKEN = "com.veldato.controlmovil.geoposition_user_push_token";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.grantPermissions();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+34600000001");
    }

    /** Runs the token service the screen started, as the system would, and returns the token. */
    private String runStartedTokenService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushTokenIntentService_.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(PushTokenIntentService_.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return InstanceID.getInstance(app).getToken();
    }

    private static void noTokenArrives() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BroadcastFields.KEY_PUSH_TOKEN));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen and asks for the token as the user does; the loading view shows. */
    private static Activity waitingForToken(Activity activity, int button) {
        activity.findViewById(button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        return activity;
    }

    private static Activity register() {
        Activity activity = Robolectric.buildActivity(RegisterActivity_.class, RegisterActivity_.intent(RuntimeEnvironment
                .getApplication()).authToken("auth").phoneNumber("+34600000001").get()).setup().get();
        ((EditText) activity.findViewById(R.id.et_name)).setText("Ana");
        return waitingForToken(activity, R.id.btn_continue);
    }

    private Activity login() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DigitsNumberPhone", "+34600000001")
                .putString("DigitsToken", "old").commit();
        return waitingForToken(Robolectric.buildActivity(LoginActivity_.class).setup().get(), R.id.btn_begin);
    }

    @Test
    public void registerStoresTheTokenThatArrives() {
        register();
        String token = runStartedTokenService();
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString(TOKEN, null));
    }

    @Test
    public void registerWithoutTokenShowsTheErrorAndHidesLoading() {
        Activity activity = register();
        noTokenArrives();
        assertEquals(app.getString(R.string.login_push_error),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void loginWithTheTokenMovesOnToUserInfo() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        login();

        String token = runStartedTokenService();
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString(TOKEN, null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("com.veldato.controlmovil.geoposition_user_logged", false));
        assertEquals(UserInfoActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginWithoutTokenSignsInAgainAndHidesLoading() {
        Activity activity = login();
        noTokenArrives();
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals("+34600000001", next.getStringExtra("phoneNumber"));
    }
}
