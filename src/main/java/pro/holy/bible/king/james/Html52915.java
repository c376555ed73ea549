/*
 * Shows an HTML archive in a WebView inside an ad-capable activity. On start it loads one of three
 * things: a bundled asset page named by a navigation intent extra, the saved WebView state, or a
 * default URL taken from resources. PageNavigationClient tracks the current and last URLs, drives
 * the refresh item's loading indicator through pageLoading, shows a retry dialog when the main
 * page fails, and hands non-web schemes to other apps. GeolocationChromeClient answers location
 * prompts, parking the WebView callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult receives the answer for request code 1. Pause and resume are
 * forwarded to the WebView, which also starts or stops cookie syncing.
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

public class Html52915 extends AndromoActivity {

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
		return getString(R.string.Html52915_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
	}
	
	@Override
	public final void loadAds() {
		super.loadAds();
		findViewById(R.id.contentAdLayout);
		int contentAdType = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}

	/**
	 * refreshItem stays null until onCreateOptionsMenu runs, so a call made earlier does nothing;
	 * onCreateOptionsMenu calls this again if pageLoading is still true.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	/**
	 * Both location permissions are requested together under request code 1, the code that
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static AdHelper adHelper = new AdHelper();

    /**
     * When false, geolocation stays off in the WebView settings and every prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    /**
     * When false, the external-handler branch of shouldHandleUrl is skipped and sms/smsto links go
     * through launchIntentForUri.
     */
    private boolean useExternalHandler = false;
    /**
     * Drives all five zoom-related WebView settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a pending geolocation request between the WebView prompt and the permission result;
     * onRequestPermissionsResult answers only when both this field and geoOrigin are set, then
     * clears them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    WebView webView;
    MenuItem refreshItem;
	/**
	 * Last non-blank URL whose load started; refresh and the error dialog's retry both reload it.
	 */
	private String currentUrl;
	/**
	 * Set when a page starts and cleared when it finishes, so a menu created mid-load can still
	 * show the indicator.
	 */
	private boolean pageLoading = false;

	int pageIndex = -1;

	private int pendingRequestCode = -1;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set title
		setActivityTitle(R.string.Html52915_activity_title);
				
		// InitGUI
		CookieSyncManager.createInstance(this);
		// The WebView must be assigned before the clients and settings below, and before lifecycle
		// methods that dereference it.
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeolocationChromeClient());
		if (geolocationEnabled) {
		    webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageNavigationClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage is placed under the app's private data directory, built from the
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie acceptance require API 21 or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {		
		    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
		    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Pinch zoom follows zoomEnabled, while the on-screen zoom buttons are always hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
        // A download is offered to any app that views the URL with its MIME type; if none exists,
        // the URL is opened through IntentUtils instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, 
            		String contentDisposition, String mimetype, long contentLength) {
            	
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                	startActivity(intent);
                } catch(ActivityNotFoundException ex) {
                	// No app handles the download; hand the URL over to be opened externally.
                	IntentUtils.openUrl(webView.getContext(), url);
                }
            }  
        });

		// Load URL if returning from a navigation link
        String naviUrl = "";
        Intent i = getIntent();
        if (i != null) {
        	// The extra may be absent, which gives null; the condition below treats null and an
        	// empty string alike.
        	naviUrl = i.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
        }
        
        if (savedInstanceState == null && naviUrl != null && !naviUrl.equals(""))
        {
        	String assetUrl = "file:///android_asset/Html52915" + naviUrl;
            webView.loadUrl(assetUrl);
        } // If activity is restoring from saved state, then restore before we potentially reload.
        else if (savedInstanceState != null) {
        	// When restoring, the saved back/forward state wins and the navigation extra is
        	// ignored.
        	webView.restoreState(savedInstanceState);
        }
        else {
			webView.loadUrl(getString(R.string.Html52915_webview_content));
		}
			
		findViewById(R.id.contentAdLayout);
		int contentAdType = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
        // Kept so the page client can expand and collapse its action view as the loading
        // indicator.
        refreshItem = menu.findItem(R.id.refresh);
        
        if (pageLoading) {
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
		// Back first walks the WebView history and only leaves the activity when no history
		// remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) { 
        
        case R.id.refresh :

        	if (webView != null) {
                // Reloading currentUrl rather than calling reload() means that, after an error has
                // replaced the page with about:blank, refresh returns to the page that failed.
                if (currentUrl != null) {
                	webView.loadUrl(currentUrl);
                } else {
                	webView.reload();
                }
                // Note that we don't show indicator here. We let the active page load
                // handler do that.
        	}
        	return true;
        	
        default : return super.onOptionsItemSelected(item);
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Called by name through reflection; a missing method is silently skipped.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // The code 1 matches both requestPermissions calls. An empty grantResults array counts as
	    // a denial, as does any single denied entry, so [GRANTED, DENIED] gives false. The last
	    // argument tells the WebView not to retain the decision.
	    if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
	        boolean allGranted = false;
	        if (grantResults.length > 0) {
	            allGranted = true;
	            for (int result : grantResults) {
	                if (result != PackageManager.PERMISSION_GRANTED) {
	                    allGranted = false;
	                    break;
	                }
	            }
	        }
            geoCallback.invoke(geoOrigin, allGranted, false);
            geoOrigin = null;
            geoCallback = null;
	    } else {
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The saved back/forward list is what onCreate hands to restoreState.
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

	// Some methods don't exist in every version of WebView, so they are
    // called through reflection and missing ones are ignored.
    private void callWebViewMethod(String methodName) {
    	// Returns quietly if the view is not created yet; each of the three reflection failures is
    	// swallowed, so a missing method never interrupts the lifecycle.
    	if (webView == null) {
    		return;
    	}
        try {
            java.lang.reflect.Method method =
                WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException ex) {
            // can safely ignore these here
        } catch (IllegalAccessException ex) {
        } catch (InvocationTargetException ex) {
        }
    }

    /**
     * Decides which URLs the WebView loads itself and which go to other apps, and keeps the
     * loading indicator and error handling in step with page loads.
     */
    private final class PageNavigationClient extends WebViewClient {
    	
    	/**
    	 * Last URL dispatched or passed through; replayed when about:blank is intercepted.
    	 */
    	String lastUrl = "";
    	
        private void showErrorDialog(final WebView view, String url) {
            // Only a failure of the main page, whose URL equals currentUrl, shows the dialog, so a
            // failing image or script does not.
            if (currentUrl != null && currentUrl.equals(url)) {
    			// Clear the page
    			view.loadUrl("about:blank");
    			
    			// The page is replaced with about:blank before the dialog is built; onPageStarted
    			// skips that URL, so currentUrl still names the failed page for Retry.
    			AlertDialog.Builder builder = new AlertDialog.Builder(Html52915.this);
    			builder.setTitle("No Internet connection");
    			builder.setMessage("Please check your connection and try again.");
    			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    	            @Override
    	            public final void onClick(DialogInterface dialog, int which) {
    	                if (currentUrl != null) {
    	                    view.loadUrl(currentUrl);
    	                }
    	            }
    			});
    			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	            @Override
    	            public final void onClick(DialogInterface dialog, int which) {
    	            	dialog.dismiss();
    	            }
    			});
    			
    			AlertDialog dialog = builder.create();
    			dialog.show();
            }
        }
    	
        /**
         * Returns true (i.e. handled) when it successfully launches an activity
         * for the given action and URI.
         */
        private boolean launchActivityForUri(String action, Uri uri, int stringRes) {
            // lastUrl is recorded before starting, so it is updated even when the launch fails. A
            // stringRes of 0 suppresses the toast.
            try {
            	lastUrl = uri.toString();
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
            	// If no message resource is given, no toast is shown.
            	if (stringRes != 0) {
            		Toast.makeText(getApplicationContext(), stringRes, Toast.LENGTH_SHORT).show();
            	}
                return false;
            }
            return true;
        }
        
        /**
         * Unlike launchActivityForUri, the intent is built by IntentUtils from the URI and scheme,
         * and a failure always shows the generic no-app toast.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
        	lastUrl = uri.toString();
            try {
            	Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
            	Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
        
        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
            	MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies set during the load to storage.
            CookieSyncManager.getInstance().sync();
            
            // Clearing history after the blank error page means the back key cannot land on it.
            if (url.equals("about:blank")) {
            	view.clearHistory();
            }
		}

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        	
        	// about:blank is excluded so currentUrl keeps the failing address for retry and
        	// refresh.
        	if (!url.equals("about:blank")) {
        		currentUrl = url;
        	}

        	// Show a loading indicator if we have one in the view
        	pageLoading = true;
        	showLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; both forms funnel into showErrorDialog with the failing URL.
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
		@Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            // This form also reports failed subresources, which showErrorDialog filters out by
            // comparing against currentUrl.
            showErrorDialog(view, request.getUrl().toString());
        }
        
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads end in shouldHandleUrl, so URL routing lives in one place.
            return shouldHandleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true stops the WebView from loading
            // anything.
            if (url == null || url.equals("")) {
            	lastUrl = url;
                return true;
            }
            return shouldHandleUrl(view, Uri.parse(url));
        }
        
        /**
         * Returning true means the WebView does not load the URI, and false lets it load. The
         * checks are tried in order: internal URIs, then specific schemes, then the
         * external-handler mode, then the webkit asset and about:blank, then a plain load.
         */
        private boolean shouldHandleUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isInternalUri(uri)) {
            	// Whether or not opening succeeds, the WebView never loads an internal URI itself.
            	if (IntentUtils.openInternalUri(Html52915.this, uri) == false) {
            		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            	}
            	lastUrl = uri.toString();
            	return true;
            }            
		    else if ("tel".equals(scheme)) {
                // The phone number is extracted and rebuilt into a URI for the dialer; failure
                // shows the dialer toast.
                launchActivityForUri(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            	// sms and smsto reach this point only when external handling is off; otherwise
            	// they fall to the external-handler branch.
            	launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
            	return true;
            }
            else if ("mailto".equals(scheme)) {
            	// Each remaining scheme is always consumed (true) whether or not an app opens it;
            	// only the toast text differs.
            	launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
            	return true;
            }
            
            else if ("geo".equals(scheme)) {
            	launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            	return true;
            }
            else if ("market".equals(scheme)) {
            	launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            	return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
            	launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            	return true;
            }
            else if (useExternalHandler) {
            	// Web URIs stay in the WebView; everything else is opened externally.
            	Uri wrapUri = null;
            	String wrapUrl = null;
            	try {
            		// Web URIs stay inside the WebView even when external handling is on.
            		if (UriUtils.isWebUri(uri)) {
            			// A web URI returns false here and loads in the WebView even in external
            			// mode.
            			lastUrl = url;
            			return false;
            		}
            		// Any other URI is converted and opened outside the app; a missing handler
            		// only produces a toast.
            		wrapUri = IntentFactory.toExternalUri(uri);
            		wrapUrl = wrapUri.toString();
   				
            		try {
            			IntentUtils.openUrl(view.getContext(), wrapUrl);
            		} catch (ActivityNotFoundException ex) {
            			// No application can handle it.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            		}
            		lastUrl = wrapUrl;
            		return true;		            	
            	} catch (Exception ex) {
            		// Any other exception chooses its toast by how far the conversion got. If
            		// wrapUri exists, the toast names the converted URI and lastUrl records it;
            		// otherwise the toast names the original URI.
            		if (UriUtils.isWebUri(uri)) {
            			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
            		}
            		else if (wrapUri != null) {
            			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(wrapUri)), Toast.LENGTH_SHORT).show();
            			lastUrl = wrapUrl;
            			return true;
            		}
            		else {
            			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            		}
            		lastUrl = url;
            		return true;
            	}		            	
            } else if ("file:///android_asset/webkit/".equals(url)) {
				// The webkit asset directory URL is left for the WebView to load.
				return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
            	// about:blank is loaded by the error dialog; replay the last URL instead.
            	Uri lastUri = Uri.parse(lastUrl);
            	boolean lastUrlIsAndromoProtocosl = false;
            	if (lastUri != null) {
            		String lastScheme = lastUri.getScheme();
                    lastUrlIsAndromoProtocosl = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
            	}
            	if (lastUrlIsAndromoProtocosl) {
            		shouldHandleUrl(view, lastUri);
            		return true;
            	}

            	view.loadUrl(lastUrl);
				return true;
            }
            // Any other URL is recorded and loaded by the WebView.
            lastUrl = url;
            return false;
        }
    }

    /**
     * Supplies database quota growth and mediates geolocation prompts between the WebView and the
     * runtime permission system.
     */
    private final class GeolocationChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the requested size, so a 5 MB estimate is granted 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            // With geolocation disabled the prompt is refused at once and nothing is stored.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // If either permission is missing, the callback is parked and both permissions are
            // requested. When both are already held, access is granted directly below.
            if (ContextCompat.checkSelfPermission(Html52915.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Html52915.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                geoCallback = callback;
                geoOrigin = origin;
                // If the system says a rationale is due, a yes/no dialog comes first, and only Yes
                // issues the request.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html52915.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html52915.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (!showRationale) {
                    ActivityCompat.requestPermissions(Html52915.this, locationPermissions, 1);
                } else {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html52915.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                default:
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Dismissing the rationale dialog counts as a refusal.
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Html52915.this).setMessage(message).setPositiveButton(android.R.string.yes, choiceListener).setNegativeButton(android.R.string.no, choiceListener).setOnCancelListener(cancelListener).create().show();
                }
            } else {
                // Both permissions are already held, so access is granted without asking; the
                // WebView is not told to retain it.
                callback.invoke(origin, true, false);
            }
        }
    }

}
