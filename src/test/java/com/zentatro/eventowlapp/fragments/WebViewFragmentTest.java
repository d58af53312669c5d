/*
 * Tests the WebView that drawer pages load into, on an activity that is launched anew for each
 * test. tap calls the page's WebViewClient directly with a hand-built request, and its return
 * value tells whether the app takes the link out of the WebView. Further tests cover going back
 * within the page's history on back, and the file chooser, whose result returns through the
 * activity to the page's callback.
 */
package com.zentatro.eventowlapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.zentatro.eventowllibtest.CustomMainActivity;
import com.zentatro.eventowllibtest.CustomMainActivityTest;
import com.zentatro.eventowllibtest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The in-page behaviour of the WebView that every drawer page is shown in. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    /**
     * JUnit creates a new instance for every test method, so each test gets its own launched
     * activity.
     */
    private final CustomMainActivity activity = CustomMainActivityTest.launch().get();
    private final WebView webView = activity.findViewById(R.id.web_view);

    /** A tap on a link: true when the app sends it out of the WebView. */
    private boolean tap(final String url) {
        // The request is shaped as a user's tap on a GET link in the main frame, not a redirect.
        // Its headers are null.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    @Test
    public void siteAndExceptionLinksStayInAppOthersOpenOutside() {
        // Clearing first means that only activities started by the taps below are counted.
        ShadowActivity shadow = shadowOf(activity);
        shadow.clearNextStartedActivities();
        CustomMainActivityTest.choose(activity, R.id.nav_speakers);
        // A link on the site host and a link matching the events page's exception both stay in the
        // WebView. The upload_photo path on the site host goes out anyway, like the other host, as
        // an ACTION_VIEW intent for the same URL.
        assertFalse(tap("https://sampleorg.nightbird.example/speakers/view/7"));
        CustomMainActivityTest.choose(activity, R.id.nav_events);
        assertFalse(tap("https://www.sample-org.example/events/detail.asp?id=3"));
        assertNull(shadow.getNextStartedActivity());

        for (String outside : new String[]{"https://sampleorg.nightbird.example/users/upload_photo",
                "https://maps.example.com/place"}) {
            assertTrue(tap(outside));
            Intent started = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(outside, started.getDataString());
        }
    }

    @Test
    public void backWithWebHistoryGoesBackInThePage() {
        ShadowWebView shadow = shadowOf(webView);
        // Two history entries give the page somewhere to go back to.
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory("https://www.sample-org.example/events/detail.asp?id=3");

        // With web history present, back makes one goBack call instead of showing the exit dialog,
        // and the activity does not finish.
        activity.onBackPressed();

        assertEquals(1, shadow.getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pickedImageReachesThePageAndCancelledPickAnswersNull() {
        final List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                received.add(value);
            }
        };
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri image = Uri.parse("content://media/external/images/media/12");
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(1, received.size());
        assertEquals(image, received.get(0)[0]);

        // The same callback is used again, so received now has two entries. A cancelled pick with
        // no data must answer null so the page is not left waiting.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, received.size());
        assertNull(received.get(1));
    }
}
