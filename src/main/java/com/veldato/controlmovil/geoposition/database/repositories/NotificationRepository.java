/*
 * Runs the notification-table queries that cover many rows: counting the notifications that can
 * still be answered, marking all of them read and loading the latest page.
 */
package com.veldato.controlmovil.geoposition.database.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.veldato.controlmovil.geoposition.database.DatabaseHelper;
import com.veldato.controlmovil.geoposition.database.entities.Notification;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification queries.
 */
public class NotificationRepository {

    /**
     * True when some notification can still be answered.
     */
    public static boolean areActionsNotifications() {
        // Counts rows instead of loading them; queryNumEntries returns a long, and any count above
        // 0 gives true.
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getDatabase(), "notification",
                "actions_active = ?", new String[]{"1"}) > 0;
    }

    public static void setAllRead() {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        // There is no where clause, so every row is updated, including rows already read.
        DatabaseHelper.getDatabase().update("notification", values, null, null);
    }

    /**
     * The newest 50 notifications with that actionsActive value, newest first.
     */
    public static List<Notification> getLast50(boolean actionsActive) {
        List<Notification> notifications = new ArrayList<>();
        // Rows with the same date fall back to the higher _id. The limit "50" caps the list, and
        // fewer matching rows give a shorter list.
        Cursor cursor = DatabaseHelper.getDatabase().query("notification", null, "actions_active = ?",
                new String[]{actionsActive ? "1" : "0"}, null, null, "date DESC, _id DESC", "50");
        try {
            while (cursor.moveToNext()) {
                notifications.add(Notification.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return notifications;
    }
}
