/*
 * Turns each incoming Firebase Cloud Messaging message into a local system notification.
 * onMessageReceived picks a title and text, preferring the message's notification payload over the
 * "title" and "message" entries of its data payload. It hands them to sendNotification, which
 * builds a high-priority, auto-cancelling notification with the default sound that opens the app's
 * main action when tapped.
 */
package com.zentatro.eventowllibtest.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.zentatro.eventowllibtest.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class EOFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "EOFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The data map is read only when the message has no notification payload. A key missing
        // from that map yields a null title or text.
        if (remoteMessage.getNotification() != null) {
            // Both paths pass id 0, so a newer message replaces the one already shown instead of
            // stacking beside it.
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), 0);
        } else if (remoteMessage.getData() != null) {
            sendNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("message"), 0);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(String title, String message, int notificationId) {

        // The action is the application id followed by ".action.MAIN", so the launched activity is
        // whichever one declares that action. CLEAR_TOP finishes any activities above an existing
        // instance of it.
        Intent intent = new Intent(getString(R.string.application_id) + ".action.MAIN");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.icon_notification)
                        .setColor(getColor(R.color.colorAccent))
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
