package com.veldato.controlmovil.geoposition.database.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veldato.controlmovil.geoposition.database.DatabaseHelper;

/**
 * A server list: idLista is the server's id and adminID the admin's phone number.
 */
public class LocatorList {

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
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (id > 0) {
            db.update("locator_list", values, "_id = ?", new String[]{String.valueOf(id)});
        } else {
            id = db.insert("locator_list", null, values);
        }
    }

    public void delete() {
        DatabaseHelper.getDatabase().delete("locator_list", "_id = ?", new String[]{String.valueOf(id)});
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
