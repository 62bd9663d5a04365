/*
 * Shows the phone's contacts in a sectioned list and lets the user invite a contact, request to
 * locate a contact, stop locating a contact, or open a live map of a contact.
 * refreshContactAdapterItems reads the contacts from the repositories and refills the lContacts
 * list, which ContactsAdapter is built on; it also rebuilds the section headers in the wrapping
 * sectioned adapter. That rebuild runs on start-up, on broadcasts and when a search is cleared.
 * The adapter reports row actions back through the listener interfaces. Those handlers call
 * WSList; their callbacks update the ContactList rows for adminList and then rebuild the list.
 * MainActivity reports search and subscription-check results back through MainActivityListener.
 */
package com.veldato.controlmovil.geoposition.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldato.controlmovil.geoposition.LocalizadorApp;
import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.entities.ContactList;
import com.veldato.controlmovil.geoposition.database.entities.LocatorList;
import com.veldato.controlmovil.geoposition.database.repositories.ContactListRepository;
import com.veldato.controlmovil.geoposition.database.repositories.ContactRepository;
import com.veldato.controlmovil.geoposition.database.repositories.LocatorListRepository;
import com.veldato.controlmovil.geoposition.ui.activities.MainActivity;
import com.veldato.controlmovil.geoposition.ui.activities.SubscriptionActivity_;
import com.veldato.controlmovil.geoposition.ui.adapter.ContactsAdapter;
import com.veldato.controlmovil.geoposition.ui.adapter.SimpleSectionedRecyclerViewAdapter;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;
import com.veldato.controlmovil.geoposition.utils.LocationUtils;
import com.veldato.controlmovil.geoposition.utils.LogDev;
import com.veldato.controlmovil.geoposition.utils.PreferencesFields;
import com.veldato.controlmovil.geoposition.utils.UtilsMethods;
import com.veldato.controlmovil.geoposition.webservices.WSList;
import com.veldato.controlmovil.geoposition.webservices.WSUtils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.fragment_contacts)
public class ContactsFragment extends Fragment implements ContactsAdapter.ContactWithLocatorActionListener, ContactsAdapter.ContactWithoutLocatorActionListener, MainActivity.MainActivityListener {

    /**
     * Log tag used by both LogDev and Log calls in this fragment.
     */
    private static final String TAG = "ContactsFragment";

    /**
     * The hosting activity, captured in afterViews and used for dialogs, repositories' callers,
     * web calls and messages.
     */
    private Context context;
    private SharedPreferences preferences;

    /**
     * Wraps contactAdapter and inserts header rows at the positions given by the sections list.
     */
    private SimpleSectionedRecyclerViewAdapter mSectionedAdapter;
    private ContactsAdapter contactAdapter;

    /**
     * Header positions are indexes into lContacts, so this list must be rebuilt each time
     * lContacts is refilled.
     */
    private List<SimpleSectionedRecyclerViewAdapter.Section> sections;

    /**
     * Refilled in place by both refresh methods; never reassigned after setupAdapter, so the
     * instance given to ContactsAdapter and to MainActivity stays the one being updated.
     */
    private ArrayList<Contact> lContacts;
    /**
     * The user's phone number from preferences, used as the admin id to look up adminList; empty
     * string if the preference is unset.
     */
    private String userId;
    /**
     * The list this user administers; every web call passes its getIdLista() and every ContactList
     * lookup or insert is scoped to it.
     */
    private LocatorList adminList;

    /**
     * Counts subscription re-checks for the open-map flow; incremented only by
     * onCheckSubscriptionRetry and reset to 0 on resume, start-up and any final outcome of
     * postSocketOpen.
     */
    private int checkSubscriptionRetries;
    /**
     * Contact whose map request hit a 402 error, kept so onCheckSubscriptionSuccess can repeat the
     * request; null when no retry is pending.
     */
    private Contact temporalContact;

    @ViewById
    RecyclerView rv_contacts;

    @ViewById
    RelativeLayout loading;

    @ViewById
    TextView loading_text;

    @ViewById
    RelativeLayout parent_view;

    @ViewById
    TextView tv_empty_contacts;

    public ContactsFragment() {
    }

