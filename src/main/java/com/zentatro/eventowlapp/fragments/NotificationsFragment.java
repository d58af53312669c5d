/*
 * Shows the notification feed, refreshed on every resume. Each refresh fetches server
 * notifications, adds the locally triggered geofence notifications, sorts them newest first and
 * installs a fresh adapter. Only one request is kept in notificationsCall: resuming cancels the
 * previous one and stopping cancels the current one, so a stale request cannot update the list.
 * Back presses are never consumed here.
 */
package com.zentatro.eventowlapp.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentatro.eventowlapp.R;
import com.zentatro.eventowlapp.data.EONotification;
import com.zentatro.eventowlapp.data.GeofenceNotification;
import com.zentatro.eventowlapp.data.Geofences;
import com.zentatro.eventowlapp.data.NotificationsAdapter;
import com.zentatro.eventowlapp.data.RESTClient;
import com.zentatro.eventowlapp.utils.Utilities;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsFragment extends GenericNavigationFragment {

    private RecyclerView notificationsList;
    private Call<List<EONotification>> notificationsCall;

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        notificationsList = rootView.findViewById(R.id.notifications_list);
        notificationsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A call from the last resume may still be in flight, and cancelling it keeps two
        // responses from racing to set the adapter.
        if (notificationsCall != null) {
            notificationsCall.cancel();
        }

        notificationsCall = RESTClient.getInstance(getResources()).getNotificationsList(new Callback<List<EONotification>>() {
            @Override
            public void onResponse(Call<List<EONotification>> call, Response<List<EONotification>> response) {

                // Load list of triggered notifications and add them to the response
                List<EONotification> notifications = response.body();
                // Retrofit gives a null body for non-2xx responses, so the list is left as it was
                // and nothing is merged.
                if (notifications == null) {
                    Log.d("EO NOTIFICATIONS", "Failed to retrieve Notifications");
                    return;
                }
                // Stored map of geofence id to trigger time in epoch milliseconds. Ids missing
                // from Geofences.geofences are skipped, and each known id becomes a notification
                // with the catalogue's title and body and the stored time.
                Map<String, Long> triggeredGeofences = Utilities.loadMapFromPreferences(getContext(), Geofences.TRIGGERED_NOTIFICATIONS_PREF_KEY);
                for (Map.Entry<String, Long> entry : triggeredGeofences.entrySet()) {
                    if (Geofences.geofences.containsKey(entry.getKey())) {
                        GeofenceNotification geo = Geofences.geofences.get(entry.getKey());
                        notifications.add(new EONotification(geo.getTitle(), geo.getBody(), new Date(entry.getValue())));
                    }
                }

                // Sort notifications by date, latest to earliest, then build the list adapter and set it in the UI
                Collections.sort(notifications, new Comparator<EONotification>() {
                    @Override
                    public int compare(EONotification o1, EONotification o2) {
                        // The arguments are swapped to sort in descending order. With o1 at 2000
                        // ms and o2 at 1000 ms, Long.compare(1000, 2000) is negative, so o1, the
                        // later one, comes first. Every entry has a date here, because both the
                        // deserializer and the merge above supply one.
                        return Long.compare(o2.getDateTime().getTime(), o1.getDateTime().getTime());
                    }
                });
                // A new adapter is built on each response and wraps the merged list directly.
                notificationsList.setAdapter(new NotificationsAdapter(getContext(), notifications));
                notificationsList.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<EONotification>> call, Throwable t) {
                Log.d("EO NOTIFICATIONS", "Failed to retrieve Notifications", t);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling makes Retrofit report the call through onFailure, which only logs it.
        notificationsCall.cancel();
    }

    @Override
    public boolean onBackPressed() {
        // Returning false lets the host handle the press, because this screen has no inner
        // navigation.
        return false;
    }
}
