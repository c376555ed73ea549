/*
 * Hosts a WebView that shows bundled HTML pages: an asset path passed in the launch intent, a
 * default page from resources, or the history restored after recreation. The inner WebPageClient
 * decides for each navigation whether the WebView loads it or whether it goes to another app based
 * on its scheme. It records the last and current URLs in fields that the retry dialog, the refresh
 * item and the about:blank handling all read. ChromeClient grants storage quota and handles
 * geolocation prompts, holding the WebView callback in shared fields until
 * onRequestPermissionsResult answers it.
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

public class Html52875 extends AndromoActivity {
    WebView webView;
    MenuItem refreshItem;
    int loadState = -1;
    private int savedState = -1;
    /**
     * URL of the last page that started loading, excluding about:blank; the retry dialog and the
     * refresh item both reload it.
     */
    private String currentUrl;
    /**
     * When true, sms and smsto links skip their own branch and, like other non-web links, are
     * converted and opened outside the WebView.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created during a load can show
     * the loading state at once.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
     * every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Pending geolocation request, kept between the prompt and the permission result and cleared
     * once it is answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] permissions = new String [] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Shared by all instances; shouldShowAds asks it whether ads are enabled.
     */
    private static AdHelper helper = new AdHelper();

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
        return getString(R.string.Html52875_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return helper.isEnabled(this, "none");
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

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html52875_activity_title);

        // createInstance must run before any CookieSyncManager.getInstance call in onPause,
        // onResume or onPageFinished, because getInstance throws IllegalStateException when no
        // instance has been created.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        // The WebView's own geolocation setting is turned on only when the flag allows it, which
        // matches the prompt handling in ChromeClient.
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebPageClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's private data directory, with the path built
        // from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie control exist only from Lollipop on;
        // compatibility mode lets secure pages load some insecure content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above Eclair MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available, but the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to whatever app handles the URL and MIME type together; if no app matches,
        // the bare URL is opened instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, final String userAgent,
                            final String contentDisposition, final String mimetype,
                            final long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String fallbackUrl = null;

        Intent intent = getIntent();
        if (intent != null) {
            fallbackUrl = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
        }

        boolean handled = false;

        if ((savedInstanceState == null) && (fallbackUrl != null) && !fallbackUrl.equals("")) {
            fallbackUrl = "file:///android_asset/Html52875" + fallbackUrl;

            webView.loadUrl(fallbackUrl);

            handled = true;
        }

        else if (savedInstanceState != null) {
            // On recreation the saved history takes priority, because the first branch requires a
            // null bundle.
            this.webView.restoreState(savedInstanceState);
            handled = true;
        }

        if (!handled) {
            // Used when there is no navigation extra and no saved state: the default content URL
            // comes from a string resource.
            this.webView.loadUrl(getString(R.string.Html52875_webview_content));
        }

        findViewById(R.id.contentAdLayout);
        int adSetting = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
    }

    @Override
    public void onSaveInstanceState(final Bundle out){
        // Stores the WebView's back/forward history so that onCreate can restore it.
        this.webView.saveState(out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The refresh item doubles as the loading indicator; if a page is already loading when the
        // menu is built, it is expanded right away.
        this.refreshItem = menu.findItem(R.id.refresh);

        if (this.pageLoading) {
            this.refreshMenuItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView.onPause is called by reflection, so a missing method or a failure is ignored;
        // cookie syncing stops together with the activity.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView resumes and cookie syncing restarts.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through WebView history and falls through to the activity
        // only when there is no history left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private final class WebPageClient extends WebViewClient {
        /**
         * Last URL seen by handleUrl or the openers; the about:blank branch re-dispatches or
         * reloads it. It starts empty.
         */
        String lastUrl = "";
    
        /**
         * Acts only when the failing URL is the page currently loading, so a failed subresource
         * raises no dialog. It blanks the view and offers to reload currentUrl, which
         * onPageStarted keeps from being overwritten by about:blank.
         */
        private void showRetryDialog(final WebView webView, final String url) {
            if ((currentUrl != null) && currentUrl.equals(url)) {
                webView.loadUrl("about:blank");

                AlertDialog.Builder alert = new AlertDialog.Builder(Html52875.this);
                alert.setTitle("No Internet connection");
                alert.setMessage("Please check your connection and try again.");
                alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (currentUrl != null) {
                            webView.loadUrl(currentUrl);
                        }
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            }
        }
    
        /**
         * Records lastUrl before trying. Any exception shows a toast and returns false, so
         * handleUrl falls through to its final return.
         */
        private boolean openExternalUri(final Uri uri, final String scheme) {
            this.lastUrl = uri.toString();
    
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
    
            return false;
        }
    
        /**
         * A message id of 0 suppresses the toast when no app can handle the intent.
         */
        private boolean startIntentForUri(final String action, final Uri uri, final int noAppMessageId) {
            this.lastUrl = uri.toString();
    
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (noAppMessageId != 0) {
                    Toast.makeText(getApplicationContext(), noAppMessageId, Toast.LENGTH_SHORT).show();
                }
            }
    
            return false;
        }
    
        /**
         * Returns true when the WebView must not load the URL itself and false when it should.
         * Checks run in order: internal URIs, app-handled schemes, external mode, the webkit asset
         * page, about:blank, then ordinary loading. If a scheme handler fails, control leaves the
         * chain and reaches the final return true, so the link is still blocked.
         */
        private boolean handleUrl(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
    
            // Internal URIs are always consumed, even when opening them fails; the failure is only
            // reported with a toast.
            if (UriUtils.isInternalUri(uri)) {
                if (!IntentUtils.openInternalUri(Html52875.this, uri)) {
                    Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                        Toast.LENGTH_SHORT).show();
                }
    
                this.lastUrl = uri.toString();
                return true;
            }
    
            if ("tel".equals(scheme)) {
                // Phone links use the dial action, so the user confirms the call and no call
                // permission is needed.
                if (startIntentForUri(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available)) {
                    return true;
                }
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms and smsto go through the scheme-aware opener only when external mode is off.
                if (openExternalUri(IntentFactory.buildUri(uri, 5432), scheme)) {
                    return true;
                }
            } else if ("mailto".equals(scheme)) {
                if (startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured)) {
                    return true;
                }
            } else if ("geo".equals(scheme)) {
                if (startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location)) {
                    return true;
                }
            } else if ("market".equals(scheme)) {
                if (startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link)) {
                    return true;
                }
            } else if ("vnd.youtube".equals(scheme)) {
                if (startIntentForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url)) {
                    return true;
                }
            } else if (openExternally) {
                // Declared outside the labelled block so that the reporting after it can see how
                // far the conversion got.
                Uri fallbackUri = null;
                String fallbackUrl = null;
    
                // A break jumps straight to the reporting below; successful paths return from
                // inside the block.
                attempt: {
                    try {
                        // Web URIs return false so the WebView itself handles them; only other
                        // schemes go through the fallback conversion below.
                        if (UriUtils.isWebUri(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
    
                        // If the conversion throws, fallbackUri stays null and the report falls to
                        // the last branch.
                        fallbackUri = IntentFactory.toExternalUri(uri);
                        fallbackUrl = fallbackUri.toString();
                    } catch (Exception e) {
                        break attempt;
                    }
    
                    try {
                        try {
                            // If no app can open the converted URL, the user gets a toast, but the
                            // link still counts as handled and lastUrl takes the converted value.
                            // Other exceptions drop to the reporting.
                            IntentUtils.openUrl(webView.getContext(), fallbackUrl);
                        } catch (ActivityNotFoundException exception) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = fallbackUrl;
                        return true;
                    } catch (Exception e) {
                        // reported below
                    }
                }

                // Ordering matters: the web-URI check comes first because fallbackUri may be
                // null or set independently of it.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                        Toast.LENGTH_SHORT).show();
                } else if (fallbackUri != null) {
                    // Conversion succeeded but opening threw: the converted form is reported and
                    // becomes lastUrl.
                    Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)),
                        Toast.LENGTH_SHORT).show();
    
                    this.lastUrl = fallbackUrl;
                    return true;
                } else {
                    Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                        Toast.LENGTH_SHORT).show();
                }
    
                // Reached after the web-URI or null-fallback report: the link stays blocked and
                // lastUrl takes the original URL.
                this.lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // The webkit asset page is left for the WebView to load normally.
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Navigation to about:blank is itself always blocked. If the previous target used
                // one of the app-handled schemes, it is dispatched again; otherwise it is reloaded
                // in the view.
                Uri currentUri = Uri.parse(this.lastUrl);
                if (currentUri != null) {
                    String currentScheme = currentUri.getScheme();
                    if (    "andromo".equals(currentScheme) ||
                            "tel".equals(currentScheme) ||
                            "mailto".equals(currentScheme) ||
                            "geo".equals(currentScheme) ||
                            "market".equals(currentScheme) ||
                            "vnd.youtube".equals(currentScheme) ||
                            "sms".equals(currentScheme) ||
                            "smsto".equals(currentScheme)) {
                        // The result of the re-dispatch is ignored; the blank navigation counts as
                        // handled either way.
                        this.handleUrl(webView, currentUri);
                        return true;
                    }
                }
    
                webView.loadUrl(this.lastUrl);
                return true;
            } else {
                // Any remaining URL loads in the WebView and is recorded as the last one.
                this.lastUrl = url;
                return false;
            }
    
            return true; // handled
        }
    
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest request) {
            // The request-based variant exists from API 24 on, and its URL is already parsed.
            return this.handleUrl(webView, request.getUrl());
        }
    
        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // A null or empty URL is blocked without parsing, and lastUrl takes that value.
            if ((url == null) || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
    
            return this.handleUrl(webView, Uri.parse(url));
        }
    
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }
    
        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        @SuppressWarnings({ "deprecation"})
        public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            // The older callback reports only main-frame failures, so the URL is passed straight
            // on.
            this.showRetryDialog(webView, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(final WebView webView, final WebResourceRequest request, final WebResourceError error) {
            final int errorCode = error.getErrorCode();
            // This variant reports failures for every resource; the currentUrl comparison in
            // showRetryDialog keeps the dialog to the page itself.
            this.showRetryDialog(webView, request.getUrl().toString());

        }
    
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and retry still target the real page after a
            // blank load.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // Marks the page as loading and expands the refresh item to show progress.
            pageLoading = true;
            refreshMenuItem();
        }
    
        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the refresh item and writes cookies to storage.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
    
            // When the blank page finishes, the back history is cleared, so canGoBack turns false
            // and the back key reaches the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }
    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize,
                                final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2); // provide space for the origin to grow
        }

        /**
         * Grants at once if both location permissions are held. Otherwise it stores the callback
         * and origin and requests the permissions, showing a rationale dialog first when the
         * system asks for one. The answer arrives later through onRequestPermissionsResult or
         * through the dialog's no or cancel actions.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Html52875.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Html52875.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // all good
                    callback.invoke(origin, true, false);
                } else {
                    // Kept so that the dialog listeners and onRequestPermissionsResult can answer
                    // the prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Yes starts the permission request; no or cancelling the dialog denies the
                    // pending origin straight away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html52875.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html52875.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String body = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html52875.this, permissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html52875.this)
                                .setMessage(body)
                                .setPositiveButton(android.R.string.yes, onClickListener)
                                .setNegativeButton(android.R.string.no, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();

                    } else {
                        // No rationale is needed, so the permissions are requested directly.
                        ActivityCompat.requestPermissions(Html52875.this, permissions, 1);
                    }
                }
            } else {
                // Geolocation is off, so the prompt is denied.
                callback.invoke(origin, false, false); // deny
            }
        }
    }

    /**
     * For request code 1 with a pending prompt, access is granted only if the result array is
     * non-empty and every entry is granted, so an empty result denies it. The pending fields are
     * then cleared so the callback is not answered twice. Without a pending prompt, case 1 falls
     * through to the default and goes to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((geoCallback != null) && (geoOrigin != null)) {
                    boolean granted = false;

                    if (grantResults.length > 0) {
                        granted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }

                    geoCallback.invoke(geoOrigin, granted, false);
                    geoCallback = null;
                    geoOrigin = null;

                    return;
                }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Loading currentUrl, not reloading, means a refresh after the retry dialog blanks the
            // view returns to the failed page instead of about:blank.
            case R.id.refresh:
                if (this.webView != null) {
                    if (this.currentUrl != null) {
                        this.webView.loadUrl(this.currentUrl);
                    } else {
                        this.webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Does nothing until the menu has been created and refreshItem has been set.
     */
    protected final void refreshMenuItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method, an
     * access failure or an exception thrown inside the method is ignored, and nothing happens
     * while webView is null.
     */
    private void invokeWebViewMethod(final String methodName) {
        if (this.webView != null) {
            try {
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(this.webView);
            } catch (NoSuchMethodException ignored) {
                // the WebView doesn't have the requested method, ignore
            } catch (IllegalAccessException ignored) {
                // we were unable to access the method, ignore
            } catch (InvocationTargetException ignored) {
                // the invoked method threw, ignore
            }
        }
    }
}
