/*
 * Runs PresentationActivity_ with location providers set through the LocationManager shadow, then
 * checks where the osmdroid map is centred and what the tour does next. start() builds the
 * activity, idles, and checks that the presentation map fragment is attached under its tag.
 * Delayed tasks run only when the test advances the main looper's clock with idleFor, so each test
 * controls when the fallback delay and the animations end.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.TestSupport;
import com.veldato.controlmovil.geoposition.ui.fragments.PresentationMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PresentationActivityTest {

    private Application app;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantPermissions();
        // The shadow of this manager switches providers on and off and delivers simulated fixes.
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private PresentationActivity_ start() {
        PresentationActivity_ activity = Robolectric.buildActivity(PresentationActivity_.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("presentation_map") instanceof PresentationMapFragment);
        return activity;
    }

    /**
     * Compares the map centre within 1e-3 degrees, so small differences from osmdroid's projection
     * still pass.
     */
    private static void assertCentre(PresentationActivity_ activity, double latitude, double longitude) {
        IGeoPoint centre = ((MapView) activity.findViewById(R.id.map_view)).getMapCenter();
        assertEquals(latitude, centre.getLatitude(), 1e-3);
        assertEquals(longitude, centre.getLongitude(), 1e-3);
    }

    @Test
    public void withoutLocationTheTourShowsTheFallbackPointAndContinuesToLogin() {
        // Both providers are off, so no fix can arrive.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        PresentationActivity_ activity = start();
        // 700 ms covers the 600 ms fallback delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Without a fix the map is centred on this fallback point, and the loading view is hidden.
        assertCentre(activity, 40.678273, -73.930806);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        // The friends' animations run their course, then the continue screen replaces the map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Continue opens LoginActivity_ and finishes this activity.
        activity.findViewById(R.id.bt_continue).performClick();
        assertEquals(LoginActivity_.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingBeforeTheFallbackDelayEndsCancelsIt() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Only setup(), so the controller is kept to end the lifecycle by hand.
        ActivityController<PresentationActivity_> controller = Robolectric.buildActivity(PresentationActivity_.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is destroyed before the delay ends; the test passes if advancing past the
        // delay throws nothing.
        controller.pause().stop().destroy();
        // The 600 ms task would call back into the activity that is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    @Test
    public void aFixCentresTheMap() {
        // GPS is enabled; the network provider keeps the shadow's default state.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PresentationActivity_ activity = start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.39);
        fix.setLongitude(2.17);
        // simulateLocation passes the fix to the listeners registered with the manager; the idle
        // lets the resulting map update run.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The map follows the fix instead of the fallback point.
        assertCentre(activity, 41.39, 2.17);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }
}
