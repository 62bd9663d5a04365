/*
 * Subclass of LocationsFragment that performs the wiring its annotations describe. It copies the
 * fragment arguments into the three id fields, binds the views once the layout exists and then
 * calls afterViews. It keeps a BroadcastReceiver registered on the activity from onCreate to
 * onDestroy. FragmentBuilder_ creates instances that carry those arguments.
 */
package com.veldato.controlmovil.geoposition.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldato.controlmovil.geoposition.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.osmdroid.views.MapView;

public final class LocationsFragment_
    extends LocationsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Bundle keys used by both the builder setters and injectFragmentArguments_. They must stay
     * identical for arguments to reach the fields.
     */
    public final static String CHANNEL_ID_ARG = "channelId";
    public final static String ADMIN_ID_ARG = "adminId";
    public final static String CONTACT_ID_ARG = "contactId";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final IntentFilter intentFilter1_ = new IntentFilter();
    /**
     * Forwards each broadcast matching intentFilter1_ to locationReceiverActions. It stays
     * registered until onDestroy, so it also delivers while the fragment is paused.
     */
    private final BroadcastReceiver locationReceiverActionsReceiver_ = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            locationReceiverActions(intent);
        }

    }
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so that registerOnViewChangedListener in init_
        // attaches to it. The previous notifier is restored at the end of the method.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Registered after init_ has added the filter actions. onDestroy unregisters it from
        // getActivity(), so both calls need the same activity.
        getActivity().registerReceiver(locationReceiverActionsReceiver_, intentFilter1_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because contentView_ is unset
        // then.
        return ((T)((contentView_ == null)?null:contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating fragment_locations without attaching it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_locations, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // The two actions the receiver accepts. locationReceiverActions compares getAction() with
        // BroadcastFields constants, so these strings must equal those constants.
        intentFilter1_.addAction("socket_update_mapcom.veldato.controlmovil.geoposition_");
        intentFilter1_.addAction("revoke_petitioncom.veldato.controlmovil.geoposition_");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying here runs onViewChanged, which binds every view and then calls afterViews.
        // This gives afterViews non-null views before onResume runs.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static LocationsFragment_.FragmentBuilder_ builder() {
        return new LocationsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        loading_text = ((TextView) hasViews.internalFindViewById(R.id.loading_text));
        tv_username = ((TextView) hasViews.internalFindViewById(R.id.tv_username));
        loading = ((RelativeLayout) hasViews.internalFindViewById(R.id.loading));
        tv_user_details = ((TextView) hasViews.internalFindViewById(R.id.tv_user_details));
        map_view = ((MapView) hasViews.internalFindViewById(R.id.map_view));
        rl_parent_view = ((RelativeLayout) hasViews.internalFindViewById(R.id.rl_parent_view));
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Only keys present in the bundle are copied. A missing channelId key leaves that field
        // null, which puts the fragment in own-location mode.
        if (args_!= null) {
            if (args_.containsKey(ADMIN_ID_ARG)) {
                adminId = args_.getString(ADMIN_ID_ARG);
            }
            if (args_.containsKey(CHANNEL_ID_ARG)) {
                channelId = args_.getString(CHANNEL_ID_ARG);
            }
            if (args_.containsKey(CONTACT_ID_ARG)) {
                contactId = args_.getString(CONTACT_ID_ARG);
            }
        }
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(locationReceiverActionsReceiver_);
        super.onDestroy();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<LocationsFragment_.FragmentBuilder_, LocationsFragment>
    {


        @Override
        public LocationsFragment build() {
            // Each builder setter has written one key into args. The bundle is attached here,
            // before the fragment is added anywhere.
            LocationsFragment_ fragment_ = new LocationsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public LocationsFragment_.FragmentBuilder_ adminId(String adminId) {
            args.putString(ADMIN_ID_ARG, adminId);
            return this;
        }

        public LocationsFragment_.FragmentBuilder_ channelId(String channelId) {
            args.putString(CHANNEL_ID_ARG, channelId);
            return this;
        }

        public LocationsFragment_.FragmentBuilder_ contactId(String contactId) {
            args.putString(CONTACT_ID_ARG, contactId);
            return this;
        }

    }

}
