/*
 * Collects the user's name, surname and email after phone verification, then registers the user
 * and the device with a web service. afterViews stores the phone number, the token and a fallback
 * email in default shared preferences. nextScreen checks the form and stores its values.
 * getPushtoken starts a service whose result comes back as a broadcast to onReceiveAction, which
 * stores the push token and calls registerUserWs. registerUserWs rebuilds every request field from
 * preferences, so each earlier step must have written its key first, and a response code of 200 or
 * 201 marks the user logged in and opens the main screen.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.veldato.controlmovil.geoposition.LocalizadorApp;
import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.services.PushTokenIntentService_;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;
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
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_register)
@OptionsMenu(R.menu.menu_register)
public class RegisterActivity extends AppCompatActivity {

    private static final String TAG = "RegisterActivity";
    /**
     * Set to this activity in afterViews and used as the context for messages, the account lookup
     * and the web service call.
     */
    private Context context;

    /**
     * Both extras are written to preferences in afterViews; registerUserWs later refuses to send
     * if either stored value is empty.
     */
    @Extra
    String authToken;
    @Extra
    String phoneNumber;

    @ViewById
    EditText et_name, et_email, et_surname;
    @ViewById
    RelativeLayout loading, rl_parent_view;

    /**
     * Assigned in afterViews; the click handlers, web service callbacks and broadcast receiver all
     * read or write it, so they depend on views having been bound first.
     */
    private SharedPreferences preferences;

    @AfterViews
    void afterViews(){
        context = this;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putString(PreferencesFields.KEY_USER_PHONE, phoneNumber).apply();
        preferences.edit().putString(PreferencesFields.KEY_USER_DIGITS_TOKEN, authToken).apply();
        preferences.edit().putString(PreferencesFields.KEY_USER_EMAIL, phoneNumber+"@geoposition.example").apply();

        // Only fills the email field on screen; the stored email changes only when nextScreen
        // accepts the form.
        getGoogleAccount();

        rl_parent_view.requestFocus();
    }


    private void getGoogleAccount(){
        //Get Google email
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

            // Only the first Google account is tried. With no accounts, accounts[0] throws, and
            // the empty catch leaves the field as it was, as it does for any other exception from
            // the lookup.
            if (Patterns.EMAIL_ADDRESS.matcher(accounts[0].name).matches())
                et_email.setText(accounts[0].name);

        }catch (Exception e){
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @OptionsItem(R.id.action_continue)
    public void onActionBarContinueClicked(){
        nextScreen();
    }

    @Click(R.id.btn_continue)
    public void onContinueClick(){
        nextScreen();
    }


    private void nextScreen(){
        String name = et_name.getText().toString();
        String surName = et_surname.getText().toString();

        // The name must be non-empty and longer than two characters, so "Al" is rejected and "Ana"
        // accepted; the surname is stored unchecked and may be empty.
        if(!name.equals("")){
            if(name.length() > 2){
                preferences.edit().putString(PreferencesFields.KEY_USER_NAME, name).apply();
                preferences.edit().putString(PreferencesFields.KEY_USER_SURNAME, surName).apply();
                String email = et_email.getText().toString();
                // A typed email must match the pattern to continue. An empty field stores "" so
                // that registerUserWs falls back to the phone-based address. An invalid email only
                // shows a message, although name and surname are already saved.
                if(email.length() > 0){
                    if(Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                        preferences.edit().putString(PreferencesFields.KEY_USER_EMAIL, email).apply();
                        getPushtoken();
                    }else {
                        UtilsMethods.showMessage(context, getString(R.string.login_email_not_valid), rl_parent_view);
                    }
                }else {
                    preferences.edit().putString(PreferencesFields.KEY_USER_EMAIL, "").apply();
                    getPushtoken();
                }
            }else {
                UtilsMethods.showMessage(context, getString(R.string.login_name_min_chars), rl_parent_view);
            }
        }else{
            UtilsMethods.showMessage(context, getString(R.string.login_empty_name), rl_parent_view);
        }
    }



    private void getPushtoken(){
        // The overlay stays up until onReceiveAction or a web service callback hides it; the token
        // itself arrives only through the KEY_PUSH_TOKEN broadcast.
        loading.setVisibility(View.VISIBLE);
        PushTokenIntentService_.intent(this).generatePushtoken().start();
    }

    /**
     * Reads every field from preferences instead of the form, so it relies on afterViews,
     * nextScreen and onReceiveAction having stored them.
     */
    public void registerUserWs(){

        String os = "Android";
        String imei = LocalizadorApp.getImei(context);
        String numberPhone = preferences.getString(PreferencesFields.KEY_USER_PHONE, "");
        String name = preferences.getString(PreferencesFields.KEY_USER_NAME, "");
        String surname = preferences.getString(PreferencesFields.KEY_USER_SURNAME, "");
        String email = preferences.getString(PreferencesFields.KEY_USER_EMAIL, "");
        String digitsToken = preferences.getString(PreferencesFields.KEY_USER_DIGITS_TOKEN, "");
        String pushToken = preferences.getString(PreferencesFields.KEY_DEVICE_PUSH_TOKEN, "");


        // An empty stored email, as nextScreen leaves it when the field is blank, becomes the
        // phone-based address again.
        if(email.equals(""))
            email = numberPhone+"@geoposition.example";

        // If any of these is empty, no request is sent: the overlay is hidden and the push error
        // shown. An empty push token stored by onReceiveAction stops here.
        if(!numberPhone.equals("") && !imei.equals("") && !os.equals("") && !email.equals("") && !digitsToken.equals("") && !pushToken.equals("")){

            // Stored only when the request is about to be sent, together with the OS and the
            // current locale string.
            preferences.edit().putString(PreferencesFields.KEY_DEVICE_IMEI, imei).apply();
            preferences.edit().putString(PreferencesFields.KEY_DEVICE_OS, os).apply();
            preferences.edit().putString(PreferencesFields.KEY_USER_LOCALE, Locale.getDefault().toString()).apply();

            User user = new User(email, numberPhone, name, surname, digitsToken);
            // Besides the push token, IMEI, OS and locale, the device carries fixed literals and
            // the current time in milliseconds.
            Device device = new Device(pushToken, imei, os, "", 0d, 0d, 100, System.currentTimeMillis(), Locale.getDefault().toString());

            // Every callback hides the loading overlay first; onDefaultError shows no message at
            // all.
            WSUser.postUser(context, user, device, new WSUtils.VolleyCallbackListener() {
                @Override
                public void onDefaultError() {
                    loading.setVisibility(View.GONE);
                }


                @Override
                public void onCodeManageError(int errorCode) {
                    loading.setVisibility(View.GONE);

                    // 400 gets the invalid-data message; any other code, e.g. 500, is shown raw as
                    // "ERROR CODE: 500".
                    if(errorCode == 400)
                        UtilsMethods.showMessage(context, getString(R.string.login_error_data_invalid), rl_parent_view);
                    else
                        UtilsMethods.showMessage(context, "ERROR CODE: "+errorCode, rl_parent_view);

                    LogDev.d(TAG, "LOGIN ERROR CODE: "+errorCode);
                }

                @Override
                public void onSuccess(JSONObject result) {
                    loading.setVisibility(View.GONE);
                    // Stays -1 if the response has no integer code, which lands in the default
                    // case: overlay hidden, no message and no navigation.
                    int resultCode = -1;

                    try {
                        resultCode = result.getInt(WSUtils.RESPONSE_CODE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    switch (resultCode){

                        // 200 and 201 both call startApp; only 200 logs the Answers "Register
                        // Done" event.
                        case 200:
                            LogDev.d(TAG, "LOGIN SUCCESS, USER UPDATED");

                            Answers.getInstance().logCustom(new CustomEvent("Register Done"));

                            startApp();

                            break;

                        case 201:
                            LogDev.d(TAG, "REGISTER SUCCESS, NEW USER");

                            startApp();

                            break;

                        // 202 keeps the user on this screen and shows the email and phone mismatch
                        // message.
                        case 202:
                            LogDev.d(TAG, getString(R.string.login_email_phone_not_match));
                            UtilsMethods.showMessage(context,  getString(R.string.login_email_phone_not_match), rl_parent_view);
                            break;

                        default:
                            break;
                    }
                }
            });
        }else {
            UtilsMethods.showMessage(context, getString(R.string.login_push_error), rl_parent_view);
            loading.setVisibility(View.GONE);
        }
    }


    private void startApp(){
        // The logged flag is written before this activity finishes and MainActivity is launched in
        // a new task.
        preferences.edit().putBoolean(PreferencesFields.KEY_USER_LOGGED, true).apply();
        finish();
        MainActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
    }


    @Receiver(actions = BroadcastFields.KEY_PUSH_TOKEN)
    void onReceiveAction(Intent intent){
        Bundle bundle = intent.getExtras();

        // The action is checked again even though the receiver is registered for this action only.
        // With extras, a missing token is stored as "" and registerUserWs then shows the push
        // error; without extras the error is shown here.
        if(intent.getAction().equals(BroadcastFields.KEY_PUSH_TOKEN)){
            if(bundle != null){
                preferences.edit().putString(PreferencesFields.KEY_DEVICE_PUSH_TOKEN, bundle.getString(BroadcastFields.KEY_PUSH_TOKEN_OBJECT, "")).apply();
                registerUserWs();
            }else {
                UtilsMethods.showMessage(context, getString(R.string.login_push_error), rl_parent_view);
                loading.setVisibility(View.GONE);
            }
        }
    }

}
