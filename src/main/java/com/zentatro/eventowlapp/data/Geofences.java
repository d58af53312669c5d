/*
 * Keeps a fixed, static catalogue of geofence notifications, keyed by id and filled once when the
 * class loads. The map gives lookup by id, which NotificationsFragment uses to turn stored trigger
 * times back into notifications. orderedGeofences lists the same ids in a set order, because
 * HashMap iteration order is undefined. Both collections are public, mutable and shared by every
 * caller.
 */
package com.zentatro.eventowlapp.data;

import com.zentatro.eventowlapp.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Geofences {
    public static Map<String, GeofenceNotification> geofences = new HashMap<>();
    public static List<String> orderedGeofences = new ArrayList<>();

    /**
     * Preferences key under which each triggered geofence id maps to its trigger time in epoch
     * milliseconds.
     */
    public static final String TRIGGERED_NOTIFICATIONS_PREF_KEY = "triggeredNotifications";

    static {
        // Each map key repeats the first constructor argument, and each id must also be appended
        // to orderedGeofences below so that both collections stay in step.
        geofences.put("BB2018", new GeofenceNotification(
                "BB2018", "BUZZING", "We see you are BUZZING your way to this years conference! Use code BB2018 to earn extra bonus points in your app.",
                GeofenceNotification.EventType.ENTER, 30.332040, -82.960601, 1000.0f,
                Utilities.dateWithComponents(2018, 8, 9, 0, "America/New_York"),
                Utilities.dateWithComponents(2018, 8, 10, 23, "America/New_York")));

        geofences.put("WELCOME", new GeofenceNotification(
                "WELCOME", "WELCOME", "Northwind Trust welcomes you to Amelia Island!",
                GeofenceNotification.EventType.ENTER, 30.52194500, -81.44555500, 1000.0f,
                Utilities.dateWithComponents(2018, 8, 9, 0, "America/New_York"),
                Utilities.dateWithComponents(2018, 8, 10, 23, "America/New_York")));

        geofences.put("GOODBYE", new GeofenceNotification(
                "GOODBYE", "GOODBYE", "Thank you for attending this year's Conference! See you back in Tallahassee!",
                GeofenceNotification.EventType.ENTER, 30.5140100, -81.455389, 1000.0f,
                Utilities.dateWithComponents(2018, 8, 12, 0, "America/New_York"),
                Utilities.dateWithComponents(2018, 8, 12, 23, "America/New_York")));

        orderedGeofences.add("BB2018");
        orderedGeofences.add("WELCOME");
        orderedGeofences.add("GOODBYE");
    }
}
