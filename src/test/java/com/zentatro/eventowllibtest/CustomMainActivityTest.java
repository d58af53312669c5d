/*
 * Tests the manifest's launcher activity and provides static helpers that other test classes use.
 * launch starts it and hands back the controller. choose taps a drawer item and runs the resulting
 * main-looper work. page, loadedUrl and title read what is showing. Every drawer page reuses one
 * WebViewFragment in fragment_container, whose WebView loads the chosen URL while the toolbar
 * title changes.
 */
package com.zentatro.eventowllibtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.zentatro.eventowlapp.fragments.WebViewFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomMainActivityTest {

    /** Starts the launcher activity of the manifest, as the launcher does. */
    public static ActivityController<CustomMainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(CustomMainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CustomMainActivity.class, intent).setup();
    }

    public static String loadedUrl(CustomMainActivity activity) {
        WebView webView = page(activity).getView().findViewById(R.id.web_view);
        // The last URL the WebView was asked to load, according to its shadow.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Taps a drawer item, as the NavigationView does for the user. */
    public static void choose(CustomMainActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Idling runs the fragment transaction and page load that the item's action posted.
        shadowOf(activity.getMainLooper()).idle();
    }

    public static WebViewFragment page(CustomMainActivity activity) {
        // The cast throws ClassCastException if the container holds any other fragment type.
        return (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static CharSequence title(CustomMainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    @Test
    public void launchShowsFirstOrganizationPageWithEveryDrawerItem() {
        CustomMainActivity activity = launch().get();

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // All 27 menu items must be visible; a hidden item's title is the failure message. The
        // high-importance channel must already exist after launch, otherwise
        // getNotificationChannel gives null and the importance check fails.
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

    @Test
    public void basicPagesFromTheDrawerOpenOnTheOrganizationSite() {
        CustomMainActivity activity = launch().get();
        WebViewFragment page = page(activity);

        choose(activity, R.id.nav_speakers);
        assertEquals("https://sampleorg.nightbird.example/speakers/lists", loadedUrl(activity));
        assertEquals("Speakers", title(activity));

        choose(activity, R.id.nav_certs);
        // The same fragment instance stays in the container from one drawer choice to the next.
        assertEquals(page, page(activity));
        assertEquals("https://sampleorg.nightbird.example/cme_certificates/my_lists/", loadedUrl(activity));
        assertEquals("Certificates", title(activity));
    }

    @Test
    public void organizationPagesFromTheDrawerSetTheirLinkException() {
        CustomMainActivity activity = launch().get();

        choose(activity, R.id.nav_jobs);
        assertEquals("https://www.sample-org.example/networking/opening_search.asp", loadedUrl(activity));
        assertEquals("Jobs", title(activity));
        assertEquals("sample-org.example", page(activity).getUrlOverrideException());

        choose(activity, R.id.nav_facebook);
        assertEquals("http://facebook.com/sampleorg", loadedUrl(activity));
        assertEquals("Facebook", title(activity));
        assertEquals("facebook.com", page(activity).getUrlOverrideException());
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeLeaving() {
        // The first back only closes the drawer. 60 steps of 16 ms, about one second, let the
        // slide finish. The second back shows the exit dialog, and the activity finishes only
        // after its positive button is pressed.
        CustomMainActivity activity = launch().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);

        activity.onBackPressed();
        for (int frame = 0; frame < 60; frame++) {
            // Robolectric draws no frames: run the drawer's slide as drawing would.
            drawer.computeScroll();
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(null, ShadowDialog.getLatestDialog());

        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatingTheActivityShowsTheChosenPageAgain() {
        ActivityController<CustomMainActivity> controller = launch();
        // recreate destroys the activity and builds it again; the chosen page and title must come
        // back.
        choose(controller.get(), R.id.nav_speakers);

        controller.recreate();
        shadowOf(controller.get().getMainLooper()).idle();

        assertEquals("https://sampleorg.nightbird.example/speakers/lists", loadedUrl(controller.get()));
        assertEquals("Speakers", title(controller.get()));
    }
}
