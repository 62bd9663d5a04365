// Stand-in for the SmartLocation library's OnLocationUpdatedListener
// (io.nlopez.smartlocation.OnLocationUpdatedListener).
package io.nlopez.smartlocation;

import android.location.Location;

/**
 * Receives the fixes asked for with SmartLocation, on the main thread.
 */
public interface OnLocationUpdatedListener {

    void onLocationUpdated(Location location);
}
