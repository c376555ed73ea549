/*
 * Shows an HTML page in a WebView inside a screen, starting from saved WebView state, a bundled
 * asset page named in the launching intent, or a configured start URL. WebClient routes each
 * navigation: internal links and special schemes such as phone, SMS, mail and map links are handed
 * to other apps through intents, while ordinary URLs load in place. It tracks currentUrl for
 * refresh and retry, and lastUrl for re-handling about:blank navigations. ChromeClient grows
 * storage quota and answers geolocation prompts, parking the WebView callback in pendingCallback
 * and pendingOrigin until onRequestPermissionsResult or a rationale dialog answers it. Lifecycle
 * methods pause and resume the WebView and cookie syncing.
 */
package pro.holy.bible.king.james;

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

public class Html52885 extends AndromoActivity {
	WebView webView;
    /**
     * Set in onCreateOptionsMenu, so it is null until the menu is built; its action view is
     * expanded while a page loads and collapsed when loading finishes.
     */
    MenuItem refreshItem;
    /**
     * Last URL that started loading other than about:blank; refresh and the retry dialog reload
     * it, and errors for any other URL are ignored.
     */
    private String currentUrl;
    int defaultIndex = -1;
    private int lastIndex = -1;
	/**
	 * When true, non-web links are converted and handed to other apps, and SMS links skip the
	 * direct intent path; when false, ordinary URLs load in the WebView itself.
	 */
	private boolean useExternalHandler = false;
    /**
     * True between onPageStarted and onPageFinished, so a menu built mid-load can show the busy
     * indicator at once.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    
    /**
     * Hold one WebView geolocation request while the runtime permission is being asked for; a
     * newer prompt overwrites them.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 1; 
    /**
     * Both location permissions are requested together under REQUEST_CODE_LOCATION_PERMISSION, and
     * the result handler requires all of them.
     */
    private static String[] locationPermissions = {
    	android.Manifest.permission.ACCESS_FINE_LOCATION, 
    	android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    
    /**
     * Looks up a public no-argument WebView method by name and calls it on webView; lookup or
     * invocation failures are swallowed, so the call quietly does nothing where the method is
     * absent, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if(webView!=null) {
            try {
                java.lang.reflect.Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException n) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException i) {
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html52885_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
    	super.loadAds();
        findViewById(R.id.contentAdLayout);
        int adMode = AdConfig.AdSettingsDefaults.adType;
        AdManager.load();
    }
    
    private static AndromoActivity.AdHelper sharedHelper = new AndromoActivity.AdHelper();

	/**
	 * Expanding the refresh item's action view acts as the loading indicator; onPageFinished
	 * collapses it again.
	 */
	protected final void updateRefreshItem() {
        if(refreshItem!=null) {
        	MenuItemCompat.expandActionView(refreshItem);
        }
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html52885_activity_title);
		// The sync manager must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
				
		webView = (WebView) findViewById(R.id.webView1);
		
		WebChromeClient wc = new ChromeClient();
		webView.setWebChromeClient(wc);
		
		// With geolocationEnabled false the setting stays off and ChromeClient also denies every
		// location prompt.
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new WebClient());

		// Enable javascript
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// Increase touch response speed
		webView.getSettings().setLightTouchEnabled(true);

		// Setup database for HTML5 web apps
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases go into the app's private data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		// Add localStorage support
		webView.getSettings().setDomStorageEnabled(true);
		
