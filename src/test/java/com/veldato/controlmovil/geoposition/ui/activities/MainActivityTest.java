/*
 * Drives MainActivity_ under Robolectric through its tabs, back handling, share menu, notification
 * icon, contact photo lookup and location broadcast. setUp grants the permissions, builds a fresh
 * activity before every test and idles the main looper. The click helper also idles, so tab
 * switches and broadcast receivers have run before each assertion. Tabs are found by the tags the
 * activity gives its fragments, and shown texts by walking the decor view tree.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.TestSupport;
import com.veldato.controlmovil.geoposition.database.entities.Notification;
import com.veldato.controlmovil.geoposition.services.SyncContactServiceTest;
import com.veldato.controlmovil.geoposition.services.SyncContactServiceTest.AddressBook;
import com.veldato.controlmovil.geoposition.ui.fragments.ContactsFragment;
import com.veldato.controlmovil.geoposition.ui.fragments.LocationsFragment;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application that receives the test's broadcasts and, through its shadow, records the
     * activities started from the screen.
     */
    private Application app;
    private MainActivity_ activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantPermissions();
        // setup() takes the activity through create, start and resume, so its views, fragments and
        // options menu exist when a test starts.
        activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Lets work the activity posted during setup run before any test looks at fragments or the
        // menu.
        idle();
    }

    /**
     * Runs every task queued on the main looper so far, so work the activity posted, such as
     * broadcast deliveries, has happened before the caller's next line.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the view with that id, then idles so a tab switch has completed before the caller
     * checks the fragments.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Returns null when no fragment has the tag, which lets a test check that a tab was removed
     * rather than hidden.
     */
    private Object fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly. Unlike Steps.shows
     * it ignores visibility and returns the view itself so the caller can click it; it returns
     * null when nothing matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void tabsSwitchBetweenContactsAndMap() {
        // The contacts tab is the one shown after launch.
        assertTrue(fragment("main_contacts_tab") instanceof ContactsFragment);
        click(R.id.rl_map);
        assertTrue(fragment("main_map_tab") instanceof LocationsFragment);
        // Switching to the map removes the contacts fragment and hides the search card; switching
        // back adds the fragment again and shows the card.
        assertNull(fragment("main_contacts_tab"));
        assertEquals(View.GONE, activity.findViewById(R.id.cv_search_view).getVisibility());
        click(R.id.rl_contacts);
        assertTrue(fragment("main_contacts_tab") instanceof ContactsFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cv_search_view).getVisibility());
    }

    @Test
    public void backClearsTheSearchThenAsksToExit() {
        SearchView search = activity.findViewById(R.id.search_view);
        // Passing false fills the field without submitting the query.
        search.setQuery("ana", false);
        // With a query in the field, the first back press only clears it and opens no dialog; the
        // second press asks to exit.
        activity.onBackPressed();
        assertEquals("", search.getQuery().toString());
        assertNull(ShadowDialog.getLatestDialog());

        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the exit dialog finishes the activity.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTheAppText() {
        // Runs the activity's menu item handling for the share item as a tap would.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.app_url)));
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains(activity.getString(R.string.app_name)));
    }

    @Test
    public void notificationIconFollowsPendingPetitions() {
        // With no notifications stored, the icon is the read one.
        assertEquals(R.drawable.ic_notifications_readed, notificationIcon());
        Notification petition = new Notification();
        // Type 2 with actions active is stored as a pending petition. The icon changes only after
        // the KEY_NEW_PETITION broadcast has been sent and delivered by an idle.
        petition.setType(2);
        petition.setActionsActive(true);
        petition.save();
        app.sendBroadcast(new Intent(BroadcastFields.KEY_NEW_PETITION));
        idle();
        assertEquals(R.drawable.ic_notifications_pending, notificationIcon());
    }

    /**
     * Reads, through the drawable's shadow, which drawable resource the notifications item's icon
     * was created from.
     */
    private int notificationIcon() {
        return shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.action_notifications).getIcon())
                .getCreatedFromResId();
    }

    @Test
    public void aContactWithoutPhotoLeavesNoCursorOpen() {
        // AddressBook keeps its rows and opened cursors in static lists, so they are cleared
        // first; otherwise entries from earlier tests would count.
        AddressBook.ROWS.clear();
        AddressBook.OPENED.clear();
        // Registers AddressBook under the contacts authority, so the activity's queries reach it.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // The phone lookup for this number returns one row with _ID 7. No photo row is added for
        // it.
        SyncContactServiceTest.add(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode("+34600000001")), ContactsContract.Data._ID, 7L);

        activity.getContactPicture("+34600000001");

        // The lookup and the empty photo query.
        assertEquals(2, AddressBook.OPENED.size());
        // Every cursor the provider handed out must be closed, the empty one included.
        for (Cursor cursor : AddressBook.OPENED) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void locationNotAvailableOffersTheLocationSettings() {
        // The constant name is used as the code spells it.
        app.sendBroadcast(new Intent(BroadcastFields.KEY_LOCATION_NOT_AVAIBLE));
        idle();
        View root = activity.getWindow().getDecorView();
        assertNotNull(findText(root, activity.getString(R.string.commons_error_no_location_avaible)));
        // The dialog's OK button opens the system location settings screen.
        findText(root, "OK").performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
