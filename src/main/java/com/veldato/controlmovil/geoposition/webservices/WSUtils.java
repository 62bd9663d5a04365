/*
 * Provides the shared Volley plumbing for the web service classes: the backend URL, a callback
 * interface, an error router, a JSON POST helper and two request types. Both request types decode
 * the body with the charset from the response headers. They replace an empty body with "{}" and
 * write the HTTP status into the JSON under RESPONSE_CODE. postJson sends a JsonCustomRequest
 * whose reply goes to onSuccess, while errors go through processVolleyError. That router chooses
 * between onDefaultError with a toast and onCodeManageError with the status code.
 */
package com.veldato.controlmovil.geoposition.webservices;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.veldato.controlmovil.geoposition.LocalizadorApp;
import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.utils.LogDev;
import com.veldato.controlmovil.geoposition.utils.UtilsMethods;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WSUtils {
    /**
     * Both request classes write the status code under this key, overwriting any field of the same
     * name that the server sent.
     */
    public static final String RESPONSE_CODE = "ws_code";

    /**
     * The backend's address, shared by every web service class. A run or a test points it at
     * another server with the system property "locator.backend".
     */
    public static String getBackendUrl() {
        return System.getProperty("locator.backend", "https://api.locator.example");
    }

    /**
     * onSuccess receives the parsed body. onCodeManageError receives any HTTP status other than
     * 500 while the network is up. onDefaultError covers no network, no response at all, and
     * status 500.
     */
    public interface VolleyCallbackListener {
        void onCodeManageError(int code);

        void onSuccess(JSONObject response);

        void onDefaultError();
    }

    /**
     * Connectivity is checked first, so while offline even an error with a response is reported as
     * no internet. A timeout or connection failure has no networkResponse and gets the server
     * error toast. A 404 calls onCodeManageError(404) with no toast. A null error calls nothing.
     */
    protected static void processVolleyError(Context context, VolleyError error, final VolleyCallbackListener volleyCallbackListener) {

        if (error != null) {
            if (!LocalizadorApp.isActiveNetwork(context)) {
                volleyCallbackListener.onDefaultError();
                UtilsMethods.showToast(context, context.getString(R.string.commons_error_no_internet));
            } else if (error.networkResponse == null)  {
                volleyCallbackListener.onDefaultError();
                UtilsMethods.showToast(context, context.getString(R.string.commons_error_internal_Server));
            } else if (error.networkResponse.statusCode == 500) {
                volleyCallbackListener.onDefaultError();
                UtilsMethods.showToast(context, context.getString(R.string.commons_error_internal_Server));
            } else {
                volleyCallbackListener.onCodeManageError(error.networkResponse.statusCode);
            }
        }
    }

    /**
     * A JSON POST to the backend path, with WSUser.postUser's settings: 10 seconds and no
     * retries. The reply goes to onSuccess, errors through processVolleyError.
     */
    static void postJson(final Context context, String path, JSONObject json, final VolleyCallbackListener callback) {
        // Unlike postUser, the callback is used without a null check, so callers must pass one.
        JsonCustomRequest jsonCustomRequest = new JsonCustomRequest(Request.Method.POST, getBackendUrl() + path, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                processVolleyError(context, error, callback);
            }
        });

        jsonCustomRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        LocalizadorApp.addToRequestQueue(jsonCustomRequest);
    }

    /**
     * A request body that could not be built: the server error toast and onDefaultError.
     */
    static void onJsonError(Context context, String tag, JSONException e, VolleyCallbackListener callback) {
        // callback.onDefaultError is called unguarded, so the callback must be non-null.
        LogDev.d(tag, "Error in json creation: " + e.getMessage());
        UtilsMethods.showToast(context, context.getString(R.string.commons_error_internal_Server));
        callback.onDefaultError();
    }

    public static class StringRequestCustom extends StringRequest {

        public StringRequestCustom(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                // Volley's parseCharset reads the "Content-Type" key, so the lower-case header is
                // copied under it. If neither key is present, it stores null and the default
                // charset applies.
                response.headers.put("Content-Type", response.headers.get("content-type"));
                String strResponse = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                // An empty body, as with a 204 reply, becomes "{}", so the status can still be
                // added: {"ws_code":204}.
                if (strResponse.equals("")) strResponse = "{}";

                // Adds the HTTP status code to the body when it is JSON
                try {
                    // A body that is not a JSON object is delivered unchanged as a plain string,
                    // without ws_code, and is not treated as an error.
                    JSONObject jsonResponse = new JSONObject(strResponse);

                    jsonResponse.put(WSUtils.RESPONSE_CODE, response.statusCode);

                    strResponse = jsonResponse.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return Response.success(strResponse, HttpHeaderParser.parseCacheHeaders(response));

            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(String response) {
            super.deliverResponse(response);
        }

    }

    public static class JsonCustomRequest extends JsonRequest<JSONObject> {

        public JsonCustomRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // A null jsonRequest sends no body, and otherwise the object's string form is sent.
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                response.headers.put("Content-Type", response.headers.get("content-type"));
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                if (jsonString.equals("")) jsonString = "{}";
                // A non-JSON body fails here and becomes a ParseError with no networkResponse,
                // which processVolleyError reports as a server error.
                JSONObject responseJSON = new JSONObject(jsonString);
                responseJSON.put(WSUtils.RESPONSE_CODE, response.statusCode);
                return Response.success(responseJSON, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException jse) {
                return Response.error(new ParseError(jse));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            super.deliverResponse(response);
        }

    }


}
