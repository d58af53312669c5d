package com.zentatro.eventowllibtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;

import com.zentatro.eventowlapp.fragments.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomMainActivityTest {

    /** Starts the launcher activity of the manifest, as the launcher does. */
    static ActivityController<CustomMainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(CustomMainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CustomMainActivity.class, intent).setup();
    }

    static String loadedUrl(CustomMainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        WebView webView = fragment.getView().findViewById(R.id.web_view);
        return shadowOf(webView).getLastLoadedUrl();
    }

    static CharSequence title(CustomMainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    @Test
    public void launchShowsFirstOrganizationPageWithEveryDrawerItem() {
        CustomMainActivity activity = launch().get();

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(27, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getTitle().toString(), menu.getItem(i).isVisible());
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof WebViewFragment);
        assertEquals("https://www.sample-org.example/events/event_list.asp", loadedUrl(activity));
        assertEquals("Events", title(activity));

        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(activity.getString(R.string.default_notification_channel_id));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }
}
