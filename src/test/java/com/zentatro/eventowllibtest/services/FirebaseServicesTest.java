/*
 * Robolectric tests for the app's two Firebase services. The first test feeds hand-built
 * RemoteMessage objects to EOFirebaseMessagingService and inspects what the shadow
 * NotificationManager records: title, text, channel, icon and the activity the tap opens. The
 * second test starts the manifest's content providers so that Firebase is initialised, then runs
 * the token refresh of EOFirebaseInstanceIDService.
 */
package com.zentatro.eventowllibtest.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.zentatro.eventowllibtest.CustomMainActivity;
import com.zentatro.eventowllibtest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the arguments as key, value pairs, two at a time, so ("title", "Lunch") becomes a
     * bundle holding title=Lunch; an odd count throws at i + 1.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushMessagesShowANotificationThatOpensTheApp() {
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        EOFirebaseMessagingService service = Robolectric.setupService(EOFirebaseMessagingService.class);

        // The gcm.n.* keys form the notification part that RemoteMessage parses, while the later
        // message carries only plain data keys, so both ways of receiving a message are covered.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Session starts",
                "gcm.n.body", "Room 4 in five minutes."));
        Notification shown = notifications.getNotification(0);
        assertEquals("Session starts", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Room 4 in five minutes.", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getString(R.string.default_notification_channel_id), shown.getChannelId());
        assertEquals(R.drawable.icon_notification, shown.getSmallIcon().getResId());
        // The shadow returns the Intent wrapped in the PendingIntent, which a real PendingIntent
        // does not expose.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.zentatro.eventowllibtest.action.MAIN", tap.getAction());
        // Resolving by action alone checks that the manifest maps the custom action to
        // CustomMainActivity.
        assertEquals(CustomMainActivity.class.getName(), context.getPackageManager()
                .resolveActivity(tap, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        service.onMessageReceived(message("title", "Lunch", "message", "Served in the foyer."));
        // A count of one holds only if the second post replaces the first, so both messages must
        // be posted under the same id and tag.
        assertEquals(1, notifications.getAllNotifications().size());
        assertEquals("Lunch", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Served in the foyer.", notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tokenRefreshRunsWithFirebaseInitialisedByTheApp() throws Exception {
        // Android creates the manifest's content providers at process start; Robolectric leaves it
        // to the test. FirebaseInitProvider initialises Firebase from the app's resources.
        for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            // asSubclass fails fast on a provider class that is not a ContentProvider;
            // create(provider) passes on the manifest's ProviderInfo.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
        // A matching key shows that FirebaseApp was built from the app's own resources.
        assertEquals(context.getString(R.string.google_api_key), FirebaseApp.getInstance().getOptions().getApiKey());

        // This has no assertion: the test passes as long as onTokenRefresh does not throw.
        Robolectric.setupService(EOFirebaseInstanceIDService.class).onTokenRefresh();
    }
}
