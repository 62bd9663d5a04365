package com.veldato.controlmovil.geoposition;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.repositories.LocatorListRepository;
import com.veldato.controlmovil.geoposition.webservices.WSList;
import com.veldato.controlmovil.geoposition.webservices.WSSubscription;
import com.veldato.controlmovil.geoposition.webservices.WSUser;
import com.veldato.controlmovil.geoposition.webservices.WSUtils;
import com.veldato.controlmovil.geoposition.webservices.models.Device;
import com.veldato.controlmovil.geoposition.webservices.models.Subscription;
import com.veldato.controlmovil.geoposition.webservices.models.User;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/**
 * Steps the tests share: the app's own web service calls, made for the other people of a test's
 * story (or to read the backend's state back), each waited for and checked; and finding a shown
 * message in a screen.
 */
public final class Steps implements WSUtils.VolleyCallbackListener {

    private int code;
    private JSONObject reply;

    @Override
    public void onCodeManageError(int code) {
        this.code = code;
    }

    @Override
    public void onSuccess(JSONObject response) {
        reply = response;
        code = response.optInt(WSUtils.RESPONSE_CODE);
    }

    @Override
    public void onDefaultError() {
        code = -1;
    }

    private JSONObject expect(int expected) throws Exception {
        TestSupport.waitUntil(() -> code != 0);
        assertEquals(expected, code);
        return reply;
    }

    /** Whether a visible TextView under the view shows the text (a Snackbar's, say). */
    public static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Signs the phone in with that email and returns the reply; 201 new or 200 known. */
    public static JSONObject register(String phone, String email, int expected) throws Exception {
        Steps call = new Steps();
        WSUser.postUser(RuntimeEnvironment.getApplication(), new User(email, phone, "Name", "", "digits"),
                new Device("push", "imei", "Android", "", 0d, 0d, 10, System.currentTimeMillis(), "es_ES"), call);
        return call.expect(expected);
    }

    /** Stores a subscription of the phone that ends in an hour. */
    public static void subscribe(String phone) throws Exception {
        Steps call = new Steps();
        long now = System.currentTimeMillis() / 1000;
        WSSubscription.postSubscription(RuntimeEnvironment.getApplication(),
                new Subscription(phone, "product", "token", "payload", now, now + 3600), call);
        call.expect(201);
    }

    /** The admin (registered already) subscribes and asks the phone into his list; returns its id. */
    public static String petition(String admin, String phone) throws Exception {
        String listId = LocatorListRepository.findByAdminId(admin).getIdLista();
        subscribe(admin);
        Contact contact = new Contact();
        contact.setPhoneNumber(phone);
        ArrayList<Contact> contacts = new ArrayList<>();
        contacts.add(contact);
        Steps call = new Steps();
        WSList.postPetitionUser(RuntimeEnvironment.getApplication(), listId, contacts, call);
        call.expect(201);
        return listId;
    }

    /** The phone accepts the petition of the list. */
    public static void accept(String listId, String phone) throws Exception {
        Steps call = new Steps();
        WSList.postPetitionAccept(RuntimeEnvironment.getApplication(), listId, phone, true, call);
        call.expect(201);
    }
}
