/*
 * Opens the app's SQLite database through one shared helper and gives the entity classes insert,
 * update and delete by _id. init must run before getDatabase, save or delete, because they all go
 * through the static instance. init closes any earlier helper and builds a new one on the
 * application context. onCreate builds the five tables when the database file is first created.
 * Every table has an autoincrement _id that the entities keep in their id field, and save relies
 * on 0 meaning the row is not stored yet.
 */
package com.veldato.controlmovil.geoposition.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database. LocalizadorApp sets it up in onCreate; entities and repositories
 * reach it through getDatabase().
 *
 * Links (contact_list) and positions (info_contact) name their contact by phone number and their
 * list by the server's list id, because a list can be stored in more than one row.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "geoposition.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Set by init and null until then, so getDatabase called before init throws
     * NullPointerException.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static void init(Context context) {
        if (instance != null) {
            instance.close();
        }
        // The helper is built on the application context, so it holds no reference to the activity
        // or service that called init.
        instance = new DatabaseHelper(context.getApplicationContext());
    }

    public static SQLiteDatabase getDatabase() {
        // SQLiteOpenHelper caches the open database, so repeated calls return the same connection;
        // the first call creates the file and runs onCreate.
        return instance.getWritableDatabase();
    }

    /**
     * Inserts the values as a new row when id is 0, otherwise updates row id; returns the row id.
     */
    public static long save(String table, long id, ContentValues values) {
        // Any positive id is taken as an existing row, while 0 and negative ids fall through to
        // insert. For example, id 7 updates row 7 and returns 7, and id 0 inserts a row and
        // returns its new _id, or -1 when the insert fails.
        if (id > 0) {
            getDatabase().update(table, values, "_id = ?", new String[]{String.valueOf(id)});
            return id;
        }
        return getDatabase().insert(table, null, values);
    }

    /**
     * An id of 0 matches no row, because AUTOINCREMENT ids start at 1.
     */
    public static void delete(String table, long id) {
        getDatabase().delete(table, "_id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the file is created. Flags such as sync and installed are stored as 0/1
        // integers, and the link and position tables hold phone numbers and server list ids as
        // text rather than references to _id.
        db.execSQL("CREATE TABLE contact ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "phone_number TEXT, "
                + "name TEXT, "
                + "surname TEXT, "
                + "email TEXT, "
                + "image_url TEXT, "
                + "sync INTEGER NOT NULL DEFAULT 0, "
                + "installed INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE locator_list ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_lista TEXT, "
                + "admin_id TEXT, "
                + "list_name TEXT, "
                + "active INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE contact_list ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "contact_phone TEXT, "
                + "list_id TEXT, "
                + "tracked INTEGER NOT NULL DEFAULT 0, "
                + "trackingme INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE notification ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type INTEGER NOT NULL DEFAULT 0, "
                + "id_lista TEXT, "
                + "phone_number TEXT, "
                + "date INTEGER NOT NULL DEFAULT 0, "
                + "read INTEGER NOT NULL DEFAULT 0, "
                + "actions_active INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE info_contact ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "contact_phone TEXT, "
                + "latitude REAL NOT NULL DEFAULT 0, "
                + "longitude REAL NOT NULL DEFAULT 0, "
                + "accuracy REAL NOT NULL DEFAULT 0, "
                + "time_stamp INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
