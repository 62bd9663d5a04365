/*
 * Fills the database with contacts, lists, links and notifications, opens a screen and compares
 * the labels of every adapter row with an expected list. The stored user phone is 600, and a link
 * only shows as invited or accepted when its list has 600 as admin. Each row is built and bound
 * through the adapter itself, so rows off screen are included. label then turns each row into a
 * string: "# " plus the section text, the description text, or the name followed by the resource
 * name of the action icon.
 */
package com.veldato.controlmovil.geoposition.ui;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.TestSupport;
import com.veldato.controlmovil.geoposition.database.DatabaseHelper;
import com.veldato.controlmovil.geoposition.database.entities.LocatorList;
import com.veldato.controlmovil.geoposition.database.entities.Notification;
import com.veldato.controlmovil.geoposition.ui.activities.MainActivity_;
import com.veldato.controlmovil.geoposition.ui.activities.NotificationActivity_;
import com.veldato.controlmovil.geoposition.ui.activities.TrackingMeContactsActivity_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens that list stored rows: the contacts tab, the contacts tracking this user and the
 * notifications. Rows are read through the screens' own adapters, header rows as "# title".
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Section header labels in the form label() produces.
     */
    private static final String WITH = "# Contactos con Localizador";
    private static final String WITHOUT = "# Contactos sin Localizador";

    @Before
    public void setUp() {
        TestSupport.grantPermissions();
        // Stored user phone; lists with admin 600 belong to this user.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.veldato.controlmovil.geoposition_user_phone", "600").commit();
    }

    @Test
    public void contactsTabPutsTrackedThenInvitedThenOtherInstalledThenContactsWithoutLocator() {
        LocatorList mine = TestSupport.list("L1", "600");
        LocatorList other = TestSupport.list("L2", "700");
        // Ana (tracked 1 on L1) gets ic_invited and Bea (tracked 2) gets ic_ok. Dani is tracked 2
        // but on L2, whose admin is 700, so she gets ic_invite like the unlinked Cris. Fede is
        // linked but not installed, so he falls in the second section.
        TestSupport.link(TestSupport.contact("Ana", "611", true), mine, 1, false);
        TestSupport.link(TestSupport.contact("Bea", "622", true), mine, 2, false);
        TestSupport.contact("Cris", "633", true);
        TestSupport.link(TestSupport.contact("Dani", "644", true), other, 2, false);
        TestSupport.link(TestSupport.contact("Fede", "655", false), mine, 2, false);
        TestSupport.contact("Gil", "666", false);
        // Bea comes before Ana, so status 2 precedes status 1; the unlinked installed contacts
        // follow, then the not-installed ones.
        assertEquals(Arrays.asList(WITH, "Bea ic_ok", "Ana ic_invited", "Cris ic_invite",
                "Dani ic_invite", WITHOUT, "Fede ic_invite", "Gil ic_invite"), contactRows(launchMain()));
    }

    @Test
    public void contactsTabWithoutInstalledContactsShowsOnlyTheWithoutLocatorSection() {
        TestSupport.contact("Gil", "666", false);
        // With no installed contact the first header is left out entirely.
        assertEquals(Arrays.asList(WITHOUT, "Gil ic_invite"), contactRows(launchMain()));
    }

    @Test
    public void searchFiltersByNameOrPhoneAndAnEmptyQueryRestoresTheSections() {
        TestSupport.contact("Ana", "611", true);
        TestSupport.contact("Dani", "644", false);
        TestSupport.contact("Bea", "622", false);
        Activity main = launchMain();
        SearchView search = main.findViewById(R.id.search_view);
        // "an" matches "Ana" as well as "Dani", so the match ignores case; search results drop the
        // sections and all show ic_invite.
        search.setQuery("an", false);
        assertEquals(Arrays.asList("# Resultados de la búsqueda", "Ana ic_invite", "Dani ic_invite"), contactRows(main));
        // "22" matches no name, only Bea's phone 622.
        search.setQuery("22", false);
        assertEquals(Arrays.asList("# Resultados de la búsqueda", "Bea ic_invite"), contactRows(main));
        // An empty query brings back both sections as they were before the search.
        search.setQuery("", false);
        assertEquals(Arrays.asList(WITH, "Ana ic_invite", WITHOUT, "Bea ic_invite", "Dani ic_invite"), contactRows(main));
    }

    @Test
    public void trackingMeScreenListsOnlyTheLinksTrackingThisUser() {
        // Only Ana's link has trackingMe true; Bea's is tracked 2 but not tracking this user, so
        // it is left out.
        TestSupport.link(TestSupport.contact("Ana", "611", true), TestSupport.list("L1", "611"), 2, true);
        TestSupport.link(TestSupport.contact("Bea", "622", true), TestSupport.list("L2", "600"), 2, false);
        Activity screen = Robolectric.buildActivity(TrackingMeContactsActivity_.class).setup().get();
        assertEquals(Arrays.asList("Ana ic_menu_close_clear_cancel"),
                rows(screen.findViewById(R.id.rv_tracked_contacts)));
    }

    @Test
    public void notificationsShowPendingThenTheNewest50OfHistoryAndAreAllMarkedRead() {
        // Two pending petitions, expected newest date first: P200 before P100.
        notification(2, "P100", 100, true);
        notification(2, "P200", 200, true);
        List<String> expected = new ArrayList<>(Arrays.asList("# Peticiones pendientes",
                "P200 quiere ver tu ubicación", "P100 quiere ver tu ubicación", "# Historial"));
        // i*13 mod 51 for i from 0 to 50 visits each date from 0 to 50 exactly once, since 13 and
        // 51 share no factor, so rows are stored out of date order, e.g. 0, 13, 26, 39, 1.
        for (int i = 0; i <= 50; i++) {
            notification(4, "H" + (i * 13) % 51, (i * 13) % 51, false);
        }
        // History shows dates 50 down to 1. Of the 51 rows stored only the newest 50 are kept, so
        // date 0 is dropped, and the pending rows are not repeated here.
        for (int date = 50; date > 0; date--) {
            expected.add("H" + date + " ha rechazado tu petición");
        }
        Activity screen = Robolectric.buildActivity(NotificationActivity_.class).setup().get();
        assertEquals(expected, rows(screen.findViewById(R.id.rv_notifications)));
        // Opening the screen marks every stored notification read, the pending ones included.
        assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseHelper.getDatabase(), "notification", "read = 0"));
    }

    private static Activity launchMain() {
        return Robolectric.buildActivity(MainActivity_.class).setup().get();
    }

    private static List<String> contactRows(Activity main) {
        return rows(main.findViewById(R.id.rv_contacts));
    }

    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView rv) {
        // Rows are made through onCreateViewHolder and onBindViewHolder directly instead of laying
        // out the RecyclerView, so every position is read, not only the visible ones.
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(rv, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            rows.add(label(holder.itemView));
        }
        return rows;
    }

    /**
     * Header rows have section_text, and rows without tv_name are read by tv_description. The
     * remaining rows give the name plus the icon's resource name, e.g. "Bea ic_ok".
     */
    private static String label(View row) {
        TextView section = row.findViewById(R.id.section_text);
        if (section != null) {
            return "# " + section.getText();
        }
        TextView name = row.findViewById(R.id.tv_name);
        if (name == null) {
            return ((TextView) row.findViewById(R.id.tv_description)).getText().toString();
        }
        Drawable icon = ((ImageView) row.findViewById(R.id.iv_action)).getDrawable();
        // getCreatedFromResId maps the drawable back to the resource it was loaded from, so the
        // icon is compared by name.
        return name.getText() + " " + row.getResources().getResourceEntryName(shadowOf(icon).getCreatedFromResId());
    }

    /**
     * Each notification gets its own installed contact whose name and phone are both the given
     * name, so the row text shows that name.
     */
    private static void notification(int type, String name, long date, boolean pending) {
        Notification notification = new Notification();
        notification.setType(type);
        notification.setPhoneNumber(TestSupport.contact(name, name, true).getPhoneNumber());
        notification.setDate(date);
        notification.setActionsActive(pending);
        notification.save();
    }
}
