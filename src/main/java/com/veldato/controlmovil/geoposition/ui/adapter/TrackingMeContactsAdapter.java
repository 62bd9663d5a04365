/*
 * Lists the ContactList entries it is given, each wrapping a Contact, in a RecyclerView with a
 * single row layout. Every row shows the contact's display name, email and photo, and both the row
 * and its action area pass that entry to an optional listener's revoke callback.
 */
package com.veldato.controlmovil.geoposition.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldato.controlmovil.geoposition.LocalizadorApp;
import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.entities.ContactList;
import com.veldato.controlmovil.geoposition.ui.holders.ContactViewHolder;
import com.veldato.controlmovil.geoposition.ui.holders.TrackingMeContactViewHolder;

import java.util.List;

/**
 * In charge of manage generated content through current tracked contacts by user and display into
 * adapter
 */
public class TrackingMeContactsAdapter extends RecyclerView.Adapter<ContactViewHolder> {

    /**
     * Read when a click happens, so it may be set after rows are bound; while null, clicks are
     * ignored.
     */
    private TrackedContactsActionListener
            trackedContactsActionListener;

    /**
     * Rows are read from this list by position; changes to it appear only after the adapter is
     * notified.
     */
    private List<ContactList> lContactList;
    Context context;

    public TrackingMeContactsAdapter(Context context, List<ContactList> lContactList) {
        this.lContactList = lContactList;
        this.context = context;
    }

    /**
     * Given listener for click actions on current tracked by user contacts
     *
     * @param trackedContactsActionListener Can be null
     */
    public void setTrackedContactsActionListener(TrackedContactsActionListener
                                                         trackedContactsActionListener) {
        this.trackedContactsActionListener = trackedContactsActionListener;
    }

    @Override
    public int getItemCount() {
        return lContactList.size();
    }

    /**
     * Only one layout and holder exist, so getItemViewType is left at its default and every row
     * can reuse any holder.
     */
    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        ContactViewHolder contactViewHolder = null;
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .view_item_contact_tracked, parent, false);
        contactViewHolder = new TrackingMeContactViewHolder(itemView);
        return contactViewHolder;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        // The whole ContactList entry is captured for the click handlers, so the listener receives
        // the entry to revoke and not only its Contact.
        final ContactList contactList = lContactList.get(position);
        final Contact contact = contactList.getContact();

        TrackingMeContactViewHolder contactHolder = (TrackingMeContactViewHolder) holder;
        // Display name is the contact's name when non-null and non-empty, otherwise its phone
        // number.
        String nameSurname = contact.getPhoneNumber();
        if (contact.getName() != null && !contact.getName().equals("")) {
            nameSurname = contact.getName();
        }
        contactHolder.name.setText(nameSurname);
        contactHolder.email.setText(contact.getEmail());
        // Both click targets fire the same revoke callback and are reassigned on every bind, so a
        // recycled holder refers to this entry.
        contactHolder.rlAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trackedContactsActionListener != null) {
                    trackedContactsActionListener.onRevokePetititon(contactList);
                }
            }
        });
        contactHolder.itemContactParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trackedContactsActionListener != null) {
                    trackedContactsActionListener.onRevokePetititon(contactList);
                }
            }
        });

        //Contact image
        if(LocalizadorApp.contactsImages.containsKey(contact.getPhoneNumber())){
            // A null bitmap stored for the phone number, or no entry at all, falls back to
            // ic_contact, which also replaces a bitmap left by a recycled row.
            if(LocalizadorApp.contactsImages.get(contact.getPhoneNumber()) != null){
                contactHolder.contactIcon.setImageBitmap(LocalizadorApp.contactsImages.get(contact
                        .getPhoneNumber()));
            } else {
                contactHolder.contactIcon.setImageResource(R.drawable.ic_contact);
            }
        } else {
            contactHolder.contactIcon.setImageResource(R.drawable.ic_contact);
        }
    }

    /**
     * Implemented by the owning screen to receive revoke requests from any row of this list.
     */
    public interface TrackedContactsActionListener {
        /**
         * Callback for action user wants to send to revoke current petition that has tracked
         * another user
         *
         * @param contactList Contact list entry for which the action has (or will be) taken place
         */
        void onRevokePetititon(ContactList contactList);
    }
}
