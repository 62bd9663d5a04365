package com.veldato.controlmovil.geoposition.database.entities;

import android.content.ContentValues;
import android.database.Cursor;

import com.veldato.controlmovil.geoposition.database.DatabaseHelper;

/**
 * A position received for a tracked contact. timeStamp is in epoch milliseconds and accuracy in
 * metres. The row keeps the contact's phone number.
 */
public class InfoContact {

    private long id;
    private Contact contact;
    private double latitude;
    private double longitude;
    private float accuracy;
    private long timeStamp;

    public InfoContact() {
    }

    /**
     * Reads a row of info_contact; the contact is the one the row was looked up for.
     */
    public static InfoContact fromCursor(Cursor cursor, Contact contact) {
        InfoContact infoContact = new InfoContact();
        infoContact.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        infoContact.contact = contact;
        infoContact.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
        infoContact.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
        infoContact.accuracy = cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy"));
        infoContact.timeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("time_stamp"));
        return infoContact;
    }

    /**
     * Inserts the position, or updates its row when it was loaded or saved before.
     */
    public void save() {
        ContentValues values = new ContentValues();
        values.put("contact_phone", contact != null ? contact.getPhoneNumber() : null);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("accuracy", accuracy);
        values.put("time_stamp", timeStamp);
        id = DatabaseHelper.save("info_contact", id, values);
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
