/*
 * Posts and cancels the app's status-bar notifications. The first kind is tap-to-dismiss
 * notifications, chosen by a push type that decides which activity opens and what "notification"
 * extra it carries. The second is an ongoing notification that opens MainActivity_. Each kind uses
 * one fixed notification id, so posting again replaces the earlier notification of that kind, and
 * the cancel methods remove them by those ids.
 */
package com.veldato.controlmovil.geoposition.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.veldato.controlmovil.geoposition.R;
import com.veldato.controlmovil.geoposition.services.MyGcmListenerService;
import com.veldato.controlmovil.geoposition.ui.activities.MainActivity_;
import com.veldato.controlmovil.geoposition.ui.activities.NotificationActivity_;

public class Notificator {

    /**
     * Shared by every sendNotification call, so a newer notification replaces the one already
     * shown instead of adding another.
     */
    public final static int DEFAULT_NOTIFY_ID = 20140888;
    /**
     * Used both as the ongoing notification's id and as its PendingIntent request code.
     */
    public final static int PERMANENT_NOTIFY_ID = 20140805;

    /**
     * Value put under the "notification" extra when the type matches none of the push cases.
     */
    public final static int DEFAULT = 0;

    /**
     * This method show a notification in the status bar
     * The notification is clear when the user click it
     * And open to the activity os the app with the friends
     */
    public static void sendNotification(Context context, String head, String message, int type) {

        // For example, PUSH_NEW_CONTACT opens MainActivity_, the four petition types open
        // NotificationActivity_, and any other value opens NotificationActivity_ with DEFAULT. The
        // type is stored in the "notification" extra each time.
        Intent intent = null;

        switch (type) {
            case MyGcmListenerService.PUSH_NEW_CONTACT:
                intent = new Intent(context, MainActivity_.class);
                intent.putExtra("notification", MyGcmListenerService.PUSH_NEW_CONTACT);
                break;
            case MyGcmListenerService.PUSH_NEW_PETITION:
                intent = new Intent(context, NotificationActivity_.class);
                intent.putExtra("notification", MyGcmListenerService.PUSH_NEW_PETITION);
                break;
            case MyGcmListenerService.PUSH_ACCEPT_PETITION:
                intent = new Intent(context, NotificationActivity_.class);
                intent.putExtra("notification", MyGcmListenerService.PUSH_ACCEPT_PETITION);
                break;
            case MyGcmListenerService.PUSH_CANCEL_PETITION:
                intent = new Intent(context, NotificationActivity_.class);
                intent.putExtra("notification", MyGcmListenerService.PUSH_CANCEL_PETITION);
                break;
            case MyGcmListenerService.PUSH_REVOKE_PETITION:
                intent = new Intent(context, NotificationActivity_.class);
                intent.putExtra("notification", MyGcmListenerService.PUSH_REVOKE_PETITION);
                break;
            default:
                intent = new Intent(context, NotificationActivity_.class);
                intent.putExtra("notification", DEFAULT);
        }

        // Asks for the target's task to be cleared when the notification opens it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT means a later call with the same target activity
        // rewrites the extras of the existing PendingIntent. The pending intent then always
        // carries the latest type.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Auto-cancel removes the notification when it is tapped. BigTextStyle shows the whole
        // message when the notification is expanded, while the collapsed text may be cut short.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_location)
                .setLargeIcon(icon)
                .setContentTitle(head)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingNotificationIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // A fixed id means only one such notification is shown at a time.
        notificationManager.notify(DEFAULT_NOTIFY_ID, notificationBuilder.build());

    }

    /**
     * Set the notification to the app background
     */
    public static void setPermanentNotification(Context context, String locationProvider) {
        NotificationCompat.Builder mBuilder;

        // Ongoing means the user cannot swipe it away; only cancelPermanentNotification removes
        // it. The text shows the locationProvider argument.
        mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_notification))
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setOngoing(true)
                .setContentText(locationProvider);

        // Carries no "notification" extra, unlike the intents built in sendNotification.
        Intent resultIntent = new Intent(context, MainActivity_.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Its own request code, so it never replaces the extras of the MainActivity_ intent that
        // sendNotification posts with request code 0.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, PERMANENT_NOTIFY_ID,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Calling this again updates the same notification in place, for example to show a new
        // provider text.
        mNotificationManager.notify(PERMANENT_NOTIFY_ID, mBuilder.build());
    }

    /**
     * Cancel the notification if exists
     */
    public static void cancelPermanentNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Has no effect if the ongoing notification is not showing.
        mNotificationManager.cancel(PERMANENT_NOTIFY_ID);
    }

    public static void cancelDefaultNotifications(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the notification posted by sendNotification, not the ongoing one.
        mNotificationManager.cancel(DEFAULT_NOTIFY_ID);
    }
}
