/*
 * Shows a splash for 1500 ms, then makes sure seven runtime permissions are granted before sending
 * the user on. A Timer task runs the first check: on API 23 and up it calls start when all are
 * granted and otherwise requests them with code 1111, while older versions go straight to start.
 * onRequestPermissionsResult and onResume repeat the same check, and timerFinish keeps onResume
 * from acting before the delay ends. start opens MainActivity when LocalizadorApp.isLogeed reports
 * a login and PresentationActivity otherwise, and it finishes the splash either way.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.veldato.controlmovil.geoposition.LocalizadorApp;
import com.veldato.controlmovil.geoposition.R;

import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_splash)
public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before the first permission check.
     */
    private static final long SPLASH_SCREEN_DELAY = 1500;
    /**
     * Set by the timer task and read by onResume, which acts only once it is true; it is written
     * on the Timer thread and read on the main thread.
     */
    boolean timerFinish = false;
    /**
     * Kept so that onDestroy can cancel it.
     */
    private Timer timer;
    Context context = this;

    @AfterViews
    void afterViews(){

        // run executes on the Timer's own background thread, not the main thread, so start and
        // requestPermissions are called from there.
        final TimerTask task = new TimerTask() {
            @Override
            public void run()
            {
                // Set before the check, so the onResume that follows the permission dialog will
                // check again.
                timerFinish = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Marshmallow+
                    if (
                            ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        start();
                    } else {
                        // The same seven permissions as the check; the answer comes to
                        // onRequestPermissionsResult with code 1111.
                        requestPermissions(new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.READ_PHONE_STATE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_CONTACTS,
                                        Manifest.permission.GET_ACCOUNTS,
                                        Manifest.permission.RECEIVE_SMS,
                                        Manifest.permission.ACCESS_FINE_LOCATION},
                                1111);
                    }
                } else
                    start();

            }
        };
        timer = new Timer();
        // One-shot schedule: the task runs once after the delay and does not repeat.
        timer.schedule(task, SPLASH_SCREEN_DELAY);
    }

    @Override
    protected void onDestroy() {
        // Leaving before the delay ends cancels the pending check and start.
        timer.cancel();
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // grantResults is not read. Permission state is queried again, so a permission granted
        // earlier but not in this dialog still counts. If any of the seven is missing, or the code
        // is not 1111, the splash closes without opening another screen.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1111) {
            if (
                    ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                start();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }


    @Override
    public void onResume(){
        // Before the timer fires, timerFinish is false and resuming does nothing. After that,
        // returning to the screen, e.g. once the permission dialog closes, re-checks and may start
        // or re-request, unless start() has already finished the splash.
        if(timerFinish && !isFinishing())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Marshmallow+
                if (
                        ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    start();
                } else {
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_CONTACTS,
                                    Manifest.permission.GET_ACCOUNTS,
                                    Manifest.permission.RECEIVE_SMS,
                                    Manifest.permission.ACCESS_FINE_LOCATION},
                            1111);
                }
            } else
                start();

        // super.onResume runs after the check here, not as the first statement.
        super.onResume();
    }


    private void start() {

        // Both branches pass FLAG_ACTIVITY_NEW_TASK because the intent is built from the
        // application context, which is not an activity. The splash is then finished, so pressing
        // back does not return to it.
        if(LocalizadorApp.isLogeed(context)){
            MainActivity_.intent(getApplicationContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
            finish();
        }else {
            PresentationActivity_.intent(getApplicationContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
            finish();
        }
    }

}
