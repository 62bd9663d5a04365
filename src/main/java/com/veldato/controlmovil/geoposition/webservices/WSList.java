package com.veldato.controlmovil.geoposition.webservices;

import android.content.Context;

import com.veldato.controlmovil.geoposition.database.entities.Contact;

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
            WSUtils.postJson(context, "/api/list/petition", new JSONObject().put("list_id", idList).put("users", users), callback);
        } catch (JSONException e) {
            WSUtils.onJsonError(context, TAG, e, callback);
        }
    }

    /**
     * accept false declines the petition.
     */
    public static void postPetitionAccept(Context context, String idList, String userId, boolean accept, WSUtils.VolleyCallbackListener callback) {
        try {
            WSUtils.postJson(context, "/api/list/accept", new JSONObject().put("list_id", idList).put("phonenumber", userId).put("accept", accept), callback);
        } catch (JSONException e) {
            WSUtils.onJsonError(context, TAG, e, callback);
        }
    }

    /**
     * The user stops being tracked through the list.
     */
    public static void postPetitionRevoke(Context context, String idList, String userId, WSUtils.VolleyCallbackListener callback) {
        try {
            WSUtils.postJson(context, "/api/list/revoke", new JSONObject().put("list_id", idList).put("phonenumber", userId), callback);
        } catch (JSONException e) {
            WSUtils.onJsonError(context, TAG, e, callback);
        }
    }

    /**
     * The list's admin removes the member with that phone.
     */
    public static void postQuitUser(Context context, String idList, String phone, WSUtils.VolleyCallbackListener callback) {
        try {
            WSUtils.postJson(context, "/api/list/quit", new JSONObject().put("list_id", idList).put("phonenumber", phone), callback);
        } catch (JSONException e) {
            WSUtils.onJsonError(context, TAG, e, callback);
        }
    }

    /**
     * open true asks for the socket channel with the contact, whose name comes back under
     * "socket"; open false closes it.
     */
    public static void postSocketOpen(Context context, String idList, String phone, boolean flag, boolean open, WSUtils.VolleyCallbackListener callback) {
        try {
            WSUtils.postJson(context, "/api/list/socket", new JSONObject().put("list_id", idList).put("phonenumber", phone)
                    .put("flag", flag).put("open", open), callback);
        } catch (JSONException e) {
            WSUtils.onJsonError(context, TAG, e, callback);
        }
    }
}
