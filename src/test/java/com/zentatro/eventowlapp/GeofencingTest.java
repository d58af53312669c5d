/*
 * Robolectric tests of the geofence flow. The main activity asks for fine location and registers
 * one Geofence for each entry of the static Geofences.geofences map.
 * GeofenceTransitionsIntentService turns transition intents into notifications and records each
 * one in preferences. Two fences are added to that shared map before every test and removed
 * afterwards: ARRIVAL, whose window contains now, and PAST, whose window ended a day ago.
 * Transition intents are built in the shape the location API delivers and handed straight to the
 * service, so no real location is involved.
 */
package com.zentatro.eventowlapp;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.zentatro.eventowlapp.data.GeofenceNotification;
import com.zentatro.eventowlapp.data.Geofences;
import com.zentatro.eventowlapp.services.GeofenceTransitionsIntentService;
import com.zentatro.eventowlapp.utils.Utilities;
import com.zentatro.eventowllibtest.CustomMainActivity;
import com.zentatro.eventowllibtest.CustomMainActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

    /**
     * 3600 × 1000 = 3,600,000 milliseconds.
     */
    private static final long HOUR = 3600 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow keeps every posted notification, so tests can count them after a delivery.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Before
    public void addTestFences() {
        // ARRIVAL spans now − 1 h to now + 1 h, so it is active. PAST spans now − 48 h to now − 24
        // h, so it has ended. put replaces any entry with the same key.
        long now = System.currentTimeMillis();
        Geofences.geofences.put("ARRIVAL", new GeofenceNotification("ARRIVAL", "Welcome",
                "The conference starts in the main hall.", GeofenceNotification.EventType.ENTER,
                30.52, -81.44, 500f, new Date(now - HOUR), new Date(now + HOUR)));
        Geofences.geofences.put("PAST", new GeofenceNotification("PAST", "Goodbye", "See you next year.",
                GeofenceNotification.EventType.BOTH, 30.51, -81.45, 500f,
                new Date(now - 48 * HOUR), new Date(now - 24 * HOUR)));
    }

    @After
    public void removeTestFences() {
        // Only the two test keys are removed; any other entries in the shared map stay.
        Geofences.geofences.remove("ARRIVAL");
        Geofences.geofences.remove("PAST");
    }

    @Test
    public void startAsksForLocationAndARefusalExplainsWhy() {
        CustomMainActivity activity = CustomMainActivityTest.launch().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, request.requestedPermissions);

        int[][] refusals = {{PackageManager.PERMISSION_DENIED}, {}};
        for (int[] refusal : refusals) {
            // Resetting first makes getLatestDialog return the dialog of this round only.
            ShadowDialog.reset();
            activity.onRequestPermissionsResult(request.requestCode,
                    refusal.length == 0 ? new String[0] : request.requestedPermissions, refusal);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.location_permission_alert_title), ((TextView) dialog
                    .findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            assertEquals(activity.getString(R.string.location_permission_alert),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
    }

    @Test
    public void grantRegistersAGeofenceForEveryEntry() throws Exception {
        CustomMainActivity activity = CustomMainActivityTest.launch().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity.getMainLooper()).idle();

        assertNull(ShadowDialog.getLatestDialog());
        // Reflection on MainActivity's private field works on this CustomMainActivity, so that
        // class has the field. A set is compared so that order is ignored: every key must have
        // exactly one matching request id.
        Field field = MainActivity.class.getDeclaredField("geofences");
        field.setAccessible(true);
        Set<String> requestIds = new HashSet<>();
        for (Geofence geofence : (List<Geofence>) field.get(activity)) {
            requestIds.add(geofence.getRequestId());
        }
        assertEquals(Geofences.geofences.keySet(), requestIds);
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so a
        // non-null result shows that registration created the service's intent.
        assertNotNull(PendingIntent.getService(activity, 0,
                new Intent(activity, GeofenceTransitionsIntentService.class), PendingIntent.FLAG_NO_CREATE));
    }

    /** An Intent as Location Services sends it for a transition of the given fences. */
    private static Intent transition(int type, String... ids) {
        // Each fence is written to a Parcel and marshalled to bytes, the form stored in the
        // geofence list extra. Only the request id differs between the fences built here.
        ArrayList<byte[]> list = new ArrayList<>();
        for (String id : ids) {
            Geofence geofence = new Geofence.Builder().setRequestId(id).setCircularRegion(30.52, -81.44, 500f)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(type).build();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            list.add(parcel.marshall());
            parcel.recycle();
        }
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
    }

    private static void deliver(Intent intent) {
        // handleIntent runs the service's intent handling synchronously on the test thread, so its
        // effects are visible as soon as this returns.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().handleIntent();
    }

    private Map<String, Object> triggered() {
        // Reads the map the service stores, keyed by fence id, with the trigger time in
        // milliseconds.
        return Utilities.loadMapFromPreferences(context, Geofences.TRIGGERED_NOTIFICATIONS_PREF_KEY);
    }

    @Test
    public void enterShowsTheNotificationOnceAndRecordsIt() {
        long before = System.currentTimeMillis();
        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "ARRIVAL"));

        List<Notification> shown = notifications.getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Welcome", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The conference starts in the main hall.",
                shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getString(R.string.default_notification_channel_id), shown.get(0).getChannelId());
        long recorded = ((Number) triggered().get("ARRIVAL")).longValue();
        assertTrue(recorded >= before && recorded <= System.currentTimeMillis());

        // Clearing the posted list means the zero count below belongs to the second delivery only.
        manager.cancelAll();
        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "ARRIVAL"));
        assertEquals(0, notifications.getAllNotifications().size());
    }

    @Test
    public void passedWindowAndErrorEventsShowAndRecordNothing() {
        deliver(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "PAST"));
        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "ARRIVAL")
                .putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));

        assertEquals(0, notifications.getAllNotifications().size());
        assertFalse(triggered().containsKey("PAST"));
        assertFalse(triggered().containsKey("ARRIVAL"));
    }
}
