/*
 * Reads contacts from the contact table as Contact objects. A single lookup takes the lowest _id
 * stored for a phone number. The list queries share query, which reads every column, orders by
 * name ignoring case and then by _id, and closes the cursor even when reading fails.
 */
package com.veldato.controlmovil.geoposition.database.repositories;

import android.database.Cursor;

import com.veldato.controlmovil.geoposition.database.DatabaseHelper;
import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.entities.LocatorList;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact queries. Lists come sorted by name.
 */
public class ContactRepository {

    /**
     * _id breaks ties between equal names, so the order is stable; SQLite sorts rows with a null
     * name first.
     */
    private static final String ORDER_BY_NAME = "name COLLATE NOCASE, _id";

    /**
     * The contact with that phone number, or null.
     */
    public static Contact findContactByPhone(String phoneNumber) {
        // "phone_number = ?" would match no null value anyway, so returning here just skips the
        // query.
        if (phoneNumber == null) {
            return null;
        }
        // With limit 1 and ordering by _id, the oldest row wins when a number is stored twice.
        Cursor cursor = DatabaseHelper.getDatabase().query("contact", null, "phone_number = ?",
                new String[]{phoneNumber}, null, null, "_id", "1");
        try {
            return cursor.moveToFirst() ? Contact.fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public static List<Contact> getAll() {
        return query(null, null);
    }

    /**
     * Installed contacts linked to the list with that tracked value. Empty without a list.
     */
    public static List<Contact> getAllWithLocator(int tracked, LocatorList list) {
        // Without the server id, the subquery has nothing to match.
        if (list == null || list.getIdLista() == null) {
            return new ArrayList<>();
        }
        // The tracked value is bound as text, and SQLite's integer affinity on the column compares
        // it as a number, so 2 becomes "2" and matches tracked = 2.
        return query("installed = 1 AND phone_number IN "
                        + "(SELECT contact_phone FROM contact_list WHERE list_id = ? AND tracked = ?)",
                new String[]{list.getIdLista(), String.valueOf(tracked)});
    }

    /**
     * Contacts that have the app.
     */
    public static List<Contact> getAllWithLocator() {
        return query("installed = 1", null);
    }

    /**
     * Contacts that do not have the app.
     */
    public static List<Contact> getAllWithoutLocator() {
        return query("installed = 0", null);
    }

    /**
     * Contacts whose name or phone number contains the text.
     */
    public static List<Contact> findByContainsNamePhone(String text) {
        // The same text is bound twice and wrapped in % on the SQL side, so any % or _ in it also
        // act as wildcards; LIKE ignores case for ASCII letters.
        return query("name LIKE '%' || ? || '%' OR phone_number LIKE '%' || ? || '%'",
                new String[]{text, text});
    }

    private static List<Contact> query(String selection, String[] selectionArgs) {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("contact", null, selection,
                selectionArgs, null, null, ORDER_BY_NAME);
        try {
            while (cursor.moveToNext()) {
                contacts.add(Contact.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }
}
