/*
 * Robolectric tests of InterstitialDialog against the local server: loading, the product and image
 * templates, window size per type, closing, clicks, error reports, and the six-minute data cache.
 * A dialog gets setUnitId and optionally setType, and build() runs before loadAd. show() displays
 * only data that loadAd has fetched, and showing uses that data up. All listener output goes to
 * events through interstitialListener.
 */
package com.fennera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennera.manager.SpManager;
import com.fennera.manager.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

public class InterstitialTest extends AdTestBase {

    /**
     * Builds without loading; a null type keeps the default.
     */
    InterstitialDialog dialog(String unitId, Key.INTERSTITIAL_TYPE type) {
        InterstitialDialog dialog = new InterstitialDialog(activity, interstitialListener).setUnitId(unitId);
        return (type == null ? dialog : dialog.setType(type)).build();
    }

    InterstitialDialog loaded(String unitId, Key.INTERSTITIAL_TYPE type) throws Exception {
        // Two products; the templates are expected to show the first.
        server.put(API + unitId + "/AD", adData(null, product("P1", "Shoes", "12000", img("red.png")), product("P2", "Hat", "5000", img("red.png"))));
        InterstitialDialog dialog = dialog(unitId, type);
        dialog.loadAd();
        waitFor(dialog::isLoaded);
        return dialog;
    }

    @Test
    public void loadsAndShowsProductTemplate() throws Exception {
        InterstitialDialog dialog = loaded("I1", null);
        // Loading reports success alone; opened comes only with show.
        assertEquals(Arrays.asList("loaded true "), events);

        dialog.show();
        waitFor(dialog::isShowing);
        assertEquals(Arrays.asList("loaded true ", "opened"), events);
        assertEquals("Shoes", ((TextView) dialog.findViewById(R.id.t_title)).getText().toString());
        assertEquals("12,000원", ((TextView) dialog.findViewById(R.id.t_price)).getText().toString());
        // t_title1 holds the site name, "Shop P1" for pcode P1.
        assertEquals("Shop P1", ((TextView) dialog.findViewById(R.id.t_title1)).getText().toString());
        waitFor(() -> ((ImageView) dialog.findViewById(R.id.t_img)).getDrawable() != null);
        android.view.ViewGroup.MarginLayoutParams image = (android.view.ViewGroup.MarginLayoutParams) dialog.findViewById(R.id.image_layout).getLayoutParams();
        // The image area spans the window width less its side margins.
        assertEquals(dialog.getWindow().getAttributes().width - image.leftMargin - image.rightMargin, dialog.findViewById(R.id.image_layout).getWidth());
        // The view is counted once with the first item's key, KP1.
        waitFor(() -> server.count(API + "I1/VIEW?increaseViewKey=KP1") == 1);
    }

    @Test
    public void showsImageTemplate() throws Exception {
        // An item without pcode takes the image template, filled from desc, site_desc1 and
        // mimg_850_800.
        server.put(API + "I2/AD", adData(null, new JSONObject().put("desc", "Great deal").put("site_desc1", "Shop now")
                .put("mimg_850_800", img("red.png")).put("drcUrl", "http://ad.example/")));
        InterstitialDialog dialog = dialog("I2", null);
        dialog.loadAd();
        waitFor(dialog::isLoaded);
        dialog.show();
        waitFor(() -> dialog.findViewById(R.id.t_img) != null && ((ImageView) dialog.findViewById(R.id.t_img)).getDrawable() != null);
        assertEquals("Great deal", ((TextView) dialog.findViewById(R.id.t_title)).getText().toString());
        assertEquals("Shop now", ((TextView) dialog.findViewById(R.id.t_desc)).getText().toString());
        waitFor(() -> ((ImageView) dialog.findViewById(R.id.t_btn)).getDrawable() != null);
    }

