/*
 * Hosts a WebView screen that shows bundled HTML assets or a URL from resources, sends link clicks
 * to other apps by URI scheme, and connects web geolocation prompts to Android runtime
 * permissions. onCreate configures the WebView and attaches PageClient for navigation, load state
 * and errors, and ChromeClient for database quota and geolocation. PageClient and the activity
 * share currentUrl and isLoading: onPageStarted sets both, the refresh item reloads currentUrl,
 * and onPageFinished clears loading and collapses the indicator. Geolocation spans two calls:
 * ChromeClient stores the pending callback and origin, and onRequestPermissionsResult answers it
 * for request code 1 and clears both. Lifecycle hooks pause and resume the WebView and cookie
 * syncing, and save and restore its history.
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
import java.lang.reflect.Method;

public class Html52903 extends AndromoActivity {

    /**
     * Static, so one helper is shared by every instance of this activity; shouldShowAds asks it
     * with the key "none".
     */
    private static AndromoActivity.AdHelper sharedHelper = new AndromoActivity.AdHelper();
    /**
     * Set only in onCreateOptionsMenu, so it stays null until the menu exists; every use checks
     * for null first.
     */
    MenuItem refreshItem;
    WebView webView;
    int requestCode = -1;
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Last URL that started loading, other than about:blank. Refresh and the connection-error
     * dialog reload it, and showConnectionError compares failing URLs against it.
     */
    private String currentUrl;
    private int pendingCode = -1;
    /**
     * When false, sms and smsto links are dispatched by scheme in handleUrl; when true, they and
     * every other non-web link go through the external-link branch instead.
     */
    private boolean externalLinks = false;
    /**
     * Kept so onCreateOptionsMenu can show the indicator for a load that began before the menu was
     * inflated.
     */
    private boolean isLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handling;
     * while false, every page request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Callback and origin are held from the permission prompt until the answer arrives; both are
     * null when no request is pending.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;




    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. A null
     * WebView, or any lookup or invocation failure, leaves it a silent no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html52903_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);



    }


    /**
     * Runs the base class ad loading, then AdManager.load(); onCreate ends with the same sequence.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        findViewById(R.id.contentAdLayout);

                int i = AdConfig.AdSettingsDefaults.adType;

        AdManager.load();

             }


    /**
     * Expands the refresh item's action view as the loading indicator; before the options menu
     * exists it does nothing.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html52903_activity_title);








        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance() on it.
        CookieSyncManager.createInstance(this);

         webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Path is built from the package name, e.g. pro.holy.bible.king.james gives
        // /data/data/pro.holy.bible.king.james/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from Lollipop, so older
        // platforms skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to another app as ACTION_VIEW with the URL and MIME type. If no
        // activity handles that pair, the URL is opened through IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String navTarget = "";


        Intent intent = getIntent();
        if (intent != null) {
            // The extra is null when absent; the check below treats null and empty the same way.
            navTarget = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
        }
        // On a fresh start a navigation extra is appended to the asset base path to form
        // the URL to load. With no extra and no saved state, the default content from resources
        // loads.
        if (savedInstanceState == null && navTarget != null && !navTarget.equals("")) {
            String base = "file:///android_asset/Html52903";
            String targetAssetUrl = base + navTarget;


            webView.loadUrl(targetAssetUrl);





        }
        else if (savedInstanceState != null) {
            // Restores the history saved in onSaveInstanceState. The first branch requires a null
            // bundle, so on recreation this wins over any navigation extra.
            webView.restoreState(savedInstanceState);
        }
        else {

                        webView.loadUrl(getString(R.string.Html52903_webview_content));
                    }

        findViewById(R.id.contentAdLayout);

                int i = AdConfig.AdSettingsDefaults.adType;

        AdManager.load();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a load began before the menu was inflated, isLoading replays the indicator now that
        // refreshItem exists.
        refreshItem = menu.findItem(R.id.refresh);
        if (isLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();




    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history; only with no page to return to does the
        // activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Loads currentUrl rather than calling reload(), because after a connection error the
        // WebView shows about:blank while currentUrl still holds the failed page. reload() is used
        // only when no page has started yet.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses WebView processing through reflection, and stops cookie syncing until onResume
        // restarts it.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation callback is handled here; every other
        // result goes to the base class.
        if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean allGranted = true;
        // An empty result array, as when the request is interrupted, counts as denied. A single
        // non-granted entry also denies all.
        if (grantResults.length > 0) {
            for (int permissionState : grantResults)
                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
        } else {
            allGranted = false;
        }

        // The third argument false tells the WebView not to retain the decision. Clearing the
        // fields afterwards sends later unrelated results to the base class.
        pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }


    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the WebView's back/forward history into the bundle that onCreate later passes to
        // restoreState.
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

    /**
     * Decides per URL whether the WebView loads it or another app opens it, keeps lastUrl for
     * re-dispatch after about:blank, and reports load state and errors to the activity.
     */
    private final class PageClient
            extends WebViewClient {
        /**
         * Last URL handled, dispatched or loaded; starts empty.
         */
        String lastUrl = "";

        private PageClient() {}


        /**
         * Acts only when the failing URL is currentUrl, so errors for any other URL are ignored.
         * The page is replaced with about:blank and a dialog offers Retry. Retry reloads
         * currentUrl, which still holds the failed URL because onPageStarted does not record
         * about:blank.
         */
        private void showConnectionError(WebView view, String failingUrl) {
            if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
                view.loadUrl("about:blank");

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html52903.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null)
                            view.loadUrl(currentUrl);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        /**
         * Records lastUrl before trying, so it is set even when opening fails. Any exception from
         * building or starting the intent shows a toast and returns false.
         */
        private boolean openUriWithApp(Uri uri, String scheme) {
            boolean result = true;
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                result = false;
            }

            return result;
        }

        /**
         * Same pattern with an explicit action; a help resource of 0 suppresses the toast on
         * failure.
         */
        private boolean startIntentWithFallback(String action, Uri data, int help) {
            boolean result = true;
            lastUrl = data.toString();

            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
            } catch (Exception ex) {
                if (help != 0) {
                    Toast.makeText(getApplicationContext(), help, Toast.LENGTH_SHORT).show();
                }
                result = false;
            }

            return result;
        }

        /**
         * Returns true when the URL was consumed, whether dispatched elsewhere or reloaded, and
         * false to let the WebView load it. Checks run in order: internal URIs, fixed app schemes,
         * external-link mode, then the asset root and about:blank.
         */
        private boolean handleUrl(WebView view, Uri theUri) {
            String scheme = theUri.getScheme();
            String urlString = theUri.toString();

            // Internal URIs are always consumed, even when opening them fails.
            if (UriUtils.isInternalUri(theUri)) {
                if (IntentUtils.openInternalUri(Html52903.this, theUri)) {
                    // Things went okay, do nothing!
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(theUri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = theUri.toString();
                return true;
            }

            // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
            if ("tel".equals(scheme)) {
                Uri uri = IntentFactory.buildUri(UriUtils.getPhoneNumber(theUri), 5432);
                startIntentWithFallback(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            }
            else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri uri = IntentFactory.buildUri(theUri, 5432);
                openUriWithApp(uri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                Uri uri = IntentFactory.buildUri(theUri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                Uri uri = IntentFactory.buildUri(theUri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                Uri uri = IntentFactory.buildUri(theUri, 5432);
                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                Uri uri = IntentFactory.buildUri(theUri, 5383);
                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            }

            // When externalLinks is set, every link except web ones leaves the app and opens in
            // the browser.
            if (externalLinks) {
                // Stays null if toExternalUri throws; the error toast then shows the original URI
                // instead.
                Uri newUri = null;

                try {
                    if (UriUtils.isWebUri(theUri)) {
                        lastUrl = urlString;

                        // Web URIs stay in the WebView: returning false lets it load them
                        // itself.
                        return false;
                    }

                    newUri=IntentFactory.toExternalUri(theUri);


                    urlString = newUri.toString();

                    // A missing handler only shows a toast; the URL still counts as consumed.
                    try {
                        IntentUtils.openUrl(view.getContext(), urlString);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = urlString;

                    return true;
                } catch (Exception ex) {
                    // fall through to the error message below
                }

                // Reached only when an exception escaped the block above; the toast wording
                // depends on how far conversion got.
                if (UriUtils.isWebUri(theUri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(theUri))), Toast.LENGTH_SHORT).show();
                } else {
                    if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(theUri)), Toast.LENGTH_SHORT).show();
                    }
                }
                lastUrl = urlString;
                return true;
            }

            // The asset webkit root is left for the WebView to load itself.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Re-dispatch the previous URL if it used an app scheme, otherwise reload it
                Uri previousUri = Uri.parse(lastUrl);


                boolean doItNow = false;
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    if ("andromo".equals(previousScheme) ||
                            "tel".equals(previousScheme) ||
                            "mailto".equals(previousScheme) ||
                            "geo".equals(previousScheme) ||
                            "market".equals(previousScheme) ||
                            "vnd.youtube".equals(previousScheme) ||
                            "sms".equals(previousScheme) ||
                            "smsto".equals(previousScheme)) {
                        doItNow = true;
                    }
                }

                if (doItNow) {
                    handleUrl(view, previousUri);
                    return true;
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }


            // Any remaining URL is recorded and loaded by the WebView.
            lastUrl = urlString;

            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {

        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the indicator and flushes cookies to storage.
            isLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();

            // Once the error page about:blank finishes, the back history is cleared.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and Retry still target the real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            isLoading = true;
            showLoadingIndicator();

    }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback; the failing URL goes through the same currentUrl check as the newer
            // overload.
            showConnectionError(view, failingUrl);


        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            // Newer callback, reported per request; showConnectionError reacts only when the URL
            // matches currentUrl.
            showConnectionError(view, failingUrl);


        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri urlAccessed = request.getUrl();
            // Newer callback; the request's URL goes straight to handleUrl.
            return handleUrl(view, urlAccessed);

        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and lastUrl is set to it.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }
            else
            {
                Uri urlAccessed = Uri.parse(url);
                return handleUrl(view, urlAccessed);

            }
        }
    }

    private final class ChromeClient
            extends WebChromeClient {
        private ChromeClient() {}

        /**
         * Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every prompt is denied at once without asking the user.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            int fineAccessGranted = android.support.v4.content.ContextCompat.checkSelfPermission(Html52903.this, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseAccessGranted = android.support.v4.content.ContextCompat.checkSelfPermission(Html52903.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Both fine and coarse location must already be granted for an immediate grant.
            if (fineAccessGranted == PackageManager.PERMISSION_GRANTED && coarseAccessGranted == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any request so onRequestPermissionsResult or the dialog below can
            // answer later.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // When neither permission needs a rationale, the system request goes out at once;
            // otherwise an explanation dialog comes first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html52903.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Html52903.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html52903.this, locationPermissions, 1);
                return;
            }

            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener messageClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Positive re-requests with code 1, so the answer arrives in
                    // onRequestPermissionsResult; negative denies through the pending callback.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html52903.this, locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                        default:
                            break;
                    }
                }
            };

            // Dismissing the dialog without a button also denies the request.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface di) {
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            };

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html52903.this);
                    builder.setMessage(message)
                    .setPositiveButton(android.R.string.yes, messageClickListener)
                    .setNegativeButton(android.R.string.no, messageClickListener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }
    }
}
