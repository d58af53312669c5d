/*
 * Overrides the parent's navigation handling so that ten menu items each reconfigure the inherited
 * wvf object and return it as the fragment to display. Each of these items sets a domain through
 * setUrlOverrideException, a page address and a localized title. Any other item falls through to
 * MainActivity's own handling. Because these checks run first, an item id matched here takes
 * precedence over any handling the parent has for the same id.
 */
package com.zentatro.eventowllibtest;

import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.zentatro.eventowlapp.MainActivity;

/**
 * Extends the MainActivity to offer additional or overridden navigation items specific to
 * the target organization.
 */
public class CustomMainActivity extends MainActivity {

    /**
     * Loads the parent class implementation, but with additional options.
     *
     * @param item The menu item that has been tapped.
     * @return The view to display for the selected option.
     */
    @Override
    public Fragment handleSelectedNavigationItem(MenuItem item) {
        // Every branch mutates the same shared wvf instance, setting the exception domain, the
        // address and the title in that order before returning it. The object therefore carries
        // only the most recent selection's settings. Each branch returns at once, so no later
        // check runs after a match.
        if (item.getItemId() == R.id.nav_events) {
            wvf.setUrlOverrideException("sample-org.example");
            wvf.setUrl("https://www.sample-org.example/events/event_list.asp");
            wvf.setTitle(getString(R.string.events));
            return wvf;
        } else if (item.getItemId() == R.id.nav_news) {
            wvf.setUrlOverrideException("sample-org.example");
            wvf.setUrl("https://www.sample-org.example/news/");
            wvf.setTitle(getString(R.string.news));
            return wvf;
        } else if (item.getItemId() == R.id.nav_jobs) {
            wvf.setUrlOverrideException("sample-org.example");
            wvf.setUrl("https://www.sample-org.example/networking/opening_search.asp");
            wvf.setTitle(getString(R.string.jobs));
            return wvf;
        } else if (item.getItemId() == R.id.nav_store) {
            wvf.setUrlOverrideException("sample-org.example");
            wvf.setUrl("https://www.sample-org.example/store/default.aspx");
            wvf.setTitle(getString(R.string.store));
            return wvf;
        } else if (item.getItemId() == R.id.nav_memberships) {
            wvf.setUrlOverrideException("sample-org.example");
            wvf.setUrl("http://sample-org.example/join");
            wvf.setTitle(getString(R.string.membership));
            return wvf;
        } else if (item.getItemId() == R.id.nav_take_action) {
            wvf.setUrlOverrideException("sample-org.example");
            wvf.setUrl("http://sample-org.example/takeaction");
            wvf.setTitle(getString(R.string.take_action));
            return wvf;
        } else if (item.getItemId() == R.id.nav_facebook) {
            // The four social-media branches pass the external site's own domain to
            // setUrlOverrideException, unlike the six branches above, which all pass the
            // organization's domain.
            wvf.setUrlOverrideException("facebook.com");
            wvf.setUrl("http://facebook.com/sampleorg");
            wvf.setTitle(getString(R.string.facebook));
            return wvf;
        } else if (item.getItemId() == R.id.nav_twitter) {
            wvf.setUrlOverrideException("twitter.com");
            wvf.setUrl("http://twitter.com/sampleorg");
            wvf.setTitle(getString(R.string.twitter));
            return wvf;
        } else if (item.getItemId() == R.id.nav_linkedin) {
            wvf.setUrlOverrideException("linkedin.com");
            wvf.setUrl("http://linkedin.com/company/sample-organization");
            wvf.setTitle(getString(R.string.linkedin));
            return wvf;
        } else if (item.getItemId() == R.id.nav_instagram) {
            wvf.setUrlOverrideException("instagram.com");
            wvf.setUrl("https://www.instagram.com/sampleorg/");
            wvf.setTitle(getString(R.string.instagram));
            return wvf;
        }

        // Items not matched above reach the parent unchanged, so its behaviour for them stays as
        // it is.
        return super.handleSelectedNavigationItem(item);
    }
}
