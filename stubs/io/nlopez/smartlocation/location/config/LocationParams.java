// Stand-in for the SmartLocation library's LocationParams
// (io.nlopez.smartlocation.location.config.LocationParams). Only the preset the app uses.
package io.nlopez.smartlocation.location.config;

/**
 * How fixes are asked for: the time and distance between updates, and whether accuracy comes
 * first.
 */
public class LocationParams {

    /**
     * Accurate fixes, updated often
     */
    public static final LocationParams NAVIGATION = new LocationParams(500, 0, true);

    private final long interval;
    private final float distance;
    private final boolean highAccuracy;

    public LocationParams(long interval, float distance, boolean highAccuracy) {
        this.interval = interval;
        this.distance = distance;
        this.highAccuracy = highAccuracy;
    }

    public long getInterval() {
        return interval;
    }

    public float getDistance() {
        return distance;
    }

    public boolean isHighAccuracy() {
        return highAccuracy;
    }
}
