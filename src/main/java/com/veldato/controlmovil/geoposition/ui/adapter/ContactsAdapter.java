/*
 * Shows a list of contacts in a RecyclerView with two row layouts, picked by whether each contact
 * reports the app as installed. getItemViewType and onBindViewHolder test the same installed flag,
 * so each row is built with the matching holder and later cast back to it. Rows for installed
 * contacts take their action icon and click handlers from the tracked status that
 * ContactListRepository computes against the admin list, while other rows only offer an install
 * invitation. Clicks go through private send methods that forward to whichever listener is set and
 * do nothing while it is null. Contact photos come from the shared LocalizadorApp image map, keyed
 * by phone number.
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
import com.veldato.controlmovil.geoposition.database.entities.LocatorList;
import com.veldato.controlmovil.geoposition.database.repositories.ContactListRepository;
import com.veldato.controlmovil.geoposition.ui.holders.ContactViewHolder;
import com.veldato.controlmovil.geoposition.ui.holders.ContactWithLocatorViewHolder;
import com.veldato.controlmovil.geoposition.ui.holders.ContactWithoutLocatorViewHolder;

import java.util.List;

/**
 * In charge of manage generated content through contacts and display into adapter
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactViewHolder> {

    /**
     * View type for contacts whose isInstalled is true; onCreateViewHolder switches on it to
     * inflate the with-locator layout.
     */
    private static final int TYPE_LOCATOR = 1;
    /**
     * View type for contacts whose isInstalled is false; it selects the without-locator layout and
     * holder.
     */
    private static final int TYPE_NOT_LOCATOR = 0;

    /**
     * Receives the invite, re-invite, untrack and show actions from installed-contact rows; while
     * null those clicks are ignored.
     */
    private ContactWithLocatorActionListener contactWithLocatorActionListener;
    /**
     * Receives the install invitation from rows of contacts without the app; while null those
     * clicks are ignored.
     */
    private ContactWithoutLocatorActionListener contactWithoutLocatorActionListener;

    /**
     * Rows are read from this list by position, and the adapter keeps the caller's reference, so
     * changes made to it appear only after the caller notifies the adapter.
     */
    private List<Contact> lContact;
    private Context context;
    /**
     * Passed with each installed contact to getContactTrackedStatus, whose result decides that
     * row's icon and click actions.
     */
    private LocatorList adminList;

    public ContactsAdapter(Context context, List<Contact> lContact, LocatorList adminList) {
        this.lContact = lContact;
        this.context = context;
        this.adminList = adminList;
    }

    /**
     * Assigns listener for click actions contacts with locator
     *
     * @param contactWithLocatorActionListener Can be null
     */
    public void setContactWithLocatorActionListener(ContactWithLocatorActionListener
                                                            contactWithLocatorActionListener) {
        this.contactWithLocatorActionListener = contactWithLocatorActionListener;
    }

    /**
     * Assigns listener for click actions contacts without locator
     *
     * @param contactWithoutLocatorActionListener Can be null
     */
    public void setContactWithoutLocatorActionListener(ContactWithoutLocatorActionListener
                                                               contactWithoutLocatorActionListener) {
        this.contactWithoutLocatorActionListener = contactWithoutLocatorActionListener;
    }

    /**
     * Each send method reads its listener when the click happens, not when the row is bound, so a
     * listener set or replaced after binding still receives clicks from rows already on screen.
     */
    private void sendReInviteContact(Contact contact) {
        if (contactWithLocatorActionListener != null) {
            contactWithLocatorActionListener.onReInviteContact(contact);
        }
    }

    private void sendInviteContact(Contact contact) {
        if (contactWithLocatorActionListener != null) {
            contactWithLocatorActionListener.onInviteContact(contact);
        }
    }

    private void sendUntrackContact(Contact contact) {
        if (contactWithLocatorActionListener != null) {
            contactWithLocatorActionListener.onUntrackContact(contact);
        }
    }

    private void sendShowContact(Contact contact) {
        if (contactWithLocatorActionListener != null) {
            contactWithLocatorActionListener.onShowContact(contact);
        }
    }

    private void sendInviteToFindMyChildren(Contact contact) {
        if (contactWithoutLocatorActionListener != null) {
            contactWithoutLocatorActionListener.onInviteToFindMyChildren(contact);
        }
    }

    /**
     * Derives the view type from isInstalled; onBindViewHolder must keep using the same test, or a
     * holder of one class would be cast to the other.
     */
    @Override
    public int getItemViewType(int position) {
        int type;
        if (lContact.get(position).isInstalled()) {
            type = TYPE_LOCATOR;
        } else {
            type = TYPE_NOT_LOCATOR;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        return lContact.size();
    }

    /**
     * Inflates without attaching to the parent, because RecyclerView attaches the view itself; the
     * holder class created here is the one the set methods cast to.
     */
    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        ContactViewHolder contactViewHolder = null;
        switch (viewType) {
            case TYPE_NOT_LOCATOR:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .view_item_contact_without_locator, parent, false);
                contactViewHolder = new ContactWithoutLocatorViewHolder(itemView);
                break;
            case TYPE_LOCATOR:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .view_item_contact_with_locator, parent, false);
                contactViewHolder = new ContactWithLocatorViewHolder(itemView);
                break;
        }
        return contactViewHolder;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        Contact contact = lContact.get(position);

        // Repeats the isInstalled test from getItemViewType, so each set method receives the
        // holder type that was created for this position.
        if (contact.isInstalled()) {
            setContactWithLocatorParams(holder, contact);
        } else {
            setContactWithoutLocatorParams(holder, contact);
        }
    }

    /**
     * Fills a row for a contact without the app with its display name, phone, optional email and
     * photo; both the whole row and its action area send the install invitation.
     */
    private void setContactWithoutLocatorParams(ContactViewHolder holder, final Contact contact) {
        ContactWithoutLocatorViewHolder contactHolder = (ContactWithoutLocatorViewHolder) holder;

        // Starts from the phone number and switches to the name only when it is non-null and
        // non-empty, so a contact with a null or empty name shows its phone number in both the
        // name and phone fields.
        String nameSurname = contact.getPhoneNumber();
        if (contact.getName() != null && !contact.getName().equals("")) {
            nameSurname = contact.getName();
        }

        contactHolder.name.setText(nameSurname);
        contactHolder.phone.setText(contact.getPhoneNumber());
        // Visibility is set on every branch because holders are recycled; without the GONE
        // branches a contact with no email could still show the email of the contact this holder
        // displayed before.
        if(contact.getEmail() != null){
            if(!contact.getEmail().equals("")){
                contactHolder.email.setText(contact.getEmail());
                contactHolder.email.setVisibility(View.VISIBLE);
            } else {
                contactHolder.email.setVisibility(View.GONE);
            }
        } else {
            contactHolder.email.setVisibility(View.GONE);
        }
        // Listeners are replaced on every bind so that a recycled holder captures this contact
        // rather than the one it showed earlier.
        contactHolder.itemContactParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInviteToFindMyChildren(contact);
            }
        });
        contactHolder.rlAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInviteToFindMyChildren(contact);
            }
        });

        //Contact image
        if(LocalizadorApp.contactsImages.containsKey(contact.getPhoneNumber())){
            // A phone number can be in the map with a null bitmap; that case and a missing key
            // both fall back to ic_contact, which also replaces any bitmap left on a recycled
            // holder.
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
     * Fills a row for a contact with the app installed: the same name, phone, email and photo
     * handling as the other row type, plus an action icon and click targets chosen by tracked
     * status.
     */
    private void setContactWithLocatorParams(ContactViewHolder holder, final Contact contact) {
        ContactWithLocatorViewHolder contactHolder = (ContactWithLocatorViewHolder) holder;

        // Display name falls back to the phone number when the name is null or empty.
        String nameSurname = contact.getPhoneNumber();
        if (contact.getName() != null && !contact.getName().equals("")) {
            nameSurname = contact.getName();
        }
        contactHolder.name.setText(nameSurname);
        contactHolder.phone.setText(contact.getPhoneNumber());
        // Both visibility branches are needed for recycled holders, as in the row type without the
        // app.
        if(contact.getEmail() != null){
            if(!contact.getEmail().equals("")){
                contactHolder.email.setText(contact.getEmail());
                contactHolder.email.setVisibility(View.VISIBLE);
            } else {
                contactHolder.email.setVisibility(View.GONE);
            }
        } else {
            contactHolder.email.setVisibility(View.GONE);
        }

        // Tracked status: 0 not invited, 1 invited, 2 tracked
        switch (ContactListRepository.getContactTrackedStatus(contact, adminList)) {
            // Status 0, not invited: the invite icon is shown, and both the row and the action
            // area send an invitation.
            case 0:
                contactHolder.actionIcon.setImageResource(R.drawable.ic_invite);
                contactHolder.itemContactParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendInviteContact(contact);
                    }
                });
                contactHolder.rlAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendInviteContact(contact);
                    }
                });
                break;
            // Status 1, invited: both click targets ask to re-invite the contact, which the
            // listener documents as revoking the current petition first.
            case 1:
                contactHolder.actionIcon.setImageResource(R.drawable.ic_invited);
                contactHolder.rlAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendReInviteContact(contact);
                    }
                });
                contactHolder.itemContactParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendReInviteContact(contact);
                    }
                });
                break;
            // Status 2, tracked: the only status where the two targets differ, since the action
            // area untracks the contact while tapping the row asks to show it.
            case 2:
                contactHolder.actionIcon.setImageResource(R.drawable.ic_ok);
                contactHolder.rlAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendUntrackContact(contact);
                    }
                });
                contactHolder.itemContactParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendShowContact(contact);
                    }
                });
                break;
        }

        //Contact image
        if(LocalizadorApp.contactsImages.containsKey(contact.getPhoneNumber())){
            // Same photo lookup as the other row type, with ic_contact used for a null bitmap or a
            // missing phone number.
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
     * Implemented by the screen that owns the list to act on installed-contact rows; which method
     * fires depends on the tracked status at bind time and on whether the row or its action area
     * was tapped.
     */
    public interface ContactWithLocatorActionListener{
        /**
         * Callback for action send to send revoke petition
         *
         * @param contact Contact for which the action has (or will be) taken place
         */
        void onUntrackContact(Contact contact);

        /**
         * Callback for showing location for a particular contact
         *
         * @param contact Contact for which the action has (or will be) taken place
         */
        void onShowContact(Contact contact);

        /**
         * Callback for action send to revoke current petition and invite contact again
         *
         * @param contact Contact for which the action has (or will be) taken place
         */
        void onReInviteContact(Contact contact);

        /**
         * Callback for action send to invite contact
         *
         * @param contact Contact for which the action has (or will be) taken place
         */
        void onInviteContact(Contact contact);
    }

    /**
     * Implemented to act on contacts without the app; the row and its action area both call the
     * single method.
     */
    public interface ContactWithoutLocatorActionListener{
        /**
         * Callback for action user wants to send to install Tracking app to his children
         *
         * @param contact Contact for which the action has (or will be) taken place
         */
        void onInviteToFindMyChildren(Contact contact);
    }
}