    /**
     * Any of these five broadcasts triggers a full rebuild of the list from the database, dropping
     * any active search filter.
     */
    @Receiver(actions = {BroadcastFields.KEY_UPDATE_IMAGE_CONTACTS, BroadcastFields.KEY_NEW_CONTACT, BroadcastFields.KEY_ACCEPT_PETITION, BroadcastFields.KEY_CANCEL_PETITION, BroadcastFields.KEY_REVOKE_PETITION})
    public void updateContacts() {
        refreshContactAdapterItems();
        LogDev.d(TAG,"RECEIVE REFRESH CONTACTS");
    }

    /**
     * Runs once the views are bound. The order matters: context, preferences and adminList must be
     * set before setupAdapter, because the adapter and the first refresh use them.
     */
    @AfterViews
    public void afterViews() {
        // Cast to MainActivity below assumes this fragment is only hosted by MainActivity;
        // registering as its listener routes search and subscription callbacks here.
        context = getActivity();
        ((MainActivity)getActivity()).showSearchView(true);
        ((MainActivity)getActivity()).setMainActivityListener(this);
        checkSubscriptionRetries = 0;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        userId = preferences.getString(PreferencesFields.KEY_USER_PHONE, "");
        // Load the admin list before setupAdapter so ContactsAdapter and the repository queries
        // receive it.
        adminList = LocatorListRepository.findByAdminId(userId);
        loading_text.setText(getString(R.string.commons_send_request));
        // setupAdapter creates lContacts, so the following call hands the activity the populated
        // list rather than null.
        setupAdapter();
        ((MainActivity)getActivity()).setlContactsOrderByFragment(lContacts);
        // Contact images are loaded through the activity only when the shared cache is empty, so
        // returning to this fragment does not reload them.
        if(LocalizadorApp.contactsImages.size() ==0) {
            ((MainActivity)getActivity()).loadContactsImages();
            LogDev.d(TAG, "LOADED IMAGE CONTACTS");
        }
    }


    /**
     * Resetting the retry counter here means each visit to the fragment gets a fresh set of three
     * subscription re-checks.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkSubscriptionRetries=0;
        ((MainActivity)getActivity()).closeSoftKeyboard();
    }

    /**
     * Builds the adapter chain once: ContactsAdapter over lContacts, wrapped by the sectioned
     * adapter that draws headers from view_item_list_section. It then fills it and registers this
     * fragment for row actions.
     */
    private void setupAdapter() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        lContacts = new ArrayList<>();
        sections = new ArrayList<>();

        rv_contacts.setLayoutManager(mLayoutManager);

        contactAdapter = new ContactsAdapter(context, lContacts, adminList);
        mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(context, R.layout.view_item_list_section, R.id.section_text, contactAdapter);

