package com.veldato.controlmovil.geoposition.database.repositories;

import android.database.Cursor;

import com.veldato.controlmovil.geoposition.database.DatabaseHelper;
import com.veldato.controlmovil.geoposition.database.entities.LocatorList;

/**
 * List queries. Where a list is stored in more than one row, the newest row is returned.
 */
public class LocatorListRepository {

    /**
     * The list with that server id, or null.
     */
    public static LocatorList findByIdList(String idList) {
        if (idList == null) {
            return null;
        }
        return findFirst("id_lista = ?", idList);
    }

    /**
     * The list administered by that phone number, or null.
     */
    public static LocatorList findByAdminId(String adminId) {
        if (adminId == null) {
            return null;
        }
        return findFirst("admin_id = ?", adminId);
    }

    private static LocatorList findFirst(String selection, String value) {
        Cursor cursor = DatabaseHelper.getDatabase().query("locator_list", null, selection,
                new String[]{value}, null, null, "_id DESC", "1");
        try {
            return cursor.moveToFirst() ? LocatorList.fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
