/*
 * Handles incoming push messages for a logged-in user and turns each one into local data changes
 * plus user feedback. onMessageReceived reads the numeric pushtype and the JSON body, takes the
 * needed fields out of the body and sends them to one handler per type. The petition, contact and
 * quit handlers update Contact, LocatorList and ContactList records, store a Notification row,
 * show a system notification through Notificator and send a broadcast so that open screens can
 * refresh. The two socket handlers instead set the list's active value and then start
 * WebsocketService_ or send a channel-close broadcast.
 */
package com.veldato.controlmovil.geoposition.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.entities.ContactList;
import com.veldato.controlmovil.geoposition.database.entities.LocatorList;
import com.veldato.controlmovil.geoposition.database.entities.Notification;
import com.veldato.controlmovil.geoposition.database.repositories.ContactListRepository;
import com.veldato.controlmovil.geoposition.database.repositories.ContactRepository;
import com.veldato.controlmovil.geoposition.database.repositories.LocatorListRepository;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;
import com.veldato.controlmovil.geoposition.utils.LogDev;
import com.veldato.controlmovil.geoposition.utils.Notificator;
import com.veldato.controlmovil.geoposition.utils.PreferencesFields;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

	private static final String TAG = "MyGcmListenerService";

	// STATICS PUSH TYPE
	public static final int PUSH_NEW_CONTACT = 1;
	public static final int PUSH_NEW_PETITION = 2;
	public static final int PUSH_ACCEPT_PETITION = 3;
	public static final int PUSH_CANCEL_PETITION = 4;
	public static final int PUSH_REVOKE_PETITION = 5;
	public static final int PUSH_USER_QUIT = 6;
	public static final int PUSH_OPEN_SOCKET = 7;
	public static final int PUSH_CLOSE_SOCKET = 8;

	/**
	 * Called when message is received.
	 *
	 * @param from SenderID of the sender.
	 * @param data Data bundle containing message data as key/value pairs.
	 *             For Set of keys use data.keySet().
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// If no user is logged in, the message is dropped without being parsed.
		if (pref.getBoolean(PreferencesFields.KEY_USER_LOGGED, false)) {
			String body = data.getString("body", null);
			// A missing pushtype becomes -1, which no case matches; a value that is not a number
			// throws NumberFormatException, and the JSONException catch below does not handle it.
			int pushtype = Integer.parseInt(data.getString("pushtype", "-1"));
			try {
				JSONObject json = new JSONObject(body);

				// Each getString runs before its handler is called, so a missing key throws
				// JSONException and that handler never runs or writes anything.
				switch (pushtype) {
					case PUSH_NEW_CONTACT:
						newContact(json.getString("phonenumber"));
						break;
					case PUSH_NEW_PETITION:
						newPetition(json.getString("user"), json.getString("listId"),
								json.getString("listName"));
						break;
					case PUSH_ACCEPT_PETITION:
						acceptPetition(json.getString("user"), json.getString("listId"));
						break;
					case PUSH_CANCEL_PETITION:
						cancelPetition(json.getString("user"), json.getString("listId"));
						break;
					case PUSH_REVOKE_PETITION:
						revokePetition(json.getString("user"), json.getString("listId"));
						break;
					case PUSH_USER_QUIT:
						untrackUser(json.getString("user"), json.getString("listId"));
						break;
					case PUSH_OPEN_SOCKET:
						openSocket(json.getString("socket"), json.getString("listId"));
						break;
					case PUSH_CLOSE_SOCKET:
						closeSocket(json.getString("socket"), json.getString("listId"));
						break;
				}
				// This is logged after any matched handler has finished, and also for types that
				// matched no case.
				Log.d(TAG, "PUSH RECIBIDA " + pushtype);
			} catch (JSONException e) {
				Log.d(TAG, "Error al obtener json de push tipo: " + pushtype);
				e.printStackTrace();
			}
		}
	}

	private void openSocket(String channel, String listId) {
		LogDev.d(TAG, "CHANNEL: " + channel + " listID: " + listId);
		// The list must already exist on the device; the socket is only opened for lists this user
		// already knows.
		LocatorList list = LocatorListRepository.findByIdList(listId);
		if (list != null) {
			// 2 when the channel is the list itself, 1 otherwise
			if (listId.equals(channel)) list.setActive(2);
			else list.setActive(1);
			// The active value is saved before the service starts. For example, listId "A" with
			// channel "A" stores 2, and channel "B" stores 1.
			list.save();
			// Starting a service that is already running sends it one more start command, so each
			// push can hand over a new channelId.
			Intent socket = new Intent(getApplicationContext(), WebsocketService_.class);
			socket.putExtra("channelId", channel);
			startService(socket);
		} else {
			LogDev.d(TAG, "List not found, can't open channel in websocket");
		}

	}

	private void closeSocket(String channel, String listId) {
		LogDev.d(TAG, "CHANNEL: " + channel + " listID: " + listId);
		LocatorList list = LocatorListRepository.findByIdList(listId);
		// A list that is found goes back to 0; the broadcast below is sent even when no list
		// matches, so listeners still drop the channel.
		if (list != null) {
			list.setActive(0);
			list.save();
		}
		Intent intent = new Intent(BroadcastFields.KEY_CLOSE_CHANNEL_SOCKET);
		intent.putExtra(BroadcastFields.KEY_CLOSE_CHANNEL_EXTRA, channel);
		sendBroadcast(intent);
	}

	/**
	 * The sender's number, taken from the "user" field, is the contact, the list admin and the
	 * notification's phone number.
	 */
	private void newPetition(String phoneNumber, String listId, String listName) {

		// CREATE CONTACT
		Contact contact = ContactRepository.findContactByPhone(phoneNumber);

		if (contact == null) {
			// A contact that is not yet known is created with its phone number as its name, so the
			// username chosen below is never null for it.
			contact = new Contact();
			contact.setPhoneNumber(phoneNumber);
			contact.setName(phoneNumber);
			contact.setSurname("");
			contact.setEmail("");
			contact.setImageUrl("");
			contact.save();
		}

		// CREATE NOTIFICATION
		Notification notification = new Notification();
		notification.setType(PUSH_NEW_PETITION);
		notification.setDate(System.currentTimeMillis());
		notification.setIdLista(listId);
		notification.setPhoneNumber(phoneNumber);
		// Among the notifications this class writes, only the new-petition one has its actions
		// turned on, so the user can respond to it.
		notification.setActionsActive(true);
		notification.setRead(false);
		notification.save();

		// CREATE THE LIST
		LocatorList locatorList = LocatorListRepository.findByIdList(listId);
		if (locatorList == null) {
			locatorList = new LocatorList();
			locatorList.setIdLista(listId);
		}
		// An existing list with this id is reset to inactive, and its name and admin are
		// overwritten from this push.
		locatorList.setActive(0);
		locatorList.setListName(listName);
		locatorList.setAdminID(phoneNumber);
		locatorList.save();

		// ADD CONTACT TO LIST
		ContactList contactList = ContactListRepository.findByContactList(contact, locatorList);
		if (contactList == null) {
			contactList = new ContactList();
			contactList.setList(locatorList);
			contactList.setContact(contact);
		}
		// The link starts at tracked 1; acceptPetition later moves it to 2. An existing link is
		// reused, so a repeated petition doesn't add a duplicate.
		contactList.setTracked(1);
		contactList.setTrackingme(false);
		contactList.save();

		// CREATE BROADCAST
		String title = String.format(getString(R.string.list_new_petition),
				getString(R.string.app_name));
		String message;

		String username;
		// A stored contact with a null name falls back to its phone number in the message.
		if (contact.getName() != null) username = contact.getName();
		else username = contact.getPhoneNumber();

		message = String.format(getString(R.string.list_new_petition_description), username);

		Notificator.sendNotification(this, title, message, PUSH_NEW_PETITION);

		Intent intent = new Intent();
		intent.setAction(BroadcastFields.KEY_NEW_PETITION);
		sendBroadcast(intent);
	}

	private void acceptPetition(String phoneNumber, String listId) {

		Contact contact = ContactRepository.findContactByPhone(phoneNumber);
		LocatorList locatorList = LocatorListRepository.findByIdList(listId);

		// If the contact, the list or the link between them is missing, the push changes nothing
		// and shows nothing.
		if (contact != null && locatorList != null) {

			ContactList contactList = ContactListRepository.findByContactList(contact, locatorList);

			if (contactList != null) {
				// Tracked goes from 1, set by newPetition, to 2.
				contactList.setTracked(2);
				contactList.save();

				Notification notification = new Notification();
				notification.setType(PUSH_ACCEPT_PETITION);
				notification.setIdLista(listId);
				notification.setDate(System.currentTimeMillis());
				notification.setPhoneNumber(phoneNumber);
				notification.setRead(false);
				notification.setActionsActive(false);
				notification.save();

				String title = String.format(getString(R.string.list_accept_petition),
						getString(R.string.app_name));
				String message;

				String username;
				if (contact.getName() != null) username = contact.getName();
				else username = contact.getPhoneNumber();

				message = String.format(getString(R.string.list_accept_petition_description), username);

				Notificator.sendNotification(this, title, message, PUSH_ACCEPT_PETITION);

				Intent intent = new Intent();
				intent.setAction(BroadcastFields.KEY_ACCEPT_PETITION);
				sendBroadcast(intent);
			}
		}
	}

	private void cancelPetition(String phoneNumber, String listId) {

		Contact contact = ContactRepository.findContactByPhone(phoneNumber);
		LocatorList locatorList = LocatorListRepository.findByIdList(listId);

		if (contact != null && locatorList != null) {

			ContactList contactList = ContactListRepository.findByContactList(contact, locatorList);

			if (contactList != null) {

				// Only the contact-list link is deleted; the contact and the list stay in place.
				contactList.delete();

				Notification notification = new Notification();
				notification.setType(PUSH_CANCEL_PETITION);
				notification.setIdLista(listId);
				notification.setDate(System.currentTimeMillis());
				notification.setPhoneNumber(phoneNumber);
				notification.setRead(false);
				notification.setActionsActive(false);
				notification.save();

				String title = String.format(getString(R.string.list_cancel_petition),
						getString(R.string.app_name));
				String message;

				String username;
				if (contact.getName() != null) username = contact.getName();
				else username = contact.getPhoneNumber();

				message = String.format(getString(R.string.list_cancel_petition_description), username);

				Notificator.sendNotification(this, title, message, PUSH_CANCEL_PETITION);

				Intent intent = new Intent();
				intent.setAction(BroadcastFields.KEY_CANCEL_PETITION);
				sendBroadcast(intent);
			}
		}
	}

	private void revokePetition(String phoneNumber, String listId) {

		Contact contact = ContactRepository.findContactByPhone(phoneNumber);
		LocatorList locatorList = LocatorListRepository.findByIdList(listId);

		if (contact != null && locatorList != null) {

			ContactList contactList = ContactListRepository.findByContactList(contact, locatorList);

			if (contactList != null) {

				// Same steps as cancelPetition, except that the broadcast below also carries the
				// display name.
				contactList.delete();

				Notification notification = new Notification();
				notification.setType(PUSH_REVOKE_PETITION);
				notification.setIdLista(listId);
				notification.setDate(System.currentTimeMillis());
				notification.setPhoneNumber(phoneNumber);
				notification.setRead(false);
				notification.setActionsActive(false);
				notification.save();

				String title = String.format(getString(R.string.list_revoke_petition),
						getString(R.string.app_name));
				String message;

				String username;
				if (contact.getName() != null) username = contact.getName();
				else username = contact.getPhoneNumber();

				message = String.format(getString(R.string.list_revoke_petition_description), username);

				Notificator.sendNotification(this, title, message, PUSH_REVOKE_PETITION);

				Intent intent = new Intent();
				intent.setAction(BroadcastFields.KEY_REVOKE_PETITION);
				// Receivers get the name as it appears in the notification, either the contact
				// name or the phone number.
				intent.putExtra(BroadcastFields.KEY_REVOKE_PETITION_USERNAME, username);
				sendBroadcast(intent);
			}
		}
	}

	private void untrackUser(String phoneNumber, String listId) {

		Contact contact = ContactRepository.findContactByPhone(phoneNumber);
		LocatorList locatorList = LocatorListRepository.findByIdList(listId);

		if (contact != null && locatorList != null) {

			ContactList contactList = ContactListRepository.findByContactList(contact, locatorList);

			if (contactList != null) {

				// The notification and broadcast below happen only when a link existed.
				contactList.delete();

				Notification notification = new Notification();
				notification.setType(PUSH_USER_QUIT);
				notification.setIdLista(listId);
				notification.setDate(System.currentTimeMillis());
				notification.setPhoneNumber(phoneNumber);
				notification.setRead(false);
				notification.setActionsActive(false);
				notification.save();

				String title = String.format(getString(R.string.list_quit),
						getString(R.string.app_name));
				String message;

				String username;
				if (contact.getName() != null) username = contact.getName();
				else username = contact.getPhoneNumber();

				message = String.format(getString(R.string.list_quit_description), username);

				Notificator.sendNotification(this, title, message, PUSH_USER_QUIT);

				Intent intent = new Intent();
				intent.setAction(BroadcastFields.KEY_USER_QUIT);
				sendBroadcast(intent);
			}
			// The list is deleted whenever both the contact and the list were found, even if they
			// had no link.
			locatorList.delete();
		}
	}

	private void newContact(String phone) {

		Contact contact = ContactRepository.findContactByPhone(phone);

		// A new contact is marked for sync; an existing one keeps its own fields apart from the
		// installed flag set next.
		if (contact == null) {
			contact = new Contact();
			contact.setPhoneNumber(phone);
			contact.setName(phone);
			contact.setSurname("");
			contact.setEmail("");
			contact.setImageUrl("");
			contact.setSync(true);
		}
		// Installed is set to true whether the contact is new or already known, and then saved.
		contact.setInstalled(true);
		contact.save();

		Notification notification = new Notification();
		notification.setType(PUSH_NEW_CONTACT);
		// A new-contact notification is not tied to any list, so its list id is empty.
		notification.setIdLista("");
		notification.setDate(System.currentTimeMillis());
		notification.setPhoneNumber(phone);
		notification.setRead(false);
		notification.setActionsActive(false);
		notification.save();

		String title = String.format(getString(R.string.commons_new_contact),
				getString(R.string.app_name));
		String message;

		String username;
		if (contact.getName() != null) username = contact.getName();
		else username = contact.getPhoneNumber();

		// This message takes two values, the username and the app name, while the other handlers
		// pass only the username.
		message = String.format(getString(R.string.commons_new_contact_description), username,
				getString(R.string.app_name));

		Notificator.sendNotification(this, title, message, PUSH_NEW_CONTACT);

		Intent intent = new Intent();
		intent.setAction(BroadcastFields.KEY_NEW_CONTACT);
		sendBroadcast(intent);
	}
}
