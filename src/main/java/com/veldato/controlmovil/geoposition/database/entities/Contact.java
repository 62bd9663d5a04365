/*
 * Maps one row of the contact table to an object and back. fromCursor reads every column of the
 * cursor's current row, and save writes all fields through DatabaseHelper.save, keeping the
 * assigned row id so later saves update the same row. Booleans are stored as 0/1 integers.
 * Identity is the row id, so equality and hashing tell apart only contacts that are stored.
 */
package com.veldato.controlmovil.geoposition.database.entities;

import android.content.ContentValues;
import android.database.Cursor;

import com.veldato.controlmovil.geoposition.database.DatabaseHelper;

/**
 * A contact of the phone or of the server. Two contacts are equal when they are the same stored
 * row; unsaved contacts are only equal to themselves.
 */
public class Contact {

    /**
     * 0 until the contact is loaded or saved; DatabaseHelper.save uses it to choose between insert
     * and update.
     */
    private long id;
    private String phoneNumber;
    private String name;
    private String surname;
    private String email;
    private String imageUrl;
    private boolean sync;
    private boolean installed;

    public Contact() {
    }

    public static Contact fromCursor(Cursor cursor) {
        Contact contact = new Contact();
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks this column,
        // so callers must select all columns; the repositories do this by passing a null
        // projection.
        contact.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        contact.phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
        contact.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        contact.surname = cursor.getString(cursor.getColumnIndexOrThrow("surname"));
        contact.email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
        contact.imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
        // Any nonzero integer reads as true.
        contact.sync = cursor.getInt(cursor.getColumnIndexOrThrow("sync")) != 0;
        contact.installed = cursor.getInt(cursor.getColumnIndexOrThrow("installed")) != 0;
        return contact;
    }

    /**
     * Inserts the contact, or updates its row when it was loaded or saved before.
     */
    public void save() {
        ContentValues values = new ContentValues();
        values.put("phone_number", phoneNumber);
        values.put("name", name);
        values.put("surname", surname);
        values.put("email", email);
        values.put("image_url", imageUrl);
        values.put("sync", sync ? 1 : 0);
        values.put("installed", installed ? 1 : 0);
        // After the first save this holds the new _id, so a second call updates that row instead
        // of inserting a duplicate.
        id = DatabaseHelper.save("contact", id, values);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Contact)) return false;
        // Two unsaved objects both have id 0 and still differ, because the id > 0 test fails; two
        // separate loads of row 5 are equal.
        return id > 0 && id == ((Contact) o).id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does: id 5 gives 5, and every
        // unsaved contact hashes to 0.
        return (int) (id ^ (id >>> 32));
    }
}
