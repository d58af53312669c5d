/*
 * Hosts a navigation drawer whose menu items load pages into a single shared web view fragment, or
 * open a notifications list, inside one fragment container. onCreate builds the base URL, wires
 * the drawer, restores or selects the first page, filters the menu against a resource list,
 * prepares the notification channel and asks for fine location permission. Only when that
 * permission is granted are geofences built from the Geofences map and registered, with
 * transitions delivered to GeofenceTransitionsIntentService. The wvf field is shared state:
 * navigation mutates its URL and title and returns the same instance, so it is created once and
 * reused, including after a restore.
 */
package com.zentatro.eventowlapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.zentatro.eventowlapp.data.GeofenceNotification;
import com.zentatro.eventowlapp.data.Geofences;
import com.zentatro.eventowlapp.fragments.GenericNavigationFragment;
import com.zentatro.eventowlapp.fragments.NotificationsFragment;
import com.zentatro.eventowlapp.fragments.WebViewFragment;
import com.zentatro.eventowlapp.services.GeofenceTransitionsIntentService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Bundle key under which the fragment manager saves and restores the displayed fragment;
     * distinct from the tag used to find it in the container.
     */
    private static final String WEBVIEW_FRAGMENT_KEY = "webview_fragment_key";
    /**
     * Tag given to every fragment placed by onNavigationItemSelected, so the fragment found by
     * this tag may be either kind.
     */
    public static final String WEBVIEW_FRAGMENT_TAG = "webview-fragment";

    /**
     * Request code matched in onRequestPermissionsResult to tell this location request apart from
     * any other.
     */
    private static final int PERMISSIONS_LOCATION_REQUEST = 1;

    /**
     * Base address ending in a slash, so the relative paths in handleSelectedNavigationItem can be
     * appended directly.
     */
    protected String eventOwlURL;

    protected WebViewFragment wvf;

    private PendingIntent mGeofencePendingIntent;

    private List<Geofence> geofences;

    private GeofencingClient mGeofencingClient;

    /**
     * Builds the service PendingIntent once and caches it, so every addGeofences call refers to
     * the same intent; request code 0 with FLAG_UPDATE_CURRENT reuses any matching system-held
     * intent and refreshes its extras.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        mGeofencePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        eventOwlURL = "https://" + this.getResources().getString(R.string.app_subdomain) + ".nightbird.example/";

        // On a fresh activity instance the field is still null here, so a new fragment is made; if
        // a saved state holds a web view fragment, it replaces this one below.
        if (wvf == null) {
            wvf = WebViewFragment.newInstance();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // A null bundle means a first launch, so the first menu item is checked and shown; on
        // recreation the fragment manager already restores the container, and only the wvf
        // reference must be reattached.
        if (savedInstanceState == null) {
            navigationView.setCheckedItem(navigationView.getMenu().getItem(0).getItemId());
            onNavigationItemSelected(navigationView.getMenu().getItem(0));
        } else {
            // The fragment saved under the tag may be a NotificationsFragment, so the type check
            // keeps wvf from being overwritten with the wrong class.
            if (getSupportFragmentManager().getFragment(savedInstanceState, WEBVIEW_FRAGMENT_KEY)
                    instanceof WebViewFragment) {
                wvf = (WebViewFragment) getSupportFragmentManager()
                        .getFragment(savedInstanceState, WEBVIEW_FRAGMENT_KEY);
            }
        }

        //Inflate secondary nav basic items and then show items from xml
        navigationView.inflateMenu(R.menu.secondary_nav_items);
        // Each menu item stays visible only if its id appears in this resource array; for example,
        // an array listing only nav_agenda and nav_maps hides all other items, including the
        // secondary ones inflated just above.
        TypedArray menuOptions = getResources().obtainTypedArray(R.array.menu_options);
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            boolean visible = false;
            for (int j = 0; j < menuOptions.length(); j++) {
                if (navigationView.getMenu().getItem(i).getItemId() == menuOptions.getResourceId(j, 0)) {
                    visible = true;
                    break;
                }
            }
            navigationView.getMenu().getItem(i).setVisible(visible);
        }
        // TypedArray instances must be recycled after use so the resources framework can reuse
        // them.
        menuOptions.recycle();

        //Set up the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // Permission is requested on every onCreate; geofence setup waits for the result callback
        // rather than running here.
        requestLocationPermission();
    }

    /**
     * Only called after fine location is granted, which is why the lint check for a missing
     * permission is suppressed.
     */
    @SuppressLint("MissingPermission")
    private void setupGeofenceMonitoring() {
        mGeofencingClient = LocationServices.getGeofencingClient(this);
        geofences = new ArrayList<>();
        // Each GeofenceNotification becomes one circular geofence whose request id is the
        // notification's id, so the transitions service can map triggered geofences back to
        // entries in the same map.
        for (GeofenceNotification geofenceNotification : Geofences.geofences.values()) {
            // Stays 0 if the event type matches none of the three cases, giving a geofence with no
            // transition types.
            int transitionTypes = 0;
            switch (geofenceNotification.getEventType()) {
                case ENTER:
                    transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER;
                    break;
                case EXIT:
                    transitionTypes = Geofence.GEOFENCE_TRANSITION_EXIT;
                    break;
                case BOTH:
                    transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
                    break;
            }

            geofences.add(new Geofence.Builder()
                .setRequestId(geofenceNotification.getId())
                .setCircularRegion(
                    geofenceNotification.getLat(),
                    geofenceNotification.getLng(),
                    geofenceNotification.getRadius().floatValue()
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionTypes)
                .build());
        }

        // Registration is asynchronous; the listeners are bound to this activity so they are
        // dropped when it is destroyed, and the outcome is only logged.
        mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
            .addOnSuccessListener(this, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d("Geofencing", "Geofences Added");
                }
            })
            .addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.d("Geofencing", "Failure to add geofences");
                }
            });
    }

    /**
     * Uses the geofences list built in setupGeofenceMonitoring, so it must be called after that
     * list is filled.
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes the device fire an enter transition right away for any
        // geofence it is already inside when registration happens.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    public void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_LOCATION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Only the location request is handled; other request codes fall through with no action.
        switch (requestCode) {
            case PERMISSIONS_LOCATION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first result is checked, since exactly one permission was
                    // requested.
                    setupGeofenceMonitoring();
                } else {
                    //Show dialog notifying user that the location permission is needed in order to send notifications
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.location_permission_alert_title)
                        .setMessage(R.string.location_permission_alert)
                        .setNegativeButton(R.string.ok, null)
                        .show();
                }
                // The return ends the case and keeps control from falling out of the switch block.
                return;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Looks up by tag rather than by container id, which finds whichever fragment navigation
        // last placed.
        Fragment webViewFragment = getSupportFragmentManager().findFragmentByTag(WEBVIEW_FRAGMENT_TAG);
        if (webViewFragment != null) {
            getSupportFragmentManager().putFragment(outState, WEBVIEW_FRAGMENT_KEY, webViewFragment);
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling runs in order: close an open drawer, let a GenericNavigationFragment
        // consume the press, pop the back stack, and otherwise confirm exit.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // The fragment's onBackPressed returns true when it consumed the press, for example by
            // navigating back inside its own history, and the activity then does nothing more.
            if (!(currentFragment instanceof GenericNavigationFragment) || !((GenericNavigationFragment)currentFragment).onBackPressed()) {
                // Navigation replaces fragments without addToBackStack, so this count stays at
                // zero unless other code adds entries.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    super.onBackPressed();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Not cancelable, so the dialog closes only through a button; Cancel has no
                    // listener and simply dismisses it.
                    builder.setMessage(R.string.exit_message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                    .setNegativeButton(android.R.string.cancel,null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no action taken.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every web view case mutates the shared wvf and returns it, so the caller can tell by
     * identity whether the container already holds it. For nav_agenda the URL becomes eventOwlURL
     * plus "agendas/lists". Notifications get a new fragment each time, and an unmatched id yields
     * null.
     */
    public Fragment handleSelectedNavigationItem(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_profile) {
            wvf.setUrl(this.eventOwlURL + "users/profile");
            wvf.setTitle(getString(R.string.profile));
            return wvf;
        } else if (id == R.id.nav_my_agenda) {
            wvf.setUrl(this.eventOwlURL + "agendas/my_lists/");
            wvf.setTitle(getString(R.string.my_agenda));
            return wvf;
        } else if (id == R.id.nav_leaderboard) {
            wvf.setUrl(this.eventOwlURL + "users/leaderboard");
            wvf.setTitle(getString(R.string.leaderboard));
            return wvf;
        } else if (id == R.id.nav_agenda) {
            wvf.setUrl(this.eventOwlURL + "agendas/lists");
            wvf.setTitle(getString(R.string.agenda));
            return wvf;
        } else if (id == R.id.nav_speakers) {
            wvf.setUrl(this.eventOwlURL + "speakers/lists");
            wvf.setTitle(getString(R.string.speakers));
            return wvf;
        } else if (id == R.id.nav_exhibitors) {
            wvf.setUrl(this.eventOwlURL + "exhibitors/lists");
            wvf.setTitle(getString(R.string.exhibitors));
            return wvf;
        } else if (id == R.id.nav_sponsors) {
            // This path string is used as written and must match the server route exactly.
            wvf.setUrl(this.eventOwlURL + "sponsers/lists");
            wvf.setTitle(getString(R.string.sponsors));
            return wvf;
        } else if (id == R.id.nav_attendees) {
            wvf.setUrl(this.eventOwlURL + "attendees/lists");
            wvf.setTitle(getString(R.string.attendees));
            return wvf;
        } else if (id == R.id.nav_coupons) {
            wvf.setUrl(this.eventOwlURL + "coupons/lists");
            wvf.setTitle(getString(R.string.coupons));
            return wvf;
        } else if (id == R.id.nav_vouchers) {
            wvf.setUrl(this.eventOwlURL + "coupons/voucher_lists");
            wvf.setTitle(getString(R.string.vouchers));
            return wvf;
        } else if (id == R.id.nav_directories) {
            wvf.setUrl(this.eventOwlURL + "directories/lists");
            wvf.setTitle(getString(R.string.directories));
            return wvf;
        } else if (id == R.id.nav_certs) {
            wvf.setUrl(this.eventOwlURL + "cme_certificates/my_lists/");
            wvf.setTitle(getString(R.string.certificates));
            return wvf;
        } else if (id == R.id.nav_maps) {
            wvf.setUrl(this.eventOwlURL + "mappings/lists/");
            wvf.setTitle(getString(R.string.maps));
            return wvf;
        } else if (id == R.id.nav_connect) {
            wvf.setUrl(this.eventOwlURL + "users/chat/");
            wvf.setTitle(getString(R.string.connect));
            return wvf;
        } else if (id == R.id.nav_surveys) {
            wvf.setUrl(this.eventOwlURL + "surveys/lists/");
            wvf.setTitle(getString(R.string.surveys));
            return wvf;
        } else if (id == R.id.nav_feed) {
            wvf.setUrl(this.eventOwlURL + "feeds/lists");
            wvf.setTitle(getString(R.string.feed));
            return wvf;
        } else if (id == R.id.nav_notifications) {
            // A fresh instance is returned on each call, so it never matches the current container
            // fragment and is always swapped in.
            return NotificationsFragment.newInstance();
        }

        return null;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Fragment newFragment = handleSelectedNavigationItem(item);
        // When wvf is already displayed, the identity check skips the transaction; the fragment
        // still carries the URL and title set in handleSelectedNavigationItem.
        if(getSupportFragmentManager().findFragmentById(R.id.fragment_container) != newFragment) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, newFragment, WEBVIEW_FRAGMENT_TAG)
                    .commit();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the item as selected so the drawer highlights it.
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    protected void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The id of the channel.
        String id = getString(R.string.default_notification_channel_id);

        // The user-visible name of the channel.
        String name = getString(R.string.default_notification_channel_name);

        // The user-visible description of the channel.
        String description = getString(R.string.default_notification_channel_description);

        // High importance lets notifications on this channel make sound and appear as heads-up
        // banners.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        // The channel id from resources must match the id used when posting notifications;
        // creating a channel whose id already exists does not reset settings the user has changed.
        NotificationChannel channel = new NotificationChannel(id, name, importance);

        // Configure the notification channel.
        channel.setDescription(description);

        channel.enableLights(true);

        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        channel.setLightColor(getColor(R.color.colorAccent));

        channel.enableVibration(true);

        // Values are milliseconds alternating off and on, starting with a 100 ms delay: on 200,
        // off 300, on 400, off 300, on 200, off 100, for 1600 ms in total.
        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 300, 200, 100});

        notificationManager.createNotificationChannel(channel);
    }
}
