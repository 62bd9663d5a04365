/*
 * Shows on an osmdroid map either the device's own position or, when the channelId, adminId and
 * contactId arguments are set, the last stored position of a tracked contact. afterViews builds
 * the map, its overlays and the location listener, and onResume then picks the mode through
 * setMyLocationOrTrackedLocations. In tracking mode a handler task asks WebsocketService_ for a
 * fresh location every 12 seconds. Broadcasts received by locationReceiverActions reread the
 * contact's InfoContact and move the marker. onPause stops the task, broadcasts that the channel
 * is closing and clears the tracking fields, so tracking state lasts only from one resume to the
 * next pause.
 */
package com.veldato.controlmovil.geoposition.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldato.controlmovil.geoposition.LocalizadorApp;
import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.entities.InfoContact;
import com.veldato.controlmovil.geoposition.database.entities.LocatorList;
import com.veldato.controlmovil.geoposition.database.repositories.ContactRepository;
import com.veldato.controlmovil.geoposition.database.repositories.InfoContactRepository;
import com.veldato.controlmovil.geoposition.database.repositories.LocatorListRepository;
import com.veldato.controlmovil.geoposition.services.WebsocketService_;
import com.veldato.controlmovil.geoposition.ui.activities.MainActivity;
import com.veldato.controlmovil.geoposition.ui.custom_views.OsmMapUtils;
import com.veldato.controlmovil.geoposition.ui.custom_views.OsmMarkerOverlay;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;
import com.veldato.controlmovil.geoposition.utils.LocationUtils;
import com.veldato.controlmovil.geoposition.utils.LogDev;

import io.nlopez.smartlocation.OnLocationUpdatedListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

@EFragment(R.layout.fragment_locations)
public class LocationsFragment extends Fragment implements MapListener {

    private static final String TAG = "LocationsFragment";

    @FragmentArg
    String channelId;
    @FragmentArg
    String adminId;
    @FragmentArg
    String contactId;
    @ViewById
    TextView loading_text, tv_username, tv_user_details;
    @ViewById
    RelativeLayout loading, rl_parent_view;
    @ViewById
    MapView map_view;
    private Contact trackedContact;
    private ScaleBarOverlay mScaleBarOverlay;
    private CompassOverlay mCompassOverlay;
    private RotationGestureOverlay mRotationGestureOverlay;
    private InfoContact trackedInfoContact;
    private LocatorList adminList;
    private Context context;
    private SimpleDateFormat simpleDateFormat;
    private OnLocationUpdatedListener onLocationUpdatedListener;
    private DisplayMetrics dm;
    private OsmMarkerOverlay osmMarkerOverlay;
    private Runnable runnableTask;
    private Handler handler;
    /**
     * Counts map-update broadcasts whose InfoContact lookup returned null. It is reset to 0 in
     * afterViews and onResume but not after a successful lookup, so it is a running total since
     * the last resume.
     */
    private int nullInfoContactCounter;
    /**
     * Marker drawable. Each OsmMarkerOverlay is built from the current value, so it is replaced
     * with the default icon or a letter icon before the marker for the chosen mode is drawn.
     */
    private Drawable userIcon;
    /**
     * Zoom applied when a marker is drawn from a fix or a stored position. onZoom overwrites it
     * with the user's latest level, so a later redraw keeps the zoom the user chose.
     */
    private int customZoom = 23;

