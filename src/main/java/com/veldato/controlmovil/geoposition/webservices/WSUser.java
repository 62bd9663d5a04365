/*
 * Registers a user and device with the backend in a single JSON POST, then copies the reply into
 * the local database and shared preferences. postUser builds a body with a "user" object and a
 * "device" object and queues a Volley request with a 10-second timeout and no retries. The
 * response listener works through listAdmin, subscription, listPending and list in that order. For
 * each entry it looks up lists, contacts and contact/list links before creating them, so repeated
 * calls update existing rows. The callback, when non-null, gets onSuccess after all writes,
 * onDefaultError on a JSON failure, or the routing of WSUtils.processVolleyError on a network
 * error.
 */
package com.veldato.controlmovil.geoposition.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldato.controlmovil.geoposition.LocalizadorApp;
import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.entities.ContactList;
import com.veldato.controlmovil.geoposition.database.entities.LocatorList;
import com.veldato.controlmovil.geoposition.database.entities.Notification;
import com.veldato.controlmovil.geoposition.database.repositories.ContactListRepository;
import com.veldato.controlmovil.geoposition.database.repositories.ContactRepository;
import com.veldato.controlmovil.geoposition.database.repositories.LocatorListRepository;
import com.veldato.controlmovil.geoposition.services.MyGcmListenerService;
import com.veldato.controlmovil.geoposition.utils.LogDev;
import com.veldato.controlmovil.geoposition.utils.UtilsMethods;
import com.veldato.controlmovil.geoposition.webservices.models.Device;
import com.veldato.controlmovil.geoposition.webservices.models.User;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only a static method and no state, so nothing needs to be created or set up before calling
 * postUser.
 */
public class WSUser {

    private static final String TAG = "WSUser";

