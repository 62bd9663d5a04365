/*
 * Imports the phone's address book into the contact table. onStartCommand hands the work to an
 * AsyncTask. syncContacts first collects one email per address-book contact, then walks every
 * phone entry and creates or updates the Contact with that number. When the task ends,
 * onPostExecute runs on the main thread, sends the KEY_NEW_CONTACT broadcast and stops this start
 * request.
 */
package com.veldato.controlmovil.geoposition.services;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.repositories.ContactRepository;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;
import com.veldato.controlmovil.geoposition.utils.LogDev;

import java.util.HashMap;

/**
 * Copies the phone's contacts (name, number and email) into the local database, tells the screens
 * with the new_contact broadcast and stops.
 */
public class SyncContactService extends Service {

    private static final String TAG = "SyncContactService";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The contacts are read off the main thread; AsyncTask runs one sync after another.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // Runs on a background thread, reading the contacts provider and writing to
                // SQLite.
                return syncContacts();
            }

            @Override
            protected void onPostExecute(Integer result) {
                LogDev.d(TAG, "CONTACTS SYNCED: " + result);
                sendBroadcast(new Intent(BroadcastFields.KEY_NEW_CONTACT));
                // stopSelf with this startId stops the service only when no later start has
                // arrived, so an overlapping request keeps it running.
                stopSelf(startId);
            }
        }.execute();

        // If the process is killed during a sync, the system does not restart the service.
        return START_NOT_STICKY;
    }

    /**
     * Creates or updates one Contact row per phone number of the address book
     *
     * @return Phone numbers read
     */
    private int syncContacts() {
        // First email of each contact of the address book
        HashMap<Long, String> emails = new HashMap<>();
        // With no selection this reads every email row; when a contact has several addresses, the
        // first one the provider returns is kept.
        Cursor emailCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS},
                null, null, null);
        if (emailCursor != null) {
            while (emailCursor.moveToNext()) {
                long contactId = emailCursor.getLong(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
                String address = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                // containsKey keeps the first address for each contact id and skips later ones;
                // null addresses are skipped as well.
                if (address != null && !emails.containsKey(contactId)) {
                    emails.put(contactId, address);
                }
            }
            emailCursor.close();
        }

        int count = 0;
        // Each phone row is one number of one contact, so a contact with two numbers gives two
        // Contact rows with the same name.
        Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER},
                null, null, null);
        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {
                long contactId = phoneCursor.getLong(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String name = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                // The normalized form (+ and country code) is the one the sign-in gives, when the
                // address book knows it.
                String phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                // Falls back to the number as typed when the address book has no normalized form.
                if (phone == null || phone.equals("")) {
                    phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                // Rows with no number at all are skipped and not counted.
                if (phone == null || phone.equals("")) {
                    continue;
                }
                // An empty display name is replaced by the number, so the name-sorted lists still
                // show something.
                if (name == null || name.equals("")) {
                    name = phone;
                }
                // Contacts without an email get "" rather than null.
                String email = emails.containsKey(contactId) ? emails.get(contactId) : "";

                // An existing row keeps its surname, image URL and installed flag, and only name,
                // email and sync are overwritten; a new row starts with an empty surname and image
                // and installed set to false.
                Contact contact = ContactRepository.findContactByPhone(phone);
                if (contact == null) {
                    contact = new Contact();
                    contact.setPhoneNumber(phone);
                    contact.setSurname("");
                    contact.setImageUrl("");
                    contact.setInstalled(false);
                }
                contact.setName(name);
                contact.setEmail(email);
                contact.setSync(true);
                contact.save();
                // Counts every saved number, including a number already saved earlier in the same
                // run.
                count++;
            }
            phoneCursor.close();
        }
        return count;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
