package com.veldato.controlmovil.geoposition.ui.custom_views;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Overlay item whose marker and hotspot are set when it is built.
 */
public class OsmOverlayItem extends OverlayItem {

    /**
     * Drawing is left to the owning overlay, so this does nothing.
     */
    public void draw(Canvas canvas) {
        // no-op
    }

    /**
     * Initialize a new Overlay Item
     *
     * @param aUid          unique id of the item
     * @param aTitle        title for item
     * @param aDescription  description of the item
     * @param aGeoPoint     position of the item
     * @param aMarker       Current Overlay Icon
     * @param aHotspotPlace hotspot of the marker
     */
    public OsmOverlayItem(String aUid, String aTitle, String aDescription, GeoPoint aGeoPoint, Drawable aMarker, HotspotPlace aHotspotPlace) {
        super(aUid, aTitle, aDescription, aGeoPoint);
        setMarker(aMarker);
        // The hotspot decides which point of the marker sits on the position.
        setMarkerHotspot(aHotspotPlace);
    }
}
