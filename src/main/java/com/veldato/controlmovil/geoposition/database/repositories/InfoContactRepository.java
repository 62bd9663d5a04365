/*
 * Looks up stored positions by the contact's phone number and returns the newest one as an
 * InfoContact tied to the contact that was passed in.
 */
package com.veldato.controlmovil.geoposition.database.repositories;

import android.database.Cursor;

import com.veldato.controlmovil.geoposition.database.DatabaseHelper;
import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.entities.InfoContact;

/**
 * Queries on the positions received for contacts.
 */
public class InfoContactRepository {

    /**
     * The contact's newest position, or null (also for a null contact).
     */
    public static InfoContact findByContact(Contact contact) {
        if (contact == null || contact.getPhoneNumber() == null) {
            return null;
        }
        // Orders by newest time_stamp first, and equal stamps fall back to the row inserted later;
        // limit 1 keeps only that row.
        Cursor cursor = DatabaseHelper.getDatabase().query("info_contact", null, "contact_phone = ?",
                new String[]{contact.getPhoneNumber()}, null, null, "time_stamp DESC, _id DESC", "1");
        try {
            return cursor.moveToFirst() ? InfoContact.fromCursor(cursor, contact) : null;
        } finally {
            cursor.close();
        }
    }
}
