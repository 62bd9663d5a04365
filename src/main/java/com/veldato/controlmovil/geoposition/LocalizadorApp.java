package com.veldato.controlmovil.geoposition;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.veldato.controlmovil.geoposition.database.DatabaseHelper;
import com.veldato.controlmovil.geoposition.utils.PreferencesFields;

import java.util.HashMap;

/**
 * Application state shared by the screens and services: the last own fix, the contacts' photos,
 * the Volley queue and the database.
 */
public class LocalizadorApp extends Application {

    /**
     * Last own fix, reused by the map while it is recent.
     */
    public static Location myLocationBackup;

    /**
     * Contact photos by phone number. A number mapped to null has no photo.
     */
    public static HashMap<String, Bitmap> contactsImages = new HashMap<>();

    private static RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        DatabaseHelper.init(this);
        if (requestQueue != null) {
            requestQueue.stop();
        }
        requestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    public static <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isLogeed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferencesFields.KEY_USER_LOGGED, false);
    }

    /**
     * The device id, or "" when it cannot be read.
     */
    public static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "";
        }
        try {
            String imei = telephonyManager.getDeviceId();
            return imei != null ? imei : "";
        } catch (SecurityException e) {
            return "";
        }
    }
}
