/*
 * Hosts a WebView that keeps the app's own site inside it, sends other links to outside apps and
 * feeds image picks back to HTML file inputs. The url, title and override exception can be set
 * before or after the view exists: setUrl loads at once if the WebView is built, and otherwise
 * onCreateView loads the stored url. The title reaches the ActionBar from onActivityCreated, or
 * from setTitle directly while the fragment is resumed. Picking a file is a round trip: the chrome
 * client stores the WebView's callback and starts a picker for a result, and onActivityResult
 * answers that callback once and then clears it.
 */
package com.zentatro.eventowlapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentatro.eventowlapp.R;

public class WebViewFragment extends GenericNavigationFragment {
    private String url;
    private String title;
    /**
     * Substring that, when found in a URL, keeps that URL inside the WebView even if it fails the
     * domain rule.
     */
    private String urlOverrideException;
    /**
     * Set by setUrl and consumed in onPageFinished, so history is wiped only after the newly set
     * page has loaded.
     */
    private boolean shouldClearHistory;

    private WebView webView;

    private static final String URL_KEY = "url_key";
    private static final String TITLE_ARG_KEY = "title_arg_key";
    private static final String URL_OVERRIDE_EXCEPTION_ARG_KEY = "url_override_arg_key";

    /**
     * Request codes that tell onActivityResult which callback a picker result belongs to: this one
     * for the Uri-array callback, LEGACY_REQUEST_CODE for the single-Uri one.
     */
    public static final int REQUEST_CODE = 1;

    /**
     * Pending callback from onShowFileChooser, non-null while a pick awaits its result.
     */
    private ValueCallback<Uri[]> filePathCB;

    public static final int LEGACY_REQUEST_CODE = 2;

    private ValueCallback<Uri> legacyFilePathCB;

    @Override
    public boolean onBackPressed() {
        // Steps back through the pages loaded in the WebView first; the host gets the press only
        // when there is no page to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    public static WebViewFragment newInstance() {
        return new WebViewFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Only a recreated fragment receives a bundle, so a fresh one keeps any values set through
        // the setters before it was created.
        if (bundle != null) {
            url = bundle.getString(URL_KEY);
            title = bundle.getString(TITLE_ARG_KEY);
            urlOverrideException = bundle.getString(URL_OVERRIDE_EXCEPTION_ARG_KEY);
        }

        shouldClearHistory = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the three strings are saved; WebView history and any pending file callback are not
        // kept across recreation.
        outState.putString(URL_KEY, url);
        outState.putString(TITLE_ARG_KEY, title);
        outState.putString(URL_OVERRIDE_EXCEPTION_ARG_KEY, urlOverrideException);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);

        webView = rootView.findViewById(R.id.web_view);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.setWebChromeClient(new CustomChromeClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);

        // A url set before the view existed is loaded here; setUrl handles the case where the view
        // already exists.
        if (url != null) {
            webView.loadUrl(url);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the host to be an AppCompatActivity; the title may be null if none was
        // set or restored.
        ActionBar actionBar = ((AppCompatActivity)getContext()).getSupportActionBar();
        actionBar.setTitle(title);
    }

