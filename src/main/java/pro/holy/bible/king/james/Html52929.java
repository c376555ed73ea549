/*
 * Hosts a WebView screen that shows a bundled HTML page or a configured URL, and handles link
 * clicks, downloads, geolocation prompts and load errors. onCreate sets up the WebView and
 * installs ChromeClient and PageClient. PageClient sends every navigation through handleUrl, which
 * either lets the WebView load the URL or hands it to another app with an intent. onPageStarted
 * and onPageFinished keep lastUrl and the loading flag up to date; these drive the refresh menu
 * item, refresh and the retry dialog. When a geolocation prompt needs a runtime permission, the
 * callback and origin are held in fields until onRequestPermissionsResult answers them under
 * request code 1.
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
import android.view.MenuInflater;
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

public class Html52929 extends AndromoActivity {

    /**
     * Both permissions are requested together, and a geolocation grant needs both of them to be
     * granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so every instance of this screen shares one helper; shouldShowAds consults it.
     */
    private static AdHelper adGate = new AdHelper();
    
    WebView webView;
    MenuItem refreshItem;
    /**
     * Holds the last URL other than about:blank that the WebView started to load, as set by
     * onPageStarted. The refresh item reloads it, and showRetryDialog compares failing URLs
     * against it.
     */
    private String lastUrl;
    int pendingState = -1;
    private int pendingFlag = -1;
    /**
     * When true, handleUrl opens URIs that are not web URIs in other apps, and sms/smsto links go
     * through that path instead of their own branch.
     */
    private boolean externalHandling = false;
    /**
     * True between onPageStarted and onPageFinished. If the options menu is built in the middle of
     * a load, this flag makes the refresh item start expanded.
     */
    private boolean loading = false;
    /**
     * While false, onGeolocationPermissionsShowPrompt denies every origin, and onCreate leaves the
     * WebView's geolocation setting alone.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * A geolocation callback and its origin, held while a rationale dialog or a runtime permission
     * request is open. onRequestPermissionsResult answers and clears them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring failures.
    private void invokeWebViewMethod(String name) {
        // The method is looked up by name at run time. If the platform lacks it, the exception is
        // swallowed and the call does nothing. The call also does nothing before onCreate assigns
        // webView.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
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
        return getString(R.string.Html52929_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        findViewById(R.id.contentAdLayout);
        int adSetting = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
    }

    /**
     * An expanded refresh action view marks a load in progress, and onPageFinished collapses it.
     * This does nothing until onCreateOptionsMenu has stored the item.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html52929_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        ChromeClient chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the path from the package name. For this package it gives
        // "/data/data/pro.holy.bible.king.james/databases/".
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookie settings are applied only on Lollipop and later,
        // because these APIs are not available on earlier levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag controls the zoom, overview and wide-viewport settings together. The on-screen
        // zoom buttons stay hidden, so zooming is by gesture only.
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is handed to any app that can view the URL with its MIME type. If no
                // app accepts it, the URL is opened through IntentUtils instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is missing; the check below treats null
            // the same as an empty string.
            navigationPage = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
        }
        // Saved WebView state takes precedence over an explicit navigation page.
        if (savedInstanceState != null || navigationPage == null || navigationPage.equals("")) {
            // With no saved state and no navigation page, the default page named by the string
            // resource is loaded.
            if (savedInstanceState == null) {
                String url = getString(R.string.Html52929_webview_content);
                webView.loadUrl(url);
            } else {
                webView.restoreState(savedInstanceState);
            }
        } else {
            String url = "file:///android_asset/Html52929" + navigationPage;
            webView.loadUrl(url);
        }
        findViewById(R.id.contentAdLayout);
        int adSetting = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can expand and collapse it later.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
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
        // The back key first steps back through the WebView history. The activity gets the key
        // only when there is no history left.
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            // lastUrl is used instead of reload() because after an error the WebView shows
            // about:blank, and reload() would only load the blank page again.
            if (lastUrl != null) {
                webView.loadUrl(lastUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allGranted = true;
        // Results for any other request code, or with no callback waiting, go to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is granted only if every requested permission was granted.
        if (grantResults.length > 0) {
            // A single denial refuses the grant. For example, {GRANTED, DENIED} gives false. An
            // empty array, as when the request is interrupted, also gives false.
            int length = grantResults.length;
            for (int i = 0; i < length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        } else {
            allGranted = false;
        }
        // The third argument, false, stops the WebView from keeping the decision. The fields are
        // then cleared so a later result cannot reach a callback that was already answered.
        geoCallback.invoke(geoOrigin, allGranted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView and cookie syncing resume together; onPause stops them in the same way.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView history saved here is what onCreate restores.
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

    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimated size. For example, an estimate of 5 MB gets
            // a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // If both location permissions are already granted, the origin is allowed at once
                // and nothing is stored.
                if ((ContextCompat.checkSelfPermission(Html52929.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html52929.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    // A rationale dialog is shown only when the system reports that one is
                    // warranted. Otherwise the permissions are requested directly below.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html52929.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html52929.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html52929.this);
                        builder.setMessage(getString(R.string.location_permission_request));
                        android.content.DialogInterface.OnClickListener buttonListener = new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The negative button denies the origin. The positive one
                                    // goes on to request the permissions.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html52929.this, locationPermissions, 1);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        builder.setPositiveButton(android.R.string.yes, buttonListener);
                        builder.setNegativeButton(android.R.string.no, buttonListener);
                        // Closing the dialog with back or a tap outside counts as a denial for the
                        // origin.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        });
                        builder.create().show();
                        return;
                    }
                    ActivityCompat.requestPermissions(Html52929.this, locationPermissions, 1);
                }
                return;
            }
            // Geolocation is turned off for this screen, so every origin is refused.
            callback.invoke(origin, false, false);
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * The last URL that handleUrl let load or handed to another app. When an about:blank
         * navigation arrives, it is used to relaunch or reload that URL.
         */
        String currentUrl;

        private PageClient() {
            this.currentUrl = "";
        }

        private void showRetryDialog(final WebView view, String failingUrl) {
            // The dialog appears only when the failing URL is the page being shown. An error for
            // some other URL, such as a sub-resource, is ignored. Loading about:blank hides the
            // error page, and onPageFinished then clears the history so back cannot return to it.
            if (lastUrl != null && lastUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                AlertDialog.Builder builder = new AlertDialog.Builder(Html52929.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Retry loads lastUrl, which still holds the failed page because
                        // onPageStarted never stores about:blank.
                        if (lastUrl != null) {
                            view.loadUrl(lastUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        private boolean launchIntentForUri(Uri uri, String scheme) {
            // currentUrl is recorded before the launch is tried, so a later about:blank can
            // relaunch it. Any failure shows a toast and returns false.
            this.currentUrl = uri.toString();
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
         * Returns true when the WebView must not load the URI itself and false when it should load
         * it. The order of the branches matters: internal URIs first, then the specific schemes,
         * then the external-handling branch, then ordinary loading.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String newUrl = uri.toString();
            Uri externalUri;
            if (UriUtils.isInternalUri(uri)) {
                if (!IntentUtils.openInternalUri(Html52929.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                launchAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                String externalUrl = null;
                try {
                    // Web URIs still load in the WebView even when external handling is on.
                    if (UriUtils.isWebUri(uri)) {
                        this.currentUrl = newUrl;
                        return false;
                    }
                    // Any other URI is converted and opened outside the app. Failures fall through
                    // to the toast branches below.
                    externalUri = IntentFactory.toExternalUri(uri);
                    try {
                        externalUrl = externalUri.toString();
                        try {
                            IntentUtils.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.currentUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                    externalUri = null;
                }
                // Opening externally failed: report the URL that could not be opened.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    this.currentUrl = newUrl;
                    return true;
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                    this.currentUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    this.currentUrl = newUrl;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(newUrl)) {
                return false;
            } else {
                // Ordinary URLs are remembered and loaded by the WebView.
                if (!"about:blank".equalsIgnoreCase(newUrl)) {
                    this.currentUrl = newUrl;
                    return false;
                }
                // A blank page replaced the previous URL: relaunch it if it was handled by another app, else reload it.
                Uri previousUri = Uri.parse(this.currentUrl);
                boolean launchable = false;
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    // These schemes are the ones the branches above send to other apps, plus
                    // "andromo". The recursive call ends after one step, because the URI it passes
                    // is never about:blank.
                    if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        launchable = true;
                    }
                }
                if (launchable) {
                    // For example, if currentUrl is "tel:123" and about:blank then arrives, the
                    // dialer is opened again.
                    handleUrl(view, previousUri);
                    return true;
                } else {
                    // Any other previous URL is loaded again in the WebView. Returning true stops
                    // the blank page from loading.
                    view.loadUrl(this.currentUrl);
                    return true;
                }
            }
        }

        /**
         * A failmessage of 0 turns off the toast. Like launchIntentForUri, this records currentUrl
         * before trying the launch.
         */
        private boolean launchAction(String action, Uri uri, int failmessage) {
            this.currentUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (failmessage != 0) {
                    Toast.makeText(getApplicationContext(), failmessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state, collapses the refresh item and writes cookies to storage
            // once the page is done.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing the history after the blank error page means back does not step onto that
            // page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so lastUrl keeps the page that failed, for retry and refresh.
            if (!url.equals("about:blank")) {
                Html52929.this.lastUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older platforms report errors through this overload; both overloads lead to the same
            // retry dialog.
            showRetryDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // The newer overload supplies the failing URL through the request, and it is compared
            // with lastUrl just as in the older one.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer overload passes the request's Uri straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is stored and the load is blocked, without passing through
            // handleUrl.
            if (url == null || url.equals("")) {
                this.currentUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
    }
}
