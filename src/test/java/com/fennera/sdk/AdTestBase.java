/*
 * Shared setup for the SDK's Robolectric tests. Before each test a new AdServer starts,
 * Url.DOMAIN_PROTOCOL is pointed at it, a visible Activity is built with a FrameLayout as its
 * content, and two small PNGs are published. Tests build canned JSON answers with product, adData
 * and entry, register them on the server, and drive the main looper with waitFor or idle while the
 * listeners append strings to events. After each test the server stops and the SDK's static state
 * and Glide are reset, so one test's settings do not carry into the next.
 */
package com.fennera.sdk;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.fennera.adserver.AdServer;
import com.fennera.sdk.callback.iFenneraBannerCallback;
import com.fennera.sdk.callback.iFenneraInterstitialAdCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * A host Activity with a container, the stand-in ad server on this machine, and the SDK pointed
 * at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    /**
     * With requests sent to the local server, the ad host becomes the first path segment; tests
     * append a unit id and AD or VIEW.
     */
    static final String API = "/www.mediacategory.com/servlet/API/ver3.0/JSON/sNo/";
    static final String BACON_LIST = "/www.mediacategory.com/servlet/API/ver2.0/JSON/sNo/";

    AdServer server;
    Activity activity;
    FrameLayout container;
    /** What the listeners heard, in order. */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** The host app's interstitial listener. */
    final iFenneraInterstitialAdCallback interstitialListener = new iFenneraInterstitialAdCallback() {
        @Override
        public void onLoadedAdInfo(boolean result, String errorMessage) {
            // An empty message leaves a trailing space, as in "loaded true ".
            events.add("loaded " + result + " " + errorMessage);
        }

        @Override
        public void onOpened() {
            events.add("opened");
        }

        @Override
        public void onClosed() {
            events.add("closed");
        }

        @Override
        public void onClickEvent(Key.INTERSTITIAL_KEYCODE keyCode) {
            events.add("click " + keyCode);
        }
    };

    /** The host app's banner listener, as in the README: the banner goes into the container once loaded. */
    RectBannerView listen(final RectBannerView banner) {
        banner.setAdListener(new iFenneraBannerCallback() {
            @Override
            public void onLoadedAdInfo(boolean result, String errorMessage) {
                events.add("banner " + result + " " + errorMessage);
                // Adds the banner only once: a later successful refresh finds a parent and skips,
                // since addView throws for a view that already has one.
                if (result && banner.getParent() == null) {
                    container.addView(banner);
                }
            }

            @Override
            public void onAdClicked() {
                events.add("clicked");
            }
        });
        return banner;
    }

    @Before
    public void startServer() throws Exception {
        server = new AdServer();
        // Must be set before any SDK request is built. url() ends with a slash, which img() relies
        // on.
        Url.DOMAIN_PROTOCOL = server.url();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // Taking the activity through start, resume and visible gives the container a window, so
        // added views are attached.
        controller.start().resume().visible();
        // 40x30 single-colour images at fixed paths, which tests reach through img().
        server.put("/img/red.png", "image/png", png(0xFFC81E28, 40, 30));
        server.put("/img/white.png", "image/png", png(0xFFFFFFFF, 40, 30));
    }

    @After
    public void stopServer() {
        server.stop();
        // Restores the HTTPS prefix and turns mediation off; Glide.tearDown clears the image
        // loader between tests.
        Url.DOMAIN_PROTOCOL = "https://";
        Key.isMediation = false;
        Glide.tearDown();
    }

    /**
     * Encodes a width by height PNG filled with one ARGB colour; png(c, 40, 30) sets 1200 pixels.
     */
    static byte[] png(int argb, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    String img(String name) {
        return server.url() + "img/" + name;
    }

    /** A product item: pcode, name, price, image; more fields go in with put. */
    JSONObject product(String pcode, String name, String price, String image) throws Exception {
        // Every field derives from pcode so items stay distinct: for "P1" the site is "Shop P1",
        // the click URL carries sc=SCP1, and the view key is "KP1".
        return new JSONObject().put("pcode", pcode).put("pnm", name).put("price", price).put("img", image)
                .put("site_name", "Shop " + pcode).put("drcUrl", "http://shop.example/" + pcode + "?sc=SC" + pcode)
                .put("increaseViewKey", "K" + pcode);
    }

    /** The ad server's answer for a unit: its items, and the given mediation entries. */
    String adData(JSONArray mediation, JSONObject... items) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject item : items) {
            data.put(item);
        }
        // One client block whose length matches the item count, with the info URL that the mark
        // opens.
        JSONObject client = new JSONObject().put("length", items.length).put("target", "T1")
                .put("fenneraInfo", "http://info.example/about").put("data", data);
        JSONObject json = new JSONObject().put("client", new JSONArray().put(client));
        // A null mediation omits the key entirely, which gives the non-mediated answer.
        return mediation == null ? json.toString() : json.put("mediation", mediation).toString();
    }

    static JSONObject entry(String name, String unitId, String adapter) throws Exception {
        // A null adapter, as tests pass for the built-in entry, makes JSONObject.put leave the key
        // out.
        return new JSONObject().put("name", name).put("unitId", unitId).put("adapter", adapter);
    }

    /** Runs the main looper, its clock moving 10 ms a round, until the condition holds. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 rounds: 15 s of looper time and at least 7.5 s of real time from the 5 ms
        // sleeps, which give the server and background threads time to answer.
        for (int i = 0; i < 1500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // The message includes the events heard and the paths requested, to show where the run
        // stalled.
        fail("timed out; events " + events + ", requests " + server.requests());
    }

    /** Moves the main looper's clock on by ms, running what falls due. */
    static void idle(long ms) {
        // Runs only the main-looper tasks that fall due and never sleeps, so work on other threads
        // may not have finished.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