    /***
     * Custom WebViewClient for this WebView.  Overrides 2 shouldOverrideUrlLoading methods
     */
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Runs once the page set by setUrl has loaded, so earlier pages are removed and back
            // cannot return to them.
            if (shouldClearHistory) {
                view.clearHistory();
                shouldClearHistory = false;
            }
        }

        /**
         * Used from Lollipop on. Returning false lets the WebView load the URL itself, and true
         * means the fragment has handled it. For example, a URL that contains the app domain and
         * "Upload" is lowercased, matches "upload" and opens outside, unless it also contains
         * urlOverrideException.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // If the URL contains the app domain and doesn't have "upload" in it, load the URL in the webView
            if ((request.getUrl().toString().contains("nightbird") && !request.getUrl().toString().toLowerCase().contains("upload"))
                    // Also load the URL if setUrlOverrideException was called and the exception is
                    // actually a part of the URL being loaded
                    || (urlOverrideException != null && request.getUrl().toString().contains(urlOverrideException))) {
                return false;
            } else {
                // Link is not established with app domain, open in new Activity with appropriate app
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                startActivity(intent);
            }

            // Reached only from the else branch, after the outside app has been started, and tells
            // the WebView not to load the URL.
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // String-based variant that applies the same domain and exception rules, without the
            // upload test.
            if (url.contains("nightbird") || (urlOverrideException != null && url.contains(urlOverrideException))) {
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

            return true;
        }

    }

    /***
     * Custom WebChromeClient for this WebView.  Launches the file picker for anything trying to do a <input type="file" />
     */
    private class CustomChromeClient extends WebChromeClient {
        /**
         * File chooser callback used by older WebView versions
         * @param uploadMsg a ValueCallback<Uri> that receives the selected file's uri
         * @param acceptType Accepted file type
         * @param capture the mode parameter
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // A WebView file callback must receive exactly one value, so a chooser that is still
            // pending is answered with null before the new callback replaces it.
            if (legacyFilePathCB != null) {
                legacyFilePathCB.onReceiveValue(null);
            }

            legacyFilePathCB = uploadMsg;

            Intent selectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            selectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // Only images are offered, whatever acceptType the page asked for.
            selectionIntent.setType("image/*");

            Intent chooserIntent = Intent.createChooser(selectionIntent, "Select Picture");

            startActivityForResult(chooserIntent, LEGACY_REQUEST_CODE);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (filePathCB != null) {
                filePathCB.onReceiveValue(null);
            }

            filePathCB = filePathCallback;

            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("image/*");

            Intent chooser = Intent.createChooser(i, "Select Image");

            startActivityForResult(chooser, REQUEST_CODE);

            // Returning true tells the WebView that this method will answer filePathCallback.
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each branch answers its callback once, with the picked URI on RESULT_OK and with null
        // otherwise, then clears it so that a later chooser does not see a stale callback.
        if (requestCode == REQUEST_CODE) {
            if (filePathCB != null && resultCode == Activity.RESULT_OK) {
                Uri[] uri = new Uri[]{Uri.parse(intent.getDataString())};
                filePathCB.onReceiveValue(uri);
                filePathCB = null;
            } else if (filePathCB != null) {
                filePathCB.onReceiveValue(null);
                filePathCB = null;
            }
        } else if (requestCode == LEGACY_REQUEST_CODE) {
            if (legacyFilePathCB != null && resultCode == Activity.RESULT_OK) {
                Uri result = Uri.parse(intent.getDataString());
                legacyFilePathCB.onReceiveValue(result);
                legacyFilePathCB = null;
            } else if (legacyFilePathCB != null) {
                legacyFilePathCB.onReceiveValue(null);
                legacyFilePathCB = null;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /***
     * Set the URL that should be loaded in the WebView and clears the history
     * @param url The new URL to load in the WebView
     */
    public void setUrl(String url) {
        this.url = url;
        // The flag makes onPageFinished wipe history once this URL loads, so back cannot return to
        // the previous site.
        shouldClearHistory = true;

        if (webView != null) {
            webView.loadUrl(this.url);
        }
    }

    /***
     * Sets the title of the ActionBar
     * @param title The title text
     */
    public void setTitle(String title) {
        this.title = title;

        // When the fragment is not resumed only the stored field changes, and onActivityCreated
        // reads it from there.
        if (isResumed()) {
            ActionBar actionBar = ((AppCompatActivity)getContext()).getSupportActionBar();
            actionBar.setTitle(title);
        }
    }

    /***
     * Gets the urlOverrideException for this WebView
     * @return The urlOverrideException for this WebView
     */
    public String getUrlOverrideException() {
        return urlOverrideException;
    }

    /***
     * Sets the urlOverrideException for this WebView
     * @param urlOverrideException New urlOverrideException for this WebView
     */
    public void setUrlOverrideException(String urlOverrideException) {
        this.urlOverrideException = urlOverrideException;
    }
}