    @AfterViews
    public void afterViews() {
        handler = new Handler();
        context = getActivity();
        ((MainActivity) getActivity()).showSearchView(false);
        simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        dm = context.getResources().getDisplayMetrics();
        loading_text.setText(getString(R.string.commons_requesting_location));
        nullInfoContactCounter = 0;

        // Order matters: the listener must exist before setMyLocationOrTrackedLocations hands it
        // to LocationUtils, and setupMapView creates the overlays that setMapOverlays adds.
        setupLocationListener();
        setupMapView();
        setMapOverlays();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).closeSoftKeyboard();
        // mCompassOverlay is created in setupMapView, called from afterViews, so this relies on
        // the views being bound before the first resume. onPause disables the compass again.
        mCompassOverlay.enableCompass();
        nullInfoContactCounter = 0;
        // Runs on every resume, so the mode follows the current channelId. Because onPause sets
        // channelId to null, a resume after a pause shows the own location unless the arguments
        // are injected again.
        setMyLocationOrTrackedLocations();
    }

    private void setMyLocationOrTrackedLocations() {
        loading.setVisibility(View.VISIBLE);
        loading_text.setText(getString(R.string.commons_requesting_location));
        tv_user_details.setText("");
        String username = "";
        LocationUtils locationUtils = new LocationUtils(context, onLocationUpdatedListener);

        // A null channelId selects own-location mode. Otherwise all three arguments must be
        // non-null for tracking to start.
        if (channelId == null) {
            // Visualización de mi localización
            userIcon = new BitmapDrawable(getResources(), OsmMapUtils.generateDefaultIcon(context));

            // With no cached fix, a one-shot request is made only when location services and a
            // fast location are both available, and its result arrives through
            // onLocationUpdatedListener. Otherwise the fixed default point is drawn at zoom 10.
            if (LocalizadorApp.myLocationBackup == null) {
                if (locationUtils.isLocationServicesActive() && locationUtils.isFastLocationAvaible()) {
                    locationUtils.getSimpleLocation();
                } else {
                    GeoPoint initGeo = new GeoPoint(40.678273, -73.930806); // Default Location
                    setMyPosition(initGeo);
                }
            } else {
                // A cached fix younger than 600000 ms (10 minutes) is drawn directly. For example,
                // a fix taken 4 minutes ago is shown at once, while one 11 minutes old triggers a
                // new request.
                if (System.currentTimeMillis() - LocalizadorApp.myLocationBackup.getTime() < 600000) {
                    setMyPosition(LocalizadorApp.myLocationBackup);
                } else {
                    locationUtils.getSimpleLocation();
                }
            }
            username = getString(R.string.commons_your_location);

        } else {
            // Petición conocida
            if (channelId != null && adminId != null && contactId != null) {
                // InfoContact is looked up by the Contact, so these calls must run in this order.
                // trackedContact is null when no contact matches contactId, and it is passed to
                // the InfoContact lookup as it is.
                adminList = LocatorListRepository.findByAdminId(adminId);
                trackedContact = ContactRepository.findContactByPhone(contactId);
                trackedInfoContact = InfoContactRepository.findByContact(trackedContact);
                if (trackedContact != null) {
                    // The label starts as the phone number and switches to the name only when the
                    // name is non-null and non-empty.
                    username = trackedContact.getPhoneNumber();
                    if (trackedContact.getName() != null && !trackedContact.getName().equals(""))
                        username = trackedContact.getName();

                    generateUserIconDromName(username);
                }
                if (trackedInfoContact != null) {
                    LogDev.d(TAG, "UPDATED INFOCONTACT: " + trackedInfoContact.getContact().getPhoneNumber() +
                            "latitude: " + trackedInfoContact.getLatitude() +
                            "longitude: " + trackedInfoContact.getLongitude() +
                            "accuracy: " + trackedInfoContact.getAccuracy());
                    // Update the data of tracked contact information
                    if (trackedInfoContact.getTimeStamp() > 0) {
                        // The time is shown only when the stored timestamp is positive, so a
                        // record without a time leaves the details text empty.
                        Date dateLastUpdate = new Date(trackedInfoContact.getTimeStamp());
                        String date = simpleDateFormat.format(dateLastUpdate);
                        tv_user_details.setText(date);
                    }
                    setTrackedContactMarker(trackedInfoContact.getLatitude(),
                            trackedInfoContact.getLongitude(), trackedInfoContact.getAccuracy());

                    // setTrackedContactMarker has just hidden the banner. When the stored position
                    // is more than 3600000 ms (one hour) old, the banner is shown again over the
                    // marker until a fresh position arrives.
                    if (System.currentTimeMillis() - trackedInfoContact.getTimeStamp() > 3600000) {
                        loading.setVisibility(View.VISIBLE);
                        loading_text.setText(getString(R.string.commons_requesting_location));
                    }
                } else {
                    // With no stored position yet, the loading banner stays up until a broadcast
                    // delivers one.
                    loading.setVisibility(View.VISIBLE);
                    loading_text.setText(getString(R.string.commons_requesting_location));
                }
                // Requesting of locations every 12 seconds
                if (channelId != null && adminList != null && trackedContact != null)
                    requestingLocationTask(channelId);
            }
        }
        tv_username.setText(username);
    }

    /**
     * Picks the marker icon. A letter icon is built from the name, but the default icon is used
     * when the name is empty or starts with a digit, as a phone-number label beginning with a
     * digit does.
     */
    private void generateUserIconDromName(String username) {
        // Generate an icon with a letter of the the name
        if (!username.equals("") && !Character.isDigit(username.charAt(0)))
            userIcon = new BitmapDrawable(getResources(), OsmMapUtils.generateLetterIcon(context, username));
        else
            userIcon = new BitmapDrawable(getResources(), OsmMapUtils.generateDefaultIcon(context));
    }

    /**
     * Self-rescheduling task: the first run comes 1000 ms after posting, then one every 12000 ms,
     * so requests go out at about 1 s, 13 s and 25 s after the resume. It stops only when onPause
     * removes the handler's callbacks.
     */
    private void requestingLocationTask(final String channelId) {
        runnableTask = new Runnable() {
            @Override
            public void run() {
                requestLocation(channelId);
                handler.postDelayed(this, 12000);
            }
        };
        handler.postDelayed(runnableTask, 1000);
    }

    private void requestLocation(String channelId) {
        // Each request starts WebsocketService_ with the channel, admin and tracked phone number
        // as extras. trackedContact is non-null here because the task is scheduled only after the
        // contact was found.
        context.startService(new Intent(context, WebsocketService_.class)
                .putExtra("channelId", channelId)
                .putExtra("adminId", adminId)
                .putExtra("trackedContactId", trackedContact.getPhoneNumber())
        );
        LogDev.d(TAG, "Requesting location");
    }

    private void setupMapView() {
        setCustomTiles();

        mScaleBarOverlay = new ScaleBarOverlay(map_view);
        mScaleBarOverlay.setCentred(true);
        // Centred scale bar, offset by half the screen width (540 px on a 1080 px wide display)
        // and 10 px down.
        mScaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);

        map_view.setBuiltInZoomControls(false);
        map_view.setMultiTouchControls(true);
        map_view.setDrawingCacheEnabled(true);

        mCompassOverlay = new CompassOverlay(context, new InternalCompassOrientationProvider(context), map_view);
        mRotationGestureOverlay = new RotationGestureOverlay(context, map_view);

        mCompassOverlay.enableCompass();
        // Rotation gestures are created but disabled, so the overlay is added without letting the
        // user rotate the map.
        mRotationGestureOverlay.setEnabled(false);

        userIcon = new BitmapDrawable(getResources(), OsmMapUtils.generateDefaultIcon(context));
        // Registering as MapListener lets onZoom keep customZoom in step with the user's zoom.
        map_view.setMapListener(this);
    }

    private void setCustomTiles() {
        try {
            String[] OSMSource = new String[]{
                    "http://a.tile.openstreetmap.org/",
                    "http://b.tile.openstreetmap.org/"};
            // Tile source named OSM with zoom levels 1 to 18, 384 px tiles and PNG images, loaded
            // from the two base URLs. If construction throws IllegalArgumentException, the
            // library's default source is used instead.
            XYTileSource MapSource = new XYTileSource("OSM", 1, 18, 384, ".png", OSMSource);
            map_view.setTileSource(MapSource);
        } catch (IllegalArgumentException e) {
            map_view.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        }

    }

    /**
     * Draws the own position from a real fix. It shows the fix time, centres at customZoom and
     * passes the fix accuracy to the marker truncated to an int, so 12.8 becomes 12.
     */
    public void setMyPosition(Location location) {
        if (map_view != null) {
            Date dateLastUpdate = new Date(location.getTime());
            String date = simpleDateFormat.format(dateLastUpdate);
            tv_user_details.setText(date);
            GeoPoint myLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
            map_view.getController().setZoom(customZoom);
            map_view.getController().setCenter(myLocation);

            try {
                // Clearing also drops the compass, scale bar and rotation overlays. setMapOverlays
                // must add them back after the marker, which places the marker first in the list.
                clearMapOverlays();
            } catch (Exception e) {
                return;
            }
            osmMarkerOverlay = new OsmMarkerOverlay(userIcon, context, myLocation, (int) location.getAccuracy());
            map_view.getOverlays().add(osmMarkerOverlay);
            setMapOverlays();
            // The banner is hidden only after the marker is in place.
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Fallback for a bare point with no time or accuracy. It uses a fixed zoom of 10, passes 10
     * where an accuracy would go and leaves the details text unchanged.
     */
    public void setMyPosition(GeoPoint location) {
        if (map_view != null) {
            GeoPoint myLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
            map_view.getController().setZoom(10);
            map_view.getController().setCenter(myLocation);

            try {
                clearMapOverlays();
            } catch (Exception e) {
                return;
            }
            osmMarkerOverlay = new OsmMarkerOverlay(userIcon, context, myLocation, 10);
            map_view.getOverlays().add(osmMarkerOverlay);
            setMapOverlays();
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the tracked contact's marker. Unlike the own-location versions, it animates to the
     * point instead of jumping there, and it leaves the details text to its callers.
     */
    public void setTrackedContactMarker(double latitude, double longitude, float accuracy) {

        if (map_view != null) {
            GeoPoint myLocation = new GeoPoint(latitude, longitude);
            map_view.getController().setZoom(customZoom);
            map_view.getController().animateTo(myLocation);

            try {
                clearMapOverlays();
            } catch (Exception e) {
                return;
            }

            osmMarkerOverlay = new OsmMarkerOverlay(userIcon, context, myLocation, (int) accuracy);
            map_view.getOverlays().add(osmMarkerOverlay);
            setMapOverlays();
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Appends the shared overlays to the current list. Every marker path clears the list before
     * calling this, so after a marker is drawn each overlay appears once.
     */
    private void setMapOverlays() {
        if (map_view != null) {
            map_view.getOverlays().add(mCompassOverlay);
            map_view.getOverlays().add(mScaleBarOverlay);
            map_view.getOverlays().add(mRotationGestureOverlay);
        }
    }

    /**
     * Empties the whole overlay list, including the marker. Any exception is printed and not
     * rethrown.
     */
    private void clearMapOverlays() {
        if (map_view != null) {
            try {
                map_view.getOverlays().clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setupLocationListener() {
        // Every fix from LocationUtils redraws the own marker and becomes the cached backup
        // checked against the 10-minute limit in setMyLocationOrTrackedLocations.
        onLocationUpdatedListener = new OnLocationUpdatedListener() {
            @Override
            public void onLocationUpdated(Location location) {
                setMyPosition(location);
                LocalizadorApp.myLocationBackup = location;
            }
        };
    }

    /**
     * Dispatches on the broadcast action. A map update rereads the stored position. A revoked
     * petition passes the sender's name to MainActivity, or "" when the extras or the key are
     * absent.
     */
    @Receiver(actions = {BroadcastFields.KEY_SOCKET_UPDATE_MAP,
            BroadcastFields.KEY_REVOKE_PETITION})
    public void locationReceiverActions(Intent intent) {
        Bundle b = intent.getExtras();
        switch (intent.getAction()) {
            case BroadcastFields.KEY_SOCKET_UPDATE_MAP:
                updateMapMarkers();
                break;
            case BroadcastFields.KEY_REVOKE_PETITION:
                String name = "";
                if (b != null)
                    name = b.getString(BroadcastFields.KEY_REVOKE_PETITION_USERNAME, "");
                ((MainActivity) getActivity()).revokedByUser(name);
                break;
        }
    }

    /**
     * Acts only in tracking mode and otherwise just hides the loading banner. For each broadcast
     * it reads InfoContact from the repository again and redraws the marker with that record's
     * time and position.
     */
    private void updateMapMarkers() {
        // Receiving the updated information of tracked contacts through the BROADCAST
        if (channelId != null && trackedContact != null && adminList != null) {
            trackedInfoContact = InfoContactRepository.findByContact(trackedContact);
            if (trackedInfoContact != null) {
                Date dateLastUpdate = new Date(trackedInfoContact.getTimeStamp());
                String date = simpleDateFormat.format(dateLastUpdate);
                Log.d(TAG, "UPDATED INFOCONTACT: " + trackedInfoContact.getContact().getPhoneNumber() +
                        "latitude: " + trackedInfoContact.getLatitude() +
                        "longitude: " + trackedInfoContact.getLongitude() +
                        "accuracy: " + trackedInfoContact.getAccuracy() +
                        "lastUpdate: " + date);
                tv_user_details.setText(date);
                setTrackedContactMarker(trackedInfoContact.getLatitude(),
                        trackedInfoContact.getLongitude(), trackedInfoContact.getAccuracy());
            } else {
                // After more than five null lookups since the last resume, that is on the sixth,
                // the banner text changes to an error message. The banner itself stays visible.
                nullInfoContactCounter++;
                if (nullInfoContactCounter > 5)
                    loading_text.setText(getString(R.string.commons_error_tracked_contact_null));
                Log.d(TAG, "Tracked info contacts null");
            }
        } else {
            if (loading.getVisibility() == View.VISIBLE) {
                loading.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        // removeCallbacksAndMessages(null) drops every pending task on this handler, which ends
        // the 12-second request loop.
        if (handler != null && runnableTask != null) {
            handler.removeCallbacks(runnableTask);
            handler.removeCallbacksAndMessages(null);
        }
        // Sent only when tracking was set up. One broadcast carries the channel id, and the other
        // also carries the admin list id and the tracked phone number.
        if (channelId != null && trackedContact != null && adminList != null) {
            // Close socket Channel
            Intent intent = new Intent(BroadcastFields.KEY_CLOSE_CHANNEL_SOCKET);
            intent.putExtra(BroadcastFields.KEY_CLOSE_CHANNEL_EXTRA, channelId);
            context.sendBroadcast(intent);
            // Stop sending last location
            Intent intent2 = new Intent(BroadcastFields.KEY_CLOSE_CHANNEL_WS);
            intent2.putExtra(BroadcastFields.KEY_CLOSE_CHANNEL_EXTRA, channelId);
            intent2.putExtra(BroadcastFields.KEY_CLOSE_CHANNEL_EXTRA_ADMIN, adminList.getIdLista());
            intent2.putExtra(BroadcastFields.KEY_CLOSE_CHANNEL_EXTRA_CONTACT, trackedContact.getPhoneNumber());
            context.sendBroadcast(intent2);
        }
        // The tracking fields are cleared after the broadcasts that need them. From then on
        // updateMapMarkers ignores broadcasts, and the next onResume starts in own-location mode.
        channelId = null;
        trackedInfoContact = null;
        trackedContact = null;
        adminList = null;
        // The compass sensor stops while paused; onResume starts it again.
        mCompassOverlay.disableCompass();
        super.onPause();
    }

    @Override
    public boolean onScroll(ScrollEvent event) {
        return false;
    }

    @Override
    public boolean onZoom(ZoomEvent event) {
        // Returning false does not consume the event. The new level is reused the next time a
        // marker is drawn.
        customZoom = event.getZoomLevel();
        LogDev.d(TAG, "zoom: " + customZoom);
        return false;
    }

}
