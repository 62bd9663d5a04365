package com.veldato.controlmovil.geoposition.database.entities;

import android.content.ContentValues;
import android.database.Cursor;

import com.veldato.controlmovil.geoposition.database.DatabaseHelper;
import com.veldato.controlmovil.geoposition.database.repositories.ContactRepository;
import com.veldato.controlmovil.geoposition.database.repositories.LocatorListRepository;

/**
 * Link between a contact and a list. tracked: 0 not invited, 1 invited, 2 tracked. trackingme is
 * true when the contact is the admin of a list this user belongs to.
 *
 * The row keeps the contact's phone number and the list's server id, and they are loaded back as
 * objects.
 */
public class ContactList {

    private long id;
    private Contact contact;
    private LocatorList list;
    private int tracked;
    private boolean trackingme;

    public ContactList() {
    }

    public static ContactList fromCursor(Cursor cursor) {
        ContactList contactList = new ContactList();
        contactList.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        contactList.contact = ContactRepository.findContactByPhone(cursor.getString(cursor.getColumnIndexOrThrow("contact_phone")));
        contactList.list = LocatorListRepository.findByIdList(cursor.getString(cursor.getColumnIndexOrThrow("list_id")));
        contactList.tracked = cursor.getInt(cursor.getColumnIndexOrThrow("tracked"));
        contactList.trackingme = cursor.getInt(cursor.getColumnIndexOrThrow("trackingme")) != 0;
        return contactList;
    }

    /**
     * Inserts the link, or updates its row when it was loaded or saved before.
     */
    public void save() {
        ContentValues values = new ContentValues();
        values.put("contact_phone", contact != null ? contact.getPhoneNumber() : null);
        values.put("list_id", list != null ? list.getIdLista() : null);
        values.put("tracked", tracked);
        values.put("trackingme", trackingme ? 1 : 0);
        id = DatabaseHelper.save("contact_list", id, values);
    }

    public void delete() {
        DatabaseHelper.delete("contact_list", id);
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public LocatorList getList() {
        return list;
    }

    public void setList(LocatorList list) {
        this.list = list;
    }

    public int getTracked() {
        return tracked;
    }

    public void setTracked(int tracked) {
        this.tracked = tracked;
    }

    public void setTrackingme(boolean trackingme) {
        this.trackingme = trackingme;
    }
}
