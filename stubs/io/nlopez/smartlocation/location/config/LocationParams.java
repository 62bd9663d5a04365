// Stand-in for the SmartLocation library's LocationParams
// (io.nlopez.smartlocation.location.config.LocationParams). Only the preset the app uses.
package io.nlopez.smartlocation.location.config;

/**
 * How fixes are asked for: whether accuracy comes first.
 */
public class LocationParams {

    /**
     * Accurate fixes
     */
    public static final LocationParams NAVIGATION = new LocationParams(true);

    private final boolean highAccuracy;

    public LocationParams(boolean highAccuracy) {
        this.highAccuracy = highAccuracy;
    }

    public boolean isHighAccuracy() {
        return highAccuracy;
    }
}
