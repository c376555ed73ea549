/*
 * Shows HTML content in a WebView and routes what it loads. onCreate picks the first page from a
 * navigation-page extra, from saved WebView state, or from a string resource. HtmlWebViewClient
 * keeps web and asset URLs in the WebView and hands tel, mail, map, market, video and similar
 * links to other apps through intents. lastUrl records the last decision so a request for
 * about:blank can retry it. Web geolocation prompts are bridged to Android runtime permissions:
 * the pending callback and origin wait in fields until onRequestPermissionsResult answers.
 * pageLoading and currentUrl link page callbacks to the refresh menu item and to the offline retry
 * dialog.
 */
package pro.holy.bible.king.james;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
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
import java.lang.reflect.Method;

public class Html52905 extends AndromoActivity {
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult reports a
     * grant only if every entry in the result is granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[] {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Lets onRequestPermissionsResult tell this activity's location request apart from requests it
     * passes to the base class.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST = 1;

    WebView webView;
    MenuItem refreshItem;
    /**
     * The last non-blank URL whose load started. Refresh and the offline Retry button use it, and
     * it stays null until the first page starts loading.
     */
    private String currentUrl;
    /**
     * Read in onCreate and in the geolocation prompt. While it is false, the WebView's geolocation
     * setting is left unchanged and every page request for location is denied at once.
     */
    private boolean geolocationEnabled = false;


    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AdHelper adHelper = new AdHelper();

    @SuppressWarnings({"unchecked", "unused", "deprecation", "rawtypes"})
    @Override
    public final String[] getActivityClasses() {
        // The class list comes entirely from the activity_000_classes string-array resource.
        Resources res = getResources();
        String[] array = res.getStringArray(R.array.activity_000_classes);
        return array;
    }

    @SuppressWarnings("unused")
    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @SuppressWarnings("unused")
	@Override
    protected final String getActivityTitle() {
        return getString(R.string.Html52905_activity_title);
    }

    @SuppressWarnings({"unused", "deprecation"})
    @Override
    protected final boolean shouldShowAds() {
        // Whether ads appear is left to adHelper, queried with the key "none" for this activity.
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @SuppressWarnings({"unused", "deprecation"})
	@Override
    public final void loadAds() {
        super.loadAds();

        // Specify the native content ad container
        findViewById(R.id.contentAdLayout);
        int adSpace = AdConfig.AdSettingsDefaults.adType;

        AdManager.load();
    }
    
    /**
     * Expanding the refresh item's action view is how the loading state is shown. The method does
     * nothing before the menu exists, so onCreateOptionsMenu repeats the call if a load is already
     * running.
     */
    protected final void updateRefreshItem() {
    	if(refreshItem != null) {
    		MenuItemCompat.expandActionView(refreshItem);
    	}
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressWarnings({"unused", "deprecation"})
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html52905_activity_title);

        // Need to sync instance of cookies before loading the page
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        // geolocationEnabled is false at construction, so geolocation stays at the WebView default
        // unless the field is set before this line.
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the runtime package name, so a package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/"+getPackageName()+"/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Both calls exist only from API 21. They allow mixed http/https content in compatibility
        // mode and let the page set third-party cookies.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugins are switched on only above API 7.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Field initializers run before onCreate, so zoomEnabled already holds its declared value
        // here. The on-screen zoom buttons are always hidden, leaving pinch zoom only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to an app that can view the URL with its MIME type. If no such activity
        // exists, the URL is handed to IntentUtils.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent,
                final String contentDisposition, final String mimetype, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (final ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // See if a navigation page was passed in to determine the URL to load for this activity
        String navPage = "";
        final Intent intent = getIntent();
        if(intent != null) {
            // getStringExtra yields null when the extra is absent, which the next check treats
            // like an empty value.
            navPage = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
        }
        if(savedInstanceState == null && navPage != null && !navPage.equals("")) {
            // Navigation page is used to build a local file URL to load into this activity's WebView
            String url = "file:///android_asset/" + "Html52905" + navPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            // Restores the history that onSaveInstanceState wrote with saveState, so the extra is
            // ignored on recreation.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html52905_webview_content));
        }

        // Specify the native content ad container
        findViewById(R.id.contentAdLayout);
        int adSpace = AdConfig.AdSettingsDefaults.adType;

        AdManager.load();
    }

    @SuppressWarnings("unused")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // A load can start before the menu is built, so the item is captured here and the spinner
        // state is applied at once if pageLoading is already true.
        refreshItem = menu.findItem(R.id.refresh);
        if(pageLoading) updateRefreshItem();

        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("unused")
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }

	@SuppressWarnings({"unused", "deprecation"})
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history and only leaves the activity once no earlier
        // page remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    @SuppressWarnings("unused")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        // Loading currentUrl rather than calling reload matters after the offline dialog. The
        // WebView then shows about:blank, and currentUrl still holds the page that failed.
        case R.id.refresh:
            if(webView != null) {
                if(currentUrl != null) {
                    // If currentUrl is null because no page has started, the WebView's own reload
                    // is used instead.
                    webView.loadUrl(currentUrl);
                }
                else {
                    webView.reload();
                }
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection, so a missing or failing method is ignored.
        callWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
        final String[] permissions, final int[] grantResults) {
        // Handles the result only while a geolocation prompt is waiting. Any other request code,
        // or a result with no stored callback, goes to the base class.
        if (requestCode == LOCATION_PERMISSIONS_REQUEST && locationCallback != null && locationOrigin != null) {
            boolean granted = false;
            // An empty result array, as when the request is interrupted, counts as denied. Results
            // {GRANTED, DENIED} also give false.
            if(grantResults.length > 0) {
                granted = true;
                for(int grantResult : grantResults) {
                    if(grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // Passing false for retain means the WebView asks again on the next request. The
            // fields are cleared so a later result cannot answer the same prompt twice.
            locationCallback.invoke(locationOrigin, granted, false);
            locationCallback = null;
            locationOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView resumes through reflection, then cookie syncing restarts.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's history into the bundle, which onCreate restores.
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
     * Looks up a public no-argument WebView method by name and invokes it. A null WebView, a
     * missing method or a throwing call each end silently with nothing done.
     */
    private void callWebViewMethod(final String methodName) {
        if(webView == null) return;

        try {
            Method m = WebView.class.getMethod(methodName);
            m.invoke(webView);
        }
        catch (NoSuchMethodException e) {
            // Do nothing
        }
        catch (IllegalAccessException e) {
            // Do nothing
        }
        catch (InvocationTargetException e) {
            // Do nothing
        }
    }

    /**
     * Holds the pending geolocation prompt between onGeolocationPermissionsShowPrompt and the
     * permission result or dialog answer. A newer prompt overwrites it.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    private final class HtmlChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url,
                String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for, so an estimate of 5 MB raises the quota to
            // 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
            final GeolocationPermissions.Callback callback) {
            if(!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Need runtime permissions for Android 6.0+
            if(ContextCompat.checkSelfPermission(Html52905.this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Html52905.this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // Both permissions are already held, so the page is answered immediately and
                // nothing is stored.
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any request or dialog, because the answer arrives later in
            // onRequestPermissionsResult or in the dialog listeners.
            locationCallback = callback;
            locationOrigin = origin;

            // If neither permission was previously denied, just go ahead and make the request
            if(!(ActivityCompat.shouldShowRequestPermissionRationale(Html52905.this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(Html52905.this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) )) {
                ActivityCompat.requestPermissions(Html52905.this, LOCATION_PERMISSIONS,
                    LOCATION_PERMISSIONS_REQUEST);
                return;
            }

            // Show an alert dialog before requesting the permission with an explanation
            final String message = getString(R.string.location_permission_request);
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes leads to the system request, whose result reaches
                            // onRequestPermissionsResult with the stored callback.
                            ActivityCompat.requestPermissions(Html52905.this, LOCATION_PERMISSIONS,
                                LOCATION_PERMISSIONS_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // No denies the page at once. The stored fields stay set until a new
                            // prompt or a permission result replaces them.
                            locationCallback.invoke(locationOrigin, false, false);
                            break;
                        default:
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog with back or an outside tap also denies the page.
                    locationCallback.invoke(locationOrigin, false, false);
                }
            };
            new AlertDialog.Builder(Html52905.this).setMessage(message).setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
        }
    }

    private final class HtmlWebViewClient extends WebViewClient {
        /**
         * The URL most recently routed by this client, including links opened in other apps. A
         * request for about:blank replays it.
         */
        String lastUrl = "";

        /**
         * Acts only when the failure is for currentUrl, the main page, so errors on other
         * resources are ignored. The page is swapped for about:blank before the dialog opens, and
         * Retry reloads currentUrl.
         */
        private void showOfflineDialog(final WebView view, final String failingUrl) {
            if(currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                final AlertDialog.Builder builder = new AlertDialog.Builder(Html52905.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                final AlertDialog customDialog = builder.create();
                customDialog.show();
            }
        }

        /**
         * This callback exists only on newer APIs, while the deprecated overload below covers
         * older ones. Both lead to the same dialog.
         */
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // No connection
            final int errorCode = error.getErrorCode();
            final String failingUrl = request.getUrl().toString();
            showOfflineDialog(view, failingUrl);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // No connection
            showOfflineDialog(view, failingUrl);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading flag, restores the refresh item, and flushes cookies. Clearing
         * history on about:blank keeps Back from landing on the blank placeholder shown after an
         * error.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Page has finished loading, change refresh button back to item
            pageLoading = false;
            if (Html52905.this.refreshItem != null) {
            	MenuItemCompat.collapseActionView(Html52905.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so currentUrl keeps pointing at the failed page for
            // Retry and Refresh.
            if(!url.equals("about:blank")) {
                currentUrl = url;
            }
            // Page is loading, change refresh button to include spinner while loading
            pageLoading = true;
            updateRefreshItem();
        }

        @SuppressWarnings("incomplete-switch")
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so the WebView loads nothing, and it is still
            // recorded as lastUrl.
            if(url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlLoading(view, Uri.parse(url));
        }

        private boolean openExternalUri(Uri uri, String scheme) {
            // lastUrl is set before the attempt, so it is updated even when no app can open the
            // link. In that case a toast appears and false is returned.
            lastUrl = uri.toString(); // Let's always say we've tried
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                    Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        private boolean startIntentActivity(String intentName, Uri uri, int errorMsgId) {
            // An errorMsgId of 0 suppresses the toast. Any exception from startActivity is caught
            // and turned into a false return.
            lastUrl = uri.toString(); // Let's always say we've tried
            try {
                Intent intent = new Intent(intentName, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (errorMsgId != 0) Toast.makeText(getApplicationContext(), errorMsgId,
                    Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the link is handled here and the WebView must not load it, and false
         * to let the WebView load it. The checks run in order and the first match wins.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            
            // Internal URIs are checked before any scheme test, so they never reach the WebView or
            // the scheme branches below. The return is true whether or not they opened.
            if (UriUtils.isInternalUri(uri)) {
                // When opening fails, the toast shows the URI in display form.
                if (!IntentUtils.openInternalUri(Html52905.this, uri)) {
                    Toast
                        .makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT) //
                        .show();
                }
                lastUrl = uri.toString();
                return true;
            }
            // tel links open the dialer with ACTION_DIAL, which shows the number without placing a
            // call. The true return holds whether the dialer opened or not.
            if ("tel".equals(scheme)) {
                startIntentActivity(Intent.ACTION_DIAL,
                    IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
                    R.string.dialer_not_available);
                return true;
            } 
            // sms and smsto are handled here only while useExternalHandler is false. Otherwise
            // they reach the external-handler branch further down.
            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                    R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                    R.string.no_app_found_to_open_map_location);
                return true;
            } 
            else if ("market".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432),
                    R.string.no_app_found_to_open_market_link);
                return true;
            } 
            else if ("vnd.youtube".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383),
                    R.string.no_app_found_to_open_url);
                return true;
            } 
            else if(useExternalHandler) {
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try {
                    if (!UriUtils.isWebUri(uri)) {
                        fallbackUri = IntentFactory.toExternalUri(uri);
                        fallbackUrl = fallbackUri.toString();
                        try {
                            try {
                                // An ActivityNotFoundException only adds a toast. The link still
                                // counts as handled and lastUrl becomes the converted URL.
                                IntentUtils.openUrl(view.getContext(), fallbackUrl);
                            }
                            catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                            }

                            lastUrl = fallbackUrl;
                            return true;
                        }
                        catch (Exception ignore) {
                        }
                    } else {
                        lastUrl = url;
                        return false;
                    }
                }
                catch (Exception e) {
                }
                // Reached only when an exception escaped the checks or the conversion above. Each
                // case shows a failure toast and consumes the link.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url,
                            UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT)
                        .show();
                } else if (fallbackUri != null) {
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url,
                            UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT)
                        .show();
                    lastUrl = fallbackUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url,
                            UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
                        .show();
                }
                lastUrl = url;
                return true;
            } else {
                // This WebKit asset URL is always left to the WebView.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // Retry the last URL, sending app-handled schemes back through this handler
                    uri = Uri.parse(lastUrl);
                    if (uri != null) {
                        String lastScheme = uri.getScheme();
                        // Schemes this handler sends to other apps are passed back through it, so
                        // a lastUrl of "tel:123" reopens the dialer. Any other lastUrl is loaded
                        // into the WebView.
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme)
                                || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme)
                                || "market".equals(lastScheme)
                                || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme)
                                || "smsto".equals(lastScheme)) {
                            handleUrlLoading(view, uri);
                        } else {
                            view.loadUrl(((lastUrl)));
                        }
                    } else {
                        view.loadUrl(((lastUrl)));
                    }
                    // Returns true so the blank page itself is never loaded through this path.
                    return true;
                }
                // Any other URL loads in the WebView and becomes the target for a later
                // about:blank retry.
                lastUrl = url;
                return false;
            }
        }
    }

	int pendingIndex = -1;

    private int savedIndex = -1;

    /**
     * Selects the handling route in handleUrlLoading. While false, sms links open directly and
     * other unmatched links load in the WebView.
     */
    private boolean useExternalHandler = false;

    /**
     * Shared by onPageStarted, onPageFinished and onCreateOptionsMenu so the spinner state
     * survives a menu created mid-load.
     */
    private boolean pageLoading = false;

    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate.
     */
    private boolean zoomEnabled = true;
}
