// Stand-in for the SmartLocation library's LocationGooglePlayServicesWithFallbackProvider
// (io.nlopez.smartlocation.location.providers). There are no Play Services here, so it is always
// the fallback: Android's LocationManager.
package io.nlopez.smartlocation.location.providers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.location.config.LocationParams;

public class LocationGooglePlayServicesWithFallbackProvider {

    private final LocationManager locationManager;

    public LocationGooglePlayServicesWithFallbackProvider(Context context) {
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks the best enabled provider for one fix, or for updates, which reach the listener on
     * the main thread. Nothing is asked when no provider is enabled.
     */
    public void start(final OnLocationUpdatedListener listener, LocationParams params, boolean singleUpdate) {
        String provider = bestProvider(params);
        if (provider == null) {
            return;
        }

        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationUpdated(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        if (singleUpdate) {
            locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
        } else {
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
        }
    }

    /**
     * GPS first for accurate parameters, the network first otherwise; null when neither is on
     */
    private String bestProvider(LocationParams params) {
        String first = params.isHighAccuracy() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String second = params.isHighAccuracy() ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        if (locationManager.isProviderEnabled(first)) {
            return first;
        }
        if (locationManager.isProviderEnabled(second)) {
            return second;
        }
        return null;
    }
}
