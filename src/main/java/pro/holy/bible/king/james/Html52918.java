/*
 * Shows bundled HTML content in a WebView inside an activity, and steers each navigation through
 * the inner PageClient and ChromeClient classes. onCreate sets up the WebView, attaches both
 * clients and picks the first page from an intent extra, the saved state or a string resource.
 * PageClient decides for each URL whether the WebView loads it or another app is launched, and
 * keeps currentUrl and pageLoading up to date so the refresh item and the retry dialog act on the
 * page being shown. ChromeClient parks a geolocation callback in pendingGeoCallback and
 * pendingGeoOrigin while location permission is requested, and onRequestPermissionsResult answers
 * it later.
 */
package pro.holy.bible.king.james;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog.Builder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions.Callback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage.QuotaUpdater;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html52918 extends AndromoActivity {

	/**
	 * Both location permissions are requested together with request code 1, which
	 * onRequestPermissionsResult matches to answer the pending geolocation prompt.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();	
	WebView webView;
	MenuItem refreshMenuItem;
	int pendingIndex = -1;
	private int lastIndex = -1;
	/**
	 * The last non-about:blank URL whose load started; refresh and the Retry button reload it, and
	 * showNoConnectionDialog reacts only to errors for this URL.
	 */
	private String currentUrl;
	/**
	 * When true, handleUrl sends non-web URIs to other apps instead of the WebView, and SMS links
	 * skip their own branch and take that external path.
	 */
	private boolean openExternally = false;
	/**
	 * True between onPageStarted and onPageFinished, so onCreateOptionsMenu can show the loading
	 * state if the menu is built mid-load.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handling;
	 * while false every geolocation prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom and viewport settings in onCreate at once.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation callback while a permission request or rationale dialog is
	 * pending; onRequestPermissionsResult answers it and clears both fields.
	 */
	private Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection. If webView is null
     * nothing happens, and a missing method or a call that throws is ignored.
     */
    private void invokeWebMethod(String name) {
        try {
        	if(webView != null) {
	            final Method method = WebView.class.getMethod(name);
	            method.invoke(webView);
        	}
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }
	
	@Override
	public final String[] getActivityClasses() {
		final Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html52918_activity_title);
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
		int adType = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}
	
	/**
	 * Expands the refresh item's action view while a page loads, and onPageFinished collapses it.
	 * Does nothing until onCreateOptionsMenu has set the item.
	 */
	protected final void refreshMenuItem() {
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * For each navigation, handleUrl returning false lets the WebView load the URL and true
	 * consumes it. lastUrl remembers the last handled URL so a later about:blank load can replay
	 * it.
	 */
	private final class PageClient extends WebViewClient {		
		
		String lastUrl = "";
		
		/**
		 * Stores uri in lastUrl before trying, so an about:blank load can retry it even if
		 * launching fails. Any exception from startActivity shows errorMessage as a toast unless
		 * it is 0 and returns false; handleUrl ignores the result.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessage) {
			
			lastUrl = uri.toString();
			
			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				//Could not launch intent
				if(errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			
			return true;
		}
		
		/**
		 * Works like launchIntent, but IntentUtils builds the intent from the uri and its scheme,
		 * and the error toast is fixed.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			
			lastUrl = uri.toString();
			
			try {				
				final Intent intent = IntentUtils.createIntent(uri, scheme);				
				startActivity(intent);					
			} catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			
			return true;
		}
		
		private boolean handleUrl(WebView view, Uri uri) {
			final String uriScheme = uri.getScheme();
			final String uriString = uri.toString();
			
			// Internal URIs are consumed even when opening fails, so the WebView never loads them.
			if(UriUtils.isInternalUri(uri)) {
				
				if(!IntentUtils.openInternalUri(Html52918.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();
				
				return true;				
			}			
			
			//Telephone
			if("tel".equals(uriScheme)) {
				// The phone number is pulled out and rebuilt into a new URI; ACTION_DIAL only
				// fills in the dialer and does not place the call.
				final Uri telUri = IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
				return true;
			}
			
			//SMS
			if((openExternally == false) && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
				final Uri encodedUri = IntentFactory.buildUri(uri, 5432);			
				launchIntentForUri(encodedUri, uriScheme);
				return true;
			}
			
			//Email
			if("mailto".equals(uriScheme)) {
				final Uri encodedUri = IntentFactory.buildUri(uri, 5418);			
				launchIntent(Intent.ACTION_VIEW, encodedUri, R.string.no_email_clients_configured);
				return true;
			}	
			
			//Google Maps, etc
			if("geo".equals(uriScheme)) {
				final Uri encodedUri = IntentFactory.buildUri(uri, 5418);
								
				launchIntent(Intent.ACTION_VIEW, encodedUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			//Google Play
			if("market".equals(uriScheme)) {
				final Uri encodedUri = IntentFactory.buildUri(uri, 5432);
			
				launchIntent(Intent.ACTION_VIEW, encodedUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			//YouTube
			if("vnd.youtube".equals(uriScheme)) {
				final Uri encodedUri = IntentFactory.buildUri(uri, 5383);
				
				launchIntent(Intent.ACTION_VIEW, encodedUri, R.string.no_app_found_to_open_url);
				return true;
			}
			
			// Web URIs return false so the WebView loads them in place. Other URIs are converted
			// by IntentFactory.toExternalUri and passed to IntentUtils.openUrl.
			if(openExternally) {
				//Resolve the URI and open it outside the app
				//If none of that works - warn the user
				
				String launchUri = null;
				Uri resolvedUri = null;
				boolean resolved = false;
				
				// An exception while resolving leaves resolved false and resolvedUri possibly
				// null, and that choice decides which toast is shown below.
				try {		
					boolean internalScheme = UriUtils.isWebUri(uri);
					if(!internalScheme) {
						resolvedUri = IntentFactory.toExternalUri(uri);
						final Uri outputUri = resolvedUri;						
						launchUri = outputUri.toString();
						resolved = true;
					} else {
						//Internal URIs are loaded by the WebView
						lastUrl = uriString;
						return false;
					}
				} catch (Exception e) {					
					//Unable to resolve URI
				}		
				
				// ActivityNotFoundException only shows a toast and still counts as handled, with
				// launchUri stored. Any other exception falls through to the failure toasts.
				if(resolved) {
					try {
						try {
							IntentUtils.openUrl(view.getContext(), launchUri);			
						} catch(ActivityNotFoundException anf) {				
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						//We've redirected to the url
						lastUrl = launchUri;						
						return true;
					} catch(Exception e) {
						//Unable to open the resolved URI
					}
				}
				
				// Picks the toast text from the web URI, the resolved URI or the raw URI. Only the
				// resolved case records launchUri; the others record the original string. Every
				// path returns true, so the WebView does not load the URI.
				if(UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else if(resolvedUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(resolvedUri)), Toast.LENGTH_SHORT).show();
					lastUrl = launchUri;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uriString;
				return true;
				
			} else if("file:///android_asset/webkit/".equals(uriString)) {
				
				// This asset URL is loaded by the WebView without changing lastUrl.
				return false;
				
			} else if("about:blank".equalsIgnoreCase(uriString)) {
				//If the last url had one of our schemes, handle it again
				
				boolean intentLaunched = false;
				
				// showNoConnectionDialog loads about:blank, and navigations after an intent launch
				// can also land here. If lastUrl used one of the listed schemes, handleUrl runs
				// again on it; otherwise lastUrl is reloaded in the WebView.
				final Uri lastUri = Uri.parse(lastUrl);				
				if(lastUri != null) {
					final String lastScheme = lastUri.getScheme();
					if("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {						
						intentLaunched = true;						
					}
				}
				
				if(intentLaunched) {
					// lastUri's scheme is not about:blank, so this recursive call ends in one of
					// the scheme branches and never comes back to this case.
					handleUrl(view, lastUri);
					return true;
				}
				
				//Otherwise reload the last url
				view.loadUrl(lastUrl);
				
				return true;
			} else {
				//Let the WebView load the url
				lastUrl = uriString;
				// All remaining URIs, such as http, https or file, are recorded and left to the
				// WebView.
				return false;	
			}
			
		}		
		
		private void showNoConnectionDialog(final WebView view, String url) {	
			//Ignore all errors except for the current url
			if(currentUrl != null && currentUrl.equals(url)) {
				//Load about:blank instead
				view.loadUrl("about:blank");						
				
				final Builder builder = new Builder(Html52918.this);		
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");					
	            builder.setPositiveButton("Retry", new OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						if(currentUrl != null) {
							view.loadUrl(currentUrl);
						}
						
					}
				});		          
	            
	            builder.setNegativeButton("Cancel", new OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
						
					}
				});
	
	            final Dialog dialog = builder.create();
	            dialog.show();				
				
			}
			
		}		
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed and stored as lastUrl, so the WebView does not
			// navigate.
			if(url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request-based variant, used on API 24 and later, passes the request's Uri
			// straight to handleUrl.
			return handleUrl(view, request.getUrl());			
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so the error page never overwrites the URL that Retry and
			// refresh need.
			if(!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			refreshMenuItem();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {			
			
			pageLoading = false;
			if(refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);	
			}
			
			// Writes the cookies to persistent storage after every finished page, on top of the
			// periodic sync started in onResume.
			CookieSyncManager.getInstance().sync();
			
			//Drop the about:blank error page from the history
			if(url.equals("about:blank")) {
				// With the history cleared, canGoBack is false, so onKeyDown hands Back to the
				// activity instead of returning to the error page.
				view.clearHistory();
			}
			
	     }
		
		@Override
		public void onLoadResource(WebView view, String url) {
			
	    }
		
		/**
		 * Both error overloads report every failure of the main URL as a lost connection, whatever
		 * its error code.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			showNoConnectionDialog(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			
			final int errorCode = error.getErrorCode();
			final String failingUrl = request.getUrl().toString();
			
			showNoConnectionDialog(view, failingUrl);
		
		}
	}
	
	/**
	 * Grows the WebSQL quota on demand and bridges geolocation prompts to Android's runtime
	 * permissions.
	 */
	private final class ChromeClient extends WebChromeClient {		
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize,
				long totalQuota, QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final Callback callback) {
			if(!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else {
				if(ContextCompat.checkSelfPermission(Html52918.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
						ContextCompat.checkSelfPermission(Html52918.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					//Permission already granted 
					callback.invoke(origin, true, false);
				} else {
					
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					
				    // If Android wants a rationale shown, a dialog comes first. Yes requests the
				    // permissions, and No or cancel denies the stored callback.
				    if(ActivityCompat.shouldShowRequestPermissionRationale(Html52918.this, Manifest.permission.ACCESS_FINE_LOCATION) || 
				    		ActivityCompat.shouldShowRequestPermissionRationale(Html52918.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which ){
							    	case DialogInterface.BUTTON_POSITIVE:    	
							    		ActivityCompat.requestPermissions(Html52918.this, locationPermissions, 1);
							            break;
							    	case DialogInterface.BUTTON_NEGATIVE:
						            	//User denied the request
						            	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);						            	
						            	break;
							    }								
							}
						};
				    	new Builder(Html52918.this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {							
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						}).create().show();
				    	
				    } else {
				    	//Request the permission
				    	ActivityCompat.requestPermissions(Html52918.this, locationPermissions, 1);
				    }					
				}
			}
		}		
	}
	
	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void onCreate(Bundle savedInstanceState) {		
		
		// CookieSyncManager.createInstance has to run before the getInstance calls in
		// onPageFinished, onPause and onResume.
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html52918_activity_title);		
        
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);        
        webView.setWebChromeClient(new ChromeClient());
        if(geolocationEnabled) {
        	final WebSettings settings = webView.getSettings();
        	settings.setGeolocationEnabled(true);	
        }
        
        webView.setWebViewClient(new PageClient());
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);  
        webView.getSettings().setLightTouchEnabled(true);
    
        webView.getSettings().setDatabaseEnabled(true);
        
        // Database files go under the app's own data directory, named after the package.
        final String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        
        // The mixed-content mode and third-party cookie settings only exist from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	//Available from SDK 21
	        final WebSettings settings = webView.getSettings();        
	        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom is on but the on-screen buttons are hidden, which leaves pinch zoom.
        webView.getSettings().setDisplayZoomControls(false);	        
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads are handed to another app using their URL and MIME type. If no app takes them,
        // IntentUtils.openUrl opens the URL instead.
        webView.setDownloadListener(new DownloadListener() {
    	    @Override
    	    public void onDownloadStart(String url, String userAgent,
    	                                String contentDisposition, String mimetype,
    	                                long contentLength) {
    	        Intent i = new Intent(Intent.ACTION_VIEW);
    	        i.setDataAndType(Uri.parse(url), mimetype);
    	        try {
    	        	startActivity(i);
    	        } catch (ActivityNotFoundException e) {
    	          IntentUtils.openUrl(webView.getContext(), url);
    	        }
    	    }
    	});
        
        String url = "";
        final Intent intent = getIntent();
        if(intent != null) {   
        	url = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
        }
        
        if(savedInstanceState == null && url != null && !url.equals("")) {
        	url = "file:///android_asset/" + "Html52918" + url;        	
        	webView.loadUrl(url);
        } else if(savedInstanceState != null) {
        	webView.restoreState(savedInstanceState);
        } else {
	        url = getString(R.string.Html52918_webview_content);	        
	        webView.loadUrl(url);
        }
        
        findViewById(R.id.contentAdLayout);	
		int adType = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);	
		
		refreshMenuItem = menu.findItem(R.id.refresh);
		if(pageLoading) {
			refreshMenuItem();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {		
		super.onDestroy();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		    
	    // Back steps through the WebView history first and only leaves the activity when there is
	    // nothing to go back to.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);	    
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.refresh) {
			if(webView != null) {
				if(currentUrl != null) {
					// Reloading currentUrl rather than calling reload() means that after a failure
					// the page that failed is fetched again instead of about:blank. reload() is
					// used only before any page has started.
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
		// Pauses the WebView and stops cookie syncing; onResume undoes both in the same order.
		invokeWebMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	
	        	if(pendingGeoCallback != null && pendingGeoOrigin != null) {
	        		boolean granted = false;
	        		if(grantResults.length > 0) {
	        			granted = true;
	        			for(int i : grantResults) {
	        				if(i != PackageManager.PERMISSION_GRANTED) {
	        					granted = false;
	        					break;
	        				}
	        			}
	        		}
	        		
	        		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
	        		pendingGeoCallback = null;
	        		pendingGeoOrigin = null;
	        		return;
	        	}
	            break;
	        }
	    }
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebMethod("onResume");		
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the WebView history so onCreate can restore it.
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
