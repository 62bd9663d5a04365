package com.veldato.controlmovil.geoposition;

import android.Manifest;
import android.os.Looper;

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
}
