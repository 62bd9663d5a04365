package com.veldato.controlmovil.geoposition.database.repositories;

import android.database.Cursor;

import com.veldato.controlmovil.geoposition.database.DatabaseHelper;
import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.entities.ContactList;
import com.veldato.controlmovil.geoposition.database.entities.LocatorList;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries on the links between contacts and lists.
 */
public class ContactListRepository {

    /**
     * The link between the contact and the list, or null when either is null or they are not
     * linked.
     */
    public static ContactList findByContactList(Contact contact, LocatorList list) {
        if (contact == null || list == null || contact.getPhoneNumber() == null || list.getIdLista() == null) {
            return null;
        }
        Cursor cursor = DatabaseHelper.getDatabase().query("contact_list", null,
                "contact_phone = ? AND list_id = ?",
                new String[]{contact.getPhoneNumber(), list.getIdLista()}, null, null, "_id", "1");
        try {
            return cursor.moveToFirst() ? ContactList.fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The link's tracked value: 0 not invited (also without a link), 1 invited, 2 tracked.
     */
    public static int getContactTrackedStatus(Contact contact, LocatorList list) {
        ContactList contactList = findByContactList(contact, list);
        return contactList != null ? contactList.getTracked() : 0;
    }

    /**
     * Links of the lists that track this user.
     */
    public static List<ContactList> getAllTrackingMe() {
        List<ContactList> contactLists = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getDatabase().query("contact_list", null, "trackingme = 1",
                null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                contactLists.add(ContactList.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return contactLists;
    }
}
