/*
 * Shows a WebView screen that opens one of three things: a bundled asset page named by the
 * launching intent, a restored WebView session, or a default URL from string resources. Two inner
 * clients feed state back into the activity. The chrome client answers database-quota and
 * geolocation prompts, and location permission results return through onRequestPermissionsResult
 * by way of the pending callback fields. The view client keeps currentUrl and pageLoading up to
 * date, which drive the refresh indicator and the connection-error dialog, and it routes non-web
 * links to other apps. Lifecycle methods pause and resume the WebView and cookie syncing in step
 * with the activity.
 */
package com.mivorio.dev893577.app1067198;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage963356 extends MivorioActivity {

	/**
	 * Tags that handleUrlOverride attaches, through UriHelper.withTag, to URIs it hands to other
	 * apps.
	 */
	public static final int TAG_LOAD_URL = 5432;
	public static final int TAG_EXTERNAL_EMAIL_URL = 5418;
	public static final int TAG_LOAD_YOUTUBE_URL = 5383;

	/**
	 * Shared by every instance; isParentReachable asks it about this activity with the key
	 * "material".
	 */
	private static ParentActivityChecker parentChecker = new ParentActivityChecker();
	/**
	 * Fine and coarse location are always requested together, with request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Last URL seen in onPageStarted other than about:blank. Refresh and the error dialog use it,
	 * so the blank error placeholder never replaces the page the user wanted.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; the connection-error dialog is shown only while it
	 * is set.
	 */
	private boolean resumed;

	/**
	 * Starts as white, so the check in onCreate always replaces it with the theme color.
	 */
	int customWindowColor = Color.WHITE;

	WebView webView;
	MenuItem refreshMenuItem;

	private int navigationIndex = -1;

	/**
	 * When true, sms links and every other unmatched scheme go to the catch-all branch of
	 * handleUrlOverride. The later webkit and about:blank branches are then never reached.
	 */
	private boolean handleUnknownSchemes = true;
	/**
	 * Set from page start to page finish, so a menu created in the middle of a load still starts
	 * the refresh indicator.
	 */
	private boolean pageLoading = false;

	/**
	 * Gates both the WebView geolocation setting and the answer given to page location prompts.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Holds one location prompt while a permission request is open; results are handled only when
	 * both fields are non-null.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and invokes it. Lookup and invocation
	 * failures are swallowed, and nothing runs once webView is null after a render-process crash.
	 */
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			Class<WebView> webViewClass = WebView.class;
			Method method;
			try {
				method = webViewClass.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Builds the same URL that onCreate loads, then rejects any path not under /android_asset/ or
	 * with a ".." segment split on either slash. Uri.parse keeps ".." as written, so "/../x"
	 * yields the segments of "/android_asset/Custompage963356/../x" and returns false.
	 * "/index.html" returns true.
	 */
	private static boolean isWithinAssetFolder(String pageName) {
		String path = Uri.parse("file:///android_asset/" + "Custompage963356" + pageName).getPath();
		if (path == null || !path.startsWith("/android_asset/")) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The refresh item is null until onCreateOptionsMenu runs; loads that start earlier are caught
	 * there through pageLoading.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage963356_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With the initial value this check passes and the theme color replaces it.
		if (customWindowColor == Color.WHITE)
			customWindowColor = ThemeHelper.getCustomWindowColor(this);

		setToolbarTitle(R.string.Custompage963356_activity_title);

        // See if there is any navigation information for an intent page
		final Intent intent = getIntent();

		// The sync manager must exist before onResume, onPause and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// WebSQL databases are stored in the app's private databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, mixed content is allowed in compatibility mode and this WebView
		// accepts third-party cookies.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// With zoomEnabled, pinch zoom works and on-screen zoom buttons stay hidden; the page also
		// gets a wide viewport fitted to the screen.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hands each download URL and its MIME type to an ACTION_VIEW intent; if no activity
		// accepts it, the URL goes to the browser instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					DeviceCapabilities.openInBrowser(webView.getContext(), url);
				}
			};
		});

		// Stays null when the extra is missing, and that skips the asset branch.
		String pageName = "";
		if (intent != null)
			pageName = intent.getStringExtra("com.mivorio.dev893577.app1067198.NAVIGATION_PAGE");

		// Precedence: a valid asset page first, then saved WebView state, then the default URL. An
		// intent carrying a page name therefore reloads that page even after recreation.
		if (pageName != null && !pageName.equals("") && isWithinAssetFolder(pageName)) {
			String urlString = "file:///android_asset/" + "Custompage963356" + pageName;
			webView.loadUrl(urlString);

		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);

		} else {
			webView.loadUrl(getString(R.string.Custompage963356_webview_content));
		}

        // Loads the content banner into the layout slot; onDelayedAdLoad repeats this for the same
        // slot.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, contentAdLayout, AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Looks up the refresh item here because the menu is created after onCreate, possibly
		// while a page is already loading.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdBannerLoader.loadBanner(this, contentAdLayout, AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history. It falls through to the activity only when there
		// is no history or the WebView was destroyed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Loads currentUrl instead of calling reload(), because after an error the view holds
		// about:blank and a reload would only reload the blank page.
		case R.id.refresh:
			if (webView != null) {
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
	public void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie syncing and clears resumed so no error dialog appears
		// while the screen is hidden.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Code 1 comes from the geolocation prompt. Location is granted only if results arrived
		// and every one is granted, so [GRANTED, DENIED] or an empty result denies it. The pending
		// pair is then cleared so a later code-1 result goes to super.
		case 1: {
			if (pendingGeoCallback != null && pendingGeoOrigin != null) {
				boolean granted = false;
				if (grantResults.length > 0) {
					granted = true;
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							granted = false;
						}
					}
				}
				pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
			} else {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the WebView's back/forward state into the same bundle that onCreate restores when
		// no page name is given.
		super.onSaveInstanceState(savedInstanceState);
		if (webView != null) {
			webView.saveState(savedInstanceState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Answers page requests for storage quota and geolocation on behalf of the activity.
	 */
	final class PageChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Request twice the estimated database size.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

			// When disabled, every origin is denied at once. When both permissions are already
			// held, the origin is allowed without being retained. Otherwise the answer is deferred
			// until the permission flow ends.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission((Custompage963356.this),
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission((Custompage963356.this),
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					boolean shouldShowRationale = false;

					// Stored before any request so onRequestPermissionsResult or the dialog
					// buttons can answer the page later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// A rationale dialog is shown if either of the two permissions calls for one;
					// otherwise the system request is made directly.
					shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(Custompage963356.this,
							Manifest.permission.ACCESS_FINE_LOCATION);

					if (!shouldShowRationale) {
						shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(Custompage963356.this,
								Manifest.permission.ACCESS_COARSE_LOCATION);
					}

					if (!shouldShowRationale) {
						ActivityCompat.requestPermissions(Custompage963356.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage963356.this, locationPermissions, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// Declining or cancelling the dialog denies the stored origin
									// without asking the system.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								default:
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

						AlertDialog.Builder builder = new AlertDialog.Builder(Custompage963356.this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener);
						builder.setOnCancelListener(cancelListener);
						builder.create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Tracks loading state for the refresh indicator and error dialog, and decides which URLs load
	 * in place and which go to other apps.
	 */
	final class PageWebViewClient extends WebViewClient {

		/**
		 * Last URL this client loaded, let load or sent elsewhere; an about:blank load replays it.
		 */
		String lastLoadedUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state and flushes cookies. When the blank error placeholder
			// finishes, history is cleared, so back no longer returns to earlier pages.
			pageLoading = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The older error callback and the request-based one both go through the same dialog.
			showConnectionErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			showConnectionErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Destroys and drops the dead WebView; returning true tells WebView the app handled
			// the crash. The null checks elsewhere then turn WebView calls into no-ops.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request-based overload and the string overload both go through
			// handleUrlOverride.
			return handleUrlOverride(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is consumed and nothing loads.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			}
			return handleUrlOverride(view, Uri.parse(url));
		}

		/**
		 * Errors for URLs other than currentUrl, such as subresources, are ignored. A matching
		 * failure swaps the page for about:blank, and Retry reloads currentUrl.
		 */
		private void showConnectionErrorDialog(final WebView view, String failingUrl) {

			if (currentUrl == null || !currentUrl.equals(failingUrl))
				return;

			view.loadUrl("about:blank");

			if (resumed && !isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Custompage963356.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}

		/**
		 * Records the URI and starts an activity for it. Any exception shows the toast, unless the
		 * resource ID is 0, and returns false. Callers consume the link either way.
		 */
		private boolean launchIntentWithFallback(String action, Uri actionUri, int noAppFallbackResourceId) {
			lastLoadedUrl = actionUri.toString();

			try {
				Intent intent = new Intent(action, actionUri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (noAppFallbackResourceId != 0)
					Toast.makeText(getApplicationContext(), noAppFallbackResourceId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Same pattern as launchIntentWithFallback, but DeviceCapabilities builds the intent from
		 * the scheme and the failure toast is fixed.
		 */
		private boolean startUriActivity(Uri uri, String scheme) {
			lastLoadedUrl = uri.toString();

			try {
				final Intent intent = DeviceCapabilities.createIntent(uri, scheme);
				startActivity(intent);
				return true;

			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the link is consumed and WebView must not load it, false to let
		 * WebView load it. Branches are tried in order, so internal links win over any scheme
		 * match.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String urlString = uri.toString();

			if (UriChecks.isInternalLink(uri)) {
				if (!DeviceCapabilities.openInternalLink(Custompage963356.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;

			} else if ("tel".equals(scheme)) {
				// The number is normalized and opened in the dialer; ACTION_DIAL does not place
				// the call.
				launchIntentWithFallback(Intent.ACTION_DIAL, UriHelper.withTag(UriChecks.normalizePhoneUri(uri), TAG_LOAD_URL), R.string.dialer_not_available);
				return true;
			} else if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startUriActivity(UriHelper.withTag(uri, TAG_LOAD_URL), scheme);
				return true;

			} else if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.withTag(uri, TAG_EXTERNAL_EMAIL_URL), R.string.no_email_clients_configured);
				return true;

			} else if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.withTag(uri, TAG_EXTERNAL_EMAIL_URL), R.string.no_app_found_to_open_map_location);
				return true;

			} else if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.withTag(uri, TAG_LOAD_URL), R.string.no_app_found_to_open_market_link);
				return true;

			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, UriHelper.withTag(uri, TAG_LOAD_YOUTUBE_URL), R.string.no_app_found_to_open_url);
				return true;

			} else if (handleUnknownSchemes) {

				// Web links load in place. Other schemes are converted to a browser URI and opened
				// externally, with a toast if no browser exists.
				String failedActionDisplayUrl = null;
				Uri failedActionDisplayUri = null;
				try {
					if (UriChecks.isWebLink(uri)) {
						lastLoadedUrl = urlString;
						return false;
					}

					failedActionDisplayUri = UriHelper.toBrowserUri(uri);
					failedActionDisplayUrl = failedActionDisplayUri.toString();
					try {
						DeviceCapabilities.openInBrowser(view.getContext(), failedActionDisplayUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = failedActionDisplayUrl;

					return true;

				} catch (Exception e) {
					// The toast names the link that failed. That is the original web link if the
					// failure came from the web-link check; otherwise it is the converted URI if
					// conversion succeeded, and the original URI if it did not.
					if (UriChecks.isWebLink(uri)) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriChecks.formatForDisplay(UriChecks.getDisplayText(uri))),
										Toast.LENGTH_SHORT).show();
						lastLoadedUrl = urlString;
						return true;
					}

					if (failedActionDisplayUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(failedActionDisplayUri)), Toast.LENGTH_SHORT)
								.show();
						lastLoadedUrl = failedActionDisplayUrl;
						return true;
					}

					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = urlString;
					return true;
				}

			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				Uri lastLoadedUri = Uri.parse(lastLoadedUrl);
				boolean lastUrlMatchesScheme = false;

				if (lastLoadedUri != null) {
					String cachedScheme = lastLoadedUri.getScheme();
					if ("mivorio".equals(cachedScheme) || "tel".equals(cachedScheme) || "mailto".equals(cachedScheme) || "geo".equals(cachedScheme)
							|| "market".equals(cachedScheme) || "vnd.youtube".equals(cachedScheme) || "sms".equals(cachedScheme)
							|| "smsto".equals(cachedScheme)) {
						lastUrlMatchesScheme = true;
					}
				}
				if (lastUrlMatchesScheme) {
					// The last URL was handed to another app, so handle it the same way again.
					handleUrlOverride(view, lastLoadedUri);
				} else {
					view.loadUrl(lastLoadedUrl);
				}
				return true;
			} else {
				// Every other URL loads in the WebView and becomes the last loaded URL.
				lastLoadedUrl = urlString;
				return false;
			}
		}
	}
}
