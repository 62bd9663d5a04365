package com.veldato.controlmovil.geoposition.webservices;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldato.controlmovil.geoposition.LocalizadorApp;
import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.utils.LogDev;
import com.veldato.controlmovil.geoposition.utils.UtilsMethods;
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
    public static void postSubscription(final Context context, Subscription subscription, final WSUtils.VolleyCallbackListener callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("user", subscription.getUserId());
            json.put("product_id", subscription.getProductId());
            json.put("token", subscription.getToken());
            json.put("payload", subscription.getPayload());
            json.put("date_start", subscription.getDateStart());
            json.put("date_end", subscription.getDateEnd());
        } catch (JSONException e) {
            LogDev.d(TAG, "Error in subscription json creation: " + e.getMessage());
            UtilsMethods.showToast(context, context.getString(R.string.commons_error_internal_Server));
            callback.onDefaultError();
            return;
        }

        WSUtils.JsonCustomRequest jsonCustomRequest = new WSUtils.JsonCustomRequest(Request.Method.POST, WSUtils.getBackendUrl() + "/api/subscription", json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                WSUtils.processVolleyError(context, error, callback);
            }
        });

        jsonCustomRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        LocalizadorApp.addToRequestQueue(jsonCustomRequest);
    }
}
