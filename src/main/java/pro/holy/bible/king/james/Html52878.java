/*
 * Shows bundled HTML pages in a WebView inside an ad-capable activity and hands links with non-web
 * schemes to other apps. onCreate configures the WebView and picks the start page from a
 * navigation extra, saved state or a default string resource. HtmlViewClient routes each
 * navigation through handleUrl, which records the last handled address in lastUrl so a blank page
 * can be replaced by it again. HtmlChromeClient answers geolocation prompts, parking the WebView
 * callback and origin in fields until the rationale dialog or onRequestPermissionsResult settles
 * them. Page callbacks keep pageLoading and currentUrl current for the refresh menu item and the
 * connection-error dialog.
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

public class Html52878 extends AndromoActivity {
   /**
    * Request code used both when asking for location permissions and when matching the answer in
    * onRequestPermissionsResult.
    */
   private final static int MY_PERMISSIONS_REQUEST_LOCATION = 1;
   /**
    * Fine and coarse location are always requested together, and a geolocation prompt is granted
    * at once only when both are already held.
    */
   private static String[] locationPermissions = new String[]{
         Manifest.permission.ACCESS_FINE_LOCATION,
         Manifest.permission.ACCESS_COARSE_LOCATION,
   };

   /**
    * Static, so every instance of this activity shares one ad helper.
    */
   private static AndromoActivity.AdHelper sharedHelper = new AndromoActivity.AdHelper();
   MenuItem refreshItem;
   WebView webView;
   /**
    * Address of the last page that started loading, other than about:blank; refresh and the Retry
    * button reload it, and error dialogs appear only for failures of this address.
    */
   private String currentUrl;
   int lastRequestCode = -1;
   private int lastIndex = -1;
   /**
    * When true, sms links are not given their own branch and any non-web URI is converted and
    * opened outside the WebView.
    */
   private boolean externalSchemeMode = false;
   private boolean pageLoading = false;
   private boolean geolocationEnabled = false;
   private boolean zoomEnabled = true;
   /**
    * Geolocation answer waiting for the runtime permission result; set together with
    * pendingLocationOrigin and cleared after it is invoked from onRequestPermissionsResult.
    */
   private GeolocationPermissions.Callback pendingLocationCallback = null;
   private String pendingLocationOrigin = null;

   /**
    * Calls a WebView method by name if supported on this API level.
    */
   private void invokeWebViewMethod(String methodName) {
      // Looked up by name at run time, so a method missing on the running API level is skipped
      // instead of failing.
      if (webView == null) return;
      try {
         WebView.class.getMethod(methodName).invoke(webView);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
         // Method not available on this API level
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
      return getString(R.string.Html52878_activity_title);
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
      // The looked-up view is not kept; ad loading goes through the static AdManager.
      findViewById(R.id.contentAdLayout);

      int defaultValue = AdConfig.AdSettingsDefaults.adType;
      AdManager.load();
   }

   /**
    * Expanding the refresh item's action view marks a load in progress; onPageFinished collapses
    * it again.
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

      setActivityTitle(R.string.Html52878_activity_title);

      // The CookieSyncManager singleton must exist before onPause and onResume call getInstance on
      // it.
      CookieSyncManager.createInstance(this);

      webView = (WebView) findViewById(R.id.webView1);

      webView.setWebChromeClient(new HtmlChromeClient());
      // Geolocation is switched on in the WebView only when the flag is true; otherwise the chrome
      // client also refuses every prompt.
      if (geolocationEnabled) {
         webView.getSettings().setGeolocationEnabled(true);
      }
      webView.setWebViewClient(new HtmlViewClient());

      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // Database path is built from the package name, e.g. package a.b gives
      // /data/data/a.b/databases/.
      webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);

      // Mixed-content mode and third-party cookie settings exist only from Lollipop, so older
      // devices skip them.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }

      if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // One flag drives pinch zoom, zoom support, overview mode and wide viewport together; the
      // on-screen zoom buttons stay hidden even while zoom is on.
      webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      webView.getSettings().setDisplayZoomControls(false);

      webView.getSettings().setSupportZoom(this.zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      webView.getSettings().setUseWideViewPort(this.zoomEnabled);

      // Downloads are not saved by the WebView; the URL and MIME type are offered to any app that
      // views them, and if none exists the URL is opened through IntentUtils.openUrl instead.
      webView.setDownloadListener(new DownloadListener() {
         @Override
         public void onDownloadStart(String url, String userAgent,
               String contentDisposition, String mimetype,
               long contentLength) {

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mimetype);
            try {
               startActivity(i);
            } catch (ActivityNotFoundException anfe) {
               // Fall back to opening in browser
               IntentUtils.openUrl(webView.getContext(), url);
            }
         }
      });

      String navigationPage = "";

      Intent intent = getIntent();
      if (intent != null) {
         navigationPage = intent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
      }

      if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
         String path = "file:///android_asset/Html52878" + navigationPage;
         webView.loadUrl(path);
      } else if (savedInstanceState != null) {
         webView.restoreState(savedInstanceState);
      } else {
         webView.loadUrl(getString(R.string.Html52878_webview_content));
      }

      findViewById(R.id.contentAdLayout);

      int defaultValue = AdConfig.AdSettingsDefaults.adType;
      AdManager.load();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.webview_options_menu, menu);
      // The menu can be built after a page has already started, so the loading state is applied
      // here as well as in onPageStarted.
      refreshItem = menu.findItem(R.id.refresh);
      if (this.pageLoading) {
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
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         // Back first walks the WebView history and only leaves the activity when there is nothing
         // to go back to.
         if (webView.canGoBack()) {
            webView.goBack();
            return true;
         }
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();

      if (itemId == R.id.refresh) {
         if (webView != null) {
            // currentUrl is preferred over reload so that when about:blank is shown after an
            // error, refresh returns to the page that failed rather than reloading the blank page.
            if (currentUrl != null)
               webView.loadUrl(currentUrl);
            else
               webView.reload();
         }
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Pausing the WebView and stopping cookie sync pair with the resume steps in onResume.
      invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case MY_PERMISSIONS_REQUEST_LOCATION:
            // A permission result is consumed here only while a geolocation prompt is waiting;
            // otherwise it falls through to the superclass.
            if (pendingLocationCallback != null && pendingLocationOrigin != null) {
               boolean granted = false;
               // granted ends true only when every result is PERMISSION_GRANTED, e.g. [GRANTED,
               // DENIED] gives false; an empty array, as for a cancelled request, leaves it false.
               if (grantResults.length > 0) {
                  for (int result : grantResults) {
                     if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                     }
                     granted = true;
                  }
               }
               pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
               // Both pending fields are cleared after answering so a later result cannot invoke
               // the same callback twice.
               pendingLocationCallback = null;
               pendingLocationOrigin = null;
               break;
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // WebView history and state go into the bundle that onCreate later passes to restoreState.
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

   private final class HtmlChromeClient extends WebChromeClient {
      private HtmlChromeClient() {
         super();
      }

      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants double the estimated size, e.g. an estimate of 1,000,000 bytes sets the quota to
         // 2,000,000.
         quotaUpdater.updateQuota(estimatedSize * 2);
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         // With geolocation off, every prompt is refused without touching runtime permissions; the
         // final false stops the WebView from remembering the answer.
         if (!geolocationEnabled) {
            callback.invoke(origin, false, false);
            return;
         }

         // Check if permissions are already granted
         if (ContextCompat.checkSelfPermission(Html52878.this, Manifest.permission.ACCESS_FINE_LOCATION)
               == PackageManager.PERMISSION_GRANTED
               && ContextCompat.checkSelfPermission(Html52878.this, Manifest.permission.ACCESS_COARSE_LOCATION)
               == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
            return;
         }

         // Store callback for use after permission result
         pendingLocationCallback = callback;
         pendingLocationOrigin = origin;

         // Check if we should show rationale
         if (ActivityCompat.shouldShowRequestPermissionRationale(Html52878.this,
               Manifest.permission.ACCESS_FINE_LOCATION) ||
               ActivityCompat.shouldShowRequestPermissionRationale(Html52878.this,
                     Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Show rationale dialog and request permission
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Html52878.this, locationPermissions, MY_PERMISSIONS_REQUEST_LOCATION);
                        break;
                  }
               }
            };
            new AlertDialog.Builder(Html52878.this)
                  .setMessage(message)
                  .setPositiveButton(android.R.string.yes, buttonListener)
                  .setNegativeButton(android.R.string.no, buttonListener)
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                     }
                  })
                  .create().show();
         } else {
            // Request permission directly
            ActivityCompat.requestPermissions(Html52878.this, locationPermissions, MY_PERMISSIONS_REQUEST_LOCATION);
         }
      }
   }

   private final class HtmlViewClient extends WebViewClient {
      /**
       * Last address handled by handleUrl or the helpers that launch other apps; handleUrl falls
       * back to it when about:blank is requested.
       */
      String lastUrl = "";

      private HtmlViewClient() {
         super();
      }

      private void showNoConnectionDialog(final WebView view, String failingUrl) {
         // Errors for any address other than the current page, such as a failed image, are
         // ignored, so only a failed main page shows the dialog.
         if (currentUrl == null || !currentUrl.equals(failingUrl)) {
            return;
         }

         // The error page is replaced with about:blank, which onPageStarted does not store in
         // currentUrl, so Retry still reloads the failed address.
         view.loadUrl("about:blank");

         new AlertDialog.Builder(Html52878.this)
               .setTitle("No Internet connection")
               .setMessage("Please check your connection and try again.")
               .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     if (currentUrl != null) {
                        view.loadUrl(currentUrl);
                     }
                  }
               })
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                  }
               })
               .create().show();
      }

      private boolean openExternalUri(Uri uri, String urlType) {
         // lastUrl is recorded before launching so a later about:blank can repeat this hand-off.
         lastUrl = uri.toString();
         try {
            Intent intent = IntentUtils.createIntent(uri, urlType);
            startActivity(intent);
            return true;
         } catch (Exception ex) {
            Toast.makeText(Html52878.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
         }
         return false;
      }

      /**
       * Returns true when the link was handled here and the WebView must not load it, false to let
       * the WebView load it; the branches are checked in order, so internal URIs and tel links win
       * even in externalSchemeMode.
       */
      private boolean handleUrl(WebView view, Uri uri) {
         String urlScheme = uri.getScheme();
         String urlString = uri.toString();

         // Internal URIs are opened inside the app through IntentUtils.openInternalUri, with a
         // toast naming the address when that fails.
         if (UriUtils.isInternalUri(uri)) {
            if (!IntentUtils.openInternalUri(Html52878.this, uri)) {
               Toast.makeText(Html52878.this.getApplicationContext(), Html52878.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }
            lastUrl = uri.toString();
            return true;
         } else if ("tel".equals(urlScheme)) {
            startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
                  R.string.dialer_not_available);
            return true;
         } else if (!externalSchemeMode && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
            this.openExternalUri(IntentFactory.buildUri(uri, 5432), urlScheme);
            return true;
         } else if ("mailto".equals(urlScheme)) {
            startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                  R.string.no_email_clients_configured);
            return true;
         } else if ("geo".equals(urlScheme)) {
            startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                  R.string.no_app_found_to_open_map_location);
            return true;
         } else if ("market".equals(urlScheme)) {
            startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432),
                  R.string.no_app_found_to_open_market_link);
            return true;
         } else if ("vnd.youtube".equals(urlScheme)) {
            startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383),
                  R.string.no_app_found_to_open_url);
            return true;
         } else if (externalSchemeMode) {
            Uri browserUri = null;
            String browserUrl = null;
            try {
               if (!UriUtils.isWebUri(uri)) {
                  browserUri = IntentFactory.toExternalUri(uri);
                  browserUrl = browserUri.toString();
                  try {
                     IntentUtils.openUrl(view.getContext(), browserUrl);
                  } catch (ActivityNotFoundException e) {
                     Toast.makeText(Html52878.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                  }
                  lastUrl = browserUrl;
                  return true;
               }
               lastUrl = urlString;
               return false;
            } catch (Exception ex) {
               // The toast names whichever address got furthest: the web URI itself, the converted
               // URI if conversion succeeded, or else the original URI.
               if (UriUtils.isWebUri(uri)) {
                  Toast.makeText(Html52878.this.getApplicationContext(), Html52878.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                  lastUrl = urlString;
               } else if (browserUri != null) {
                  Toast.makeText(Html52878.this.getApplicationContext(), Html52878.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(browserUri)), Toast.LENGTH_SHORT).show();
                  lastUrl = browserUrl;
               } else {
                  Toast.makeText(Html52878.this.getApplicationContext(), Html52878.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                  lastUrl = urlString;
               }
               return true;
            }
         } else if ("file:///android_asset/webkit/".equals(urlString)) {
            return false;
         } else if ("about:blank".equalsIgnoreCase(urlString)) {
            // about:blank is not shown as a destination: if lastUrl used a scheme handled by
            // another app, e.g. tel:123, handleUrl runs again and redials; otherwise lastUrl is
            // reloaded in the WebView.
            Uri currentUri = Uri.parse(lastUrl);
            boolean restoreUri = false;
            if (currentUri != null) {
               String currentScheme = currentUri.getScheme();
               restoreUri = "andromo".equals(currentScheme) || "tel".equals(currentScheme) || "mailto".equals(currentScheme)
                     || "geo".equals(currentScheme) || "market".equals(currentScheme) || "vnd.youtube".equals(currentScheme)
                     || "sms".equals(currentScheme) || "smsto".equals(currentScheme);
            }
            if (restoreUri) {
               this.handleUrl(view, currentUri);
            } else {
               view.loadUrl(lastUrl);
            }
            return true;
         } else {
            lastUrl = urlString;
            return false;
         }
      }

      @Override
      public void onLoadResource(WebView view, String url) {
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         // The loading state ends when the page finishes, so refresh shows normally again.
         pageLoading = false;
         if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
         }
         CookieSyncManager.getInstance().sync();
         // Clearing history once the blank page finishes leaves canGoBack false, so Back in
         // onKeyDown leaves the activity instead of stepping through the blank page.
         if (url.equals("about:blank")) {
            view.clearHistory();
         }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         // currentUrl keeps the last real page while about:blank is shown, which refresh and Retry
         // rely on.
         if (!url.equals("about:blank")) {
            currentUrl = url;
         }
         pageLoading = true;
         updateRefreshItem();
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         // Older error callback; it and the request-based overload below both lead to the same
         // connection dialog.
         showNoConnectionDialog(view, failingUrl);
      }

      @TargetApi(android.os.Build.VERSION_CODES.N)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         error.getErrorCode();
         showNoConnectionDialog(view, request.getUrl().toString());
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      @TargetApi(android.os.Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         // Request-based overload; the URI goes straight to the same handleUrl routing as the
         // string overload.
         return handleUrl(view, request.getUrl());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         // A null or empty URL is consumed so the WebView loads nothing, and lastUrl takes that
         // value.
         if (url == null || url.equals("")) {
            lastUrl = url;
            return true;
         }

         Uri uri = Uri.parse(url);
         return handleUrl(view, uri);
      }

      /**
       * Launches the given action for the URI, recording it in lastUrl first; on any failure shows
       * the message only when its id is non-zero and returns false, though handleUrl ignores the
       * result.
       */
      private boolean startIntentWithFallback(String action, Uri uri, int failMessageId) {
         lastUrl = uri.toString();
         try {
            Intent intent = new Intent(action, uri);
            startActivity(intent);
            return true;
         } catch (Exception ex) {
            if (failMessageId != 0) {
               Toast.makeText(Html52878.this.getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
            }
            return false;
         }
      }
   }
}