        rv_contacts.setAdapter(mSectionedAdapter);
        // Filling happens after setAdapter so the notify calls inside the refresh reach an
        // attached RecyclerView.
        refreshContactAdapterItems();
        contactAdapter.setContactWithLocatorActionListener(this);
        contactAdapter.setContactWithoutLocatorActionListener(this);
    }

    /**
     * Skips work when the fragment is detached, since getString and the views need an attached
     * activity; broadcasts can arrive at that time.
     */
    private void refreshContactAdapterItems() {
        if(isAdded()) {

            lContacts.clear();
            sections.clear();

            // Rows with a locator are ordered: repository results for value 2, then for value 1,
            // then every other contact with a locator. The same values 2 and 1 are what getTracked
            // and setTracked use elsewhere in this class.
            ArrayList<Contact> withLocator = new ArrayList<>();
            withLocator.addAll(ContactRepository.getAllWithLocator(2, adminList));
            withLocator.addAll(ContactRepository.getAllWithLocator(1, adminList));
            ArrayList<Contact> withLocatorNotInvited = new ArrayList<>();
            withLocatorNotInvited.addAll(ContactRepository.getAllWithLocator());
            // removeAll uses Contact.equals to drop contacts already taken by the two scoped
            // queries, so no contact appears twice in the first group.
            withLocatorNotInvited.removeAll(withLocator);
            withLocator.addAll(withLocatorNotInvited);
            ArrayList<Contact> withoutLocator = new ArrayList<>();
            withoutLocator.addAll(ContactRepository.getAllWithoutLocator());

            // The first header is added only when the first group has rows. With 3 contacts with a
            // locator and 5 without, headers sit at positions 0 and 3; with none with a locator,
            // the only header is at 0.
            if (withLocator.size() > 0) {
                sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0, String.format(getString(R.string.contacts_with_locator), getString(R.string.app_name))));
            }
            // This header is added even when withoutLocator is empty, so it then trails the last
            // row.
            sections.add(new SimpleSectionedRecyclerViewAdapter.Section(withLocator.size(), String.format(getString(R.string.contacts_without_locator), getString(R.string.app_name))));

            // toArray needs a typed array to return Section[]; sizing it to the list avoids a
            // second allocation.
            SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
            mSectionedAdapter.setSections(sections.toArray(dummy));
            mSectionedAdapter.notifyDataSetChanged();

            // Items are added in the same order the headers assume: the first group, then the
            // contacts without a locator.
            lContacts.addAll(withLocator);
            lContacts.addAll(withoutLocator);

            contactAdapter.notifyDataSetChanged();

            // With no contacts at all, the loading overlay is reused with a loading message
            // together with the empty text. Otherwise the overlay text is reset to the default
            // request text and both are hidden.
            if (lContacts.size()==0) {
                loading_text.setText(getString(R.string.contacts_loading_message));
                loading.setVisibility(View.VISIBLE);
                tv_empty_contacts.setVisibility(View.VISIBLE);
            } else {
                loading_text.setText(getString(R.string.commons_send_request));
                loading.setVisibility(View.GONE);
                tv_empty_contacts.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Replaces the grouped view with a single "matches" header at 0 over the results of a
     * name-or-phone search. It does not touch the loading overlay.
     */
    private void refreshContactAdapterItemsBySearch(String searchedContact) {
        if(isAdded()) {

            lContacts.clear();
            sections.clear();

            ArrayList<Contact> withLocator = new ArrayList<>();
            withLocator.addAll(ContactRepository.findByContainsNamePhone(searchedContact));

            sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0, getString(R.string.commons_match_query)));

            SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
            mSectionedAdapter.setSections(sections.toArray(dummy));
            mSectionedAdapter.notifyDataSetChanged();

            lContacts.addAll(withLocator);


            contactAdapter.notifyDataSetChanged();

            if (lContacts.size()==0) {
                tv_empty_contacts.setVisibility(View.VISIBLE);
            } else {
                tv_empty_contacts.setVisibility(View.GONE);
            }
        }

    }


    @Override
    public void onInviteToFindMyChildren(Contact contact) {
        showEmailOrSmsInvitationDialog(contact);
    }

    /**
     * Offers three choices: share through any app, send an SMS to this contact, or dismiss.
     */
    private void showEmailOrSmsInvitationDialog(final Contact contact) {

        // The phone number is shown when the contact has no name or an empty one.
        String contactName=contact.getPhoneNumber();
        if(contact.getName()!=null && !contact.getName().equals("")){
            contactName=contact.getName();
        }

        new AlertDialog.Builder(context)
                .setTitle(String.format(getString(R.string.contacts_dialog_invitation), contactName, getString(R.string.app_name)))
                .setMessage(String.format(getString(R.string.contacts_dialog_invitation_description), contactName, getString(R.string.app_name)))
                .setPositiveButton(getString(R.string.commons_share), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        inviteWithSocialNetworks();
                        dialog.cancel();
                    }

                })
                .setNegativeButton(getString(R.string.commons_send_sms), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        inviteWithSms(contact);
                        dialog.cancel();
                    }
                })
                .setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                })
                .setIcon(ContextCompat.getDrawable(context,R.drawable.ic_launcher))
                .show();
    }

    /**
     * Opens the SMS app addressed to the contact through an smsto: URI and pre-fills the message
     * body with the shared invitation text; nothing is sent without the user.
     */
    private void inviteWithSms(Contact contact) {
        String number = contact.getPhoneNumber();  // The number on which you want to send SMS
        Uri uri = Uri.parse("smsto:" + number);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);

        // The same description string as the share invitation, formatted with the app name and app
        // URL.
        String smsBody = String.format(getString(R.string.commons_share_description),getString(R.string.app_name),getString(R.string.app_url));
        smsIntent.putExtra("sms_body", smsBody);
        startActivity(smsIntent);

    }

    /**
     * Sends a plain-text ACTION_SEND through a chooser, so the user picks the app; no contact is
     * addressed.
     */
    private void inviteWithSocialNetworks() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.commons_share_title), getString(R.string.app_name)));
        shareIntent.putExtra(Intent.EXTRA_TEXT,String.format(getString(R.string.commons_share_description),getString(R.string.app_name),getString(R.string.app_url)));
        startActivity(Intent.createChooser(shareIntent, String.format(getString(R.string.commons_share_title_2), getString(R.string.app_name))));
    }


    @Override
    public void onUntrackContact(final Contact contact) {

        String contactName=contact.getPhoneNumber();
        if(contact.getName()!=null && !contact.getName().equals("")){
            contactName=contact.getName();
        }

        new AlertDialog.Builder(context)
                .setTitle(String.format(getString(R.string.contacts_dialog_untrack), contactName))
                .setMessage(String.format(getString(R.string.contact_dialog_untrack_description), contactName))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        untrackContackWS(contact);

                        dialog.cancel();
                    }

                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                })
                .setIcon(ContextCompat.getDrawable(context,R.drawable.ic_launcher))
                .show();

    }

    /**
     * Calls postQuitUser for this contact on adminList while showing the overlay. Only a 201
     * response removes the local ContactList row and refreshes the list.
     */
    private void untrackContackWS(final Contact contact) {

        loading.setVisibility(View.VISIBLE);
        loading_text.setText(getString(R.string.commons_stop_location_contact));
        WSList.postQuitUser(context, adminList.getIdLista(), contact.getPhoneNumber(), new WSUtils.VolleyCallbackListener() {
            @Override
            public void onDefaultError() {
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onCodeManageError(int errorCode) {
                loading.setVisibility(View.GONE);
                // Error codes from the server are logged and shown as a generic internal server
                // error.
                UtilsMethods.showMessage(context, getString(R.string.commons_error_internal_Server), parent_view);
                LogDev.d(TAG,"QUIT USER WS ERROR CODE: " + errorCode);
            }

            @Override
            public void onSuccess(JSONObject result) {
                loading.setVisibility(View.GONE);

                // Stays -1 if the response lacks the code field, which matches no case, so only
                // the overlay is hidden.
                int resultCode=-1;
                try {
                    resultCode = result.getInt(WSUtils.RESPONSE_CODE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                switch (resultCode){
                    case 201:
                        LogDev.d(TAG,"USER QUIT WS SEND SUCCESFULL");

                        // The local link may already be gone; the null check makes the delete a
                        // no-op then, and the refresh still runs.
                        ContactList contactList = ContactListRepository.findByContactList(contact, adminList);
                        if(contactList != null){
                            contactList.delete();
                        }

                        String contactName = (contact.getName() == null || contact.getName().equals("")) ? contact.getPhoneNumber() : contact.getName();

                        refreshContactAdapterItems();
                        UtilsMethods.showMessage(context, String.format(getString(R.string.list_untracked_description), contactName), parent_view);
                        break;
                    // 204 means the list was not found on the server; the message is shown and
                    // local data is left as is.
                    case 204:
                        LogDev.d(TAG, getString(R.string.commons_error_list_nofound));
                        UtilsMethods.showMessage(context, getString(R.string.commons_error_list_nofound), parent_view);
                        break;


                }

            }
        });

    }

    @Override
    public void onInviteContact(final Contact contact) {
        LogDev.d(TAG,"Clicked LOCATION REQUEST TO CONTACT");
        // A one-element list local to this call, separate from the lContacts field, because
        // postPetitionUser takes a list of contacts.
        final ArrayList<Contact> lContacts = new ArrayList<>();
        lContacts.add(contact);

        loading_text.setText(getString(R.string.commons_send_location_request));
        loading.setVisibility(View.VISIBLE);
        WSList.postPetitionUser(context, adminList.getIdLista(), lContacts, new WSUtils.VolleyCallbackListener() {
            @Override
            public void onDefaultError() {
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onCodeManageError(int errorCode) {

                loading.setVisibility(View.GONE);
                // 402 is treated as an expired subscription: a toast is shown and the subscription
                // screen is opened as a new task.
                if (errorCode == 402) {
                    UtilsMethods.showToast(context, getString(R.string.commons_subscription_expired));
                    SubscriptionActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
                } else {
                    UtilsMethods.showMessage(context, getString(R.string.commons_error_internal_Server), parent_view);
                }
                LogDev.d(TAG, "POST PETITION WS ERROR CODE: " + errorCode);
            }

            @Override
            public void onSuccess(JSONObject result) {

                loading.setVisibility(View.GONE);

                // Defaults to -1 when the code field is missing, so neither case runs.
                int resultCode=-1;
                try {
                    resultCode = result.getInt(WSUtils.RESPONSE_CODE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                switch (resultCode){
                    case 201:
                        LogDev.d(TAG,"POST PETITION WS SEND SUCCESFULL");

                        ContactList contactList = ContactListRepository.findByContactList(contact, adminList);
                        // When no link exists yet, a new ContactList is created for this contact
                        // and adminList with trackingme false before the tracked value is set.
                        if(contactList == null){
                            contactList = new ContactList();
                            contactList.setTrackingme(false);
                            contactList.setContact(contact);
                            contactList.setList(adminList);
                        }

                        // Set on both new and existing rows, so repeating the request moves an
                        // existing link to value 1.
                        contactList.setTracked(1);
                        contactList.save();

                        String contactName = (contact.getName() == null || contact.getName().equals("")) ? contact.getPhoneNumber() : contact.getName();

                        refreshContactAdapterItems();
                        UtilsMethods.showMessage(context, String.format(getString(R.string.list_invited_description), contactName), parent_view);
                        break;
                    case 204:
                        LogDev.d(TAG, getString(R.string.commons_error_list_nofound));
                        UtilsMethods.showMessage(context, getString(R.string.commons_error_list_nofound), parent_view);
                        break;

                }

            }
        });
    }

    @Override
    public void onReInviteContact(Contact contact) {

    }

    @Override
    public void onShowContact(final Contact contact) {
        showTrackedContactWs(contact);
    }

    /**
     * Does nothing unless the contact's ContactList in adminList has tracked value 2. It then
     * needs location services on before calling postSocketOpen; on a matching socket id it opens
     * the map through MainActivity.
     */
    private void showTrackedContactWs(final Contact contact) {
        ContactList trackedContactList = ContactListRepository.findByContactList(contact, adminList);
        if(trackedContactList != null && trackedContactList.getTracked() == 2) {

            LocationUtils locationUtils = new LocationUtils(context,null);
            // Without location services, a message is shown whose action opens the system location
            // settings, and no web call is made.
            if(locationUtils.isLocationServicesActive()) {
                loading_text.setText(getString(R.string.commons_location_contact));
                loading.setVisibility(View.VISIBLE);
                WSList.postSocketOpen(context, adminList.getIdLista(), contact.getPhoneNumber(), false, true, new WSUtils.VolleyCallbackListener() {
                    @Override
                    public void onDefaultError() {
                        checkSubscriptionRetries=0;
                        temporalContact = null;
                        loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCodeManageError(int errorCode) {

                        // A 402 starts a subscription re-check through MainActivity while
                        // checkSubscriptionRetries is 0, 1 or 2, keeping the contact for
                        // onCheckSubscriptionSuccess. At 3 it gives up, clears state and opens the
                        // subscribe action.
                        if(errorCode==402){
                            if(checkSubscriptionRetries<3){
                                // The overlay stays visible here; onCheckSubscriptionSuccess,
                                // Error or Expired hides it.
                                temporalContact=contact;
                                ((MainActivity)getActivity()).checkSubsctiption();
                            }else {
                                loading.setVisibility(View.GONE);
                                temporalContact = null;
                                checkSubscriptionRetries = 0;

                                UtilsMethods.showToast(context, getString(R.string.commons_subscription_expired));
                                ((MainActivity)getActivity()).onActionBarSubscribeClicked();
                            }

                        }else{
                            LogDev.d(TAG, "OPEN SOCKET WS ERROR CODE: " + errorCode);
                            temporalContact = null;
                            checkSubscriptionRetries = 0;
                            loading.setVisibility(View.GONE);
                            UtilsMethods.showMessage(context, getString(R.string.commons_error_internal_Server), parent_view);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        // Any server response ends the retry cycle, so the counter and pending
                        // contact are cleared first.
                        checkSubscriptionRetries=0;
                        temporalContact = null;

                        loading.setVisibility(View.GONE);

                        int resultCode=-1;
                        try {
                            resultCode = result.getInt(WSUtils.RESPONSE_CODE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        switch (resultCode){
                            case 201:
                                if (result.has("socket")){
                                    try {
                                        // Marks the admin list active on the in-memory object
                                        // only; no save is called here.
                                        adminList.setActive(1);
                                        LogDev.d(TAG,"OPEN SOCKET WS SEND SUCCESFULL");

                                        String channelId=result.getString("socket");
                                        // The map opens only when the returned socket id is the
                                        // admin id followed by the contact's phone. For example,
                                        // admin id "12" and phone "34" must return "1234"; any
                                        // other id is logged and ignored.
                                        String myChannelId=adminList.getAdminID() + contact.getPhoneNumber();

                                        if(channelId.equals(myChannelId)) {
                                            // The response can arrive after the fragment is
                                            // detached; both checks keep the cast and goMap from
                                            // running on a missing activity.
                                            if (isAdded()) {

                                                Activity mainActivity = getActivity();
                                                if (mainActivity != null) {
                                                    ((MainActivity) mainActivity).goMap(channelId, adminList.getAdminID(), contact.getPhoneNumber());
                                                }
                                            }
                                        }

                                        LogDev.d(TAG,"STARTED WEBSOCKET SERVICE WITH NEW CHANNEL ID");


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        LogDev.d(TAG,"OPEN SOCKET ERROR: json socket obtain error");
                                        UtilsMethods.showMessage(context, getString(R.string.commons_error_internal_Server) + " get socket json", parent_view);
                                    }
                                }else{
                                    LogDev.d(TAG,"OPEN SOCKET ERROR: no socket returned");
                                    UtilsMethods.showMessage(context, getString(R.string.commons_error_internal_Server) + " no socket returned", parent_view);
                                }
                                break;
                            case 204:
                                LogDev.d(TAG, getString(R.string.commons_error_list_nofound));
                                UtilsMethods.showMessage(context, getString(R.string.commons_error_list_nofound), parent_view);
                                break;

                        }
                    }
                });
            }else{
                UtilsMethods.showMessageWithAction(context, getString(R.string.commons_error_no_location_avaible), parent_view, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
            }

        }
    }

    @Override
    public void onCancelSearchContacts() {
        refreshContactAdapterItems();
    }

    @Override
    public void onNewQueryContact(String query) {
        if(query.length()>0 && !query.equals("")){
            refreshContactAdapterItemsBySearch(query);
        }else{
            refreshContactAdapterItems();
        }
    }

    @Override
    public void onCheckSubscriptionRetry() {
        Log.d(TAG,"onCheckSubscriptionRetry()");
        checkSubscriptionRetries++;
    }

    @Override
    public void onCheckSubscriptionSuccess() {
        Log.d(TAG,"onCheckSubscriptionSuccess()");
        loading.setVisibility(View.GONE);
        if (temporalContact != null) {
            showTrackedContactWs(temporalContact);
        }

        LogDev.d(TAG, "WS POST SUBSCRIPTION SUCCESS: ");
    }

    @Override
    public void onCheckSubscriptionError() {
        Log.d(TAG,"onCheckSubscriptionError()");
        loading.setVisibility(View.GONE);
    }

    @Override
    public void onCheckSubscriptionExpired() {
        Log.d(TAG,"onCheckSubscriptionExpired()");
        loading.setVisibility(View.GONE);
        UtilsMethods.showToast(context, getString(R.string.commons_subscription_expired));
        SubscriptionActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
    }
}
