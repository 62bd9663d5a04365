/*
 * Tests how the map tab shows the device's own position: a new GPS fix, a cached fix in
 * LocalizadorApp.myLocationBackup, and a fallback when no provider is enabled. setUp clears that
 * static cache and enables GPS, so one test's fix does not reach the next. Each test opens
 * MainActivity, switches to the map tab and idles the main looper. assertShown then checks the map
 * centre, the hidden loading view and the "your location" title.
 */
package com.veldato.controlmovil.geoposition.ui.fragments;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.veldato.controlmovil.geoposition.LocalizadorApp;
import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.TestSupport;
import com.veldato.controlmovil.geoposition.ui.activities.MainActivity_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The map tab of MainActivity showing this device's own position. */
@RunWith(RobolectricTestRunner.class)
public class LocationsFragmentTest {

    private LocationManager locationManager;
    private MainActivity_ activity;

    @Before
    public void setUp() {
        TestSupport.grantPermissions();
        // The field is static, so it is cleared before each test.
        LocalizadorApp.myLocationBackup = null;
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void openMapTab() {
        // setup drives the activity to resumed, and the rl_map click switches to the map tab.
        // Idling runs the work the switch posted.
        activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        activity.findViewById(R.id.rl_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only latitude, longitude and time are set, with no accuracy.
     */
    private static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    private void assertShown(double latitude, double longitude) {
        IGeoPoint centre = ((MapView) activity.findViewById(R.id.map_view)).getMapCenter();
        // A tolerance of 1e-3 degrees, which is about 111 m of latitude.
        assertEquals(latitude, centre.getLatitude(), 1e-3);
        assertEquals(longitude, centre.getLongitude(), 1e-3);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(activity.getString(R.string.commons_your_location),
                ((TextView) activity.findViewById(R.id.tv_username)).getText().toString());
    }

    private String details() {
        return ((TextView) activity.findViewById(R.id.tv_user_details)).getText().toString();
    }

    @Test
    public void aNewFixIsShownAndKept() {
        openMapTab();
        Location fix = fix(41.39, 2.17, System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(41.39, 2.17);
        assertNotEquals("", details());
        // The new fix is also kept in the static backup, with the same time and latitude.
        assertEquals(fix.getTime(), LocalizadorApp.myLocationBackup.getTime());
        assertEquals(41.39, LocalizadorApp.myLocationBackup.getLatitude(), 1e-9);
    }

    @Test
    public void aRecentCachedFixIsShownWithoutAskingAndAnOldOneIsRenewed() {
        // A one-minute-old (60000 ms) backup is shown as it is, and no GPS request is registered.
        LocalizadorApp.myLocationBackup = fix(41.39, 2.17, System.currentTimeMillis() - 60000);
        openMapTab();
        assertShown(41.39, 2.17);
        assertEquals(0, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        // A backup about 11.7 minutes old (700000 ms) is treated as stale. The cut-off lies
        // between these two ages.
        LocalizadorApp.myLocationBackup = fix(41.39, 2.17, System.currentTimeMillis() - 700000);
        openMapTab();
        // Loading stays visible until the fresh fix arrives, and that fix replaces the old point.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        shadowOf(locationManager).simulateLocation(fix(40.42, -3.70, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(40.42, -3.70);
    }

    @Test
    public void withoutLocationTheFallbackPointIsShown() {
        // With both providers disabled, no fix can arrive.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        openMapTab();
        // The fallback centre and zoom 10 are shown, with empty details.
        assertShown(40.678273, -73.930806);
        assertEquals(10, ((MapView) activity.findViewById(R.id.map_view)).getZoomLevel());
        assertEquals("", details());
    }
}
