// Stand-in for the Digits phone sign-in SDK (com.digits.sdk.android.Digits). Instead of a
// verification by SMS it signs in the device's own line number (TelephonyManager) with a token
// made for that sign-in, and fails when the device has no number.
package com.digits.sdk.android;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.twitter.sdk.android.core.TwitterAuthToken;

import java.util.UUID;

public class Digits {

    /**
     * Signs in the device's line number. The result reaches the config's callback on the main
     * thread, after this call returns, as a sign-in screen's result would.
     */
    public static void authenticate(DigitsAuthConfig config) {
        final AuthCallback callback = config.authCallback;

        // authenticate gets no Context: the stand-in reads the number through the running
        // application, as the SDK reached it through its own start-up.
        Context context = ActivityThread.currentApplication();
        String phoneNumber = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = telephonyManager.getLine1Number();
        } catch (SecurityException e) {
            // Without READ_PHONE_STATE the number cannot be read
        }

        Handler handler = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || phoneNumber.trim().equals("")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.failure(new DigitsException("This device has no phone number to sign in"));
                }
            });
        } else {
            final String number = phoneNumber.trim();
            final DigitsSession session = new DigitsSession(new TwitterAuthToken(UUID.randomUUID().toString()), number);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.success(session, number);
                }
            });
        }
    }
}
