package com.veldato.controlmovil.geoposition.webservices;

import android.content.Context;

import com.veldato.controlmovil.geoposition.webservices.models.Subscription;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a purchased subscription with the server, which answers 201 when it is stored.
 */
public class WSSubscription {

    private static final String TAG = "WSSubscription";

    /**
     * The body has the form {"user": phone, "product_id", "token", "payload", "date_start",
     * "date_end"}, the dates in seconds.
     */
    public static void postSubscription(Context context, Subscription subscription, WSUtils.VolleyCallbackListener callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("user", subscription.getUserId());
            json.put("product_id", subscription.getProductId());
            json.put("token", subscription.getToken());
            json.put("payload", subscription.getPayload());
            json.put("date_start", subscription.getDateStart());
            json.put("date_end", subscription.getDateEnd());
        } catch (JSONException e) {
            WSUtils.onJsonError(context, TAG, e, callback);
            return;
        }

        WSUtils.postJson(context, "/api/subscription", json, callback);
    }
}
