/*
 * Checks the row layout of NotificationActivity's list: a section header row followed by the item
 * rows under it. Notifications are saved in the local database before or after the activity opens.
 * rows() creates and binds a view holder for each adapter position and reads what it shows, so no
 * layout pass is needed. The expected dates come from the same format and default locale that save
 * uses.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.database.entities.Notification;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The section headers that NotificationActivity puts before pending and history rows. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSectionsTest {

    /**
     * The header titles, compared as literal strings.
     */
    private static final String PENDING = "Peticiones pendientes", HISTORY = "Historial";

    /**
     * Saves a notification with a fixed phone and returns its date formatted as dd-MM-yyyy HH:mm,
     * the text expected in that row's tv_date.
     */
    private static String save(int type, boolean active, long date) {
        Notification notification = new Notification();
        notification.setType(type);
        notification.setActionsActive(active);
        notification.setDate(date);
        notification.setPhoneNumber("+34600000000");
        notification.save();
        return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(new Date(date));
    }

    /** Each row as shown: a header's title, or an item's date. */
    private static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each holder is created for its position's view type, so header and item rows get
            // their own layouts.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // Only header layouts contain section_text; when the lookup returns null the row is an
            // item, and its tv_date is read instead.
            TextView header = holder.itemView.findViewById(R.id.section_text);
            rows.add(header != null ? header.getText().toString()
                    : ((TextView) holder.itemView.findViewById(R.id.tv_date)).getText().toString());
        }
        return rows;
    }

    private static RecyclerView open() {
        return Robolectric.buildActivity(NotificationActivity_.class).setup().get().findViewById(R.id.rv_notifications);
    }

    @Test
    public void withoutPendingOnlyTheHistoryHeaderUntilAPetitionArrives() {
        // Type 1, inactive: a history row.
        String history = save(1, false, 1600000000000L);
        RecyclerView list = open();
        assertEquals(Arrays.asList(HISTORY, history), rows(list));

        // Type 2, active: a pending petition. It is dated earlier than the history item, yet it is
        // expected first, under the pending header that comes before history.
        String pending = save(2, true, 1500000000000L);
        // The same RecyclerView is read again; the expected new rows appear only after this
        // broadcast has been delivered by the idle.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BroadcastFields.KEY_NEW_PETITION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(PENDING, pending, HISTORY, history), rows(list));
    }
}
