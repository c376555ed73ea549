/*
 * Shows bundled HTML asset pages or a configured start url in one WebView, and sends navigation to
 * tel, sms, mailto, geo, market, vnd.youtube and internal uris out to other apps as intents.
 * Lifecycle callbacks drive the WebView and CookieSyncManager. The inner UrlWebViewClient and
 * ChromeClient share state with the activity through currentUrl, isLoading, refreshMenuItem and
 * the pending geolocation fields. onPageStarted and onPageFinished keep currentUrl and the refresh
 * item in step, and the refresh menu and the connection-error dialog both read currentUrl. A
 * location prompt waits in the pending fields until onRequestPermissionsResult answers request
 * code 1.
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

public class Html52936 extends AndromoActivity {

    private int unusedInt = -1;
    WebView webView;
    MenuItem refreshMenuItem;
    int unusedCode = -1;

    /**
     * Both permissions are requested together, and onRequestPermissionsResult allows location only
     * when every result in the answer is granted.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static AndromoActivity.AdHelper adChecker = new AndromoActivity.AdHelper();
    /**
     * Last url a page started loading, never about:blank; refresh and the Retry button reload it
     * after an error has replaced the page with about:blank.
     */
    private String currentUrl;

    /**
     * When false, sms links go through launchUriIntent and the asset and about:blank cases in
     * handleUrlLoading are reachable. When true, every scheme not matched earlier goes through the
     * generic external branch, which returns from all its paths.
     */
    private boolean externalSchemeHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * loading state if the menu is built while a page is still loading.
     */
    private boolean isLoading = false;
    /**
     * While false, the WebView's geolocation setting is left alone and ChromeClient answers every
     * location prompt with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    /**
     * Held between a location prompt and the permission result. Both must be non-null for
     * onRequestPermissionsResult to answer the page.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it. A null webView, a method
     * that does not exist, or a failure inside the call all end quietly as a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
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
        return getString(R.string.Html52936_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adChecker.isEnabled(this, "none");
    }

    /**
     *  Sets the layout file for this activity.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        findViewById(R.id.contentAdLayout);
        int contentAdMode = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again. Does nothing before the options menu has been created.
     */
    protected final void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html52936_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        // The chrome client handles database quota requests and geolocation prompts.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance are only available from Lollipop
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom is on, the on-screen zoom buttons stay hidden, and
        // pages open zoomed out to fit the wide viewport.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Passes each download to an app that can view the url with its mimetype. If none
        // resolves, IntentUtils.openUrl gets the url instead.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app found for this download type; open the url instead
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Load order: saved state wins over a non-empty NAVIGATION_PAGE extra, and that extra
        // wins over the default content. A null or empty extra counts as absent.
        String page = "";
        // getStringExtra gives null when the extra is absent; both null and the initial empty
        // value fall through to the default content.
        Intent i = getIntent();
        if (i != null) {
            page = i.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && page != null && !page.equals("")) {
            String url = "file:///android_asset/Html52936" + page;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            // Restores the history and page that onSaveInstanceState saved, instead of loading the
            // start page again.
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Html52936_webview_content));
        }

        findViewById(R.id.contentAdLayout);
        int contentAdMode = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the web client can expand and collapse it. If onPageStarted ran before the menu
        // existed, the loading state is applied here.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if(isLoading){
            updateRefreshMenu();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks back through the WebView history first and only reaches the activity
        // once there is none. onPageFinished clears the history on about:blank, so after a
        // connection error it leaves directly.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
        // Loads currentUrl rather than calling reload(). After an error the WebView shows
        // about:blank, which reload() would only reload; reload() is used only before any page has
        // started.
        case R.id.refresh: {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }
                else {
                    webView.reload();
                }
            }
            return true;
        }
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through reflection and stops cookie syncing; onResume undoes both in
        // the same way.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the request code ChromeClient uses. Without a pending prompt, the result
            // goes to the superclass like any other code.
            case 1: {
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {

                    // If all requested permissions are granted, call the callback with true
                    boolean permissionAllow = false;
                    // An empty result array, as from an interrupted request, stays a denial.
                    if (grantResults.length > 0) {
                        permissionAllow = true;

                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                permissionAllow = false;
                                break;
                            }
                        }
                    }

                    // The last argument false stops the WebView from remembering the decision.
                    // Clearing the fields keeps a later result from reusing this callback.
                    pendingGeoCallback.invoke(pendingGeoOrigin, permissionAllow, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Only the WebView state is saved here, and onCreate restores it.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Decides for each navigation whether the WebView loads it (false) or this class handles it
     * (true), and records in lastUrl the url it last handled or handed off.
     */
    private final class UrlWebViewClient extends WebViewClient {

        /**
         * The about:blank branch of handleUrlLoading replays this url.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing url is the main page in currentUrl, so errors for other urls
         * are ignored. It replaces the page with about:blank and offers a Retry that reads
         * currentUrl when tapped.
         */
        private void showConnectionError(final WebView view, final String url) {

            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                AlertDialog.Builder builder = new AlertDialog.Builder(Html52936.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    
        /**
         * Records lastUrl before trying, so a later about:blank replay can find it. Any exception
         * while building or starting the intent ends in a toast and false.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentUtils.createIntent(uri, scheme);
    
                startActivity(i);
                return true;
            } catch (Exception e) {
            }
    
            Toast.makeText(
                    Html52936.this.getApplicationContext(),
                    R.string.no_app_found_to_open_url,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        /**
         * Checks run in order: internal uris, tel, sms/smsto, mailto, geo, market and vnd.youtube
         * go to other apps; the generic external branch follows when enabled. Otherwise the asset
         * url and about:blank get special handling and everything else loads in place. Most
         * branches return true, so the WebView itself stays on the current page.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Hand this uri to an installed app
            if (UriUtils.isInternalUri(uri)) {
                if(!IntentUtils.openInternalUri(Html52936.this, uri)){
                    Toast.makeText(
                        Html52936.this.getApplicationContext(),
                        Html52936.this.getString (R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                        Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                launchActionIntent(
                    Intent.ACTION_DIAL,
                    IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
                    R.string.dialer_not_available);
                return true;
            }
            else if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                launchActionIntent(
                    Intent.ACTION_VIEW,
                    IntentFactory.buildUri(uri, 5418),
                    R.string.no_email_clients_configured);
                return true;
            }
            else if("geo".equals(scheme)) {
                launchActionIntent(
                    Intent.ACTION_VIEW,
                    IntentFactory.buildUri(uri, 5418),
                    R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if("market".equals(scheme)) {
                launchActionIntent(
                    Intent.ACTION_VIEW,
                    IntentFactory.buildUri(uri, 5432),
                    R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if("vnd.youtube".equals(scheme)) {
                launchActionIntent(
                    Intent.ACTION_VIEW,
                    IntentFactory.buildUri(uri, 5383),
                    R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalSchemeHandling) {
                String intentUrl = null;
                Uri viewUri = null;

                try {
                    // Web uris still load inside the WebView when external handling is on.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    else {
                        // Any other scheme is converted and opened outside, and the WebView stays
                        // on the current page.
                        viewUri = IntentFactory.toExternalUri(uri);
                        intentUrl = viewUri.toString();

                        try {
                            IntentUtils.openUrl(view.getContext(), intentUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(
                                Html52936.this.getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = intentUrl;
                        return true;
                    }
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(
                            Html52936.this.getApplicationContext(),
                            Html52936.this.getString (R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                    }
                    else if (viewUri != null) {
                        Toast.makeText(
                            Html52936.this.getApplicationContext(),
                            Html52936.this.getString (R.string.failed_to_open_url, UriUtils.toDisplayString(viewUri)),
                            Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                        return true;
                    }
                    else {
                        Toast.makeText(
                            Html52936.this.getApplicationContext(),
                            Html52936.this.getString (R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(url)) {

                // Let the WebView load this asset url itself
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // For example, if lastUrl is a tel uri, stepping onto about:blank dials again
                // through handleUrlLoading. If lastUrl is an ordinary page url, that page is
                // loaded instead of the blank one.
                Uri backUri = Uri.parse(lastUrl);

                boolean loadExternal = false;

                // If lastUrl uses the andromo scheme or one of several external ones, handle it again; else reload it
                if (backUri != null) {
                    String backScheme = backUri.getScheme();
                    loadExternal = "andromo".equals(backScheme) ||
                                "tel".equals(backScheme) ||
                                "mailto".equals(backScheme) ||
                                "geo".equals(backScheme) ||
                                "market".equals(backScheme) ||
                                "vnd.youtube".equals(backScheme) ||
                                "sms".equals(backScheme) ||
                                "smsto".equals(backScheme);
                }
                if(loadExternal){
                    handleUrlLoading(view, backUri);
                    return true;
                }
                else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }
            else {
                // Any other uri is recorded and left for the WebView to load.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Works like launchUriIntent but builds a plain intent from the action. An errorResource
         * of 0 fails without a toast.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorResource) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);

                startActivity(i);
                return true;
            } catch (Exception e) {
            }

            if (errorResource != 0) {
                Toast.makeText(
                        Html52936.this.getApplicationContext(),
                        errorResource,
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the refresh item and writes cookies to storage.
            isLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank error page stops the back key from returning to the
            // failed page.
            if(url.equals("about:blank")){
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the failed page for Retry and
            // refresh.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            isLoading = true;
            updateRefreshMenu();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback; on API N and up the request-based overload below reports errors
            // instead.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Used from API N on; the string overload below serves older releases.
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty url is swallowed: nothing loads and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlLoading(view, Uri.parse(url));
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimated size on each request; for example, an estimate of 5 MB is
            // granted a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions must already be granted to allow at once; with retain false the
                // WebView will ask again on a later prompt.
                if ((ContextCompat.checkSelfPermission(Html52936.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(Html52936.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                    callback.invoke(origin, true, false);
                }
                else {
                    // Stored before asking, because the answer arrives later in
                    // onRequestPermissionsResult or from the rationale dialog.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // If neither permission needs a rationale, the system request is made
                    // directly. Otherwise a dialog explains first, and only its positive button
                    // makes the request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html52936.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html52936.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // No explanation needed. Request the permissions
                        ActivityCompat.requestPermissions(Html52936.this,
                                locationPermissions,
                                1);
                    } else {
                        String text = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html52936.this, locationPermissions, 1);
                                        break;
                                    // Declining or cancelling the rationale dialog denies the
                                    // pending prompt without asking the system.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Html52936.this);
                        builder.setMessage(text).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener);
                        builder.create().show();
                    }
                }
            }
            else {
                // With geolocation off, every prompt is denied straight away.
                callback.invoke(origin, false, false);
            }
        }
    }
}
