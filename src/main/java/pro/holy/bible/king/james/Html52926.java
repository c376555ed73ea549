/*
 * An activity that shows HTML content in a WebView: a bundled asset page named by an intent extra,
 * the saved WebView state, or a default URL from resources. onCreate sets up the WebView with a
 * chrome client, which handles database quota and geolocation prompts, and a view client, which
 * routes each navigation to another app, keeps it in the view, or replays it. The page callbacks
 * set reloadUrl and pageLoading, which the refresh menu item, the no-connection dialog and
 * onCreateOptionsMenu read later. A geolocation prompt that needs runtime permissions keeps its
 * callback and origin pending until onRequestPermissionsResult answers it under request code 1.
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

public class Html52926 extends AndromoActivity {
    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so every use of it is guarded by a null check.
     */
    MenuItem refreshItem;

    /**
     * The last URL other than about:blank that began loading; refresh and the Retry button reload
     * it, and error handling compares failing URLs against it.
     */
    private String reloadUrl;
    int lastRequestCode = -1;
    private int lastPageCode = -1;

    /**
     * When true, non-web links are handed to other apps and sms links skip their own branch and
     * take the generic external branch instead.
     */
    private boolean openExternally = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still show the loading state.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives four settings at once: built-in zoom, zoom support, overview mode and wide viewport.
     */
    private boolean zoomEnabled = true;
    /**
     * Both permissions are requested together, and onRequestPermissionsResult grants location only
     * if every result comes back granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static AndromoActivity.AdHelper accessChecker = new AndromoActivity.AdHelper();
    /**
     * Holds a geolocation prompt between the permission request and its asynchronous result;
     * cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;


    /**
     * Calls a public no-argument WebView method by name through reflection; if webView is null, or
     * the lookup or call fails, nothing happens and the failure is swallowed.
     */
    private void invokeWebViewMethod(String name) {
        if( webView != null ) {
            try {
                WebView.class.getMethod(name).invoke(webView);

            } catch( NoSuchMethodException e ) {
            } catch( IllegalAccessException e ) {
            } catch( InvocationTargetException e ) {
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString( R.string.Html52926_activity_title );
    }

    @Override
    protected final boolean shouldShowAds() {
        return accessChecker.isEnabled( this, "none" );
    }

    @Override
    protected final void setContentLayout() {
        setContentView( R.layout.webview_main );
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        findViewById( R.id.contentAdLayout );
        int placement = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; onPageFinished
     * collapses it again.
     */
    protected final void updateRefreshItem() {
        if( refreshItem!= null ) {
            MenuItemCompat.expandActionView( refreshItem );
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);

        setActivityTitle( R.string.Html52926_activity_title );


        // The cookie sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance( this );
        webView = (WebView) findViewById( R.id.webView1 );
        webView.setWebChromeClient( new HtmlChromeClient() );

        if( geolocationEnabled ) {
            webView.getSettings().setGeolocationEnabled( true );
        }

        webView.setWebViewClient( new HtmlWebViewClient() );
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
        webView.getSettings().setLightTouchEnabled( true );
        webView.getSettings().setDatabaseEnabled( true );
        // The path is built from the package name, so a package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath( "/data/data/" + this.getPackageName() + "/databases/" );
        webView.getSettings().setDomStorageEnabled( true );

        // Mixed-content mode and third-party cookie settings exist only from Lollipop onward, so
        // older devices skip them.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
            webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
            CookieManager.getInstance().setAcceptThirdPartyCookies( webView, true );
        }

        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) {
            webView.getSettings().setPluginState( WebSettings.PluginState.ON );
        }

        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons always stay hidden.
        webView.getSettings().setBuiltInZoomControls( zoomEnabled );
        webView.getSettings().setDisplayZoomControls( false );
        webView.getSettings().setSupportZoom( zoomEnabled );
        webView.getSettings().setLoadWithOverviewMode( zoomEnabled );
        webView.getSettings().setUseWideViewPort( zoomEnabled );

        // Downloads are offered to an app that handles the URL and MIME type; if no activity
        // matches, the URL is opened through IntentUtils instead.
        webView.setDownloadListener( new DownloadListener() {
            public final void onDownloadStart(String u, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                final Intent i = new Intent( Intent.ACTION_VIEW );
                i.setDataAndType( Uri.parse( u ), mimeType );
                try {
                    startActivity( i );
                } catch( ActivityNotFoundException ex ) {
                    IntentUtils.openUrl( webView.getContext(), u );
                }
            }
        } );

        // getStringExtra returns null when the extra is absent, so the check below tests for both
        // null and the empty string.
        String page = "";
        final Intent intent = getIntent();
        if( intent != null ) {
            page = intent.getStringExtra( "pro.holy.bible.king.james.NAVIGATION_PAGE" );
        }

        if( savedInstanceState == null && page != null && ! page.equals( "" ) ) {
            String url = "file:///android_asset/Html52926" + page;
            webView.loadUrl( url );

        } else {
            // Saved WebView state is restored if there is one; otherwise the
            // default content URL is loaded.
            if( savedInstanceState != null ) {
                webView.restoreState( savedInstanceState );

            } else {
                webView.loadUrl( getString( R.string.Html52926_webview_content ) );

            }
        }

        findViewById( R.id.contentAdLayout );
        int placement = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
    }

    /**
     * A load that started before the menu existed could not expand the refresh item, because
     * refreshItem was still null, so the loading state is applied here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.webview_options_menu, menu );
        refreshItem = menu.findItem( R.id.refresh );
        if( pageLoading ) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu( menu );
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history, and falls to the default handling only when there
        // is no page to return to.
        if( KeyEvent.KEYCODE_BACK == keyCode && webView.canGoBack() ) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // reloadUrl is preferred over reload() because after a connection error the view holds
        // about:blank, and reload() would only reload that blank page.
        if( menuItem.getItemId() == R.id.refresh ) {
            if( webView != null ) {
                if( reloadUrl != null ) {
                    webView.loadUrl( reloadUrl );
                } else {
                    webView.reload();
                }
            }
            return true;

        } else {
            return super.onOptionsItemSelected( menuItem );

        }
    }

    /**
     * Pauses the WebView and stops cookie syncing; onResume undoes both in the same order.
     */
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod( "onPause" );
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch( requestCode ) {
            // Code 1 is the request code used by the geolocation prompt; a result under it with no
            // pending callback is passed to the superclass.
            case 1: {
                if( pendingLocationCallback != null && pendingLocationOrigin != null ) {
                    // Location is allowed only if there is at least one result and every result is
                    // granted, so an empty array, as from an interrupted request, counts as a
                    // denial.
                    boolean allows = grantResults.length > 0;
                    for( int result: grantResults ) {
                        if( result != PackageManager.PERMISSION_GRANTED ) {
                            allows = false;
                            break;
                        }
                    }
                    // The false third argument tells the WebView not to keep the decision for
                    // later visits.
                    pendingLocationCallback.invoke( pendingLocationOrigin, allows, false );
                    pendingLocationCallback = null;
                    pendingLocationOrigin = null;
                } else {
                    super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            }
        }
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod( "onResume" );
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Only the WebView state is saved here; onCreate reads it back.
     */
    public void onSaveInstanceState(Bundle outState) {
        webView.saveState( outState );
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }


    /**
     * Answers WebView requests for more database storage and for geolocation access.
     */
    private final class HtmlChromeClient extends WebChromeClient {
        public final void onExceededDatabaseQuota(
            String databaseIdentifier,
            String url,
            long currentQuota,
            long estimatedSize,
            long totalUsedQuota,
            WebStorage.QuotaUpdater quotaUpdater) {

            // The new quota is twice the estimate, whatever the current quota is; for example, an
            // estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation disabled, every prompt is denied at once and no permission is
            // requested.
            if( ! geolocationEnabled ) {
                callback.invoke( origin, false, false );
                return;
            }

            boolean accessFine = ContextCompat.checkSelfPermission( Html52926.this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED;
            boolean accessCoarse = ContextCompat.checkSelfPermission( Html52926.this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED;
            // Access is granted immediately only when both fine and coarse location are already
            // held.
            if( accessFine && accessCoarse ) {
                callback.invoke( origin, true, false );

            } else {
                // The callback and origin are stored first because the permission result arrives
                // later, in onRequestPermissionsResult.
                pendingLocationCallback = callback;
                pendingLocationOrigin = origin;

                // An explanation dialog is shown if either permission asks for a rationale;
                // otherwise the system request is made directly.
                boolean show = ActivityCompat.shouldShowRequestPermissionRationale( Html52926.this, Manifest.permission.ACCESS_FINE_LOCATION );
                if( ! show ) show = ActivityCompat.shouldShowRequestPermissionRationale( Html52926.this, Manifest.permission.ACCESS_COARSE_LOCATION );
                if( ! show ) {
                    ActivityCompat.requestPermissions( Html52926.this, locationPermissions, 1 );

                } else {
                    // Show dialog
                    String message = getString(R.string.location_permission_request);
                    // Yes requests the permissions, which onRequestPermissionsResult then
                    // resolves; No denies the pending origin at once.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch( which ) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions( Html52926.this, locationPermissions, 1 );
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingLocationCallback.invoke( pendingLocationOrigin, false, false );
                                    break;
                            }
                        }
                    };

                    // Dismissing the dialog without choosing a button also denies the pending
                    // origin.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingLocationCallback.invoke( pendingLocationOrigin, false, false );
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder( Html52926.this )
                            .setMessage( message )
                            .setPositiveButton( android.R.string.yes, listener )
                            .setNegativeButton( android.R.string.no, listener ).setOnCancelListener( cancelListener );
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }

    /**
     * Decides where each navigation goes and tracks lastUrl, the last URL it handled, which it
     * replays when the page turns to about:blank.
     */
    private final class HtmlWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Returns true when the navigation has been handled here, so the WebView must not load it,
         * and false to let the WebView load it. The checks run in order: internal URIs, tel, sms
         * (only when openExternally is false), mailto, geo, market, vnd.youtube, the
         * openExternally branch, the asset webkit URL, about:blank, and finally any other URL,
         * which loads in the view.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            if( UriUtils.isInternalUri( uri ) ) {
                // A toast is shown if the internal URI cannot be opened, but the navigation still
                // counts as handled.
                if( ! IntentUtils.openInternalUri( Html52926.this, uri ) ) {
                    Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.toDisplayString( uri ) ), Toast.LENGTH_SHORT ).show();
                }
                lastUrl = uri.toString();
                return true;

            } else if( "tel".equals( scheme ) ) {
                // tel links open the dialer with the phone number taken from the URI, not the raw
                // URI.
                launchIntentWithFallback( Intent.ACTION_DIAL, IntentFactory.buildUri( UriUtils.getPhoneNumber( uri ), 5432 ), R.string.dialer_not_available );
                return true;

            } else if( ! openExternally && ("sms".equals( scheme ) || "smsto".equals( scheme )) ) {
                launchIntentUri( IntentFactory.buildUri( uri, 5432 ), scheme );
                return true;

            } else if( "mailto".equals( scheme ) ) {
                launchIntentWithFallback( Intent.ACTION_VIEW, IntentFactory.buildUri( uri, 5418 ), R.string.no_email_clients_configured );
                return true;

            } else if( "geo".equals( scheme ) ) {
                launchIntentWithFallback( Intent.ACTION_VIEW, IntentFactory.buildUri( uri, 5418 ), R.string.no_app_found_to_open_map_location );
                return true;

            } else if( "market".equals( scheme ) ) {
                launchIntentWithFallback( Intent.ACTION_VIEW, IntentFactory.buildUri( uri, 5432 ), R.string.no_app_found_to_open_market_link );
                return true;

            } else if( "vnd.youtube".equals( scheme ) ) {
                launchIntentWithFallback( Intent.ACTION_VIEW, IntentFactory.buildUri( uri, 5383 ), R.string.no_app_found_to_open_url );
                return true;

            } else if( openExternally ) {
                // Web pages stay in the web view, everything else is handed to another app
                Uri fallbackUri = null;
                String fallback = null;
                try {
                    // Web URIs still load in the view even in external mode; only other URIs are
                    // converted and passed on.
                    if( UriUtils.isWebUri( uri ) ) {
                        lastUrl = url;
                        return false;
                    }

                    fallbackUri = IntentFactory.toExternalUri( uri );
                    fallback = fallbackUri.toString();
                    try {
                        IntentUtils.openUrl( view.getContext(), fallback );

                    } catch( ActivityNotFoundException e1 ) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallback;
                    return true;

                } catch( Exception e ) {
                    if( UriUtils.isWebUri( uri ) ) {
                        Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.formatForDisplay( UriUtils.toDisplayString( uri ) ) ), Toast.LENGTH_SHORT ).show();

                    } else if( fallbackUri != null ) {
                        Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.toDisplayString( fallbackUri ) ), Toast.LENGTH_SHORT ).show();
                        lastUrl = fallback;
                        return true;

                    } else {
                        Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.toDisplayString( uri ) ), Toast.LENGTH_SHORT ).show();
                    }
                    lastUrl = url;
                    return true;
                }

            } else if( "file:///android_asset/webkit/".equals( url ) ) {
                return false;

            } else if( "about:blank".equalsIgnoreCase( url ) ) {
                uri = Uri.parse( lastUrl );
                boolean protocolSupported = false;
                if( uri != null ) {
                    final String u = uri.getScheme();
                    if( "andromo".equals( u )
                     || "tel".equals( u )
                     || "mailto".equals( u )
                     || "geo".equals( u )
                     || "market".equals( u )
                     || "vnd.youtube".equals( u )
                     || "sms".equals( u )
                     || "smsto".equals( u ) ) {
                        protocolSupported = true;
                    }
                }

                if( protocolSupported ) {
                    handleUrlOverride( view, uri );
                } else {
                    view.loadUrl( lastUrl );
                }

                return true;

            } else {
                lastUrl = url;
                return false;
            }
        }

        /**
         * Records the URI as lastUrl before launching; on failure it shows a toast and returns
         * false, though callers do not use the return value.
         */
        private boolean launchIntentUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createIntent( uri, scheme );
                startActivity( intent );
                return true;

            } catch( Exception e ) {
                Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
                return false;
            }
        }

        /**
         * Records the URI as lastUrl, then starts the action; an errorMessageId of 0 suppresses
         * the failure toast.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent( action, uri );
                startActivity( intent );
                return true;

            } catch( Exception e ) {
                if( errorMessageId != 0 ) {
                    Toast.makeText( getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT ).show();
                }

            }
            return false;
        }

        private void showNoConnectionDialog(final WebView view, String url) {
            // Reacts only when the failing URL is the page that last started, so errors on images
            // or scripts inside the page open no dialog.
            if( reloadUrl != null && reloadUrl.equals( url ) ) {
                // Swapping in about:blank hides the error page, and onPageFinished then clears
                // history, so Back cannot return to it.
                view.loadUrl("about:blank");

                AlertDialog.Builder builder = new AlertDialog.Builder(Html52926.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // reloadUrl still holds the failed page because onPageStarted ignores
                        // about:blank.
                        if( reloadUrl != null ) {
                            view.loadUrl( reloadUrl );
                        }
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        public final void onLoadResource(WebView webView, String url) {
        }

        /**
         * Ends the loading state, collapses the refresh indicator and flushes cookies to storage.
         */
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if( refreshItem != null ) {
                MenuItemCompat.collapseActionView( refreshItem );
            }
            CookieSyncManager.getInstance().sync();

            if( url.equals( "about:blank" ) ) {
                // Clearing history after a blank page means Back cannot step into the blank page
                // or the failed page behind it.
                view.clearHistory();
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and Retry target the real page rather than
            // the blank placeholder.
            if( ! url.equals( "about:blank" ) ) {
                reloadUrl = url;
            }

            pageLoading = true;
            updateRefreshItem();
        }

        /**
         * Older-API error callback; both error callbacks pass the failing URL to the same dialog
         * check.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showNoConnectionDialog( view, failingUrl );
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            final int code = error.getErrorCode();
            showNoConnectionDialog( view, request.getUrl().toString() );
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return this.handleUrlOverride( view, request.getUrl() );

        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and recorded as lastUrl without being parsed.
            if( url != null && ! url.equals("") )  {
                return this.handleUrlOverride( view, Uri.parse( url ) );

            } else {
                lastUrl = url;
                return true;

            }
        }
    }

}
