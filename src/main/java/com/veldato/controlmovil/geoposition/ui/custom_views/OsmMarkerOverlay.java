package com.veldato.controlmovil.geoposition.ui.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.veldato.controlmovil.geoposition.R;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Shows the stored position with a circle whose radius is the accuracy in meters, drawn under the
 * item markers.
 */
public class OsmMarkerOverlay extends ItemizedOverlay<OsmOverlayItem> implements ItemizedOverlay.OnFocusChangeListener {
    private GeoPoint geoPoint;
    private int accuracy;
    private Context context;

    //to store currently selected marker data
    private boolean mFocusChanged = false;
    private View mPopupView = null;

    public OsmMarkerOverlay(Drawable pDefaultMarker, Context pContext, GeoPoint _geoPoint, int _accuracy) {
        super(pDefaultMarker, new DefaultResourceProxyImpl(pContext));
        this.geoPoint = _geoPoint;
        this.accuracy = _accuracy;
        this.context = pContext;
        // populate() calls size() and createItem(), which read geoPoint, so it must run after the
        // fields are set.
        this.populate();
        setOnFocusChangeListener(this);
    }

    @Override
    public OsmOverlayItem createItem(int i) {
        // The one item sits at the stored position, with the marker's bottom center on
        // that point; the null marker leaves drawing to the overlay's default marker.
        OsmOverlayItem markerItem = new OsmOverlayItem("NorthCentralPark", "North Central Park",
                "North of Central Park in New York City", this.geoPoint, null, OsmOverlayItem.HotspotPlace.BOTTOM_CENTER);
        return markerItem;
    }

    @Override
    public void onFocusChanged(ItemizedOverlay<?> itemizedOverlay, OverlayItem overlayItem) {
        // Only sets a flag; the previous popup view is removed on the next draw.
        mFocusChanged = true;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    protected boolean onTap(final int index) {
        setFocus(getItem(index));
        // Returning true consumes the tap, so overlays below do not receive it.
        return true;
    }

    @Override
    protected void onDrawItem(Canvas canvas, OsmOverlayItem osmOverlayItem, Point point, float v) {
        super.onDrawItem(canvas, osmOverlayItem, point, v);
    }

    @Override
    protected void draw(Canvas canvas, final MapView mapView, boolean shadow) {
        if (mFocusChanged) {
            mFocusChanged = false;
            // remove view if have one already
            if (mPopupView != null) {
                mapView.removeView(mPopupView);
            }

            OsmOverlayItem item = getFocus();
        }
        // accuracy circle around the position
        Point ScreenPts = new Point();
        mapView.getProjection().toPixels(this.geoPoint, ScreenPts);
        Paint mPaintBorder = new Paint();
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setAntiAlias(true);
        mPaintBorder.setColor(ContextCompat.getColor(this.context, R.color.colorPrimary));

        Paint mPaintFill = new Paint();
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(ContextCompat.getColor(this.context, R.color.osm_accuracy));

        // The radius uses the equator scale, and intValue() truncates it to whole pixels.
        Float radius = mapView.getProjection().metersToEquatorPixels(this.accuracy);

        // The map draws each overlay twice, a shadow pass then the normal one; the circle is
        // painted in the normal pass only.
        if (!shadow) {
            canvas.drawCircle(ScreenPts.x, ScreenPts.y, radius.intValue(), mPaintBorder);
            canvas.drawCircle(ScreenPts.x, ScreenPts.y, radius.intValue(), mPaintFill);
        }

        // Drawn last so the markers sit on top of the accuracy circle.
        super.draw(canvas, mapView, shadow);
    }

    /**
     * Returns a Popup view for current focused item
     *
     * @param context map view context
     * @param overlay Focused overlay item
     * @return a Simple Text Message as Popup
     */
    protected View getPopupView(Context context, OsmOverlayItem overlay) {
        TextView tv = new TextView(context);
        tv.setText(overlay.getTitle());
        tv.setBackgroundColor(Color.BLACK);
        return (tv);
    }

    @Override
    public boolean onSnapToItem(int i, int i1, Point point, IMapView iMapView) {
        return false;
    }

}
