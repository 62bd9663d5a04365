/*
 * Shows received push notifications in a RecyclerView, using each notification's type, one of the
 * MyGcmListenerService PUSH constants, directly as the view type. Petition requests, accepted
 * petitions and the remaining four kinds get three different layouts and holders, and
 * onCreateViewHolder and onBindViewHolder must group the constants the same way for the holder
 * casts to succeed. Each bind formats the stored date, looks up the sender by phone number through
 * ContactRepository and builds title and description from string resources, keeping placeholder
 * texts when no contact matches. Accept and cancel clicks on request rows are forwarded to an
 * optional listener.
 */
package com.veldato.controlmovil.geoposition.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.database.entities.Contact;
import com.veldato.controlmovil.geoposition.database.entities.Notification;
import com.veldato.controlmovil.geoposition.database.repositories.ContactRepository;
import com.veldato.controlmovil.geoposition.services.MyGcmListenerService;
import com.veldato.controlmovil.geoposition.ui.holders.NotificationAcceptedViewHolder;
import com.veldato.controlmovil.geoposition.ui.holders.NotificationDefaultViewHolder;
import com.veldato.controlmovil.geoposition.ui.holders.NotificationRequestViewHolder;
import com.veldato.controlmovil.geoposition.ui.holders.NotificationViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * In charge of manage generated content through notifications and display into adapter
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationViewHolder> {

    /**
     * Checked for null inside each click handler, so it can be set or cleared at any time after
     * rows are bound.
     */
    private NotificationActionListener notificationActionListener;

    private List<Notification> lNotification;
    /**
     * One formatter built in the constructor with the device default locale and shared by every
     * bind; it renders day-month-year with 24-hour time and no seconds.
     */
    private SimpleDateFormat simpleDateFormat;
    /**
     * Used to read the title and description strings for each row.
     */
    Context context;

    public NotificationAdapter(Context context, List<Notification> lNotification) {
        // The adapter keeps the caller's list reference; changes to it show only after the adapter
        // is notified.
        this.lNotification = lNotification;
        this.context = context;
        simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
    }

    /**
     * Given listener for click actions on notifications
     *
     * @param notificationActionListener Can be null
     */
    public void setNotificationActionListener(NotificationActionListener notificationActionListener) {
        this.notificationActionListener = notificationActionListener;
    }

    /**
     * Returns the notification type unchanged, so the PUSH constants also act as view types and
     * rows of the same kind share recycled holders.
     */
    @Override
    public int getItemViewType(int position) {
        return lNotification.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return lNotification.size();
    }

    /**
     * The four PUSH types that share the default layout also share one holder class, so any of
     * them can reuse a holder created for another.
     */
    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        NotificationViewHolder notificationViewHolder = null;
        switch (viewType) {
            case MyGcmListenerService.PUSH_NEW_PETITION:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .view_item_notification_request, parent, false);
                notificationViewHolder = new NotificationRequestViewHolder(itemView);
                break;
            case MyGcmListenerService.PUSH_NEW_CONTACT:
            case MyGcmListenerService.PUSH_USER_QUIT:
            case MyGcmListenerService.PUSH_REVOKE_PETITION:
            case MyGcmListenerService.PUSH_CANCEL_PETITION:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .view_item_notification_default, parent, false);
                notificationViewHolder = new NotificationDefaultViewHolder(itemView);
                break;
            case MyGcmListenerService.PUSH_ACCEPT_PETITION:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .view_item_notification_trackingme, parent, false);
                notificationViewHolder = new NotificationAcceptedViewHolder(itemView);
                break;
        }
        return notificationViewHolder;
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        Notification notification = lNotification.get(position);

        // Groups the PUSH constants exactly as onCreateViewHolder does; if a type moved to another
        // group in only one switch, the cast in the set method would fail for that type.
        switch (notification.getType()) {
            case MyGcmListenerService.PUSH_NEW_PETITION:
                setNewPetitionHolderParams(holder, notification);
                break;
            case MyGcmListenerService.PUSH_ACCEPT_PETITION:
                setAcceptedHolderParams(holder, notification);
                break;
            case MyGcmListenerService.PUSH_REVOKE_PETITION:
            case MyGcmListenerService.PUSH_USER_QUIT:
            case MyGcmListenerService.PUSH_NEW_CONTACT:
            case MyGcmListenerService.PUSH_CANCEL_PETITION:
                setDefaultNotificationHolderParams(holder, notification);
                break;
        }
    }

    /**
     * Fills a petition request row with date, title, description and the accept and cancel
     * actions, whose visibility follows the notification's isActionsActive flag.
     */
    private void setNewPetitionHolderParams(NotificationViewHolder holder, final Notification
            notification) {
        NotificationRequestViewHolder notificationHolder = (NotificationRequestViewHolder) holder;

        // The stored date is epoch milliseconds, wrapped in a Date for the shared formatter.
        long dateMillis = notification.getDate();
        Date date = new Date(dateMillis);
        notificationHolder.date.setText(simpleDateFormat.format(date));

        // These placeholders stay when the notification's phone number matches no stored contact.
        String description = "No description";
        String title = "No title";

        Contact contact = ContactRepository.findContactByPhone(notification.getPhoneNumber());

        if (contact != null) {
            // Display name is the contact's name when non-null and non-empty, otherwise its phone
            // number.
            String contactName = contact.getPhoneNumber();
            if (contact.getName() != null && !contact.getName().equals("")) {
                contactName = contact.getName();
            }
            // The title takes the app name as its format argument and the description takes the
            // contact's display name.
            title = String.format(context.getString(R.string.list_new_petition),
                    context.getString(R.string.app_name));
            description = String.format(context.getString(R.string
                    .list_new_petition_description), contactName);
        }

        notificationHolder.description.setText(description);
        notificationHolder.title.setText(title);

        // Handlers are reassigned on every bind so a recycled holder sends this notification
        // rather than an earlier one.
        notificationHolder.rlActionAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notificationActionListener != null) {
                    notificationActionListener.onAcceptPetition(notification);
                }
            }
        });

        notificationHolder.rlActionCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notificationActionListener != null) {
                    notificationActionListener.onCancelPetition(notification);
                }
            }
        });

        // Both visibility branches run on each bind, so a recycled holder never keeps buttons from
        // a notification whose actions were active when this one's are not.
        if (notification.isActionsActive()) {
            notificationHolder.rlActionCancel.setVisibility(View.VISIBLE);
            notificationHolder.rlActionAccept.setVisibility(View.VISIBLE);
        } else {
            notificationHolder.rlActionCancel.setVisibility(View.GONE);
            notificationHolder.rlActionAccept.setVisibility(View.GONE);
        }
    }

    /**
     * Fills an accepted-petition row with date, title and description, built from the
     * accepted-petition strings with the same contact lookup and name fallback as request rows.
     */
    private void setAcceptedHolderParams(NotificationViewHolder holder, final Notification
            notification) {
        NotificationAcceptedViewHolder notificationHolder = (NotificationAcceptedViewHolder) holder;
        long dateMillis = notification.getDate();
        Date date = new Date(dateMillis);
        notificationHolder.date.setText(simpleDateFormat.format(date));

        String description = "No description";
        String title = "No title";
        // When no contact matches the phone number the placeholder texts are shown.
        Contact contact = ContactRepository.findContactByPhone(notification.getPhoneNumber());
        if (contact != null) {
            String contactName = contact.getPhoneNumber();
            if (contact.getName() != null && !contact.getName().equals("")) {
                contactName = contact.getName();
            }
            title = String.format(context.getString(R.string.list_acepted_petition),
                    context.getString(R.string.app_name));
            description = String.format(context.getString(R.string
                    .list_accept_petition_description), contactName);
        }

        notificationHolder.description.setText(description);
        notificationHolder.title.setText(title);
        // The untrack handler forwards this notification to the listener's onUntrackContact.
        notificationHolder.rlAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notificationActionListener != null) {
                    notificationActionListener.onUntrackContact(notification);
                }
            }
        });
        // The action area is hidden on every bind of an accepted-petition row.
        notificationHolder.rlAction.setVisibility(View.GONE);
    }

    /**
     * Fills rows for cancelled, revoked, user-quit and new-contact notifications; only the date,
     * title and description are set, with no click actions.
     */
    private void setDefaultNotificationHolderParams(NotificationViewHolder holder, Notification
            notification) {
        NotificationDefaultViewHolder notificationHolder = (NotificationDefaultViewHolder) holder;
        long dateMillis = notification.getDate();
        Date date = new Date(dateMillis);
        notificationHolder.date.setText(simpleDateFormat.format(date));

        String description = "No description";
        String title = "No title";
        // As in the other row types, a phone number that matches no contact leaves the placeholder
        // texts.
        Contact contact = ContactRepository.findContactByPhone(notification.getPhoneNumber());
        if (contact != null) {
            String contactName = contact.getPhoneNumber();
            if (contact.getName() != null && !contact.getName().equals("")) {
                contactName = contact.getName();
            }
            // Picks texts by type within the shared layout; revoke and user-quit use the same
            // title and differ only in description.
            switch (notification.getType()) {
                case MyGcmListenerService.PUSH_CANCEL_PETITION:
                    title = context.getString(R.string
                            .list_canceled_petititon);
                    description = String.format(context.getString(R.string
                            .list_cancel_petition_description), contactName);
                    break;
                // The new-contact title takes the app name, and the description is formatted with
                // the contact's display name.
                case MyGcmListenerService.PUSH_NEW_CONTACT:
                    title = String.format(context.getString(R.string
                            .commons_new_contact), context.getString(R.string.app_name));
                    description = String
                            .format(context.getString(R.string.commons_new_contact_description),
                                    contactName, "");
                    break;
                case MyGcmListenerService.PUSH_REVOKE_PETITION:
                    title = context.getString(R.string
                            .list_revoked_petition);
                    description = String.format(context.getString(R.string
                            .list_revoke_petition_description), contactName);
                    break;
                case MyGcmListenerService.PUSH_USER_QUIT:
                    title = context.getString(R.string
                            .list_revoked_petition);
                    description = String.format(context.getString(R.string
                            .lis_quitted_description), contactName);
                    break;
            }
        }

        notificationHolder.description.setText(description);
        notificationHolder.title.setText(title);
    }

    /**
     * Implemented by the screen that owns the list; accept and cancel come from request rows, and
     * onUntrackContact is bound on accepted-petition rows.
     */
    public interface NotificationActionListener {
        /**
         * Callback for action user wants to send to revoke current petition that he made
         *
         * @param notification Notification for which the action has (or will be) taken place
         */
        void onCancelPetition(Notification notification);

        /**
         * Callback for action user wants to send to revoke current petition that he has tracked
         * another
         *
         * @param notification Notification for which the action has (or will be) taken place
         */
        void onUntrackContact(Notification notification);

        /**
         * Callback for action user wants to send to accept new petition
         *
         * @param notification Notification for which the action has (or will be) taken place
         */
        void onAcceptPetition(Notification notification);
    }
}