    /**
     * user and device are read through their getters without null checks, so both must be
     * non-null. context supplies the toasts, string resources and default preferences. callback
     * may be null, and every use of it is guarded.
     */
    public static void postUser(final Context context, User user, Device device, final WSUtils.VolleyCallbackListener callback) {
        JSONObject json = new JSONObject();
        String url = WSUtils.getBackendUrl() + "/api/user";
        try {
            final JSONObject jsonUser = new JSONObject();
            jsonUser.put("email", user.getEmail());
            jsonUser.put("phonenumber", user.getPhoneNumber());
            jsonUser.put("name", user.getName());
            jsonUser.put("surname", user.getSurname());
            jsonUser.put("token_digist", user.getDigitsToken());

            JSONObject jsonDevice = new JSONObject();
            jsonDevice.put("deviceid", device.getDeviceID());
            // For example, 1500000000000 has 13 digits and becomes 1500000000, while a value that
            // already has 10 digits, such as 1500000000, is sent unchanged.
            long date = device.getUpdateTime();
            // Timestamps in milliseconds are converted to seconds
            if(String.valueOf(date).length() > 10){
                date = date / 1000;
            }
            // Only the last two characters of the default locale are kept, lower-cased: "es_ES"
            // gives "es" and "en_US" gives "us". An empty locale falls back to "es".
            String locale = Locale.getDefault().toString();
            if(locale.equals("")){
                locale = "es";
            }else{
                locale = locale.substring(locale.length()-2, locale.length()).toLowerCase();
            }
            jsonDevice.put("date_at", date);
            jsonDevice.put("pushtoken", device.getPushToken());
            jsonDevice.put("os", device.getOs());
            jsonDevice.put("latitude", device.getLatitude());
            jsonDevice.put("longitude", device.getLongitude());
            jsonDevice.put("accuracy", device.getAccuracy());
            jsonDevice.put("locale", locale);

            // The server receives the two objects as sibling top-level keys,
            // {"user":{...},"device":{...}}.
            json.put("user", jsonUser);
            json.put("device", jsonDevice);

        } catch (JSONException e) {
            LogDev.d(TAG, "Error in register json creation: " + e.getMessage());
            UtilsMethods.showToast(context, context.getString(R.string.commons_error_internal_Server));
            if (callback != null)
                callback.onDefaultError();
        }

        // By the time the listener runs, JsonCustomRequest has already parsed the body into a
        // JSONObject and added the HTTP status under ws_code.
        WSUtils.JsonCustomRequest jsonCustomRequest = new WSUtils.JsonCustomRequest(Request.Method.POST, url, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only the subscription branch below reads these preferences, but they are
                    // fetched once for the whole handler.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Each listAdmin entry is looked up by id, so a repeated call updates its
                    // LocatorList instead of adding another row. The list takes the admin's phone
                    // number as its admin ID and is marked inactive (0).
                    if(response.has("listAdmin")) {
                        JSONArray listsAdmin = response.getJSONArray("listAdmin");

                        for(int i=0;i<listsAdmin.length();i++){
                            JSONObject listObject = (JSONObject) listsAdmin.get(i);
                            String idList = listObject.getString("id");
                            String nameList = listObject.getString("name");
                            JSONObject adminObject = listObject.getJSONObject("admin");
                            String adminNumberPhone = adminObject.getString("phonenumber");

                            // If the list id is not yet stored, a new LocatorList is created.
                            // Either way, the id, admin, name and active flag are then overwritten
                            // from the reply.
                            LocatorList locatorList = LocatorListRepository.findByIdList(idList);
                            if(locatorList == null){
                                locatorList = new LocatorList();
                            }
                            locatorList.setIdLista(idList);
                            locatorList.setAdminID(adminNumberPhone);
                            locatorList.setListName(nameList);
                            locatorList.setActive(0);
                            locatorList.save();


                            // Only a newly created pending user gets the placeholder fields: the
                            // phone number becomes the name, and surname, email and image are
                            // blank. An existing contact keeps its details.
                            if(listObject.has("users_pending")){
                                JSONArray lUsersPending = listObject.getJSONArray("users_pending");

                                // getJSONArray throws rather than returning null, so a missing or
                                // non-array value ends up in the catch below and not in this
                                // check.
                                if(lUsersPending!=null){
                                    for(int k=0;k<lUsersPending.length();k++){
                                        JSONObject userObject = (JSONObject) lUsersPending.get(k);
                                        String userPhone = userObject.getString("phonenumber");

                                        Contact contact = ContactRepository.findContactByPhone(userPhone);

                                        if(contact == null){
                                            contact = new Contact();
                                            contact.setPhoneNumber(userPhone);
                                            contact.setName(userPhone);
                                            contact.setSurname("");
                                            contact.setEmail("");
                                            contact.setImageUrl("");
                                        }
                                        contact.save();

                                        // The link is looked up by the contact/list pair only
                                        // after both have been saved, so a repeated reply reuses
                                        // the same ContactList row.
                                        ContactList contactList = ContactListRepository.findByContactList(contact, locatorList);

                                        if(contactList == null){
                                            contactList = new ContactList();
                                            contactList.setList(locatorList);
                                            contactList.setContact(contact);
                                        }
                                        // Pending members are stored with tracked 1. Members under
                                        // "users" get 2, and admins from listPending and list get
                                        // 0. Only the "list" branch sets trackingme to true.
                                        contactList.setTracked(1);
                                        contactList.setTrackingme(false);
                                        contactList.save();
                                    }

                                }
                            }

                            // As in the pending branch, an existing contact keeps its details.
                            // Only a newly created contact gets the placeholder fields.
                            if(listObject.has("users")){
                                // This array is read with getJSONArray and no null check. A value
                                // that is not an array throws and stops the whole handler.
                                JSONArray lUsersList = listObject.getJSONArray("users");
                                for(int j=0;j<lUsersList.length();j++){
                                    JSONObject userObject = (JSONObject) lUsersList.get(j);
                                    String userPhone = userObject.getString("phonenumber");

                                    Contact contact = ContactRepository.findContactByPhone(userPhone);
                                    if(contact == null){
                                        contact = new Contact();
                                        contact.setPhoneNumber(userPhone);
                                        contact.setName(userPhone);
                                        contact.setSurname("");
                                        contact.setEmail("");
                                        contact.setImageUrl("");
                                    }
                                    contact.save();

                                    ContactList contactList = ContactListRepository.findByContactList(contact, locatorList);
                                    if(contactList == null){
                                        contactList = new ContactList();
                                        contactList.setList(locatorList);
                                        contactList.setContact(contact);
                                    }
                                    // If the same phone number appears in both users_pending and
                                    // users, the link ends at 2, because this loop runs after the
                                    // pending one and saves over it.
                                    contactList.setTracked(2);
                                    contactList.setTrackingme(false);
                                    contactList.save();

                                }
                            }
                        }
                    }

                    // Each subscription field is optional and is written with its own
                    // edit().apply(). A reply that lacks a field leaves the earlier stored value
                    // in place.
                    if (response.has("subscription")) {

                        JSONObject subscription = response.getJSONObject("subscription");

                        if (subscription.has("name")) {
                            String nameSubscription = subscription.getString("name");
                            preferences.edit().putString("com.veldato.controlmovil.geoposition_subscription_name", nameSubscription).apply();
                        }

                        if (subscription.has("token")) {
                            String tokenSubscription = subscription.getString("token");
                            preferences.edit().putString("com.veldato.controlmovil.geoposition_subscription_token", tokenSubscription).apply();
                        }

                        if (subscription.has("order_id")) {
                            String orderId = subscription.getString("order_id");
                            preferences.edit().putString("com.veldato.controlmovil.geoposition_subscription_order_id", orderId).apply();
                        }
                        if (subscription.has("date_start")){
                            // The server sends seconds and the stored value is in milliseconds:
                            // 1500000000 becomes 1500000000000. The 1000L keeps the multiplication
                            // in long arithmetic.
                            long date_start = subscription.getLong("date_start") * 1000L;
                            preferences.edit().putLong("com.veldato.controlmovil.geoposition_subscription_date_start", date_start).apply();
                        }

                        if (subscription.has("date_end")) {
                            long date_end = subscription.getLong("date_end") * 1000L;
                            preferences.edit().putLong("com.veldato.controlmovil.geoposition_subscription_date_end", date_end).apply();
                        }

                    }

                    // Here the admin is a plain phone string, not an object. A new admin is
                    // stored as a contact whose name is that number.
                    if(response.has("listPending")){
                        // Each entry stores the admin as a contact, an inactive list, and a link
                        // with tracked 0. It also always saves a new Notification, so every reply
                        // adds another notification for each pending list.
                        JSONArray jsonListPending = response.getJSONArray("listPending");

                        if(jsonListPending != null){
                            for (int i = 0; i < jsonListPending.length(); i++){
                                JSONObject listObject = (JSONObject) jsonListPending.get(i);
                                String listId = listObject.getString("id");
                                String listAdmin = listObject.getString("admin");
                                String listName = listObject.getString("name");

                                Contact contact = ContactRepository.findContactByPhone(listAdmin);
                                if(contact == null){
                                    contact = new Contact();
                                    contact.setName(listAdmin);
                                    contact.setSurname("");
                                    contact.setEmail("");
                                    contact.setImageUrl("");
                                    contact.setPhoneNumber(listAdmin);
                                }
                                contact.save();
                                LocatorList locatorList = LocatorListRepository.findByIdList(listId);
                                if(locatorList == null){
                                    locatorList = new LocatorList();
                                    locatorList.setIdLista(listId);
                                }
                                locatorList.setActive(0);
                                locatorList.setAdminID(listAdmin);
                                locatorList.setListName(listName);
                                locatorList.save();

                                ContactList contactList = ContactListRepository.findByContactList(contact, locatorList);
                                if(contactList == null){
                                    contactList = new ContactList();
                                    contactList.setList(locatorList);
                                    contactList.setContact(contact);
                                }
                                contactList.setTracked(0);
                                contactList.setTrackingme(false);
                                contactList.save();

                                // The notification is marked unread with its actions enabled and
                                // is stamped with the current time in milliseconds. Its type is
                                // the same constant the push listener uses for new requests.
                                Notification notification = new Notification();
                                notification.setType(MyGcmListenerService.PUSH_NEW_PETITION);
                                notification.setIdLista(listId);
                                notification.setPhoneNumber(listAdmin);
                                notification.setDate(System.currentTimeMillis());
                                notification.setRead(false);
                                notification.setActionsActive(true);
                                notification.save();

                            }

                        }

                    }

                    // Handled like listPending, except that the link gets trackingme true and no
                    // notification is created.
                    if(response.has("list")){
                        JSONArray jsonList = response.getJSONArray("list");

                        if(jsonList != null){
                            for (int i = 0; i < jsonList.length(); i++){
                                JSONObject listObject = (JSONObject) jsonList.get(i);
                                String listId = listObject.getString("id");
                                String listAdmin = listObject.getString("admin");
                                String listName = listObject.getString("name");

                                Contact contact = ContactRepository.findContactByPhone(listAdmin);
                                if(contact == null){
                                    contact = new Contact();
                                    contact.setName(listAdmin);
                                    contact.setSurname("");
                                    contact.setEmail("");
                                    contact.setImageUrl("");
                                    contact.setPhoneNumber(listAdmin);
                                }
                                contact.save();
                                LocatorList locatorList = LocatorListRepository.findByIdList(listId);
                                if(locatorList == null){
                                    locatorList = new LocatorList();
                                    locatorList.setIdLista(listId);
                                }
                                locatorList.setListName(listName);
                                locatorList.setAdminID(listAdmin);
                                locatorList.setActive(0);
                                locatorList.save();

                                ContactList contactList = ContactListRepository.findByContactList(contact, locatorList);
                                if(contactList == null){
                                    contactList = new ContactList();
                                    contactList.setList(locatorList);
                                    contactList.setContact(contact);
                                }
                                contactList.setTracked(0);
                                contactList.setTrackingme(true);
                                contactList.save();

                            }

                        }
                    }
                    // onSuccess is reached only after every branch finishes. A JSONException
                    // partway through keeps the rows already saved and calls onDefaultError
                    // instead.
                    if (callback != null)
                        callback.onSuccess(response);
                } catch (JSONException e) {
                    LogDev.d(TAG, "Error in getting user json info: " + e.getMessage());
                    UtilsMethods.showToast(context, context.getString(R.string.commons_error_internal_Server));
                    if (callback != null)
                        callback.onDefaultError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // processVolleyError calls its listener without a null check, so it is skipped
                // entirely when there is no callback.
                if (callback != null) {
                    WSUtils.processVolleyError(context, error, callback);
                }
            }
        });

        // The timeout is 10000 ms with 0 retries, so the backoff multiplier never takes effect.
        // postJson in WSUtils uses the same settings.
        jsonCustomRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        LocalizadorApp.addToRequestQueue(jsonCustomRequest);
    }

}
