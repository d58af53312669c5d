package com.zentatro.eventowlapp.fragments;

import android.support.v4.app.Fragment;

/***
 * An abstract Fragment that app fragments inherit from so that back presses can be passed down to them
 */
public abstract class GenericNavigationFragment extends Fragment {
    /***
     * Method called when the Android back button is pressed.  If there was no page to back go to in the fragment, then return false.
     * Return true otherwise
     * @return True if the back press was handled, false otherwise
     */
    public abstract boolean onBackPressed();
}
