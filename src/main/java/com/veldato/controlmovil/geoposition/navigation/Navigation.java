/*
 * Swaps fragments in an activity's container and is shared as one singleton bean. Each public
 * method builds the fragment that matches a tag, or the tracked map with its ids, and hands it to
 * customFragmentTransaction. That helper applies the fade animations, replaces the container's
 * content under that tag and commits the caller's transaction, so the transaction passed in can't
 * be reused afterwards. A tag that matches no case commits nothing, and a null tag makes the
 * string switch throw a NullPointerException.
 */
package com.veldato.controlmovil.geoposition.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.ui.fragments.ContactsFragment;
import com.veldato.controlmovil.geoposition.ui.fragments.ContactsFragment_;
import com.veldato.controlmovil.geoposition.ui.fragments.LocationsFragment;
import com.veldato.controlmovil.geoposition.ui.fragments.LocationsFragment_;
import com.veldato.controlmovil.geoposition.ui.fragments.PresentationMapFragment;
import com.veldato.controlmovil.geoposition.ui.fragments.PresentationMapFragment_;
import com.veldato.controlmovil.geoposition.ui.fragments.PresentationScreenFragment;
import com.veldato.controlmovil.geoposition.ui.fragments.PresentationScreenFragment_;

import org.androidannotations.annotations.EBean;

/**
 * Fragments container, navigation between fragments is implemented here.
 */
@EBean(scope = EBean.Scope.Singleton)
public class Navigation {

    // ANIMATIONS
    public final int enterAnim;
    public final int exitAnim;
    // MAIN ACTIVITY FRAGMENTS
    public static final String TAG_MAIN_CONTACTS = "main_contacts_tab";
    public static final String TAG_MAIN_MAP = "main_map_tab";
    // PRESENTATION ACTIVITY FRAGMENTS
    public static final String TAG_PRESENTATION_MAP = "presentation_map";
    /**
     * Tags for the presentation flow are kept apart from the main tab tags, but both use the same
     * switch-and-replace path.
     */
    public static final String TAG_PRESENTATION_CONTINUE = "presentation_continue";

    public Navigation() {
        enterAnim = R.anim.alpha_in;
        exitAnim = R.anim.alpha_out_fast;
    }

    // Navigation for the Main Activity
    public void changeMainActivityTabFragment(String newFragmentTAG,
                                              FragmentTransaction ft, int containerID) {
        // Any other tag, such as a presentation tag, matches no case here, so the transaction is
        // left uncommitted.
        switch (newFragmentTAG) {
            case TAG_MAIN_CONTACTS:
                ContactsFragment contactsFragment = ContactsFragment_.builder()
                        .build();
                customFragmentTransaction(ft, containerID, contactsFragment,
                        TAG_MAIN_CONTACTS, true);
                break;
            case TAG_MAIN_MAP:
                LocationsFragment locationsFragment = LocationsFragment_.builder()
                        .build();
                customFragmentTransaction(ft, containerID, locationsFragment, TAG_MAIN_MAP,
                        true);
                break;
        }
    }

    // Navigation for the Tracked Map Activity
    public void openTrackedMapFragment(FragmentTransaction ft, int containerID, String channelId,
                                       String administrator, String contactId) {
        // Unlike the tab switch, this map fragment is given its channel, admin and contact ids
        // before it is built.
        LocationsFragment locationsFragment = LocationsFragment_.builder()
                .channelId(channelId).adminId(administrator).contactId(contactId).build();
        // This reuses TAG_MAIN_MAP, so a tracked map and the plain map tab sit under the same
        // fragment tag.
        customFragmentTransaction(ft, containerID, locationsFragment, TAG_MAIN_MAP,
                true);
    }

    // Navigation for the Presentation Activity
    public void changePresentationFragment(String newFragmentTAG, FragmentTransaction ft, int containerID) {
        switch (newFragmentTAG) {
            case TAG_PRESENTATION_MAP:
                PresentationMapFragment presentationMapFragment = PresentationMapFragment_.builder()
                        .build();
                customFragmentTransaction(ft, containerID, presentationMapFragment,
                        TAG_PRESENTATION_MAP, true);
                break;
            case TAG_PRESENTATION_CONTINUE:
                PresentationScreenFragment presentationScreenFragment = PresentationScreenFragment_.builder()
                        .build();
                customFragmentTransaction(ft, containerID, presentationScreenFragment,
                        TAG_PRESENTATION_CONTINUE, true);
                break;
        }
    }

    /**
     * Animations must be set before replace, because custom animations only apply to operations
     * added after they are set; commit() then schedules the change, and a second commit of the
     * same transaction is not allowed.
     */
    private void customFragmentTransaction(FragmentTransaction ft, int containerID,
                                           Fragment fragment, String tag, boolean animation) {
        // Every caller in this class passes true, so the fades always run.
        if (animation) ft.setCustomAnimations(enterAnim, exitAnim);
        ft.replace(containerID, fragment, tag).commit();
    }
}
