/*
 * Maps a row of the notification table to an object and back. fromCursor reads every column, and
 * save writes them all through DatabaseHelper.save, keeping the row id so the next save updates
 * that row. read and actionsActive are stored as 0/1 integers. NotificationRepository filters on
 * actions_active and sorts on date.
 */
package com.veldato.controlmovil.geoposition.database.entities;

import android.content.ContentValues;
import android.database.Cursor;

import com.veldato.controlmovil.geoposition.database.DatabaseHelper;

/**
 * A notification shown in NotificationActivity. type is the push type, date is in epoch
 * milliseconds, and actionsActive is true while the user can still answer it.
 */
public class Notification {

    /**
     * 0 before the first save; save inserts the row then and records its new _id here.
     */
    private long id;
    private int type;
    private String idLista;
    private String phoneNumber;
    /**
     * Sort key of NotificationRepository.getLast50, newest first; it defaults to 0 when never set.
     */
    private long date;
    private boolean read;
    private boolean actionsActive;

    public Notification() {
    }

    public static Notification fromCursor(Cursor cursor) {
        Notification notification = new Notification();
        notification.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        notification.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        notification.idLista = cursor.getString(cursor.getColumnIndexOrThrow("id_lista"));
        notification.phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
        notification.date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
        // Any nonzero value means true for both flags.
        notification.read = cursor.getInt(cursor.getColumnIndexOrThrow("read")) != 0;
        notification.actionsActive = cursor.getInt(cursor.getColumnIndexOrThrow("actions_active")) != 0;
        return notification;
    }

    /**
     * Inserts the notification, or updates its row when it was loaded or saved before.
     */
    public void save() {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("id_lista", idLista);
        values.put("phone_number", phoneNumber);
        values.put("date", date);
        values.put("read", read ? 1 : 0);
        values.put("actions_active", actionsActive ? 1 : 0);
        // Saving a loaded notification after setRead or setActionsActive updates its existing row
        // instead of adding a new one.
        id = DatabaseHelper.save("notification", id, values);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIdLista() {
        return idLista;
    }

    public void setIdLista(String idLista) {
        this.idLista = idLista;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isActionsActive() {
        return actionsActive;
    }

    public void setActionsActive(boolean actionsActive) {
        this.actionsActive = actionsActive;
    }
}
