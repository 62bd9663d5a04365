/*
 * Runs the contact sync service against a content provider registered under the contacts authority
 * and checks the stored contacts it produces. The test puts rows into the provider's static map by
 * uri, and the service's queries are answered from that map. The test then waits on the main
 * looper for the new-contact broadcast before reading the repository.
 */
package com.veldato.controlmovil.geoposition.services;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.veldato.controlmovil.geoposition.TestSupport;
import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.repositories.ContactRepository;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncContactServiceTest {

    /** The address book: rows of column values, by content uri. */
    public static class AddressBook extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates sees rows the test adds; the test
         * clears it before use.
         */
        public static final Map<Uri, List<Map<String, Object>>> ROWS = new HashMap<>();
        /** Every cursor handed out, to check that the caller closed it. */
        public static final List<Cursor> OPENED = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection, and a column a row lacks becomes null, e.g.
            // the second phone row has no DISPLAY_NAME. Selection, arguments and sort order are
            // ignored, so every row under the uri is returned.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : ROWS.getOrDefault(uri, new ArrayList<>())) {
                cursor.addRow(Arrays.stream(projection).map(row::get).toArray());
            }
            OPENED.add(cursor);
            return cursor;
        }

        /**
         * Only query is used; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Takes alternating column names and values; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException.
     */
    public static void add(Uri uri, Object... columnsAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        AddressBook.ROWS.computeIfAbsent(uri, u -> new ArrayList<>()).add(row);
    }

    @Test
    public void importsThePhoneContactsAndTellsTheScreens() throws Exception {
        AddressBook.ROWS.clear();
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        add(Phone.CONTENT_URI, Phone.CONTACT_ID, 1L, Phone.DISPLAY_NAME, "Ana", Phone.NUMBER, "600 000 001",
                Phone.NORMALIZED_NUMBER, "+34600000001");
        add(Email.CONTENT_URI, Email.CONTACT_ID, 1L, Email.ADDRESS, "ana@example.com");
        add(Email.CONTENT_URI, Email.CONTACT_ID, 1L, Email.ADDRESS, "second@example.com");
        add(Phone.CONTENT_URI, Phone.CONTACT_ID, 2L, Phone.NUMBER, "600000002");
        // Already stored under the normalized number: after the sync it still counts once, takes
        // the name Ana and stays installed.
        Contact known = new Contact();
        known.setPhoneNumber("+34600000001");
        known.setName("Old");
        known.setInstalled(true);
        known.save();

        Robolectric.buildService(SyncContactService.class).create().startCommand(0, 1);
        // The broadcast may arrive after startCommand returns, so the test idles the main looper
        // until one is recorded, failing after ten seconds.
        TestSupport.waitUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());

        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(BroadcastFields.KEY_NEW_CONTACT, told.getAction());
        // Two contacts in all: the existing one updated rather than duplicated, plus contact 2.
        assertEquals(2, ContactRepository.getAll().size());
        Contact ana = ContactRepository.findContactByPhone("+34600000001");
        assertEquals("Ana", ana.getName());
        assertEquals("ana@example.com", ana.getEmail());
        assertTrue(ana.isInstalled());
        // Contact 2 has no normalized number, name or email, so it is stored under its raw number,
        // named by it, and given an empty email.
        Contact unnamed = ContactRepository.findContactByPhone("600000002");
        assertEquals("600000002", unnamed.getName());
        assertEquals("", unnamed.getEmail());
    }
}
