package com.zentatro.eventowlapp.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zentatro.eventowlapp.R;
import com.zentatro.eventowlapp.data.GeofenceNotification;
import com.zentatro.eventowlapp.data.Geofences;
import com.zentatro.eventowlapp.utils.Utilities;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Listener for geofence transition changes.
 * <p>
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition. Creates a notification
 * as the output.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    /**
     * The name is passed to IntentService, which uses it to name the worker thread that runs
     * onHandleIntent.
     */
    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("Geofencing", "Service received Intent");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An event with an error carries no usable transition, so nothing is shown or recorded.
        if (geofencingEvent.hasError()) {
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Get the geofences that were triggered. A single event can trigger
            // multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // The triggered record is loaded and saved once per geofence, so a notification shown
            // for one geofence is already recorded when the next one is checked.
            for (Geofence g : triggeringGeofences) {
                // The request id of each registered geofence must be a key in Geofences.geofences.
                GeofenceNotification notification = Geofences.geofences.get(g.getRequestId());

                Date now = new Date();

                Map<String, Long> triggeredNotifications =
                        Utilities.loadMapFromPreferences(this, Geofences.TRIGGERED_NOTIFICATIONS_PREF_KEY);

                // Shows a notification only strictly between its start and end time, and only if
                // its id is not already in the record. Ids are never removed here, so each
                // notification appears at most once.
                if (notification.getStartTime().getTime() < now.getTime() &&
                        notification.getEndTime().getTime() > now.getTime() &&
                        !triggeredNotifications.keySet().contains(notification.getId())) {

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                            getString(R.string.default_notification_channel_id))
                            .setSmallIcon(R.drawable.icon_notification)
                            .setContentTitle(notification.getTitle())
                            .setContentText(notification.getBody())
                            .setOngoing(false);

                    // The id is the notification's position in orderedGeofences plus 65536, e.g.
                    // index 3 gives 65539. This keeps it apart from id 0, which the FCM service
                    // uses. An id missing from the list gives 65535.
                    int notificationId = Geofences.orderedGeofences.indexOf(notification.getId()) + 65536;

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Notifying again with the same id replaces the one already shown.
                    notificationManager.notify(notificationId, builder.build());

                    // Save this notification to the triggered notifications
                    // record in shared preferences with the current time.
                    triggeredNotifications.put(notification.getId(), (new Date()).getTime());
                }

                // Save any changes made to the triggered notifications record in
                // shared preferences.
                Utilities.saveMapToPreferences(this, Geofences.TRIGGERED_NOTIFICATIONS_PREF_KEY, triggeredNotifications);
            }

            // Log the list of triggered geofences.
            Log.i("Geofencing", triggeringGeofences.toString());
        }
    }
}
