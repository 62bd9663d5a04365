/*
 * Backs a presentation screen with a map that takes no gestures. On resume it asks for one fast
 * location; when the fix arrives, it centres the map and tells PresentationActivity to stop its
 * load progress and start its animations. When no fast fix is possible, delayed handler tasks show
 * a fixed default point and continue the presentation instead. The cancelFrag flag, which the
 * activity can also set through onCancelMapAnimation, limits the activity calls to at most one
 * hand-off per instance.
 */
package com.veldato.controlmovil.geoposition.ui.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.ui.activities.PresentationActivity;
import com.veldato.controlmovil.geoposition.utils.LocationUtils;

import io.nlopez.smartlocation.OnLocationUpdatedListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

@EFragment(R.layout.fragment_presentation_map)
public class PresentationMapFragment extends Fragment
        implements PresentationActivity.PresentationListener {

    @ViewById
    MapView map_view;
    private LocationUtils locationUtils;
    private OnLocationUpdatedListener onLocationUpdatedListener;
    /**
     * Zoom used when a real fix arrives. The fallback point uses 10.
     */
    int customZoom = 13;

    /**
     * Never reset once true, so after the first hand-off, later fixes and timeouts do not call the
     * activity again.
     */
    private boolean cancelFrag = false;
    private final Handler handler = new Handler();

    @AfterViews
    void afterViews() {
        Context context = getActivity();
        context.getResources().getDisplayMetrics();
        setupLocationListener();
        ((PresentationActivity) getActivity()).setPresentationListener(this);

        // LocationUtils receives the listener, so setupLocationListener must run before this line.
        locationUtils = new LocationUtils(context, onLocationUpdatedListener);

        map_view.setBuiltInZoomControls(false);
        // With multi-touch off and no zoom buttons, the map is for display only.
        map_view.setMultiTouchControls(false);
        map_view.setDrawingCacheEnabled(true);
    }

    private void setupLocationListener() {
        onLocationUpdatedListener = new OnLocationUpdatedListener() {
            @Override
            public void onLocationUpdated(Location location) {
                if (!cancelFrag) {
                    cancelFrag = true;
                    GeoPoint geo = new GeoPoint(location.getLatitude(), location.getLongitude());
                    setMyPosition(geo, customZoom);
                    ((PresentationActivity) getActivity()).cancelLoadProgress();
                    ((PresentationActivity) getActivity()).loadAnimations();
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // locationUtils is created in afterViews, which runs before onResume. The requested fix
        // arrives through onLocationUpdatedListener.
        if (locationUtils.isLocationServicesActive() && locationUtils.isFastLocationAvaible()) {
            locationUtils.getSimpleLocation();
        } else {
            // Without a fast fix: the fallback point is shown after 300 ms and the presentation
            // continues after 600 ms. onPause removes both tasks and the next onResume posts them
            // again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (map_view != null) {
                        GeoPoint initGeo = new GeoPoint(40.678273, -73.930806); // Default Location
                        setMyPosition(initGeo, 10);
                    }
                }
            }, 300);

            // En caso de no tener ningún punto para inicar presentación, continuar el mismo.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skipped when a fix or onCancelMapAnimation has already set cancelFrag.
                    if (!cancelFrag) {
                        cancelFrag = true;
                        ((PresentationActivity) getActivity()).cancelLoadProgress();
                        ((PresentationActivity) getActivity()).loadAnimations();
                    }
                }
            }, 600); // Loading Waiting
        }
    }

    @Override
    public void onPause() {
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    public void clearPosition() {
        if (map_view != null) {
            try {
                map_view.getOverlays().clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null point skips zooming and centring. The overlays are cleared in every case, so only the
     * tiles remain drawn before the activity gets focus and the map redraws.
     */
    public void setMyPosition(GeoPoint myLocation, int zoom) {
        if (map_view != null) {
            if (myLocation != null) {
                map_view.getController().setZoom(zoom);
                map_view.getController().setCenter(myLocation);
            }

            try {
                clearPosition();
            } catch (Exception e) {
                return;
            }

            // Se hace un focus para transportar la imagen del mapa
            ((PresentationActivity) getActivity()).setTransparentFocus();
            // Forces a redraw with the new centre and the empty overlay list.
            map_view.invalidate();
        }
    }

    @Override
    public void onCancelMapAnimation() {
        // Blocks any pending or later hand-off to the activity.
        cancelFrag = true;
    }

}
