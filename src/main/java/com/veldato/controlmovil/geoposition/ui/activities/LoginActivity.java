package com.veldato.controlmovil.geoposition.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsAuthConfig;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.veldato.controlmovil.geoposition.LocalizadorApp;
import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.services.PushTokenIntentService_;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;
import com.veldato.controlmovil.geoposition.utils.PreferencesFields;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;

/**
 * Login screen.
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends AppCompatActivity {

    /**
     * Tag for log output; no line in this class uses it.
     */
    private static final String TAG = "LoginActivity";

    // ********************************************************************************** Inject
    @ViewById RelativeLayout rl_parent_view;
    @ViewById RelativeLayout loading;
    @ViewById TextView tv_title;

    // **************************************************************************** Global Variable

    private AuthCallback callback;
    private Context context;
    private SharedPreferences preferences;

    // ********************************************************************************* Listeners
    @Receiver(actions = BroadcastFields.KEY_PUSH_TOKEN)
    void onReceiveAction(Intent intent) {
        Bundle extra = intent.getExtras();

        // This must stay identical to the action string in the @Receiver filter above.
        if (intent.getAction().equals(BroadcastFields.KEY_PUSH_TOKEN)) {

            // Without extras no token can be read, so the user is sent back to Digits login and
            // the spinner that getPushtoken showed is hidden.
            if (extra != null) {
                // A missing token key stores "". saveDataFromOldVersion then treats that as
                // missing and relaunches Digits.
                preferences.edit().putString(PreferencesFields.KEY_DEVICE_PUSH_TOKEN,
                        extra.getString(BroadcastFields.KEY_PUSH_TOKEN_OBJECT, "")).apply();
                // Runs only after the token is stored, because it reads that key back from
                // preferences.
                saveDataFromOldVersion();

            } else {
                digitsLauncher();
                loading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * User pulsed Register and Login option button
     */
    @Click(R.id.btn_begin)
    void onRegisterClick() {

        // Both legacy Digits values must be non-empty to skip a new Digits login. If either is "",
        // the user authenticates again.
        if (preferences.getString(PreferencesFields.KEY_USER_OLD_VERSION_PHONE, "").equals("") ||
                preferences.getString(PreferencesFields.KEY_USER_OLD_VERSION_TOKEN, "").equals("")) {
            digitsLauncher();

        } else {
            // Already logged in by Twitter Digits
            getPushtoken();

        }

        // Answers track
        Answers.getInstance().logCustom(new CustomEvent("Begin Registration"));

    }

    /**
     * User pulsed TermsConditions button
     */
    @Click(R.id.tv_terms_condition)
    void onTermsConditionsLCicked(){

        new AlertDialog.Builder(context)
                .setTitle(getString(R.string.commons_terms_condition_title))
                .setMessage(getString(R.string.commons_terms_conditions))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_launcher)).show();
    }

    // ********************************************************************************* App Flow

    /**
     * For the code that experts AndroidAnnotations framework must be exectuted after the
     * injection of the views and services. It's the first method executed on AA logic.
     * aditionally to AA initializing methods, our initializations
     */
    @AfterViews
    void afterViews() {

        // Preferences and context are first set here. Receivers, clicks and callbacks all depend
        // on afterViews having run.
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Setting format label
        tv_title.setText(String.format(getString(R.string.login_welcome), getString(R.string.app_name)));

        // digitsLauncher passes this field to Digits, so it must be created before any Digits
        // login starts. Before that it is null.
        callback = new AuthCallback() {

            //User has returned from Twitter digits API, inmediate Token and User phone number are available
            @Override
            public void success(DigitsSession session, String phoneNumber) {
                // Sessions with any other token type are ignored: no navigation happens and no
                // message is shown.
                if (session.getAuthToken() instanceof TwitterAuthToken) {

                    // This screen finishes before RegisterActivity_ starts in a new task, so Back
                    // does not return here.
                    finish();
                    RegisterActivity_
                            .intent(context)
                            .flags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .authToken(session.getAuthToken().toString())
                            .phoneNumber(session.getPhoneNumber())
                            .start();

                }
            }

            //Return error from Twitter Digits API
            @Override
            public void failure(DigitsException exception) {
                Toast.makeText(LoginActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Requests a push token; the result arrives in onReceiveAction
     */
    private void getPushtoken() {
        loading.setVisibility(View.VISIBLE);
        PushTokenIntentService_.intent(this).generatePushtoken().start();
    }

    // Moves the session data stored by older app versions to the current preference keys
    private void saveDataFromOldVersion() {
        String imei = LocalizadorApp.getImei(context);
        String numberPhone = preferences.getString(PreferencesFields.KEY_USER_OLD_VERSION_PHONE, "");
        String digitsToken = preferences.getString(PreferencesFields.KEY_USER_OLD_VERSION_TOKEN, "");
        String os = "Android";
        String pushtoken = preferences.getString(PreferencesFields.KEY_DEVICE_PUSH_TOKEN, "");

        // Any empty value restarts Digits login and hides the spinner that getPushtoken showed. os
        // is the constant "Android", so that test never triggers.
        if(numberPhone.equals("") || imei.equals("") || os.equals("") || digitsToken.equals("") || pushtoken.equals("")) {
            digitsLauncher();
            loading.setVisibility(View.GONE);
        } else {

            // Values are copied to the current keys. The logged-in flag is written later, in
            // nextScreen.
            preferences.edit().putString(PreferencesFields.KEY_USER_DIGITS_TOKEN, digitsToken).apply();
            preferences.edit().putString(PreferencesFields.KEY_USER_PHONE, numberPhone).apply();
            preferences.edit().putString(PreferencesFields.KEY_DEVICE_IMEI, imei).apply();
            preferences.edit().putString(PreferencesFields.KEY_DEVICE_OS, os).apply();
            preferences.edit().putString(PreferencesFields.KEY_USER_LOCALE, Locale.getDefault().toString()).apply();

            nextScreen();
        }
    }

    /**
     * Marks the user as logged and opens the user info screen
     */
    private void nextScreen() {
        // The flag is written before this activity finishes and the next screen opens.
        preferences.edit().putBoolean(PreferencesFields.KEY_USER_LOGGED, true).apply();
        finish();
        UserInfoActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
    }

    /**
     * Lauch Twitter Digist Login System
     */
    private void digitsLauncher() {
        // The callback field is read when this method runs, not when the builder is later used.
        final DigitsAuthConfig.Builder digitsAuthConfigBuilder = new DigitsAuthConfig.Builder()
                .withAuthCallBack(callback)
                .withThemeResId(R.style.CustomDigitsTheme);
        Digits.authenticate(digitsAuthConfigBuilder.build());
    }
}
