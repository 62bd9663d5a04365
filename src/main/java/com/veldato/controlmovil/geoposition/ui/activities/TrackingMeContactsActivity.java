/*
 * Lists the locally stored contact lists from ContactListRepository.getAllTrackingMe in a
 * RecyclerView and lets the user revoke one. afterViews reads the user's phone number from default
 * preferences, then sets up the toolbar and the adapter. The adapter calls back onRevokePetititon,
 * which asks for confirmation, and revokePetition then posts the revoke to the server; only a 201
 * reply deletes the local ContactList and reloads the list. Two broadcasts also reload it. The
 * adapter and lTrackingMeContacts share one ArrayList instance, so every refresh changes that list
 * in place.
 */
package com.veldato.controlmovil.geoposition.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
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
import com.veldato.controlmovil.geoposition.database.repositories.ContactListRepository;
import com.veldato.controlmovil.geoposition.ui.adapter.TrackingMeContactsAdapter;
import com.veldato.controlmovil.geoposition.utils.BroadcastFields;
import com.veldato.controlmovil.geoposition.utils.LogDev;
import com.veldato.controlmovil.geoposition.utils.PreferencesFields;
import com.veldato.controlmovil.geoposition.utils.UtilsMethods;
import com.veldato.controlmovil.geoposition.webservices.WSList;
import com.veldato.controlmovil.geoposition.webservices.WSUtils;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_tracking_me_contacts)
public class TrackingMeContactsActivity extends AppCompatActivity
        implements TrackingMeContactsAdapter.TrackedContactsActionListener {
    private static final String TAG = "TrackingMeContactsActivity";
    private Context context;
    /**
     * Phone number from default preferences, sent as the requester id when revoking; it is an
     * empty string if the preference was never set.
     */
    private String userId;
    private TrackingMeContactsAdapter trackingMeContactsAdapter;
    /**
     * Backing list that the adapter also holds; replacing the instance instead of clearing and
     * refilling it would leave the adapter showing stale rows.
     */
    private ArrayList<ContactList> lTrackingMeContacts;

    /**
     * Views injected by AndroidAnnotations by matching field names to layout ids; they are
     * package-private so the generated subclass can assign them, and they are set before
     * afterViews runs.
     */
    @ViewById
    RelativeLayout parent_view;
    @ViewById
    Toolbar toolbar;
    @ViewById
    TextView tv_toolbar_title;
    @ViewById
    RecyclerView rv_tracked_contacts;
    @ViewById
    TextView tv_empty_tracking_me_contacts;
    @ViewById
    RelativeLayout loading;
    @ViewById
    TextView loading_text;

    /**
     * Runs after view injection; context must be assigned first because setupAdapter and the later
     * web-service callbacks use it.
     */
    @AfterViews
    void afterViews() {
        context = this;
        userId = PreferenceManager.getDefaultSharedPreferences(context).getString(
                PreferencesFields.KEY_USER_PHONE, "");
        setupActionBar();
        setupViews();
    }

    /**
     * Presets the loading overlay's text so it is already correct when revokePetition makes the
     * overlay visible.
     */
    private void setupViews() {
        setupAdapter();
        loading_text.setText(getString(R.string.commons_send_request));

    }

    /**
     * The title is drawn in the custom TextView, so the ActionBar's own title is blanked to avoid
     * showing it twice; enabling home-as-up makes the arrow deliver android.R.id.home to
     * homeSelected.
     */
    private void setupActionBar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle("");
        }
        tv_toolbar_title.setText(getString(R.string.commons_tracking_me_contacts));
    }

    /**
     * The list is created before the adapter so both share the same instance; this activity is
     * registered as the action listener before the first load.
     */
    private void setupAdapter() {
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        lTrackingMeContacts = new ArrayList<>();
        rv_tracked_contacts.setLayoutManager(mLayoutManager);
        trackingMeContactsAdapter = new TrackingMeContactsAdapter(context, lTrackingMeContacts);
        trackingMeContactsAdapter.setTrackedContactsActionListener(this);
        rv_tracked_contacts.setAdapter(trackingMeContactsAdapter);
        refreshTrackingMeContactsAdapterItems();
    }

    /**
     * Reloads all rows from the repository; clear plus addAll keeps the shared instance. With zero
     * rows the empty-state text becomes VISIBLE, otherwise GONE, and notifyDataSetChanged then
     * redraws every row.
     */
    private void refreshTrackingMeContactsAdapterItems() {
        lTrackingMeContacts.clear();
        lTrackingMeContacts.addAll(ContactListRepository.getAllTrackingMe());
        if (lTrackingMeContacts.size() == 0) {
            tv_empty_tracking_me_contacts.setVisibility(View.VISIBLE);
        } else {
            tv_empty_tracking_me_contacts.setVisibility(View.GONE);
        }
        trackingMeContactsAdapter.notifyDataSetChanged();
    }


    /**
     * Back and the toolbar up arrow both end in exitTrackedContacts, which only finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        exitTrackedContacts();
    }

    @OptionsItem(android.R.id.home)
    void homeSelected() {
        exitTrackedContacts();
    }

    private void exitTrackedContacts() {
        finish();
    }

    /**
     * Shows the loading overlay and posts the list's id together with userId; every callback hides
     * the overlay again, and the default error path shows no message.
     */
    public void revokePetition(final ContactList contactList) {
        LogDev.d(TAG, "Clicked Revoke petition");
        loading.setVisibility(View.VISIBLE);
        WSList.postPetitionRevoke(context, contactList.getList().getIdLista(), userId, new
                WSUtils.VolleyCallbackListener() {
                    @Override
                    public void onDefaultError() {
                        loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onCodeManageError(int errorCode) {
                        loading.setVisibility(View.GONE);
                        UtilsMethods.showMessage(context,
                                getString(R.string.commons_error_internal_Server),
                                parent_view);
                        LogDev.d(TAG, "POST REVOKE PETITION WS " + "ERROR CODE: " + errorCode);
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        loading.setVisibility(View.GONE);
                        // -1 stays when the code is missing or unparsable; it matches no case, so
                        // nothing further happens.
                        int resultCode = -1;
                        try {
                            resultCode = result.getInt(WSUtils.RESPONSE_CODE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
//                        Handling WebService code
                        switch (resultCode) {
//                            Delete current rel, refresh adapter and show message.
                            case 201:
                                LogDev.d(TAG, "POST REVOKE PETITION WS SEND SUCCESFULL");
                                // The local row is deleted only after the server confirms with
                                // 201; the refresh then rereads the repository, so the row
                                // disappears from the screen.
                                contactList.delete();
                                refreshTrackingMeContactsAdapterItems();
                                UtilsMethods.showMessage(context,
                                        getString(R.string.list_canceled_petititon),
                                        parent_view);
                                break;
//                            List not found on the server.
                            case 204:
                                LogDev.d(TAG, getString(R.string.commons_error_list_nofound));
                                UtilsMethods.showMessage(context,
                                        getString(R.string.commons_error_list_nofound),
                                        parent_view);
                                break;
                        }
                    }
                });
    }


    /**
     * AndroidAnnotations registers a broadcast receiver for these two actions; each matching
     * broadcast rereads the list from the repository.
     */
    @Receiver(actions = {BroadcastFields.KEY_ACCEPT_PETITION,
            BroadcastFields.KEY_USER_QUIT})
    public void updateNotfications() {
        refreshTrackingMeContactsAdapterItems();
    }

    /**
     * Builds the display name. It starts as the phone number and is replaced by the contact's name
     * when that is non-null and non-empty; it stays "" when there is no contact. For example, a
     * contact with an empty name shows its phone number.
     */
    @Override
    public void onRevokePetititon(final ContactList contactList) {
        String contactName = "";
        Contact contact = contactList.getContact();
        if (contact != null) {
            contactName = contact.getPhoneNumber();
            if (contact.getName() != null && !contact.getName().equals("")) {
                contactName = contact.getName();
            }
        }
        // The name is inserted into both the dialog title and the message; the positive button
        // starts revokePetition and then dismisses, while the negative button only dismisses.
        new AlertDialog.Builder(context)
                .setTitle(String.format(getString(R.string.tracking_me_contacts_revoke_dialog),
                        contactName))
                .setMessage(String.format(getString(R.string
                        .tracking_me_contacts_revoke_dialog_desc), contactName))
                .setPositiveButton(getString(R.string.commons_revoke), new DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        revokePetition(contactList);
                        dialog.cancel();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setIcon(ContextCompat.getDrawable(context, R.drawable.ic_launcher))
                .show();
    }
}
