/*
 * Shows bundled or remote HTML in a single WebView and sends links the WebView should not load
 * itself to other apps. onCreate configures the view and attaches PageClient for navigation and
 * errors and ChromeClient for storage quota and location prompts. It then picks the first page
 * from a navigation extra, from saved state, or from a string resource. PageClient and the
 * activity share currentUrl and pageLoading: a page start records the URL and marks loading, a
 * page finish clears the flag, and the refresh item and the retry dialog reload currentUrl. A
 * location prompt that needs a runtime permission keeps its callback and origin in fields until
 * onRequestPermissionsResult answers request code 1.
 */
package pro.holy.bible.king.james;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html52917 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1.
     * onRequestPermissionsResult treats the request as granted only if every entry in the result
     * array is granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AdHelper adHelper = new AdHelper();

    WebView webView;
    MenuItem refreshItem;
    int pageIndex = -1;
    /**
     * Holds the last non-blank URL that started loading, and refresh and the connection-error
     * retry reload it. It stays null until the first page starts; until then refresh falls back to
     * WebView.reload.
     */
    private String currentUrl;
    private int lastRequestCode = -1;
    /**
     * When false, sms and smsto links go through launchIntentForUri. When true, they fall through
     * to the custom-scheme branch in handleUrlOverride along with every other scheme not matched
     * earlier.
     */
    private boolean handleCustomSchemes = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so that a
     * menu built during a load still shows the refresh item expanded.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate, to turn on WebView geolocation, and in ChromeClient, where false denies
     * every prompt without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the four zoom and viewport settings in onCreate together; the on-screen zoom buttons
     * stay hidden either way.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a location prompt while the runtime permission request is in flight. Both fields are
     * set together, and onRequestPermissionsResult clears both once it has answered.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the site's estimated size each time the quota runs out. For example, an
            // estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Answers a page's location request in one of three ways. It is denied outright when
         * geolocation is off, granted at once when both location permissions are already held, and
         * otherwise deferred until the user answers a runtime permission request. The retain flag
         * passed to the callback is always false, so the WebView asks again on later requests.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse must be granted. Missing either one leads to a request for
                // both.
                if (ContextCompat.checkSelfPermission(Html52917.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(Html52917.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Saved before any dialog or request, so the dialog listeners and
                    // onRequestPermissionsResult can later reply to the same origin.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    // The explanation dialog appears only when the platform reports that a
                    // rationale should be shown for either permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html52917.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html52917.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        android.content.DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Positive hands over to the system permission request, whose
                                // answer comes back through onRequestPermissionsResult. Negative
                                // denies the prompt immediately.
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Really request permission
                                    ActivityCompat.requestPermissions(Html52917.this, locationPermissions, 1); //$NON-NLS-1$
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Reject access
                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                    break;
                                }
                            }
                        };

                        // Dismissing the dialog without pressing a button counts as a denial.
                        android.content.DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reject access
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Html52917.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.yes, dialogClickListener)
                                .setNegativeButton(android.R.string.no, dialogClickListener)
                                .setOnCancelListener(cancelListener).create().show();
                    } else {
                        // no explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Html52917.this, locationPermissions, 1); //$NON-NLS-1$
                    }
                } else {
                    // Permission already granted, just assign availability
                    callback.invoke(origin, true, false);
                }
            } else {
                // With geolocation disabled, every prompt is denied without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides which navigations stay inside the WebView and which are handed to other apps. It
     * also shows a retry dialog when the current page fails and keeps the refresh indicator in
     * step with page loading. lastUrl tracks the most recent target, including ones sent to other
     * apps, so that an about:blank navigation can replay it.
     */
    private final class PageClient extends WebViewClient {
        /**
         * Starts empty. handleUrlOverride writes it on most paths and reads it back when
         * about:blank is requested.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL equals currentUrl; a failure for any other URL is
         * ignored. The page is first replaced with about:blank, so onPageFinished clears the
         * history. Retry then reloads currentUrl, while Cancel leaves the blank page in place.
         */
        private void showConnectionError(final WebView webView, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                webView.loadUrl("about:blank"); //$NON-NLS-1$

                AlertDialog.Builder warningDialog = new AlertDialog.Builder(Html52917.this);
                warningDialog.setTitle("No Internet connection");
                warningDialog.setMessage("Please check your connection and try again.");
                warningDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            webView.loadUrl(currentUrl);
                        }
                    }
                });
                warningDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                warningDialog.create().show();
            }
        }

        /**
         * Starts an intent built from the action and URI and returns true on success. Any
         * exception, including a missing handler, is caught and false is returned; a toast is
         * shown unless errorMessageId is 0. lastUrl is recorded before the attempt, so it changes
         * even when the launch fails.
         */
        private boolean launchActionWithFallback(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Works like launchActionWithFallback, but the intent comes from IntentUtils.createIntent
         * for the given scheme, and a failure always shows the generic no-app message.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Central routing for both shouldOverrideUrlLoading overloads: true means the WebView must
         * not load the URL, and false lets it load. Checks run in order and the first match wins.
         * The order is internal URIs, tel, sms/smsto while custom schemes are off, mailto, geo,
         * market and vnd.youtube. After those come every remaining URI while custom schemes are
         * on, then the asset webkit URL, then about:blank. Anything else loads in the WebView.
         * Scheme checks use case-sensitive equals.
         */
        private boolean handleUrlOverride(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Internal URIs are opened through IntentUtils and never loaded here. A failure only
            // shows a toast naming the URI, and true is still returned.
            if (UriUtils.isInternalUri(uri)) {
                if (!IntentUtils.openInternalUri(Html52917.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Only the phone number taken from the tel URI is passed on. ACTION_DIAL opens the
                // dialer with the number and does not place the call.
                Uri smsUri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
                launchActionWithFallback(Intent.ACTION_DIAL,
                        smsUri, R.string.dialer_not_available);
                return true;
            } else if (!handleCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms and smsto reach this branch only while handleCustomSchemes is false. With it
                // true, they go to the custom-scheme branch below.
                Uri smsUri = IntentFactory.buildUri(uri, 5432);
                launchIntentForUri(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Like the tel, geo, market and vnd.youtube branches, this one returns true
                // whether or not the launch worked. A failed launch never falls back to loading
                // the link in the WebView.
                Uri mailUri = IntentFactory.buildUri(uri, 5418);
                launchActionWithFallback(Intent.ACTION_VIEW,
                        mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.buildUri(uri, 5418);
                launchActionWithFallback(Intent.ACTION_VIEW,
                        geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri geoUri = IntentFactory.buildUri(uri, 5432);
                launchActionWithFallback(Intent.ACTION_VIEW,
                        geoUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri geoUri = IntentFactory.buildUri(uri, 5383);
                launchActionWithFallback(Intent.ACTION_VIEW,
                        geoUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (handleCustomSchemes) {
                // Declared outside the try so the catch block can tell whether the conversion to
                // an external URI had already succeeded.
                Uri intentUri = null;
                try {
                    // Web URIs still load in the WebView in this mode. UriUtils decides what
                    // counts as a web URI.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    // Every other scheme is converted and handed to another app. A missing app
                    // shows a toast, but true is still returned.
                    intentUri = IntentFactory.toExternalUri(uri);
                    url = intentUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast
                                .makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                .show();
                    }

                    lastUrl = url;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)),
                                Toast.LENGTH_SHORT).show();
                        url = intentUri.toString();
                        lastUrl = url;
                        return true;
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if (url.equalsIgnoreCase("about:blank")) {
                // An about:blank navigation replays lastUrl instead of loading a blank page. For
                // example, if lastUrl holds an https URL, its scheme is not in the list below, so
                // the WebView loads that URL again. Either way, true is returned.
                Uri lastUri = Uri.parse(lastUrl);
                boolean launchApp = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // These schemes are the ones the branches above send to other apps. A match is
                    // dispatched again through handleUrlOverride instead of being loaded.
                    launchApp = "andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }
                if (launchApp) {
                    // The result of this second dispatch is not used; the branch returns true
                    // regardless.
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Plain web navigations are recorded so that a later about:blank can return to them.
            lastUrl = url;
            return false; // Load in webview
        }

        /**
         * This request-based overload is the one called on API 24 and later. Both overloads route
         * through handleUrlOverride.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest req) {
            return handleUrlOverride(view, req.getUrl());
        }

        /**
         * Only the failing request's URL is used. showConnectionError acts on it only when it
         * equals currentUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            int responseCode = error.getErrorCode();
            String url = request.getUrl().toString();

            showConnectionError(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // A null or empty URL is blocked and stored in lastUrl without going through the
            // router.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrlOverride(view, Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so that the error page and history-clearing loads never
            // replace the URL that refresh and Retry reload.
            if (!url.equals("about:blank")) { //$NON-NLS-1$
                currentUrl = url;
            }

            pageLoading = true;
            // Expanding the refresh action view serves as the loading indicator, and
            // onPageFinished collapses it.
            updateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Syncs cookies after every finished page. This relies on the CookieSyncManager
            // instance created in onCreate.
            CookieSyncManager.getInstance().sync();

            // After the history is cleared, canGoBack returns false, so onKeyDown passes the back
            // key to the activity instead of stepping back.
            if (url.equals("about:blank")) { //$NON-NLS-1$
                // This is how we clear the history in WebKit
                view.clearHistory();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access failure or an exception thrown inside the method is silently ignored. Nothing happens
     * while webView is still null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            Class[] argTypes = new Class[] { };
            Object[] args = new Object[] { };
            try {
                WebView.class.getMethod(methodName, argTypes).invoke(webView, args);
            } catch (NoSuchMethodException e1) {
            } catch (IllegalAccessException e1) {
            } catch (InvocationTargetException e1) {
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive"; //$NON-NLS-1$
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html52917_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads appear only when the shared helper reports them enabled for the "none" key.
        return adHelper.isEnabled(this, "none"); //$NON-NLS-1$
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        int adPlacement = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
    }

    /**
     * Only ever expands the item; onPageFinished does the collapsing. Nothing happens until
     * onCreateOptionsMenu has stored refreshItem.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html52917_activity_title);

        // Must exist before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are attached before any URL is loaded below, so the first page already goes
        // through PageClient.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/"); //$NON-NLS-1$ //$NON-NLS-2$
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content compatibility mode and third-party cookies are set only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All zoom-related settings follow zoomEnabled together, so pinch zoom, overview fit and
        // wide viewport switch as one.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Each download is offered to any app that can view its MIME type. If none exists, the URL
        // goes to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {

                // Display download option for all content types.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ane) {
                    // No apps installed to handle content, try forwarding
                    // Implicit intent to an external browser.
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // Saved state takes priority over a NAVIGATION_PAGE extra. A null or empty extra falls
            // through to restore or the default content.
            page = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && page != null && !page.equals("")) {
            // Simple android-style page switching
            String pageUrl = new StringBuilder()
                    .append("file:///android_asset/")
                    .append("Html52917")
                    .append(page)
                    .toString();
            webView.loadUrl(pageUrl);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // The default first page comes from a string resource and is used when there is
                // neither an extra nor saved state.
                webView.loadUrl(getString(R.string.Html52917_webview_content));
            }
        }

        findViewById(R.id.contentAdLayout);
        int adPlacement = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // refreshItem is captured here. If a page is already loading, the item is expanded at
        // once, because onPageStarted may have run before the menu existed.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first. The activity handles it only when there is no
        // history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }

        if (webView != null) {
            // Refresh uses loadUrl with currentUrl rather than reload. After an error has replaced
            // the page with about:blank, refresh therefore returns to the failed page instead of
            // reloading the blank one.
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView along with the activity, then stops cookie syncing until onResume
        // starts it again.
        invokeWebViewMethod("onPause"); //$NON-NLS-1$
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here. Anything else goes to the
        // superclass, including a result that arrives after the fields were cleared.
        if (requestCode == 1 &&
                pendingLocationCallback != null && pendingLocationOrigin != null) {
            boolean granted = false;
            // An empty result array counts as denied. Otherwise every entry must be granted; for
            // example, fine denied with coarse granted gives false.
            if (grantResults.length > 0) {
                // Check if all have been granted
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
            // Cleared so that a repeated result cannot answer the same prompt twice.
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume"); //$NON-NLS-1$
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView state saved here is what onCreate passes to restoreState when
        // savedInstanceState is non-null.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
