package com.zentatro.eventowllibtest.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Handles refresh token events specific to this application.
 */
public class EOFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "EOFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        // This runs when the token changes. The new token is fetched but is not stored or sent
        // anywhere here.
        FirebaseInstanceId.getInstance().getToken();
        // The token itself is a credential and is not written to the log.
        Log.d(TAG, "Refreshed token");
    }
}
