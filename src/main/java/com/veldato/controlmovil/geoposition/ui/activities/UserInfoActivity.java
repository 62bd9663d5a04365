/*
 * Collects name, surname and an optional email, stores them in default SharedPreferences, and
 * registers or updates the user on the server. afterViews pre-fills the email from the first
 * Google account. The continue button runs nextScreen, which validates the fields and writes them
 * to preferences before calling updateUserWs. updateUserWs reads those values back, together with
 * the phone, tokens and IMEI, to build the User and Device it posts. A 200 or 201 reply marks the
 * user as logged in and opens MainActivity_, so preferences are the channel between these steps
 * and must be written before they are read.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.veldato.controlmovil.geoposition.LocalizadorApp;
import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.utils.LogDev;
import com.veldato.controlmovil.geoposition.utils.PreferencesFields;
import com.veldato.controlmovil.geoposition.utils.UtilsMethods;
import com.veldato.controlmovil.geoposition.webservices.WSUser;
import com.veldato.controlmovil.geoposition.webservices.WSUtils;
import com.veldato.controlmovil.geoposition.webservices.models.Device;
import com.veldato.controlmovil.geoposition.webservices.models.User;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_register)
public class UserInfoActivity extends AppCompatActivity {
    private static final String TAG = "UserInfoActivity";

    private Context context;
    private SharedPreferences preferences;

    @ViewById
    RelativeLayout rl_parent_view;
    @ViewById
    RelativeLayout loading;
    @ViewById
    EditText et_name;
    @ViewById
    EditText et_surname;
    @ViewById
    EditText et_email;

    @Extra
    String phoneNumber;



    /**
     * Runs after view injection; context and preferences are set here and are used later by the
     * click handler.
     */
    @AfterViews
    void afterViews() {
        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        getGoogleAccount();
    }

    /**
     * Uses only the first Google account and copies its name into the email field only when it
     * matches the email pattern. With no accounts, accounts[0] throws, and the empty catch leaves
     * the field unchanged, as it does for any other exception.
     */
    private void getGoogleAccount() {
        try{

            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccountsByType("com.google");
            if (android.util.Patterns.EMAIL_ADDRESS.matcher(accounts[0].name).matches()){
                et_email.setText(accounts[0].name);
            }
        }catch (Exception e){

        }
    }

    @Click(R.id.btn_continue)
    public void onContinueClick(){
        nextScreen();
    }



    /**
     * Checks run in this order: both names non-empty, then the name longer than 2 characters ("Al"
     * is rejected, "Ana" passes); the surname has no length check. Names are saved before the
     * email is checked, so an invalid email still leaves them stored. An empty email stores "" and
     * proceeds.
     */
    private void nextScreen() {
        String username = et_name.getText().toString();
        String surname = et_surname.getText().toString();
        if (!username.equals("") && !surname.equals("")) {
            if (username.length() > 2) {
                preferences.edit().putString(PreferencesFields.KEY_USER_NAME, username).apply();
                preferences.edit().putString(PreferencesFields.KEY_USER_SURNAME, surname).apply();

                String email = et_email.getText().toString();
                if(email.length() > 0) {
                    if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        preferences.edit().putString(PreferencesFields.KEY_USER_EMAIL, email).apply();
                        updateUserWs();
                    } else {
                        UtilsMethods.showMessage(context, getString(R.string.login_email_not_valid), rl_parent_view);
                    }
                }else{
                    preferences.edit().putString(PreferencesFields.KEY_USER_EMAIL, "").apply();
                    updateUserWs();
                }


            } else {
                UtilsMethods.showMessage(context, getString(R.string.login_name_min_chars), rl_parent_view);
            }
        } else {
            UtilsMethods.showMessage(context, getString(R.string.login_empty_name), rl_parent_view);
        }
    }

    /**
     * Reads everything back from preferences; an empty email is replaced by the phone number plus
     * a fixed domain. Phone, IMEI, digits token and push token must all be non-empty; otherwise
     * the method returns without a request or a message. os is a constant, so its check always
     * passes.
     */
    public void updateUserWs() {
        String os = "Android";
        String imei = LocalizadorApp.getImei(context);
        String numberPhone = preferences.getString(PreferencesFields.KEY_USER_PHONE, "");
        String name = preferences.getString(PreferencesFields.KEY_USER_NAME, "");
        String surname = preferences.getString(PreferencesFields.KEY_USER_SURNAME, "");
        String email = preferences.getString(PreferencesFields.KEY_USER_EMAIL, "");
        String digitsToken = preferences.getString(PreferencesFields.KEY_USER_DIGITS_TOKEN, "");
        String gcmToken = preferences.getString(PreferencesFields.KEY_DEVICE_PUSH_TOKEN, "");

        if(email.equals("")){
            email = numberPhone+"@mailhost.example";
        }
        if (
                !numberPhone.equals("") && !imei.equals("") && !os.equals("") && !email.equals("") &&
                        !digitsToken.equals("") && !gcmToken.equals("")){

            // IMEI, OS and locale are persisted only when the request is about to be sent.
            preferences.edit().putString(PreferencesFields.KEY_DEVICE_IMEI, imei).apply();
            preferences.edit().putString(PreferencesFields.KEY_DEVICE_OS, os).apply();
            preferences.edit().putString(PreferencesFields.KEY_USER_LOCALE, Locale.getDefault().toString()).apply();

            User user = new User(email, numberPhone, name, surname, digitsToken);
            Device device = new Device(gcmToken, imei, os, "", 0.0, 0.0, 100, System.currentTimeMillis(), Locale.getDefault().toString());

            loading.setVisibility(View.VISIBLE);
            WSUser.postUser(context, user, device, new WSUtils.VolleyCallbackListener() {
                @Override
                public void onDefaultError() {
                    loading.setVisibility(View.GONE);
                }

                @Override
                public void onCodeManageError(int errorCode) {
                    loading.setVisibility(View.GONE);
                    // 400 gets a specific invalid-data message; any other code is shown raw to the
                    // user.
                    if (errorCode == 400) {
                        UtilsMethods.showMessage(context, getString(R.string.login_error_data_invalid), rl_parent_view);
                    } else {
                        UtilsMethods.showMessage(context, "ERROR CODE: " + errorCode, rl_parent_view);
                    }
                    LogDev.d(TAG, "LOGIN ERROR CODE: " + errorCode);
                }

                @Override
                public void onSuccess(JSONObject result) {
                    loading.setVisibility(View.GONE);
                    // -1 stays when the code is missing or unparsable and matches no case, so the
                    // screen remains open with no message.
                    int resultCode = -1;
                    try {
                        resultCode = result.getInt(WSUtils.RESPONSE_CODE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 200 (existing user updated) and 201 (new user) both start the app; 202 shows
                    // the email and phone mismatch message and keeps the user on this screen.
                    switch (resultCode) {

                        case 200:
                            LogDev.d(TAG, "LOGIN SUCCESS, USER UPDATED");
                            startApp();

                            break;
                        case 201:
                            LogDev.d(TAG, "REGISTER SUCCESS, NEW USER");

                            startApp();
                            break;
                        case 202:
                            LogDev.d(TAG, getString(R.string.login_email_phone_not_match));
                            UtilsMethods.showMessage(context, getString(R.string.login_email_phone_not_match), rl_parent_view);

                            break;
                    }

                }
            });
        }
    }

    /**
     * The logged-in flag is saved before leaving; this activity finishes and MainActivity_ is
     * started from its context with FLAG_ACTIVITY_NEW_TASK.
     */
    private void startApp() {
        preferences.edit().putBoolean(PreferencesFields.KEY_USER_LOGGED, true).apply();
        finish();
        MainActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
    }
}
