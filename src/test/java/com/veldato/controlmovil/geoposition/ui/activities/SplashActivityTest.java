/*
 * Robolectric tests that start the splash screen with permissions granted and check which activity
 * it opens next: the presentation screen when the logged-in preference flag is not set, and the
 * main screen when it is true. Both tests go through routeAfterSplash, which waits for the next
 * started activity.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.veldato.controlmovil.geoposition.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Application app;

    @Before
    public void grantPermissions() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantPermissions();
    }

    /**
     * The splash timer runs on a real thread rather than the Robolectric looper, so this polls the
     * application's started-activity queue every 100 ms for up to 5 seconds. If nothing starts in
     * time, next stays null and getComponent throws, which fails the test.
     */
    private String routeAfterSplash() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity_.class).setup();
        // The splash delay is a java.util.Timer in real time.
        long end = System.currentTimeMillis() + 5000;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return next.getComponent().getClassName();
    }

    @Test
    public void routesToPresentationWhenNoUserIsLogged() throws Exception {
        assertEquals(PresentationActivity_.class.getName(), routeAfterSplash());
    }

    @Test
    public void routesToMainWhenAUserIsLogged() throws Exception {
        // commit writes synchronously, so the flag is already stored when routeAfterSplash starts
        // the splash.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.veldato.controlmovil.geoposition_user_logged", true).commit();
        assertEquals(MainActivity_.class.getName(), routeAfterSplash());
    }
}
