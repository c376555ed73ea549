/*
 * Shows bundled HTML assets or a configured page in a WebView, keeps its browsing state across
 * recreation, and sends non-web links to other apps. onCreate configures the WebView and attaches
 * a view client and a chrome client, then picks what to load. The view client tracks the current
 * URL and a loading flag. Its handleUrl decides per scheme whether a link stays in the WebView or
 * leaves as an intent, and records the last requested URL so a later about:blank navigation can
 * replay it. Geolocation prompts that need a runtime permission park the WebView callback in two
 * fields until onRequestPermissionsResult answers it under request code 1.
 */
package pro.holy.bible.king.james;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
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

public class Html52884
        extends AndromoActivity {
  /**
   * Both permissions are requested together under request code 1, and
   * onGeolocationPermissionsShowPrompt grants immediately only when both are already held.
   */
  private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
  private static AdHelper adHelper = new AdHelper();
  MenuItem refreshItem;
  int lastIndex = -1;
  WebView webView;
  private String currentUrl;
  private int selectedIndex = -1;
  /**
   * When true, sms and smsto links skip their own branch in handleUrl, and every link not matched
   * by an earlier scheme branch goes through the external-handler branch.
   */
  private boolean useExternalHandler = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished; it lets onCreateOptionsMenu show the
   * indicator when the menu is built while a page is still loading.
   */
  private boolean loading = false;
  /**
   * Gates both the WebView geolocation setting in onCreate and the chrome client's prompt
   * handling; while false, every prompt is denied.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives five zoom and viewport settings together in onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * Holds the WebView's geolocation callback while a rationale dialog or a permission request is
   * open, because the answer arrives later in a separate callback.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  // Calls a no-argument WebView method by name, ignoring it when unavailable.
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        // getMethod finds only a public no-argument method, so a method missing on the running
        // platform is skipped instead of failing, and the three reflection exceptions are
        // swallowed.
        WebView.class.getMethod(methodName).invoke(webView);
      } catch (NoSuchMethodException noSuchMethodException) {
      } catch (IllegalAccessException iae) {
      } catch (InvocationTargetException ite) {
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
    return getString(R.string.Html52884_activity_title);
  }
  @SuppressWarnings({"UnnecessaryBoxing", "ConstantConditions"})
  @Override
  protected final boolean shouldShowAds() {
    return adHelper.isEnabled(this, "none");
  }
  @SuppressWarnings({"ConstantConditions"})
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
  protected final void showLoadingIndicator() {
    // refreshItem is null until the options menu exists, so calls made earlier do nothing;
    // onCreateOptionsMenu catches up using the loading flag.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
    }
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  @SuppressWarnings("ConstantConditions")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActivityTitle(R.string.Html52884_activity_title);
    // The sync manager must exist before onPause, onResume and onPageFinished call
    // CookieSyncManager.getInstance.
    CookieSyncManager.createInstance(this);
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new HtmlChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new HtmlViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The path is built from the package name, so for package a.b it becomes
    // /data/data/a.b/databases/.
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and third-party cookie acceptance are available only from Lollipop (API
    // 21) on, so older devices skip both.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // On-screen zoom buttons stay hidden, while pinch zoom follows zoomEnabled.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        } catch (ActivityNotFoundException e) {
          IntentUtils.openUrl(webView.getContext(), url);
        }
      }
    });
    // navigationPage becomes null when the intent lacks the extra; both null and empty fall
    // through to the restore or default branches.
    String navigationPage = "";
    Intent launchingIntent = this.getIntent();
    if (launchingIntent != null) {
      navigationPage = launchingIntent.getStringExtra("pro.holy.bible.king.james.NAVIGATION_PAGE");
    }
    // A navigation page from the launching intent is loaded on a fresh start; it is appended
    // directly to the asset prefix, so it must supply its own leading separator.
    if ((savedInstanceState == null) && (navigationPage != null) && (!navigationPage.equals(""))) {
      String assetName;
      assetName = "file:///android_asset/Html52884";
      assetName += navigationPage;
      webView.loadUrl(assetName);
    } else if (savedInstanceState != null) {
      // Restored state wins over a navigation page, and the default content
      // loads only on a fresh start.
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.Html52884_webview_content));
    }
    findViewById(R.id.contentAdLayout);
    int adMode = AdConfig.AdSettingsDefaults.adType;
    AdManager.load();
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // The item is cached so the page callbacks can expand and collapse it as a loading indicator.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading) {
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
    boolean ret = true;
    // Back first walks the WebView history, and only when none is left does default handling run;
    // history is cleared whenever about:blank finishes loading.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
      webView.goBack();
    } else {
      ret = super.onKeyDown(keyCode, event);
    }
    return ret;
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          // currentUrl never holds about:blank, so after the error path has blanked the page,
          // refresh loads the failed page again instead of the blank one.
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
    // The WebView is paused by reflection and cookie syncing stops, and onResume reverses both in
    // the same order.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Only a result for request code 1 that arrives while a geolocation callback is pending is
    // handled here; any other result goes to the superclass.
    if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
      // An empty result array, as from a cancelled request, starts the flag at false and so
      // denies; for example, [GRANTED, DENIED] also yields false at the second entry.
      boolean allGranted = grantResults.length > 0;
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          allGranted = false;
          break;
        }
      }
      pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
      // Both pending fields are cleared after the answer so a later prompt starts fresh.
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
    } else {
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
    // Only the WebView state is saved, which onCreate restores.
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
  private final class HtmlViewClient
          extends WebViewClient {
    /**
     * Starts empty and is updated by handleUrl and both launch helpers; it is read when the
     * WebView navigates to about:blank to decide what to replay.
     */
    String lastRequestedUrl = "";
    @Override
    public final void onLoadResource(WebView view, String url) {
    }
    @Override
    public final void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshItem != null) {
        MenuItemCompat.collapseActionView(refreshItem);
      }
      // Cookies are flushed after every finished page so the session survives process death.
      CookieSyncManager.getInstance().sync();
      // Clearing history here keeps the blank page from the error path out of back navigation.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is excluded so that Retry and refresh keep targeting the real page.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      loading = true;
      showLoadingIndicator();
    }
    @Override
    public final void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
      // The helper compares failingUrl with currentUrl, so failures of subresources on the page do
      // not raise the dialog.
      showNoInternetDialog(view, failingUrl);
    }
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public final void onReceivedError(final WebView view, WebResourceRequest wrr, WebResourceError error) {
      Uri url = wrr.getUrl();
      int code = error.getErrorCode();
      // This newer overload passes the request's URI as a string and goes through the same
      // current-URL check.
      showNoInternetDialog(view, url.toString());
    }
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }
  @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // This overload hands its URI straight to handleUrl, while the string overload first filters
      // out null or empty URLs.
      return handleUrl(view, request.getUrl());
    }
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean ret = false;
      // A null or empty URL is consumed without loading anything and is still recorded as
      // lastRequestedUrl.
      if ((url == null) || (url.equals(""))) {
        ret = true;
        lastRequestedUrl = url;
      } else {
        Uri uri = Uri.parse(url);
        ret = handleUrl(view, uri);
      }
      return ret;
    }
    // Only reacts when the failing URL is the page currently shown.
    private void showNoInternetDialog(final WebView view, String failingUrl) {
      if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
        // Loading about:blank replaces the WebView's error content, and onPageStarted leaves
        // currentUrl unchanged for it, so Retry reloads the failed page.
        view.loadUrl("about:blank");
        AlertDialog.Builder builder = new AlertDialog.Builder(Html52884.this);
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
    private boolean launchIntentWithFallback(String intentAction, Uri intentUri, int noAppMessageId) {
      // The target is recorded before launching so that an about:blank navigation afterward
      // replays it; any launch exception shows the given message unless its id is 0, and the
      // method returns false.
      lastRequestedUrl = intentUri.toString();
      try {
        Intent i = new Intent(intentAction, intentUri);
        Html52884.this.startActivity(i);
        return true;
      } catch (Exception e) {
        if (noAppMessageId != 0) {
          Toast.makeText(Html52884.this.getApplicationContext(), noAppMessageId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }
    private boolean launchUriIntent(Uri uri, String scheme) {
      // Works like launchIntentWithFallback, but builds the intent from the URI and its scheme
      // through IntentUtils.createIntent and always shows the generic no-app message on failure.
      lastRequestedUrl = uri.toString();
      try {
        Intent intent = IntentUtils.createIntent(uri, scheme);
        Html52884.this.startActivity(intent);
        return true;
      } catch (Exception ex) {
        Toast.makeText(Html52884.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }
    // Returns true when the URL was handled outside the WebView.
    private boolean handleUrl(WebView view, Uri uri) {
      boolean ret = false;
      boolean lastUrlEnabled = false;
      String scheme = uri.getScheme();
      String url = uri.toString();
      // Internal URIs are opened by IntentUtils, and a failure shows a toast with the URI's
      // display form; either way the link counts as handled.
      if (UriUtils.isInternalUri(uri)) {
        if (!IntentUtils.openInternalUri(Html52884.this, uri)) {
          String urlText = UriUtils.toDisplayString(uri);
          String errorMessage = Html52884.this.getString(R.string.failed_to_open_url, urlText);
          Toast.makeText(Html52884.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
        lastRequestedUrl = uri.toString();
        ret = true;
      } else if ("tel".equals(scheme)) {
        // The phone number is pulled out of the tel URI before the dial intent is built; as in
        // each scheme branch, the helper's return value is ignored and the link counts as handled.
        Uri phoneNumber = UriUtils.getPhoneNumber(uri);
        Uri content = IntentFactory.buildUri(phoneNumber, 5432);
        launchIntentWithFallback(Intent.ACTION_DIAL, content, R.string.dialer_not_available);
        ret = true;
      } else if ((!useExternalHandler) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
        Uri content = IntentFactory.buildUri(uri, 5432);
        launchUriIntent(content, scheme);
        ret = true;
      } else if ("mailto".equals(scheme)) {
        Uri content = IntentFactory.buildUri(uri, 5418);
        launchIntentWithFallback(Intent.ACTION_VIEW, content, R.string.no_email_clients_configured);
        ret = true;
      } else if ("geo".equals(scheme)) {
        Uri content = IntentFactory.buildUri(uri, 5418);
        launchIntentWithFallback(Intent.ACTION_VIEW, content, R.string.no_app_found_to_open_map_location);
        ret = true;
      } else if ("market".equals(scheme)) {
        Uri content = IntentFactory.buildUri(uri, 5432);
        launchIntentWithFallback(Intent.ACTION_VIEW, content, R.string.no_app_found_to_open_market_link);
        ret = true;
      } else if ("vnd.youtube".equals(scheme)) {
        Uri content = IntentFactory.buildUri(uri, 5383);
        launchIntentWithFallback(Intent.ACTION_VIEW, content, R.string.no_app_found_to_open_url);
        ret = true;
      } else if (useExternalHandler) {
        Uri finalUri = null;
        String finalUrl = null;
        try {
          if (UriUtils.isWebUri(uri)) {
            lastRequestedUrl = url;
            ret = false;
          } else {
            finalUri = IntentFactory.toExternalUri(uri);
            finalUrl = finalUri.toString();
            try {
              IntentUtils.openUrl(view.getContext(), finalUrl);
            } catch (ActivityNotFoundException ex) {
              Toast.makeText(Html52884.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            ret = true;
            lastRequestedUrl = finalUrl;
          }
        } catch (Exception ex) {
          if (UriUtils.isWebUri(uri)) {
            String failedUrlText = Html52884.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
            Toast.makeText(Html52884.this.getApplicationContext(), failedUrlText, Toast.LENGTH_SHORT).show();
            lastRequestedUrl = url;
          } else if (finalUri != null) {
            String urlText = UriUtils.toDisplayString(finalUri);
            String failedUrlText = Html52884.this.getString(R.string.failed_to_open_url, urlText);
            Toast.makeText(Html52884.this.getApplicationContext(), failedUrlText, Toast.LENGTH_SHORT).show();
            lastRequestedUrl = finalUrl;
          } else {
            String failedUrlText = Html52884.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
            Toast.makeText(Html52884.this.getApplicationContext(), failedUrlText, Toast.LENGTH_SHORT).show();
            lastRequestedUrl = url;
          }
          ret = true;
        }
      } else if ("file:///android_asset/webkit/".equals(url)) {
        ret = false;
      } else if ("about:blank".equalsIgnoreCase(url)) {
        Uri lastUri = Uri.parse(lastRequestedUrl);
        if (lastUri != null) {
          String currentScheme = lastUri.getScheme();
          if ("andromo".equals(currentScheme)) {
            lastUrlEnabled = true;
          } else if ("tel".equals(currentScheme)) {
            lastUrlEnabled = true;
          } else if ("mailto".equals(currentScheme)) {
            lastUrlEnabled = true;
          } else if ("geo".equals(currentScheme)) {
            lastUrlEnabled = true;
          } else if ("market".equals(currentScheme)) {
            lastUrlEnabled = true;
          } else if ("vnd.youtube".equals(currentScheme)) {
            lastUrlEnabled = true;
          } else if ("sms".equals(currentScheme)) {
            lastUrlEnabled = true;
          } else if ("smsto".equals(currentScheme)) {
            lastUrlEnabled = true;
          }
        }
        // For example, after a mailto link was launched, lastRequestedUrl holds that mailto URI,
        // so about:blank opens the mail intent again instead of showing a blank page.
        if (lastUrlEnabled) {
          handleUrl(view, lastUri);
          ret = true;
        } else {
          view.loadUrl(lastRequestedUrl);
          ret = true;
        }
      } else {
        // Ordinary URLs load inside the WebView and become the replay target for a later
        // about:blank.
        lastRequestedUrl = url;
        ret = false;
      }
      return ret;
    }
  }
  private final class HtmlChromeClient
          extends WebChromeClient {
    @Override
    public final void onExceededDatabaseQuota(String url, String dbname, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Each time a quota is exceeded, twice the estimated size is granted; an estimate of 5 MB
      // gives a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }
    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        boolean hasFine = ContextCompat.checkSelfPermission(Html52884.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ContextCompat.checkSelfPermission(Html52884.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (hasFine && hasCoarse) {
          // The last argument, false, means the grant is not remembered, so the WebView asks again
          // on the next request from this origin.
          callback.invoke(origin, true, false);
        } else {
          // The callback is stored before any dialog or request, since the answer arrives later
          // through onRequestPermissionsResult or a dialog listener.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;
          // A rationale dialog is shown if the system asks for an explanation of either
          // permission; otherwise the request goes out directly.
          boolean showRationale = (ActivityCompat.shouldShowRequestPermissionRationale(Html52884.this, Manifest.permission.ACCESS_FINE_LOCATION)) || (ActivityCompat.shouldShowRequestPermissionRationale(Html52884.this, Manifest.permission.ACCESS_COARSE_LOCATION));
          if (showRationale) {
            String message = Html52884.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener permissionClickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  // The same listener serves both buttons.
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html52884.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog without choosing a button denies the origin, as the
                // negative button does.
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };
            new AlertDialog.Builder(Html52884.this).setMessage(message).setPositiveButton(android.R.string.yes, permissionClickListener).setNegativeButton(android.R.string.no, permissionClickListener).setOnCancelListener(cancelListener).create().show();
          } else {
            ActivityCompat.requestPermissions(Html52884.this, locationPermissions, 1);
          }
        }
      } else {
        // While geolocation is disabled, every origin is denied without asking the user.
        callback.invoke(origin, false, false);
      }
    }
  }
}
