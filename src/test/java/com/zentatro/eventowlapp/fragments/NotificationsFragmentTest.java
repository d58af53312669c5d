/*
 * Each test starts an HTTPS MockWebServer on the configured proxy port and queues its answers in
 * order: first the reply to the app's CONNECT, then the API answer. A single certificate for the
 * site host is made on first use and written into the JVM's trust store file, at the path and with
 * the password that system properties give. openNotifications checks both requests, then polls the
 * main looper until the list gets an adapter and lays the list out, so that rows can be read by
 * position. Conscrypt is off, so TLS uses the JVM's own provider, which reads that trust store.
 */
package com.zentatro.eventowlapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zentatro.eventowlapp.data.Geofences;
import com.zentatro.eventowlapp.utils.Utilities;
import com.zentatro.eventowllibtest.CustomMainActivity;
import com.zentatro.eventowllibtest.CustomMainActivityTest;
import com.zentatro.eventowllibtest.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The Notifications screen against a local stand-in of the site's REST API: the app's request for
 * https://<app_subdomain>.nightbird.example/ reaches it through the JVM's https.proxyHost and
 * https.proxyPort (surefire's configuration), and the JVM's trust store holds its certificate.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NotificationsFragmentTest {

    /**
     * The host built from app_subdomain serves as the certificate's subject alternative name, the
     * CONNECT target and the expected Host header.
     */
    private final String host =
            RuntimeEnvironment.getApplication().getString(R.string.app_subdomain) + ".nightbird.example";
    private final MockWebServer site = new MockWebServer();
    // One certificate for the class: the app's REST client keeps the trust it first read.
    private static HeldCertificate certificate;

    @Before
    public void startSite() throws Exception {
        // Runs only in the first test of the class; later tests reuse the static certificate.
        if (certificate == null) {
            certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).build();
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            // Loading with null creates an empty store.
            trustStore.load(null, null);
            trustStore.setCertificateEntry("site", certificate.certificate());
            // The file at javax.net.ssl.trustStore is overwritten, so both trust store properties
            // must be set by the test configuration.
            try (OutputStream out = new FileOutputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                trustStore.store(out, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
            }
        }
        // The true argument makes the server first answer plain HTTP CONNECT requests, then switch
        // to TLS on the same socket.
        site.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), true);
        site.start(Integer.getInteger("https.proxyPort"));
        // The answer to the app's CONNECT, after which the site's TLS starts.
        site.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders());
    }

    @After
    public void stopSite() throws Exception {
        // Shutting down frees the fixed proxy port for the next test's start.
        site.shutdown();
    }

    /** Opens the screen from the drawer, waits for the site's answer to reach it and lays the rows out. */
    private RecyclerView openNotifications(CustomMainActivity activity) throws Exception {
        CustomMainActivityTest.choose(activity, R.id.nav_notifications);
        RecyclerView list = activity.findViewById(R.id.notifications_list);
        // takeRequest returns null after 10 seconds with no request, which then fails with a
        // NullPointerException here. The first request is the tunnel CONNECT; the second is the
        // GET sent through it.
        assertEquals("CONNECT " + host + ":443 HTTP/1.1", site.takeRequest(10, TimeUnit.SECONDS).getRequestLine());
        RecordedRequest request = site.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("GET /notifications/lists HTTP/1.1", request.getRequestLine());
        assertEquals(host, request.getHeader("Host"));
        // Polls up to 100 times with 20 ms sleeps, about 2 seconds, idling the main looper each
        // time so the posted handling of the answer runs. The loop stops early once an adapter is
        // set; if none is ever set, it returns with a null adapter.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(activity.getMainLooper()).idle();
        }
        // The list is measured and laid out at a fixed 480×1600, because a view holder exists only
        // for rows that layout has placed.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static String row(RecyclerView list, int position, int textId) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // position must fit in the 1600-pixel height.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    @Test
    public void showsSiteAndGeofenceNotificationsNewestFirst() throws Exception {
        site.enqueue(new MockResponse().setBody("["
                + "{\"title\":\"Doors open\",\"body\":\"Hall A opens at 8.\",\"created\":1700000000},"
                + "{\"title\":\"Keynote moved\",\"body\":\"Now at 10 in Hall B.\",\"created\":1700007200}]"));
        Utilities.saveMapToPreferences(RuntimeEnvironment.getApplication(),
                Geofences.TRIGGERED_NOTIFICATIONS_PREF_KEY, Collections.singletonMap("WELCOME", 1700003600000L));

        CustomMainActivity activity = CustomMainActivityTest.launch().get();
        RecyclerView list = openNotifications(activity);

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Keynote moved", row(list, 0, R.id.notification_title));
        assertEquals("Now at 10 in Hall B.", row(list, 0, R.id.notification_body));
        assertEquals(Geofences.geofences.get("WELCOME").getTitle(), row(list, 1, R.id.notification_title));
        assertEquals(Geofences.geofences.get("WELCOME").getBody(), row(list, 1, R.id.notification_body));
        assertEquals("Doors open", row(list, 2, R.id.notification_title));
        assertEquals("Hall A opens at 8.", row(list, 2, R.id.notification_body));
    }

    @Test
    public void notificationsSharingATimeAreAllListed() throws Exception {
        StringBuilder body = new StringBuilder("[");
        // created is 1700000000 + (i % 3) × 60, so notes 2, 5, 8 … 29 share the latest time,
        // 1700000120. All 32 rows must appear, so equal times must not merge rows. Notes 2 and 5
        // coming first shows that tied notes keep their order from the answer.
        for (int i = 0; i < 32; i++) {
            body.append(i == 0 ? "" : ",").append("{\"title\":\"Note ").append(i)
                    .append("\",\"body\":\"\",\"created\":").append(1700000000 + i % 3 * 60).append("}");
        }
        site.enqueue(new MockResponse().setBody(body.append("]").toString()));

        RecyclerView list = openNotifications(CustomMainActivityTest.launch().get());

        assertEquals(32, list.getAdapter().getItemCount());
        assertEquals("Note 2", row(list, 0, R.id.notification_title));
        assertEquals("Note 5", row(list, 1, R.id.notification_title));
    }

    @Test
    public void anAnswerWithoutAListLeavesTheScreenEmpty() throws Exception {
        // A 500 response has no list, so the adapter stays null once the polling ends, and the
        // activity must not finish.
        site.enqueue(new MockResponse().setResponseCode(500));

        CustomMainActivity activity = CustomMainActivityTest.launch().get();
        RecyclerView list = openNotifications(activity);

        assertNull(list.getAdapter());
        assertFalse(activity.isFinishing());
    }
}
