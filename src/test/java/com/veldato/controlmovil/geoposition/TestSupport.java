package com.veldato.controlmovil.geoposition;

import android.Manifest;
import android.os.Looper;

import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.entities.ContactList;
import com.veldato.controlmovil.geoposition.database.entities.LocatorList;

import java.util.concurrent.Callable;

import stubs.BackendStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the permissions a person grants, the backend stand-in, and waiting for
 * work that ends on the main looper (Volley replies, web socket messages, timers).
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** The seven permissions that SplashActivity asks for. */
    public static void grantPermissions() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts the backend stand-in on a free port and points the app at it. */
    public static BackendStub startBackend() throws Exception {
        BackendStub backend = new BackendStub(0);
        backend.start();
        System.setProperty("locator.backend", "http://localhost:" + backend.getPort());
        return backend;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A stored contact. */
    public static Contact contact(String name, String phone, boolean installed) {
        Contact contact = new Contact();
        contact.setName(name);
        contact.setPhoneNumber(phone);
        contact.setInstalled(installed);
        contact.save();
        return contact;
    }

    /** A stored list with its admin's phone. */
    public static LocatorList list(String id, String admin) {
        LocatorList list = new LocatorList();
        list.setIdLista(id);
        list.setAdminID(admin);
        list.save();
        return list;
    }

    /** A stored link of the contact to the list. */
    public static void link(Contact contact, LocatorList list, int tracked, boolean trackingMe) {
        ContactList link = new ContactList();
        link.setContact(contact);
        link.setList(list);
        link.setTracked(tracked);
        link.setTrackingme(trackingMe);
        link.save();
    }
}
