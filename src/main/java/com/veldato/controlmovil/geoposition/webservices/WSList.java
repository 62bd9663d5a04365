package com.veldato.controlmovil.geoposition.webservices;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldato.controlmovil.geoposition.LocalizadorApp;
import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.utils.LogDev;
import com.veldato.controlmovil.geoposition.utils.UtilsMethods;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Petitions, answers, departures and socket channels of a list. Every call is a JSON POST whose
 * reply carries its HTTP status under WSUtils.RESPONSE_CODE; the callers read 201 and 204 there,
 * and other statuses (402 among them) reach onCodeManageError.
 */
public class WSList {

    private static final String TAG = "WSList";

    /**
     * The body has the form {"list_id": "...", "users": [{"phonenumber": "..."}, ...]}.
     */
    public static void postPetitionUser(Context context, String idList, ArrayList<Contact> contacts, WSUtils.VolleyCallbackListener callback) {
        try {
            JSONArray users = new JSONArray();
            for (Contact contact : contacts) {
                users.put(new JSONObject().put("phonenumber", contact.getPhoneNumber()));
            }
            post(context, "/api/list/petition", new JSONObject().put("list_id", idList).put("users", users), callback);
        } catch (JSONException e) {
            onJsonError(context, e, callback);
        }
    }

    /**
     * accept false declines the petition.
     */
    public static void postPetitionAccept(Context context, String idList, String userId, boolean accept, WSUtils.VolleyCallbackListener callback) {
        try {
            post(context, "/api/list/accept", new JSONObject().put("list_id", idList).put("phonenumber", userId).put("accept", accept), callback);
        } catch (JSONException e) {
            onJsonError(context, e, callback);
        }
    }

    /**
     * The user stops being tracked through the list.
     */
    public static void postPetitionRevoke(Context context, String idList, String userId, WSUtils.VolleyCallbackListener callback) {
        try {
            post(context, "/api/list/revoke", new JSONObject().put("list_id", idList).put("phonenumber", userId), callback);
        } catch (JSONException e) {
            onJsonError(context, e, callback);
        }
    }

    /**
     * The list's admin removes the member with that phone.
     */
    public static void postQuitUser(Context context, String idList, String phone, WSUtils.VolleyCallbackListener callback) {
        try {
            post(context, "/api/list/quit", new JSONObject().put("list_id", idList).put("phonenumber", phone), callback);
        } catch (JSONException e) {
            onJsonError(context, e, callback);
        }
    }

    /**
     * open true asks for the socket channel with the contact, whose name comes back under
     * "socket"; open false closes it.
     */
    public static void postSocketOpen(Context context, String idList, String phone, boolean flag, boolean open, WSUtils.VolleyCallbackListener callback) {
        try {
            post(context, "/api/list/socket", new JSONObject().put("list_id", idList).put("phonenumber", phone)
                    .put("flag", flag).put("open", open), callback);
        } catch (JSONException e) {
            onJsonError(context, e, callback);
        }
    }

    private static void onJsonError(Context context, JSONException e, WSUtils.VolleyCallbackListener callback) {
        LogDev.d(TAG, "Error in list json creation: " + e.getMessage());
        UtilsMethods.showToast(context, context.getString(R.string.commons_error_internal_Server));
        callback.onDefaultError();
    }

    /**
     * Same request settings as WSUser.postUser: 10 seconds and no retries.
     */
    private static void post(final Context context, String path, JSONObject json, final WSUtils.VolleyCallbackListener callback) {
        WSUtils.JsonCustomRequest jsonCustomRequest = new WSUtils.JsonCustomRequest(Request.Method.POST, WSUtils.getBackendUrl() + path, json, new Response.Listener<JSONObject>() {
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