		// Mixed-content mode and third-party cookies are only set on Lollipop and newer, where
		// these calls exist.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); 
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Enable plugins
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom settings
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		// Overview mode and wide viewport follow the same flag, so with zoom on a page starts
		// zoomed out to fit its width.
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are offered to an app that views the URL with the reported MIME type; if no
		// such app exists, IntentUtils.openUrl is tried with the bare URL.
		webView.setDownloadListener(new DownloadListener() {
			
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
		
        String navigationPage = "";
        Intent navigationIntent = this.getIntent();
        if (navigationIntent!=null) {
        	// getStringExtra returns null when the extra is absent, which the check below treats
        	// like an empty page name.
        	navigationPage = navigationIntent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
        }

    	// Saved WebView state wins over a navigation page passed in the intent. That page is
    	// loaded only on a fresh start, and the configured start URL is used only on a
    	// fresh start without one.
    	if(savedInstanceState != null || navigationPage==null || navigationPage.equals("")) {
    		if (savedInstanceState != null) {
            	webView.restoreState(savedInstanceState);
    		}
            else {
		        String url = getString(R.string.Html52885_webview_content);
            	webView.loadUrl(url);
			}
        }
        else {
            String url = "file:///android_asset/Html52885" + navigationPage;
            webView.loadUrl(url);
        }
		findViewById(R.id.contentAdLayout);
		int adMode = AdConfig.AdSettingsDefaults.adType;
		AdManager.load();
	}
    

	@Override
        public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater inflater=getMenuInflater();
	        inflater.inflate(R.menu.webview_options_menu, menu);
	        
	        // The item is cached for the loading indicator; if a page is already loading when the
	        // menu is built, it is expanded immediately.
	        refreshItem = menu.findItem(R.id.refresh);
			if(loading) {
				updateRefreshItem();
			}
	        
	        return(super.onCreateOptionsMenu(menu));
        }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        if (item.getItemId()==R.id.refresh) {
	                if (webView!=null) {
	                        // Because onPageStarted skips about:blank, currentUrl still names a
	                        // failed page after the error screen, so refresh retries it; reload()
	                        // is used only before any page has started.
	                        if (this.currentUrl!=null) {
	                                webView.loadUrl(this.currentUrl);
	                        }
	                        else {
	                                webView.reload();
	                        }
	                }
	
	                return(true);
	        }
	
