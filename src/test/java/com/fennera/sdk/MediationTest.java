/*
 * Checks that, with mediation on, banners and interstitial dialogs walk the mediation list that
 * the unit's ad answer carries: a network adapter loaded by class name, a script ad drawn in a
 * WebView, the unit's own product ad, and a Bacon ad built from a site list. Each test registers
 * answers on the local server with the helpers below and starts a load. It then drives the views
 * through Robolectric shadows, idling or waiting on the main looper, and compares the listener
 * strings gathered in events, in the order they arrived. Bacon tests also read and change BaconDB
 * and SpManager state, which the code under test uses to choose a site and to decide whether to
 * download the list again.
 */
package com.fennera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fennera.db.BaconDB;
import com.fennera.manager.SpManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class MediationTest extends AdTestBase {
    static final String STAND_IN = "com.adnetwork.StandInAdapter";

    @Before
    public void mediationOn() {
        // Mediation is switched on before every test, so each load reads the mediation array
        // instead of going straight to the regular ad.
        Key.isMediation = true;
    }

    /**
     * Registers an answer holding the mediation array and one product, then sets the unit id
     * before loadAd; setting it only after the retries end leaves no container for the view (see
     * the third part of the second test). It returns at once, so callers wait for events
     * themselves.
     */
    RectBannerView banner(String unitId, JSONArray mediation) throws Exception {
        server.put(API + unitId + "/AD", adData(mediation, product("P1", "Shoes", "12000", img("red.png"))));
        RectBannerView banner = listen(new RectBannerView(activity, "BANNER_320x50"));
        banner.setBannerUnitId(unitId);
        banner.loadAd();
        return banner;
    }

    /**
     * Same setup as the banner helper, for an interstitial reporting to interstitialListener;
     * nothing is shown until a test calls show().
     */
    InterstitialDialog dialog(String unitId, JSONArray mediation) throws Exception {
        server.put(API + unitId + "/AD", adData(mediation, product("P1", "Shoes", "12000", img("red.png"))));
        InterstitialDialog dialog = new InterstitialDialog(activity, interstitialListener).setUnitId(unitId).build();
        dialog.loadAd();
        return dialog;
    }

    /**
     * The Bacon app installed, and a Bacon list whose first site is already recorded. Its full image
     * has an address of its own, as the image loader joins two equal requests for one view into one.
     */
    void baconList(String baconUnit, String image) throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.nhn.android.search";
        // Without this package the Bacon entry gives no fill, as bannerBaconNeedsTheApp shows.
        shadowOf(activity.getPackageManager()).installPackage(app);
        // Recording the first site leaves Bacon Two as the only site that can be chosen, so clicks
        // are expected to open its link and pin its shortcut.
        new BaconDB(activity).insertInstallIcon("Bacon One", "http://one.example");
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("site_title", "Bacon+One").put("site_code", "BC1").put("site_url", "http://one.example").put("img", image))
                .put(new JSONObject().put("site_title", "Bacon+Two").put("site_code", "BC2").put("site_url", "http://two.example")
                        .put("drc_link", "http://go.example/?slink=http%3A%2F%2Ftwo.example%2Fland").put("site_icon", img("red.png"))
                        .put("img", image).put("mimg_720_1230", image + "?full.png"));
        server.put(BACON_LIST + baconUnit + "/BACON", new JSONObject().put("data", list).toString());
    }

    /** The message with which a page asks for a new window. */
    static Message popup(WebView webView) {
        // onCreateWindow hands the new window back through the WebViewTransport inside this
        // message, so the message must carry one made from the ad's WebView.
        return Message.obtain(new Handler(Looper.getMainLooper()), 0, webView.new WebViewTransport());
    }

    /** An image of the page that could not be fetched. */
    static void failImage(WebView webView) {
        // The request is not for the main frame, so it acts as one failed sub-resource such as an
        // image; tests then check that the ad WebView is kept.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse("http://img.example/a.png");
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        }, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        });
    }

    @Test
    public void bannerTriesEntriesInOrderAndFallsThroughFailedScript() throws Exception {
        // The first entry names a class that cannot be loaded, so it is skipped with no event, and
        // the script entry with id 77 is tried next.
        RectBannerView banner = banner("M1", new JSONArray()
                .put(entry("net", "N0", "com.adnetwork.NotThere"))
                .put(entry("mbadapter", "77", null))
                .put(entry("fennera", "M1", null)));
        waitFor(() -> banner.mWebview != null && shadowOf(banner.mWebview).getLastLoadedUrl() != null);
        WebView webView = banner.mWebview;
        ShadowWebView web = shadowOf(webView);
        assertTrue(web.getLastLoadedUrl().startsWith(server.url() + "www.adlisting.example/servlet/auid"));

        // The script is only injected once the page finishes: its data carries the entry id and
        // the 320_50 size taken from "BANNER_320x50".
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("s=77&size=320_50"));
        idle(10);
        assertEquals(Arrays.asList("banner true "), events);

        // A failed image leaves the ad. A window that the script opens by itself is refused; one
        // that a tap opens sends its link to the browser, as a click.
        failImage(webView);
        assertSame(webView, banner.mWebview);
        // isUserGesture is false here, so the window is refused and no child view is added.
        assertFalse(web.getWebChromeClient().onCreateWindow(webView, false, false, popup(webView)));
        assertEquals(0, webView.getChildCount());
        // With a gesture the window is accepted and its WebView is added as the ad WebView's first
        // child.
        assertTrue(web.getWebChromeClient().onCreateWindow(webView, false, true, popup(webView)));
        WebView window = (WebView) webView.getChildAt(0);
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "http://ad.example/land");
        assertEquals("http://ad.example/land", shadowOf(activity).getNextStartedActivity().getDataString());

        // The script fails: 1 s later the next entry, the regular ad, is drawn in the one container.
        web.getWebChromeClient().onConsoleMessage("AdapterFailCallback_77", 1, "");
        idle(1000);
        waitFor(() -> banner.mTitle != null);
        assertEquals("Shoes", banner.mTitle.getText().toString());
        assertEquals(Arrays.asList("banner true ", "clicked", "banner true "), events);
        // One child means the product ad took the place of the script WebView rather than being
        // stacked beside it.
        assertEquals(1, banner.getChildCount());
    }

    @Test
    public void bannerShowsNetworkAdapterViewOrNoFillWhenNoneLeft() throws Exception {
        RectBannerView banner = banner("M2", new JSONArray().put(entry("net", "N1", STAND_IN)));
        waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList("banner true "), events);
        assertEquals("Ad N1", ((TextView) banner.mMainLayout.getChildAt(0)).getText().toString());

        // A network without a unit fails to load, and nothing is left after it.
        events.clear();
        // StandInAdapter calls loadFailed when its unit is empty, and the next class cannot be
        // loaded, so the list runs out and only one "No fill" event comes.
        banner("M3", new JSONArray().put(entry("net", "", STAND_IN)).put(entry("net", "N2", "com.adnetwork.NotThere")));
        waitFor(() -> !events.isEmpty());
        // This idle makes sure no later success or duplicate failure follows the first event.
        idle(100);
        assertEquals(Arrays.asList("banner false No fill"), events);

        // Its id set only as the unit-id retries end, the banner has no container for the view.
        events.clear();
        // This answer has a mediation entry but no product, so the adapter is the only thing that
        // could be shown.
        server.put(API + "M6/AD", adData(new JSONArray().put(entry("net", "N1", STAND_IN))));
        RectBannerView late = listen(new RectBannerView(activity, "BANNER_320x50"));
        late.loadAd();
        idle(8_000);
        late.setBannerUnitId("M6");
        waitFor(() -> !events.isEmpty());
        // The error text names the adapter class and the step that failed.
        assertEquals(Arrays.asList("banner false ERROR " + STAND_IN + " load"), events);
    }

    @Test
    public void bannerBaconAdPinsShortcutOnClick() throws Exception {
        baconList("B1", img("red.png"));
        RectBannerView banner = banner("M4", new JSONArray().put(entry("appbacon", "B1", null)));
        // The content image is drawn asynchronously, so the test waits for its drawable before
        // clicking.
        waitFor(() -> banner.mContentIv != null && banner.mContentIv.getDrawable() != null);
        assertEquals(Arrays.asList("banner true "), events);

        // A click opens the installed app with the decoded slink, records the site in BaconDB and
        // asks for a pinned shortcut labelled with the decoded title.
        banner.mMainLayout.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.nhn.android.search", opened.getPackage());
        assertEquals("http://two.example/land", opened.getDataString());
        assertTrue(new BaconDB(activity).isInstalled("http://two.example"));
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        waitFor(() -> !shortcuts.getPinnedShortcuts().isEmpty());
        assertEquals("Bacon Two", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());

        // The list is kept for an hour: a second Bacon ad does not download it again.
        banner.loadBaconAd();
        idle(20);
        // Both the first load and this reload fall inside the hour the list is kept, so the server
        // saw one request for it.
        assertEquals(1, server.count(BACON_LIST + "B1"));
        // Moving the saved download time back 61 minutes makes the kept list stale, so the next
        // load fetches it again.
        SpManager.setLong(activity, "Key.BACON_LIST_DOWNLOAD_SAVE_TIME", System.currentTimeMillis() - 61 * 60 * 1000);
        banner.loadBaconAd();
        waitFor(() -> server.count(BACON_LIST + "B1") == 2);

        // Once the new list is in, whose sites are all recorded now, the list can't be had: no fill.
        waitFor(() -> Collections.frequency(events, "banner false wrong bacon Unit or No fill") == 2);
        // With the server stopped and the saved time cleared the download itself fails, which
        // gives the plain "No fill" instead of the wrong-unit message.
        server.stop();
        SpManager.setLong(activity, "Key.BACON_LIST_DOWNLOAD_SAVE_TIME", 0);
        banner.loadBaconAd();
        waitFor(() -> events.contains("banner false No fill"));
    }

    @Test
    public void bannerBaconNeedsTheApp() throws Exception {
        // baconList is not called, so the app is missing and the Bacon entry fails at once.
        banner("M5", new JSONArray().put(entry("appbacon", "B1", null)));
        waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList("banner false No fill"), events);
    }

    @Test
    public void interstitialScriptAdLoadsInDialogWebView() throws Exception {
        InterstitialDialog dialog = dialog("D1", new JSONArray().put(entry("mbadapter", "55", null)));
        waitFor(() -> dialog.mWebview != null && shadowOf(dialog.mWebview).getLastLoadedUrl() != null);
        ShadowWebView web = shadowOf(dialog.mWebview);
        web.getWebViewClient().onPageFinished(dialog.mWebview, web.getLastLoadedUrl());
        // The interstitial asks the script for 320_480, not the banner size.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("s=55&size=320_480"));
        idle(500);
        assertEquals(Arrays.asList("loaded true "), events);

        dialog.show();
        waitFor(dialog::isShowing);
        // The dialog reports the entry that filled it by its mediation name.
        assertEquals("mbadapter", dialog.mediationManager.getCurMediationName());

        // A failed image leaves the ad, a window without a tap is refused, and the script's failure
        // with no entry left is no fill and closes the dialog.
        WebView webView = dialog.mWebview;
        failImage(webView);
        assertSame(webView, dialog.mWebview);
        assertFalse(web.getWebChromeClient().onCreateWindow(webView, false, false, popup(webView)));
        web.getWebChromeClient().onConsoleMessage("AdapterFailCallback_55", 1, "");
        // No idle is needed: the failure with no entry left reports no fill and closes the dialog
        // within the console callback.
        assertEquals(Arrays.asList("loaded true ", "loaded false No fill"), events);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void interstitialNetworkAdapterShowsItself() throws Exception {
        InterstitialDialog dialog = dialog("D2", new JSONArray().put(entry("net", "N1", STAND_IN)));
        waitFor(dialog::isLoaded);
        dialog.show();
        idle(20);
        assertEquals(Arrays.asList("loaded true ", "opened"), events);
        // show() went through the adapter, whose show() clears its loaded flag and reports an
        // impression, seen here as "opened", while the dialog itself never opens.
        assertFalse(dialog.mInterstitialAdapter.isAdLoad());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void interstitialBaconShowsAfterPaletteCheckAndPinsShortcut() throws Exception {
        baconList("B2", img("red.png"));
        InterstitialDialog dialog = dialog("D3", new JSONArray().put(entry("appbacon", "B2", null)));
        waitFor(dialog::isLoaded);
        // The chosen Bacon site is kept under Key.INTERSTITIAL_CACHE_DATA; showing before it is
        // saved would have no site to draw.
        waitFor(() -> SpManager.getString(activity, "Key.INTERSTITIAL_CACHE_DATA").contains("Bacon+Two"));
        dialog.show();
        // The site is recorded only once show() has checked the image and drawn the ad, so this
        // wait also marks that the dialog is up.
        waitFor(() -> new BaconDB(activity).isInstalled("http://two.example"));
        assertTrue(dialog.isShowing());

        // The full-image layout is the click target and reports "click ADCLICK" before the app is
        // opened.
        dialog.findViewById(R.id.fullimg_layout).performClick();
        assertTrue(events.contains("click ADCLICK"));
        assertEquals("com.nhn.android.search", shadowOf(activity).getNextStartedActivity().getPackage());
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        waitFor(() -> !shortcuts.getPinnedShortcuts().isEmpty());

        // The list can't be had: no fill.
        server.stop();
        SpManager.setLong(activity, "Key.BACON_LIST_DOWNLOAD_SAVE_TIME", 0);
        dialog.loadBaconAd();
        waitFor(() -> events.contains("loaded false No fill"));
    }

    @Test
    public void interstitialBaconWithPlainWhiteImageIsNoImage() throws Exception {
        baconList("B3", img("white.png"));
        InterstitialDialog dialog = dialog("D4", new JSONArray().put(entry("appbacon", "B3", null)));
        waitFor(() -> SpManager.getString(activity, "Key.INTERSTITIAL_CACHE_DATA").contains("Bacon+Two"));
        dialog.show();
        // A plain white image fails the check in show(), giving "No Image", and the site stays
        // unrecorded, so a later load can still choose it.
        waitFor(() -> events.contains("loaded false No Image"));
        assertFalse(dialog.isShowing());
        assertFalse(new BaconDB(activity).isInstalled("http://two.example"));
    }
}
