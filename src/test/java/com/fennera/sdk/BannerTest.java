/*
 * Robolectric tests of RectBannerView against the local server: product layouts, an image-only
 * banner configured from XML, clicks, periodic refresh, and each failure report. Every banner is
 * made through banner(), which registers both listener kinds, so each event appears twice in
 * events: the plain one first, then the param one. Answers are registered with server.put before
 * loadAd, and the test then waits on view state or on request counts.
 */
package com.fennera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fennera.manager.SpManager;

import com.fennera.sdk.callback.iFenneraBannerParamCallback;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class BannerTest extends AdTestBase {

    /** A banner as the README's host app makes it: added to its container once loaded. */
    RectBannerView banner(String type, String unitId) {
        // listen registers the plain listener; the param listener set next is kept alongside it,
        // as the paired events show.
        RectBannerView banner = listen(new RectBannerView(activity, type));
        // A null unit id stays unset, which emptyUnitIdIsReportedAfterSixRetries relies on.
        if (unitId != null) {
            banner.setBannerUnitId(unitId);
        }
        banner.setAdListener(new iFenneraBannerParamCallback() {
            @Override
            public void onLoadedAdInfo(boolean result, String errorMessage) {
                events.add("param " + result + " " + errorMessage);
            }

            @Override
            public void onAdClicked(String siteCode, String pcode) {
                events.add("param clicked " + siteCode + " " + pcode);
            }
        });
        return banner;
    }

    @Test
    public void showsProductBanner() throws Exception {
        // Two products are served; the assertions expect the first, Shoes at 12000.
        server.put(API + "U1/AD", adData(null, product("P1", "Shoes", "12000", img("red.png")), product("P2", "Hat", "5000", img("red.png"))));
        RectBannerView banner = banner("BANNER_320x50", "U1");
        banner.loadAd();

        // The image view holding a TransitionDrawable is the state the assertions below rely on.
        waitFor(() -> banner.mContentIv != null && banner.mContentIv.getDrawable() instanceof TransitionDrawable);
        // Each listener reports success once, with an empty message.
        assertEquals(Arrays.asList("banner true ", "param true "), events);
        assertEquals("Shoes", banner.mTitle.getText().toString());
        assertEquals("12,000원", banner.mPrice.getText().toString());
        assertEquals(container, banner.getParent());
        // The VIEW request is awaited separately because it may follow the image; the first
        // request must still be the AD fetch.
        waitFor(() -> server.count(API + "U1/VIEW?") == 1);
        assertTrue(server.requests().toString(), server.requests().get(0).startsWith(API + "U1/AD?"));
    }

    @Test
    public void clickOpensAdAndMarkOpensInfo() throws Exception {
        // The click URL carries sc=S9 and adgubun=AT, and replacement code "02" puts "Buy now" in
        // the price slot.
        server.put(API + "U2/AD", adData(null, product("P1", "Shoes", "12000", img("red.png"))
                .put("drcUrl", "http://shop.example/p?sc=S9&adgubun=AT").put("advrtsReplcCode", "02").put("cta_text", "Buy now")));
        RectBannerView banner = banner("BANNER_320x100", "U2");
        banner.loadAd();
        waitFor(() -> banner.mContentIv != null && banner.mContentIv.getDrawable() instanceof TransitionDrawable);
        // Showing an adgubun=AT ad stored one display under site code S9.
        assertEquals("{\"S9\":1}", SpManager.getString(activity, "Key.AP_FREQUENCY"));
        assertEquals("Buy now", banner.mPrice.getText().toString());

        // The tap starts an ACTION_VIEW intent for the click URL and tells both listeners, the
        // param one with S9 and P1.
        banner.mMainLayout.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://shop.example/p?sc=S9&adgubun=AT", opened.getDataString());
        assertTrue(events.containsAll(Arrays.asList("clicked", "param clicked S9 P1")));

        // The mark opens fenneraInfo from the client block, not the click URL.
        banner.mFenneraMark.performClick();
        assertEquals("http://info.example/about", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void xmlBannerAppliesItsAttributesAndImageColour() throws Exception {
        // The image has the banner's size, so the image loader's crop, which draws on a canvas that
        // this graphics mode leaves blank, keeps it as it is.
        server.put("/img/banner.png", "image/png", png(0xFFC81E28, 320, 50));
        // An item without pcode takes the image-only path.
        server.put(API + "X1/AD", adData(null, new org.json.JSONObject().put("img", img("banner.png")).put("drcUrl", "http://ad.example/")));
        // Type, unit, background colour and crop scaling come from attributes, with a 50dip height
        // as in a layout file.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_height, "50dip")
                .addAttribute(R.attr.adType, "BANNER_320x50")
                .addAttribute(R.attr.adUnitId, "X1")
                .addAttribute(R.attr.adBgColor, "#FF0000FF")
                .addAttribute(R.attr.adScaleType, "crop")
                .build();
        RectBannerView banner = listen(new RectBannerView(activity, attrs));
        container.addView(banner);
        banner.loadAd();

        // The banner's own background becomes a ColorDrawable taken from the image, while
        // adBgColor goes on mMainLayout.
        waitFor(() -> banner.getBackground() instanceof ColorDrawable);
        assertEquals(Arrays.asList("banner true "), events);
        assertEquals(Color.BLUE, ((ColorDrawable) banner.mMainLayout.getBackground()).getColor());
        assertEquals(ImageView.ScaleType.CENTER_CROP, banner.mContentIv.getScaleType());
        assertEquals(0xFFC81E28, ((ColorDrawable) banner.getBackground()).getColor());
        // The hidden mark is shown once the image is drawn.
        assertEquals(View.VISIBLE, banner.mFenneraMark.getVisibility());

        // Without its unit id it waits; given the id in code, the retry due after 500 ms rebuilds
        // its one container, on the main thread: the sleep would let a retry on another thread run.
        RectBannerView late = new RectBannerView(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_height, "50dip").build());
        container.addView(late);
        late.setBannerUnitId("X2");
        idle(100);
        // The container before the retry, which must be replaced rather than added to.
        RelativeLayout first = late.mMainLayout;
        Thread.sleep(700);
        idle(500);
        assertNotSame(first, late.mMainLayout);
        // Exactly one child: the retry swapped the container instead of stacking a second one.
        assertEquals(1, late.getChildCount());
    }

    @Test
    public void refreshReloadsUntilDetached() throws Exception {
        server.put(API + "R1/AD", adData(null, product("P1", "Shoes", "12000", img("red.png"))));
        // With an interval of 30, the 30 000 ms idle below brings the reload due.
        RectBannerView banner = banner("BANNER_320x50", "R1").setInterval(30);
        banner.loadAd();
        waitFor(() -> banner.getParent() != null);
        // One AD fetch before any refresh.
        assertEquals(1, server.count(API + "R1/AD"));

        // Robolectric leaves the window's visibility GONE: show it, as the screen would.
        banner.dispatchWindowVisibilityChanged(View.VISIBLE);
        idle(30_000);
        waitFor(() -> server.count(API + "R1/AD") == 2);

        // Once detached, 120 s of looper time and a real pause bring no third fetch, and the
        // listener has been cleared.
        container.removeView(banner);
        idle(120_000);
        Thread.sleep(200);
        assertEquals(2, server.count(API + "R1/AD"));
        assertNull(banner.mIBannerAdCallback);
    }

    @Test
    public void reportsEachError() throws Exception {
        // In kids mode loadAd fails with No fill before returning and sends nothing, as the K1
        // count of 0 confirms.
        SpManager.setBoolean(activity, "Key.AGE_LEVEL_KIDS", true);
        banner("BANNER_320x50", "K1").loadAd();
        assertEquals(Arrays.asList("banner false No fill", "param false No fill"), events);
        SpManager.setBoolean(activity, "Key.AGE_LEVEL_KIDS", false);

        // The regular ad, reached through a built-in mediation entry, finds no item.
        events.clear();
        // Mediation is on, with one built-in fennera entry and no items: the same No fill,
        // reported after a network round.
        Key.isMediation = true;
        server.put(API + "N1/AD", adData(new JSONArray().put(entry("fennera", "N1", null))));
        banner("BANNER_320x50", "N1").loadAd();
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("banner false No fill", "param false No fill"), events);

        // The server has nothing for this unit: its 404 message is passed on, once, to both.
        events.clear();
        // F1 is never registered, so the server answers 404.
        banner("BANNER_320x50", "F1").loadAd();
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("banner false Not Found", "param false Not Found"), events);
        assertEquals(0, server.count(API + "K1"));
    }

    @Test
    public void emptyUnitIdIsReportedAfterSixRetries() throws Exception {
        RectBannerView banner = banner("BANNER_320x50", null);
        banner.loadAd();
        // The retries wait 500, 1000, ... 3000 ms: 10.5 s in all.
        idle(10_000);
        // Nothing at 10 s; the 600 ms more passes the total wait.
        assertTrue(events.isEmpty());
        idle(600);
        assertEquals(Arrays.asList("banner false Empty UnitId", "param false Empty UnitId"), events);
        // The unit id check runs before any network use.
        assertTrue(server.requests().isEmpty());
    }
}
