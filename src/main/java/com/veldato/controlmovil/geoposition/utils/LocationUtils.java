/*
 * Wraps SmartLocation with a Google Play Services provider that has a fallback. One method asks
 * for a single navigation-grade fix, delivered to the listener passed to the constructor. When
 * location services are off, it broadcasts KEY_LOCATION_NOT_AVAIBLE instead. The other methods
 * answer availability questions. Every method builds a new provider on each call and creates the
 * shared SmartLocation instance the first time any method needs it.
 */
package com.veldato.controlmovil.geoposition.utils;

import android.content.Context;
import android.content.Intent;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

public class LocationUtils {

    /**
     * Used to build the provider and SmartLocation, and to send the broadcast.
     */
    private Context context;

    private OnLocationUpdatedListener onLocationUpdatedListener;
    private LocationGooglePlayServicesWithFallbackProvider provider;
    private SmartLocation smartLocation;

    public LocationUtils(Context context, OnLocationUpdatedListener onLocationUpdatedListener) {
        this.context = context;
        this.onLocationUpdatedListener = onLocationUpdatedListener;
    }

    public void getSimpleLocation() {
        // A new provider replaces the previous field on each call, so the field only ever holds
        // the provider of the most recent call.
        provider = new LocationGooglePlayServicesWithFallbackProvider(context);

        // Created lazily and then reused for every later call on this instance.
        if (smartLocation == null) {
            smartLocation = new SmartLocation.Builder(context).build();
        }

        // Checked before the request starts. When services are off, the listener is never called
        // and the broadcast goes out instead, so callers must listen for both outcomes.
        if (smartLocation.location(provider).state().locationServicesEnabled()) {
            // oneFix means the listener gets at most one location per call. Each call to
            // getSimpleLocation starts a new request.
            smartLocation.location(provider).config(LocationParams.NAVIGATION).oneFix().start(onLocationUpdatedListener);
        } else {
            context.sendBroadcast(new Intent(BroadcastFields.KEY_LOCATION_NOT_AVAIBLE));
        }
    }

    public boolean isLocationServicesActive() {
        provider = new LocationGooglePlayServicesWithFallbackProvider(context);

        if (smartLocation == null) {
            smartLocation = new SmartLocation.Builder(context).build();
        }

        return smartLocation.location(provider).state().locationServicesEnabled();
    }

    public boolean isFastLocationAvaible(){
        provider = new LocationGooglePlayServicesWithFallbackProvider(context);

        if (smartLocation == null) {
            smartLocation = new SmartLocation.Builder(context).build();
        }

        // True only when a provider is available and the network is up. For example, GPS on but no
        // network gives false.
        return smartLocation.location(provider).state().isAnyProviderAvailable() && smartLocation.location(provider).state().isNetworkAvailable();
    }

    public boolean anyProviderAvaible(){
        provider = new LocationGooglePlayServicesWithFallbackProvider(context);

        if (smartLocation == null) {
            smartLocation = new SmartLocation.Builder(context).build();
        }

        return smartLocation.location(provider).state().isAnyProviderAvailable();
    }
}
