/*
 * Maps a row of locator_list to an object and back: fromCursor reads all columns, save inserts or
 * updates by the stored id, and delete removes the row. Links and lookups go by idLista, the
 * server id. The local id only selects the row that save and delete touch.
 */
package com.veldato.controlmovil.geoposition.database.entities;

import android.content.ContentValues;
import android.database.Cursor;

import com.veldato.controlmovil.geoposition.database.DatabaseHelper;

/**
 * A server list: idLista is the server's id and adminID the admin's phone number.
 */
public class LocatorList {

    /**
     * 0 for a list that was never saved or loaded; delete then removes nothing and save inserts.
     */
    private long id;
    private String idLista;
    private String adminID;
    private String listName;
    private int active;

    public LocatorList() {
    }

    public static LocatorList fromCursor(Cursor cursor) {
        LocatorList list = new LocatorList();
        list.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        list.idLista = cursor.getString(cursor.getColumnIndexOrThrow("id_lista"));
        list.adminID = cursor.getString(cursor.getColumnIndexOrThrow("admin_id"));
        list.listName = cursor.getString(cursor.getColumnIndexOrThrow("list_name"));
        list.active = cursor.getInt(cursor.getColumnIndexOrThrow("active"));
        return list;
    }

    /**
     * Inserts the list, or updates its row when it was loaded or saved before.
     */
    public void save() {
        ContentValues values = new ContentValues();
        values.put("id_lista", idLista);
        values.put("admin_id", adminID);
        values.put("list_name", listName);
        values.put("active", active);
        // Keeps the new _id so that delete and later saves reach this row.
        id = DatabaseHelper.save("locator_list", id, values);
    }

    public void delete() {
        DatabaseHelper.delete("locator_list", id);
    }

    public String getIdLista() {
        return idLista;
    }

    public void setIdLista(String idLista) {
        this.idLista = idLista;
    }

    public String getAdminID() {
        return adminID;
    }

    public void setAdminID(String adminID) {
        this.adminID = adminID;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public void setActive(int active) {
        this.active = active;
    }
}
