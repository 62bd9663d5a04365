/*
 * Shows stored notifications in a RecyclerView split into a pending-request section and a history
 * section, and lets the user accept or decline list petitions. Setup calls
 * NotificationRepository.setAllRead and Notificator.cancelDefaultNotifications, then wraps a
 * NotificationAdapter in a SimpleSectionedRecyclerViewAdapter; refreshNotificationAdapterItems
 * rebuilds the shared list and the section headers from the repository. Accept and decline post to
 * the same web service with a boolean flag, and on a 201 reply update the local ContactList and
 * notification before refreshing. Broadcasts about petitions, contacts or a user quitting trigger
 * the same refresh, and back or home either finish or also open MainActivity.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.entities.ContactList;
import com.veldato.controlmovil.geoposition.database.entities.LocatorList;
import com.veldato.controlmovil.geoposition.database.entities.Notification;
import com.veldato.controlmovil.geoposition.database.repositories.ContactListRepository;
import com.veldato.controlmovil.geoposition.database.repositories.ContactRepository;
import com.veldato.controlmovil.geoposition.database.repositories.LocatorListRepository;
import com.veldato.controlmovil.geoposition.database.repositories.NotificationRepository;
import com.veldato.controlmovil.geoposition.ui.adapter.NotificationAdapter;
import com.veldato.controlmovil.geoposition.ui.adapter.SimpleSectionedRecyclerViewAdapter;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;
import com.veldato.controlmovil.geoposition.utils.LogDev;
import com.veldato.controlmovil.geoposition.utils.Notificator;
import com.veldato.controlmovil.geoposition.utils.PreferencesFields;
import com.veldato.controlmovil.geoposition.utils.UtilsMethods;
import com.veldato.controlmovil.geoposition.webservices.WSList;
import com.veldato.controlmovil.geoposition.webservices.WSUtils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_notification)
public class NotificationActivity extends AppCompatActivity implements NotificationAdapter.NotificationActionListener {
    private static final String TAG = "NotificationsActivity";

    @ViewById RecyclerView rv_notifications;
    @ViewById RelativeLayout loading, parent_view;
    @ViewById TextView loading_text;

    @ViewById Toolbar toolbar;
    @ViewById TextView tv_empty_notifications, tv_toolbar_title;

    // Global Variable
    private NotificationAdapter notificationAdapter;
    private Context context;
    /**
     * Backing list handed to notificationAdapter; it is cleared and refilled in place, never
     * replaced, because the adapter keeps this reference.
     */
    private ArrayList<Notification> lNotification;
    private String userId;
    /**
     * Stays -1 only when the intent has no extras; if extras exist without a "notification" key,
     * getInt returns 0, so any extras bundle makes exitNotification also start MainActivity.
     */
    private int notificationTypeExtra = -1;

    /**
     * Wraps notificationAdapter and inserts section header rows at positions of the underlying
     * list.
     */
    private SimpleSectionedRecyclerViewAdapter mSectionedAdapter;
    private List<SimpleSectionedRecyclerViewAdapter.Section> sections;

    // ********************************************************************************* App Flow
    @AfterViews
    void afterViews() {
        context = this;

        // Preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored phone number is sent as the user id with every petition reply; it is an empty
        // string if nothing was stored.
        userId = preferences.getString(PreferencesFields.KEY_USER_PHONE, "");

        setupActionBar();
        setupViews();

        Notificator.cancelDefaultNotifications(context);
        // Read after setupViews, so the list is already loaded; the value only affects how the
        // screen exits.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            notificationTypeExtra = extras.getInt("notification");
        }
    }

    /**
     * Setup Activity views
     */
    private void setupViews() {

        // Runs before setupAdapter so the first load from the repository happens after this call.
        NotificationRepository.setAllRead();
        setupAdapter();

        // The same overlay and text serve both accept and decline requests while they are in
        // flight.
        loading_text.setText(getString(R.string.commons_send_answer));
    }

    /**
     * Setting activity Actionbar
     */
    private void setupActionBar() {

        // Toolbar actions
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle("");
        }

        tv_toolbar_title.setText(getString(R.string.commons_notifications));
    }

    /**
     * Populate the adapter with all data and listener
     */
    private void setupAdapter() {

        // Recycler actions
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        // Both lists are created once here; later refreshes reuse them.
        lNotification = new ArrayList<>();
        sections = new ArrayList<>();

        rv_notifications.setLayoutManager(mLayoutManager);

        notificationAdapter = new NotificationAdapter(context, lNotification);
        notificationAdapter.setNotificationActionListener(this);

        // Header rows are laid out from R.layout.view_item_list_section with the title written
        // into R.id.section_text.
        mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(context, R.layout.view_item_list_section, R.id.section_text, notificationAdapter);
        rv_notifications.setAdapter(mSectionedAdapter);

        refreshNotificationAdapterItems();
    }

    /**
     * @brief Populate all notifications object from database
     */
    private void refreshNotificationAdapterItems () {
        // Rebuilds everything from the repository. Example: 3 pending and 10 other notifications
        // give headers at position 0 (pending) and 3 (history), pending rows 0 to 2 and history
        // from 3. With no pending ones only the history header is added, at 0.
        lNotification.clear();
        sections.clear();

        ArrayList<Notification> pendingList = new ArrayList<>();
        ArrayList<Notification> unactiveList = new ArrayList<>();

        // The true flag selects the pending entries and false the rest; the two results are kept
        // apart so their sizes can place the headers.
        pendingList.addAll(NotificationRepository.getLast50(true));
        unactiveList.addAll(NotificationRepository.getLast50(false));

        if(pendingList.size() > 0)
            sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0, getString(R.string.notifications_pending_request)));

        // The history header is added even when both lists are empty, and then the empty-state
        // text is shown instead.
        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(pendingList.size(), getString(R.string.notifications_history)));

        // A correctly sized array makes toArray fill it rather than allocate a new one.
        SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
        mSectionedAdapter.setSections(sections.toArray(dummy));
        mSectionedAdapter.notifyDataSetChanged();

        // Pending entries must come first, since the section positions above assume that order.
        lNotification.addAll(pendingList);
        lNotification.addAll(unactiveList);
        notificationAdapter.notifyDataSetChanged();

        if (lNotification.size() == 0)
            tv_empty_notifications.setVisibility(View.VISIBLE);
        else
            tv_empty_notifications.setVisibility(View.GONE);
    }

    // ********************************************************************** Click event listeners

    @Override
    public void onBackPressed() {
        exitNotification();
    }

    @OptionsItem(android.R.id.home)
    void homeSelected() {
        exitNotification();
    }

    /**
     * Return to Main Activity or finish itself depending of the call
     */
    private void exitNotification() {
        // Both branches finish; only a screen opened with extras starts MainActivity in a new
        // task.
        if (notificationTypeExtra == -1) {
            finish();
        } else {
            finish();

            MainActivity_
                    .intent(context)
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .start();
        }
    }

    /**
     * User click the accpeted list option
     */
    @Override
    public void onAcceptPetition(final Notification notification) {
        LogDev.d(TAG, "Clicked Accept petition");

        // The overlay stays visible until one of the three callbacks below hides it.
        loading.setVisibility(View.VISIBLE);
        // Sends accept=true for the notification's list id on behalf of this user.
        WSList.postPetitionAccept(context, notification.getIdLista(), userId, true, new WSUtils.VolleyCallbackListener() {
            @Override
            public void onDefaultError() {
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onCodeManageError(int errorCode) {
                loading.setVisibility(View.GONE);

                UtilsMethods.showMessage(context, getString(R.string.commons_error_internal_Server), parent_view);
                LogDev.d(TAG, "POST ACCEPT PETITION WS ERROR CODE: " + errorCode);
            }

            @Override
            public void onSuccess(JSONObject response) {
                loading.setVisibility(View.GONE);

                // Stays -1 when the reply lacks the code field, which falls to the default branch
                // and shows no message.
                int ws_code = -1;
                try {
                    ws_code = response.getInt(WSUtils.RESPONSE_CODE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                switch (ws_code) {
                    case 201:
                        LogDev.d(TAG, "POST ACCEPT PETITION WS SEND SUCCESFULL");

                        // Looks up the stored link between the sender's contact and the list; if
                        // none is found, tracking is not set but the notification is still
                        // updated.
                        LocatorList locatorList = LocatorListRepository.findByIdList(notification.getIdLista());
                        Contact contact = ContactRepository.findContactByPhone(notification.getPhoneNumber());
                        ContactList contactList = ContactListRepository.findByContactList(contact, locatorList);

                        if (contactList != null) {
                            contactList.setTrackingme(true);
                            contactList.save();
                        }
                        // Cleared and saved before the refresh so the reloaded lists reflect the
                        // answered petition.
                        notification.setActionsActive(false);
                        notification.save();

                        refreshNotificationAdapterItems();

                        UtilsMethods.showMessage(context, getString(R.string.list_acepted_petition),
                                parent_view);
                        break;
                    // The server signals a missing list with 204; nothing local is changed.
                    case 204:
                        LogDev.d(TAG, getString(R.string.commons_error_list_nofound));
                        UtilsMethods.showMessage(context, getString(R.string.commons_error_list_nofound),
                                parent_view);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * User declines a petition
     */
    @Override
    public void onCancelPetition(final Notification notification) {
        LogDev.d(TAG, "Clicked Cancel petition");

        loading.setVisibility(View.VISIBLE);
        // Same endpoint as accepting, with false to decline.
        WSList.postPetitionAccept(context, notification.getIdLista(), userId, false, new WSUtils.VolleyCallbackListener() {
            @Override
            public void onDefaultError() {
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onCodeManageError(int errorCode) {
                loading.setVisibility(View.GONE);

                UtilsMethods.showMessage(context, getString(R.string.commons_error_internal_Server), parent_view);
                LogDev.d(TAG, "POST CANCEL PETITION WS ERROR CODE: " + errorCode);
            }

            @Override
            public void onSuccess(JSONObject response) {
                loading.setVisibility(View.GONE);

                int ws_code = -1;
                try {
                    ws_code = response.getInt(WSUtils.RESPONSE_CODE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                switch (ws_code) {
                    case 201:
                        LogDev.d(TAG, "POST CANCEL PETITION WS SEND SUCCESFULL");

                        LocatorList locatorList = LocatorListRepository.findByIdList(notification.getIdLista());
                        Contact contact = ContactRepository.findContactByPhone(notification.getPhoneNumber());
                        ContactList contactList = ContactListRepository.findByContactList(contact, locatorList);

                        // Declining removes the local contact-list link rather than flagging it as
                        // in onAcceptPetition.
                        if (contactList != null) {
                            contactList.delete();
                        }

                        notification.setActionsActive(false);
                        notification.save();

                        refreshNotificationAdapterItems();

                        UtilsMethods.showMessage(context, getString(R.string.list_canceled_petititon),
                                parent_view);
                        break;
                    case 204:
                        LogDev.d(TAG, getString(R.string.commons_error_list_nofound));
                        UtilsMethods.showMessage(context, getString(R.string.commons_error_list_nofound),
                                parent_view);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * User click UNTRACK option to a contact
     */
    @Override
    public void onUntrackContact(Notification notification) {

    }

    // ********************************************************************************* Listeners

    /**
     * Receives petition and contact broadcasts, and updates notifications
     */
    @Receiver(actions = {BroadcastFields.KEY_ACCEPT_PETITION,
            BroadcastFields.KEY_CANCEL_PETITION,
            BroadcastFields.KEY_REVOKE_PETITION,
            BroadcastFields.KEY_NEW_PETITION,
            BroadcastFields.KEY_NEW_CONTACT,
            BroadcastFields.KEY_USER_QUIT})
    public void updateNotfications () {
        // The intent is not inspected; any of the six actions reloads both sections from the
        // repository.
        refreshNotificationAdapterItems();
    }

}