    @Test
    public void typesFollowTheirSizeRules() throws Exception {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

        // FULL matches the screen exactly.
        WindowManager.LayoutParams full = dialog("T1", Key.INTERSTITIAL_TYPE.FULL).getWindow().getAttributes();
        assertEquals(dm.widthPixels, full.width);
        assertEquals(dm.heightPixels, full.height);

        // The default type: 80% of the screen, never under 320 x 560 dp.
        WindowManager.LayoutParams plain = dialog("T2", null).getWindow().getAttributes();
        // On a screen 1080 px wide, 80% is 864 px; at 3x density 320 dp is 960 px, so the window
        // is 960 px wide.
        assertEquals(Math.max((int) (dm.widthPixels * 0.8f), Utils.convertDpToPx(activity, 320)), plain.width);
        assertEquals(Math.max((int) (dm.heightPixels * 0.8f), Utils.convertDpToPx(activity, 560)), plain.height);

        // SHORTCUT is saved, and a later dialog opens with it under the default rule.
        dialog("T3", Key.INTERSTITIAL_TYPE.SHORTCUT);
        assertEquals("SHORTCUT", SpManager.getString(activity, "Key.INTERSTITIAL_POPUP_TYPE"));
        assertEquals(plain.height, dialog("T4", null).getWindow().getAttributes().height);
        // Cleared so later dialogs open with their own type.
        SpManager.setString(activity, "Key.INTERSTITIAL_POPUP_TYPE", "");

        // SMALL: a 300 dp square that holds a 300x250 banner with the ad drawn.
        InterstitialDialog small = loaded("T5", Key.INTERSTITIAL_TYPE.SMALL);
        assertEquals(Utils.convertDpToPx(activity, 300), small.getWindow().getAttributes().width);
        assertEquals(Utils.convertDpToPx(activity, 300), small.getWindow().getAttributes().height);
        small.show();
        waitFor(() -> small.findViewById(R.id.container) != null && ((LinearLayout) small.findViewById(R.id.container)).getChildCount() == 1);
        // The container holds one RectBannerView of type BANNER_300x250.
        RectBannerView banner = (RectBannerView) ((LinearLayout) small.findViewById(R.id.container)).getChildAt(0);
        waitFor(() -> banner.mContentIv != null && banner.mContentIv.getDrawable() instanceof android.graphics.drawable.TransitionDrawable);
        assertEquals("BANNER_300x250", banner.mBannerType);
        // Drawing the banner leaves the 300 dp window size unchanged.
        assertEquals(Utils.convertDpToPx(activity, 300), small.getWindow().getAttributes().width);
        assertEquals(Utils.convertDpToPx(activity, 300), small.getWindow().getAttributes().height);
        assertTrue(small.isShowing());
    }

    @Test
    public void closesByButtonBackKeyAndClose() throws Exception {
        InterstitialDialog dialog = loaded("C1", null);
        dialog.show();
        waitFor(dialog::isShowing);
        // btn_layout reports click CLOSE, then closed, and dismisses the dialog.
        dialog.findViewById(R.id.btn_layout).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("loaded true ", "opened", "click CLOSE", "closed"), events);

        events.clear();
        // A closed dialog can load and show again.
        dialog.loadAd();
        waitFor(dialog::isLoaded);
        dialog.show();
        waitFor(dialog::isShowing);
        // The back key reports closed only, with no click event.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());