	        return(super.onOptionsItemSelected(item));
	}

	@Override
    protected void onPause() {
        super.onPause();
        // Call WebView.onPause through reflection.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_LOCATION_PERMISSION: {
	        if (pendingCallback != null && pendingOrigin != null) {
	            // Granted only if results exist and every entry is granted; an empty array counts
	            // as denied, and [GRANTED, DENIED] gives false.
	            boolean granted = grantResults.length > 0;
	            for(int n : grantResults) {
	            	if(n != PackageManager.PERMISSION_GRANTED) {
	            		granted = false;
	            		break;
	            	}
	            }
	            // The last argument is false, so the WebView does not retain this decision and
	            // will prompt again next time.
	            pendingCallback.invoke(pendingOrigin, granted, false);
	            pendingCallback = null;
	            pendingOrigin = null;
	            // Returning here skips the superclass only when a pending request was answered;
	            // other codes, or no pending callback, fall through to super.
	            return;
	        }
		}}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // Call WebView.onResume through reflection.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
    	// Stores the WebView history in the bundle; onCreate restores it with restoreState instead
    	// of loading a fresh page.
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

	private final class WebClient extends WebViewClient {
		/**
		 * Last URL routed through handleUrl or the intent helpers; an about:blank navigation uses
		 * it to relaunch an app or reload the page.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
	    public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag, hides the indicator and flushes cookies to storage.
            loading = false;
            if(refreshItem!=null) {
            	MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if(url.equals("about:blank")) {
                // When the blank error page finishes, the back history is dropped so Back does not
                // return through it.
                view.clearHistory();
            }
	    }

		@Override
	    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(!url.equals("about:blank")) {
                // Skipping about:blank keeps currentUrl on the real page after the error screen
                // replaces it.
                currentUrl = url;
            }
            loading = true;
            updateRefreshItem();
	    }

		/**
		 * Shows a retry dialog when the current page failed to load.
		 */
		private void showConnectionError(final WebView view, String url) {
			// Only a failure of the current page opens the dialog; a failing resource with another
			// URL is ignored. The page is blanked first, and Retry reloads currentUrl.
			if(currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				AlertDialog.Builder db = new AlertDialog.Builder(Html52885.this);
				db.setTitle("No Internet connection");
				db.setMessage("Please check your connection and try again.");
				db.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						if(currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}});
				db.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
				db.create().show();
			}			
		}
		
		@Override
	    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older callback, passing the failing URL string to the same current-page check.
			showConnectionError(view, failingUrl);
	    }

	    @TargetApi(Build.VERSION_CODES.N)
		@Override
	    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
	        error.getErrorCode();
	        // Newer callback; the request URL is converted to a string so it can be compared with
	        // currentUrl.
	        showConnectionError(view, request.getUrl().toString());
	    }

		/**
		 * Opens the uri with an intent built for the given scheme.
		 */
		private boolean launchUrlIntent(Uri uri, String scheme) {
	    	// lastUrl is recorded before trying; any exception while building or starting the
	    	// intent shows a toast and returns false.
	    	lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Decides how a url is opened; returns false when the WebView should load it itself.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// Checks run in order: internal URIs, then specific schemes, then the
			// useExternalHandler branch. Returning true stops the WebView from loading the URL,
			// false lets it load.
			if(UriUtils.isInternalUri(uri)) {
				if(!IntentUtils.openInternalUri(Html52885.this, uri)) {
					String body = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					Toast.makeText(getApplicationContext(), body, Toast.LENGTH_SHORT).show();
				}
	            // lastUrl is updated whether or not opening the internal URI succeeded.
	            lastUrl = uri.toString();
	        	return true;
			}
	
			if ("tel".equals(scheme)) {
				// The phone number is pulled out of the URI and rebuilt before being sent to the
				// dialer.
				startIntent(Intent.ACTION_DIAL,IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
						R.string.dialer_not_available);
		    	return true;
			}
			else if(!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUrlIntent(IntentFactory.buildUri(uri, 5432), scheme);
		    	return true;
			}
			else if("mailto".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), 
						R.string.no_email_clients_configured);
		    	return true;
			}
			else if("geo".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), 
						R.string.no_app_found_to_open_map_location);
		    	return true;
			}
			else if("market".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), 
						R.string.no_app_found_to_open_market_link);
		    	return true;
			}
			else if("vnd.youtube".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), 
						R.string.no_app_found_to_open_url);
		    	return true;
			}
	
			else if(useExternalHandler) {
				Uri newUri = null;
				String wrappedUrl = null;
				try {
					// Check for special schemes that get handled locally
					if(UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					
					// Try to wrap the URL into a browsable intent 
					newUri = IntentFactory.toExternalUri(uri);
					wrappedUrl = newUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), wrappedUrl);
					}
					catch(ActivityNotFoundException anf) {
						// No app installed to open the wrapped link
						String body = getString(R.string.no_app_found_to_open_url);
						Toast.makeText(getApplicationContext(), body, Toast.LENGTH_SHORT).show();
					}
					lastUrl = wrappedUrl;
					return true;
				}
				catch(Exception e) {
				}
				
				// Opening the link failed; report it
				String body;
				// The message shows the original URI if it is a web URI, the converted URI if
				// conversion got that far, and the original URI otherwise; lastUrl follows the
				// same choice.
				if(UriUtils.isWebUri(uri)) {
					String tel = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
					body = getString(R.string.failed_to_open_url, tel);
					lastUrl = url;
				}
				else if(newUri != null) {
					body = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri));
					lastUrl = wrappedUrl;
				}
				else {
					body = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					lastUrl = url;
				}
				Toast.makeText(getApplicationContext(), body, Toast.LENGTH_SHORT).show();
	        	return true;
			}
			else {
				// This asset URL always loads in place and leaves lastUrl unchanged.
				if("file:///android_asset/webkit/".equals(url)) {
					return false;
				}
				// An about:blank navigation after a link with one of the listed schemes sends that
				// link through handleUrl again, for example a previous mail link reopens the mail
				// app; any other lastUrl is reloaded in the WebView instead.
				if("about:blank".equalsIgnoreCase(url)) {
					Uri previousUri = Uri.parse(lastUrl);
					boolean failed = true;
					if(previousUri != null) {
						String previousScheme = previousUri.getScheme();
						boolean relaunch = "andromo".equals(previousScheme) || 
								"tel".equals(previousScheme) ||
								"mailto".equals(previousScheme) ||
								"geo".equals(previousScheme) ||
								"market".equals(previousScheme) ||
								"vnd.youtube".equals(previousScheme) || 
								"sms".equals(previousScheme) ||
								"smsto".equals(previousScheme);
						failed = !relaunch;
					}
					if(!failed) {
						handleUrl(view, previousUri);
						return true;
					}
					else {
						view.loadUrl(lastUrl);
						return true;
					}
				}
		        // Every other URL is remembered and left for the WebView to load.
		        lastUrl = uri.toString();
		    	return false;
			}				
		}

		/**
		 * Starts an activity for the action and data; shows errString if none is found.
		 */
		private boolean startIntent(String action, Uri data, int errString) {
        	// lastUrl is set from the intent data before trying; an errString of 0 suppresses the
        	// toast on failure.
        	lastUrl = data.toString();
    		try {
				Intent intent = new Intent(action, data);
    			startActivity(intent);
    			return true;
    		}
    		catch(Exception e) {
    			if(errString != 0) {
    				Toast.makeText(getApplicationContext(), errString, Toast.LENGTH_SHORT).show();
    			}
    			return false;
    		}
    	}

	    @Override
	    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	       return super.shouldInterceptRequest(view, url);
	    }

	    @TargetApi(Build.VERSION_CODES.N)
		@Override
	    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
	        // The request-based callback passes its URI straight to handleUrl.
	        return handleUrl(view, url.getUrl());
	    }

	    @Override
	    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading anything and is stored as lastUrl;
			// any other URL is parsed and passed to handleUrl.
			if(url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			else {
				lastUrl = url;
		        return true;
			}
		}
	}
	
    private final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
		    // double the estimated size
		    quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if(geolocationEnabled) {
		    	// The prompt is allowed at once only if both the fine and the coarse location
		    	// permissions are already held.
		    	boolean vg = (ContextCompat.checkSelfPermission(Html52885.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
		    			PackageManager.PERMISSION_GRANTED) && 
		            (ContextCompat.checkSelfPermission(Html52885.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
		            PackageManager.PERMISSION_GRANTED);
		    	if(vg) {
		        	callback.invoke(origin, true, false);
		    	}
		    	else {
			    	// Stashed so onRequestPermissionsResult, or the rationale dialog, can answer
			    	// the WebView later.
			    	pendingCallback = callback;
			    	pendingOrigin = origin;
		    			        
			    	boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(
			    			Html52885.this,
			    			android.Manifest.permission.ACCESS_FINE_LOCATION);
			    	// The explanation dialog is shown if the system asks for a rationale for
			    	// either permission; otherwise the permissions are requested directly.
			    	rationale = rationale || ActivityCompat.shouldShowRequestPermissionRationale(
			    			Html52885.this,
			    			android.Manifest.permission.ACCESS_COARSE_LOCATION);
			    	if(rationale) {
				    	String explanation = getString(R.string.location_permission_request);
				    	DialogInterface.OnClickListener locationPermissionListener = new DialogInterface.OnClickListener() {
							@Override
			                public final void onClick(DialogInterface dialog, int which) {
			    		        switch (which){
			    		        // Yes starts the runtime permission request, whose answer arrives
			    		        // in onRequestPermissionsResult; No denies the stored origin
			    		        // immediately.
			    		        case DialogInterface.BUTTON_POSITIVE:
			    		            //Yes button clicked
				    		    	ActivityCompat.requestPermissions(
				    		    			Html52885.this, 
				    		    			locationPermissions,
				    		    			REQUEST_CODE_LOCATION_PERMISSION);
			    		            break;
			    		        case DialogInterface.BUTTON_NEGATIVE:
			    		            //No button clicked
			    		        	pendingCallback.invoke(pendingOrigin, false, false);
			    		            break;
			    		        }
							}};
						
				        new AlertDialog.Builder(Html52885.this).
				        			setMessage(explanation).
				        			setPositiveButton(android.R.string.yes, locationPermissionListener).
				        			setNegativeButton(android.R.string.no, locationPermissionListener).
								    setOnCancelListener(new DialogInterface.OnCancelListener() {
				        				public final void onCancel(DialogInterface dialogInterface) {
				        					// Dismissing the dialog without a button also denies
				        					// the stored origin.
				        					pendingCallback.invoke(pendingOrigin, false, false);
				        				}
				        				
				        			}).
				        			create().show();
			    	}
			    	else {        			
				    	ActivityCompat.requestPermissions(
				    			Html52885.this, 
				    			locationPermissions,
				    			REQUEST_CODE_LOCATION_PERMISSION);
			    	}
		    	}
			}
			else {
            	// With geolocation turned off, every origin is denied and the denial is not
            	// retained.
            	callback.invoke(origin, false, false);
			}
		}
    }
}
