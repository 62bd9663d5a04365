/*
 * Tests WSUtils' JSON response parsing and its routing of Volley errors. parse runs
 * JsonCustomRequest.parseNetworkResponse on a hand-built response with a JSON content type.
 * process calls processVolleyError with a listener that records which callback ran, idles the main
 * looper so a posted toast appears, then reads and resets the latest toast. That reset keeps
 * several process calls in one test apart.
 */
package com.veldato.controlmovil.geoposition.webservices;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veldato.controlmovil.geoposition.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WSUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Response<JSONObject> parse(int code, String body) {
        // The URL, body and listeners are unused here, because only parsing is exercised.
        WSUtils.JsonCustomRequest request = new WSUtils.JsonCustomRequest(Request.Method.POST, "http://localhost/", null, null, null);
        // The arguments are the status, the UTF-8 body, notModified false, network time 0 and one
        // content-type header.
        return request.parseNetworkResponse(new NetworkResponse(code, body.getBytes(StandardCharsets.UTF_8), false, 0,
                Collections.singletonList(new Header("Content-Type", "application/json; charset=utf-8"))));
    }

    @Test
    public void parsedBodiesCarryTheStatusCode() throws Exception {
        // An empty body still parses: the status alone becomes {"ws_code":200}.
        assertEquals("{\"ws_code\":200}", parse(200, "").result.toString());
        // Non-ASCII text survives because the body is decoded by the header's utf-8 charset. The
        // status is added under ws_code.
        JSONObject body = parse(201, "{\"name\":\"Begoña\"}").result;
        assertEquals("Begoña", body.getString("name"));
        assertEquals(201, body.getInt("ws_code"));
    }

    @Test
    public void aBodyThatIsNotJsonIsAParseError() {
        // An HTML body cannot become JSON, so the response fails with a ParseError.
        Response<JSONObject> response = parse(200, "<html>busy</html>");
        assertFalse(response.isSuccess());
        assertTrue(response.error instanceof ParseError);
    }

    /** Runs processVolleyError and tells which callback ran and the toast shown, if any. */
    private String process(VolleyError error) {
        final StringBuilder called = new StringBuilder();
        WSUtils.processVolleyError(app, error, new WSUtils.VolleyCallbackListener() {
            @Override public void onCodeManageError(int code) { called.append("code ").append(code); }
            @Override public void onSuccess(JSONObject response) { called.append("success"); }
            @Override public void onDefaultError() { called.append("default"); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        String toast = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        // The result reads, e.g., "code 404", or "default: " followed by the toast text.
        return toast == null ? called.toString() : called + ": " + toast;
    }

    private static VolleyError status(int code) {
        // An empty body and no headers; only the status code matters here.
        return new VolleyError(new NetworkResponse(code, new byte[0], false, 0, Collections.<Header>emptyList()));
    }

    @Test
    public void errorsWithoutAStatusToHandleGoToTheDefaultError() {
        // A timeout without a response and a 500 both go to onDefaultError with the
        // internal-server toast.
        String server = "default: " + app.getString(R.string.commons_error_internal_Server);
        assertEquals(server, process(new VolleyError("timeout")));
        assertEquals(server, process(status(500)));

        // With no active network, the same 404 that otherwise reaches the caller goes to the
        // default error with the no-internet toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("default: " + app.getString(R.string.commons_error_no_internet), process(status(404)));
    }

    @Test
    public void otherStatusesGoToTheCallerWithoutAToast() {
        // With a network present, 404 reaches onCodeManageError and no toast is shown.
        assertEquals("code 404", process(status(404)));
    }
}
