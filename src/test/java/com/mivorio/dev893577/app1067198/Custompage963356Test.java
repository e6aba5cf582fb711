/*
 * Robolectric tests of the Custompage963356 web screen: which page it loads, how its WebViewClient
 * routes links to other apps, internal screens or the browser, and how it handles errors and
 * retry, downloads, geolocation and Back. Each test calls the client's callbacks directly on the
 * shadow WebView, then reads the next started intent, the latest dialog or the latest toast. start
 * rebuilds the screen with a given intent and idles the looper, so a test can restart the screen
 * part way through.
 */
package com.mivorio.dev893577.app1067198;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Custompage963356Test {

    private static final String NAVIGATION_PAGE = "com.mivorio.dev893577.app1067198.NAVIGATION_PAGE";
    /**
     * The asset page loaded when no page is asked for.
     */
    private static final String HOME = "file:///android_asset/Custompage963356/index.html";

    private Application app;
    private ActivityController<Custompage963356> controller;
    private Custompage963356 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test begins with a fresh screen started without extras.
        start(new Intent(app, Custompage963356.class));
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(Custompage963356.class, intent).setup();
        activity = controller.get();
        // Idles so posted work, the first page load included, has run before a test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowWebView webView() {
        return shadowOf(activity.webView);
    }

    private WebViewClient client() {
        return webView().getWebViewClient();
    }

    private boolean route(String url) {
        // True means the client dealt with the link itself; false leaves the WebView to load it.
        return client().shouldOverrideUrlLoading(activity.webView, url);
    }

    private Intent nextStarted() {
        // Takes the next intent started through the application, or null when none is left, so
        // each call consumes one.
        return shadowOf(app).getNextStartedActivity();
    }

    /** A browser: an app that views https links, of no particular MIME type. */
    private void addBrowser() {
        ComponentName browser = new ComponentName("other.browser", "other.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only https and no MIME type, so an intent with a type doesn't match this browser but a
        // plain URL view does.
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void showsDefaultPageRequestedPageOrRestoredHistory() {
        assertEquals(HOME, webView().getLastLoadedUrl());

        start(new Intent(app, Custompage963356.class).putExtra(NAVIGATION_PAGE, "/about.html"));
        assertEquals("file:///android_asset/Custompage963356/about.html", webView().getLastLoadedUrl());

        start(new Intent(app, Custompage963356.class));
        webView().pushEntryToHistory(HOME);
        webView().pushEntryToHistory("https://example.com/");
        // recreate saves and restores the instance state, so the WebView history returns with its
        // last entry current and a step back still possible.
        controller.recreate();
        activity = controller.get();
        assertEquals("https://example.com/", activity.webView.getUrl());
        assertTrue(activity.webView.canGoBack());
    }

    @Test
    public void pageOutsideAssetFolderIsRefused() {
        // Each page tries to climb out of the asset folder, with plain dots, percent-encoded dots
        // or backslash separators; every one falls back to HOME.
        for (String page : new String[]{"/../x", "/%2e%2e/x", "/sub\\..\\..\\x"}) {
            start(new Intent(app, Custompage963356.class).putExtra(NAVIGATION_PAGE, page));
            assertEquals(page, HOME, webView().getLastLoadedUrl());
        }
    }

    @Test
    public void refreshReloadsCurrentPageAndShowsProgressWhileLoading() {
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        // onPageStarted expands the refresh item's action view as a progress indicator, and
        // onPageFinished collapses it again.
        client().onPageStarted(activity.webView, "https://example.com/", null);
        assertTrue(refresh.isActionViewExpanded());
        client().onPageFinished(activity.webView, "https://example.com/");
        assertFalse(refresh.isActionViewExpanded());

        activity.webView.loadUrl("about:blank");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertEquals("https://example.com/", webView().getLastLoadedUrl());
    }

    @Test
    public void linksGoToTheirApps() {
        // tel links go to DIAL with the number cleaned, e.g. "+1 (555) 010-0000" becomes
        // "+15550100000".
        assertTrue(route("tel:+1 (555) 010-0000"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100000", dial.getDataString());

        // Other schemes that aren't web links leave the app unchanged, as VIEW intents.
        for (String url : new String[]{"mailto:someone@example.com", "geo:47.6,-122.3", "market://details?id=x.y",
                "vnd.youtube:abc", "custom:thing"}) {
            assertTrue(url, route(url));
            Intent view = nextStarted();
            assertEquals(url, Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // A web link returns false, so the WebView loads it itself and no intent starts.
        assertFalse(route("https://example.com/page"));
        assertNull(nextStarted());
    }

    @Test
    public void internalLinkOpensScreenAfterInterstitialOrToastsWhenUnknown() {
        // The internal link shows the interstitial first, so nothing has started yet;
        // index_position=1 later arrives as an int extra.
        assertTrue(route("mivorio://Gallery225602_Content?index_position=1"));
        assertNull(nextStarted());
        AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
        // Closing the interstitial releases the ON_FINISHED action that starts the gallery.
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent gallery = nextStarted();
        assertEquals(Gallery225602_Content.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, gallery.getIntExtra("index_position", -1));

        // The path reaches the screen as its page extra, leading slash included.
        assertTrue(route("mivorio://Custompage963356/about.html"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/about.html", nextStarted().getStringExtra(NAVIGATION_PAGE));

        // An unknown screen is still handled, so true is returned, but it only toasts: no
        // interstitial, no intent.
        assertTrue(route("mivorio://Nothing"));
        assertNull(nextStarted());
        assertEquals("Failed to open mivorio://Nothing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void intentLinkOpensItsBrowserFallback() {
        // The intent that starts carries the decoded browser_fallback_url as its data.
        assertTrue(route("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fapp;end"));
        assertEquals("https://example.com/app", nextStarted().getDataString());
    }

    @Test
    public void linksWithNoAppShowTheirToast() {
        // With activity checks on, starting an intent that nothing resolves throws, so each link
        // below ends at its own no-app toast.
        shadowOf(app).checkActivities(true);
        String[][] cases = {
                {"tel:123", "No phone dialer is available."},
                {"mailto:a@example.com", "No email app is set up."},
                {"geo:0,0", "No app found to open this map location."},
                {"market://details?id=x", "No app found to open this store link."},
                {"vnd.youtube:abc", "No app found to open this link."},
                {"custom:thing", "No app found to open this link."},
        };
        for (String[] c : cases) {
            assertTrue(c[0], route(c[0]));
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        // An intent: link that can't be parsed gets the general failure toast, which quotes the
        // link.
        assertTrue(route("intent://x#Intent;S.broken"));
        assertEquals("Failed to open intent://x#Intent;S.broken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainPageErrorShowsBlankPageAndRetryDialog() {
        // The error is reported for the URL of the page that started, so it counts as a main-page
        // error.
        client().onPageStarted(activity.webView, "https://example.com/", null);
        client().onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.com/");
        // The failed page is swapped for about:blank, and a retry dialog titled for a missing
        // connection appears.
        assertEquals("about:blank", webView().getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet connection",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        // The positive button reloads the URL that failed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/", webView().getLastLoadedUrl());

        client().onPageStarted(activity.webView, "https://example.com/", null);
        client().onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.com/");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void subresourceErrorIsIgnored() {
        client().onPageStarted(activity.webView, "https://example.com/", null);
        // The error names another URL, here a script, so it is a subresource error: the page isn't
        // blanked and no dialog opens.
        client().onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://cdn.example.com/a.js");
        assertEquals(HOME, webView().getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadGoesToAnAppOrTheBrowser() {
        String url = "https://example.com/file.pdf";
        // Activity checks are still off here, so the VIEW intent with the MIME type starts at
        // once.
        webView().getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        assertEquals("application/pdf", view.getType());

        // With checks on, only the browser from addBrowser resolves, and it takes https with no
        // type, so the second intent is the untyped fallback.
        shadowOf(app).checkActivities(true);
        addBrowser();
        webView().getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 10);
        Intent browser = nextStarted();
        assertEquals(url, browser.getDataString());
        assertNull(browser.getType());
    }

    @Test
    public void geolocationIsDenied() {
        final boolean[] answer = {true};
        // answer starts as true, so the test passes only if the callback really ran with allow set
        // to false.
        webView().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = allow;
            }
        });
        assertFalse(answer[0]);
    }

    @Test
    public void backStepsThroughHistoryBeforeLeaving() {
        // Two history entries: the first Back steps back in the WebView, and the second finds no
        // history left and finishes the screen.
        webView().pushEntryToHistory(HOME);
        webView().pushEntryToHistory("https://example.com/");
        pressBack();
        assertEquals(1, webView().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        pressBack();
        assertTrue(activity.isFinishing());

        start(new Intent(app, Custompage963356.class));
        // Once the render process is gone, Back finishes the screen without stepping through the
        // WebView.
        client().onRenderProcessGone(activity.webView, null);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Sends both halves of a key press, down then up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idles so any back handling posted to the looper has run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
