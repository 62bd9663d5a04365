// Stand-in for the SmartLocation library (io.nlopez.smartlocation.SmartLocation): the builder, the
// location control and its state, handing on to Android's LocationManager and
// ConnectivityManager. Only what the app uses.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

public class SmartLocation {

    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public LocationControl location(LocationGooglePlayServicesWithFallbackProvider provider) {
        return new LocationControl(context, provider);
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public SmartLocation build() {
            return new SmartLocation(context.getApplicationContext());
        }
    }

    /**
     * Asks one provider for fixes, with the parameters set by config
     */
    public static class LocationControl {

        private final Context context;
        private final LocationGooglePlayServicesWithFallbackProvider provider;
        private LocationParams params = LocationParams.NAVIGATION;
        private boolean oneFix = false;

        LocationControl(Context context, LocationGooglePlayServicesWithFallbackProvider provider) {
            this.context = context;
            this.provider = provider;
        }

        public LocationControl config(LocationParams params) {
            this.params = params;
            return this;
        }

        /**
         * Only one fix is delivered
         */
        public LocationControl oneFix() {
            this.oneFix = true;
            return this;
        }

        public void start(OnLocationUpdatedListener listener) {
            provider.start(listener, params, oneFix);
        }

        public LocationState state() {
            return new LocationState(context);
        }
    }

    /**
     * Whether location and network are on right now
     */
    public static class LocationState {

        private final LocationManager locationManager;
        private final ConnectivityManager connectivityManager;

        LocationState(Context context) {
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        /**
         * GPS or network location is switched on
         */
        public boolean locationServicesEnabled() {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        /**
         * Some enabled provider other than the passive one can give a fix
         */
        public boolean isAnyProviderAvailable() {
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    return true;
                }
            }
            return false;
        }

        public boolean isNetworkAvailable() {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }
}