        dialog.loadAd();
        waitFor(dialog::isLoaded);
        dialog.show();
        waitFor(dialog::isShowing);
        dialog.close();
        assertFalse(dialog.isShowing());
        // close() reports only while showing.
        dialog.close();
        assertEquals(Arrays.asList("loaded true ", "opened", "closed", "loaded true ", "opened", "closed"), events);
    }

    @Test
    public void clickOpensAdAndMarkOpensInfo() throws Exception {
        InterstitialDialog dialog = loaded("K1", null);
        dialog.show();
        waitFor(dialog::isShowing);

        // Tapping fullimg_layout reports ADCLICK and opens the first item's click URL.
        dialog.findViewById(R.id.fullimg_layout).performClick();
        assertTrue(events.contains("click ADCLICK"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://shop.example/P1?sc=SCP1", opened.getDataString());

        // The mark opens fenneraInfo instead.
        dialog.findViewById(R.id.fennera_mark).performClick();
        assertEquals("http://info.example/about", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void reportsEachErrorOnce() throws Exception {
        InterstitialDialog dialog = dialog("E1", null);
        // A show before any load reports a failed load once.
        dialog.show();
        assertEquals(Arrays.asList("loaded false Empty Ad data.. please load() first"), events);

        // Nothing for this unit on the server: its 404 message, and no second report from show().
        events.clear();
        InterstitialDialog missing = dialog("E2", null);
        missing.loadAd();
        waitFor(() -> !events.isEmpty());
        missing.show();
        assertEquals(Arrays.asList("loaded false Not Found"), events);

        events.clear();
        SpManager.setBoolean(activity, "Key.AGE_LEVEL_KIDS", true);
        // In kids mode the No fill arrives before loadAd returns.
        dialog("E3", null).loadAd();
        assertEquals(Arrays.asList("loaded false No fill"), events);
        SpManager.setBoolean(activity, "Key.AGE_LEVEL_KIDS", false);

        events.clear();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        dialog("E4", null).loadAd();
        idle(100);
        Thread.sleep(200);
        idle(100);
        assertEquals(Arrays.asList("loaded false noConnectNetwork"), events);
        // With no network, no request reaches the server.
        assertEquals(0, server.count(API + "E4"));
    }

    @Test
    public void emptyDataAndUnusableImageAreNoFill() throws Exception {
        // With no items, the load succeeds and the No fill comes at show, without opened.
        server.put(API + "N1/AD", adData(null));
        InterstitialDialog empty = dialog("N1", null);
        empty.loadAd();
        waitFor(empty::isLoaded);
        empty.show();
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("loaded true ", "loaded false No fill"), events);

        events.clear();
        // An image path not on the server: the dialog opens, then reports No fill and closes.
        server.put(API + "N2/AD", adData(null, product("P1", "Shoes", "12000", img("shoes.bmp"))));
        InterstitialDialog bmp = dialog("N2", null);
        bmp.loadAd();
        waitFor(bmp::isLoaded);
        bmp.show();
        waitFor(() -> events.size() == 3);
        assertEquals(Arrays.asList("loaded true ", "opened", "loaded false No fill"), events);
        assertFalse(bmp.isShowing());

        // A mediated answer without its client array.
        events.clear();
        Key.isMediation = true;
        // A mediated answer with no client array is No fill at load.
        server.put(API + "N3/AD", new JSONObject().put("mediation", new JSONArray().put(entry("fennera", "N3", null))).toString());
        dialog("N3", null).loadAd();
        waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList("loaded false No fill"), events);
    }

    @Test
    public void emptyUnitIdIsReportedAfterSixRetries() throws Exception {
        dialog(null, null).loadAd();
        // The retries wait 300, 600, ... 1800 ms: 6.3 s in all.
        idle(6_000);
        assertTrue(events.isEmpty());
        // The extra 400 ms passes the total retry wait.
        idle(400);
        assertEquals(Arrays.asList("loaded false Empty UnitId"), events);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void adDataIsCachedSixMinutesAndShownOnce() throws Exception {
        InterstitialDialog dialog = loaded("M1", null);
        // A second load within six minutes reports success again without another AD request.
        dialog.loadAd();
        idle(20);
        assertEquals(Arrays.asList("loaded true ", "loaded true "), events);
        assertEquals(1, server.count(API + "M1/AD"));

        // Backdating the saved time past six minutes makes the next load fetch again.
        SpManager.setLong(activity, "Key.INTERSTITIAL_CACHE_DATA_TIME", System.currentTimeMillis() - 6 * 60 * 1000 - 1000);
        dialog.loadAd();
        waitFor(() -> events.size() == 3);
        assertEquals(2, server.count(API + "M1/AD"));

        // build() discards the loaded data.
        dialog.build();
        assertFalse(dialog.isLoaded());

        dialog.loadAd();
        waitFor(dialog::isLoaded);
        dialog.show();
        waitFor(dialog::isShowing);
        // Showing uses the data up: isLoaded is false while the dialog is up.
        assertFalse(dialog.isLoaded());
        dialog.dismiss();
        events.clear();
        // A second show after dismiss has nothing left and reports the load-first message.
        dialog.show();
        idle(20);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("loaded false Empty Ad data.. please load() first"), events);
    }
}
