/*
 * Builds the banner's views for one ad item, then hands image loading to the banner's drawImage or
 * drawGoodsImage and sets up the tap handler. It reads and overwrites RectBannerView's package
 * fields directly: views go into mMainLayout, and mTitle, mPrice, mContentIv and mFenneraMark are
 * reassigned on every run. mTitle and mPrice are left null when no item layout applies. All item
 * data is captured in final fields at construction, so a queued run draws the item it was created
 * with. A tap records the click time, opens the click URL in a browser, and then informs whichever
 * of the two listener kinds are set.
 */
package com.fennera.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fennera.db.BaconDB;
import com.fennera.manager.Utils;

import org.json.JSONObject;

import java.util.Random;

/**
 * Draws one banner item into bannerView.mMainLayout. A product ad on 320x50, on 320x100 or on a
 * custom banner in landscape takes one of the item layouts of its type; image ads and the other
 * types show the image alone. A tap opens the click URL.
 */
class UpdateUiRunnable implements Runnable {
    /**
     * The banner whose fields this runnable reads and overwrites; run changes views, so it must
     * execute on the main thread.
     */
    final RectBannerView bannerView;
    /**
     * Must not be null: run calls contains on it. It is opened on tap and scanned for adgubun=AT.
     */
    final String adDrcUrl;
    final String siteCode;
    /**
     * A non-empty product code selects the item layouts and drawGoodsImage; an empty one selects
     * drawImage.
     */
    final String pcode;
    /**
     * Read only through optString, so a missing key yields an empty string rather than an
     * exception.
     */
    final JSONObject baseItem;
    /**
     * When true, a tap calls makeShortCutAndShow and writes to BaconDB, and the frequency step is
     * skipped.
     */
    final boolean isBacon;
    final String advrtsReplcCode;
    final String ctaText;
    final String siteName;
    final String drcLink;
    final String siteUrl;

    UpdateUiRunnable(RectBannerView bannerView, String adDrcUrl, String siteCode, String pcode, JSONObject baseItem, boolean isBacon,
                     String advrtsReplcCode, String ctaText, String siteName, String drcLink, String siteUrl) {
        this.bannerView = bannerView;
        this.adDrcUrl = adDrcUrl;
        this.siteCode = siteCode;
        this.pcode = pcode;
        this.baseItem = baseItem;
        this.isBacon = isBacon;
        this.advrtsReplcCode = advrtsReplcCode;
        this.ctaText = ctaText;
        this.siteName = siteName;
        this.drcLink = drcLink;
        this.siteUrl = siteUrl;
    }

    @Override
    public void run() {
        final Context context = bannerView.mContext;
        RelativeLayout mainLayout = bannerView.mMainLayout;
        // Stays null unless a product ad matches one of the three size rules; null selects the
        // image-only branch below.
        int[] layoutIds = null;
        // Any other banner type, or BANNER_CUSTOM in portrait, leaves layoutIds null even when
        // pcode is set.
        if (!TextUtils.isEmpty(pcode)) {
            if (bannerView.mBannerType.equals("BANNER_320x50")) {
                layoutIds = bannerView.Banner_50_Layout_ids;
            } else if (bannerView.mBannerType.equals("BANNER_320x100")) {
                layoutIds = bannerView.Banner_100_Layout_ids;
            } else if (bannerView.mBannerType.equals("BANNER_CUSTOM")
                    && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutIds = bannerView.Banner_50_Land_Layout_ids;
            }
        }

        if (layoutIds != null) {
            // The layout is picked at random, so repeated runs can alternate designs: for three
            // ids, nextInt(3) gives 0, 1 or 2. Passing mainLayout as the root attaches the
            // inflated views to it.
            View.inflate(context, layoutIds[new Random().nextInt(layoutIds.length)], mainLayout);
            // Each layout in the three arrays must define t_title, t_price, t_img and
            // fennera_mark. Otherwise findViewById returns null and the setText calls below throw.
            bannerView.mTitle = mainLayout.findViewById(R.id.t_title);
            bannerView.mPrice = mainLayout.findViewById(R.id.t_price);
            bannerView.mContentIv = mainLayout.findViewById(R.id.t_img);
            bannerView.mFenneraMark = mainLayout.findViewById(R.id.fennera_mark);

            String title = baseItem.optString("pnm");
            // An absent or empty pnm falls back to siteName.
            bannerView.mTitle.setText(TextUtils.isEmpty(title) ? siteName : title);
            // Replacement code "02" or "2" shows the CTA text in place of the price.
            if (TextUtils.equals(advrtsReplcCode, "02") || TextUtils.equals(advrtsReplcCode, "2")) {
                bannerView.mPrice.setText(ctaText);
                bannerView.mPrice.setTextColor(Color.WHITE);
                bannerView.mPrice.setBackgroundResource(R.drawable.round_banner_text);
            } else if (!TextUtils.isEmpty(baseItem.optString("price"))) {
                // For example, "12000" becomes "12,000" followed by the fennera_won string.
                bannerView.mPrice.setText(CommonUtils.getCommaNumeric(baseItem.optString("price")) + context.getString(R.string.fennera_won));
            }
        } else {
            // Image-only branch: title and price are cleared so no views from an earlier item
            // layout are still referenced, and the image fills the layout.
            bannerView.mTitle = null;
            bannerView.mPrice = null;
            bannerView.mContentIv = new ImageView(context);
            mainLayout.addView(bannerView.mContentIv, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            // The mark is a plain placeholder; drawImage shows it once the image is there.
            int markSize = Utils.convertDpToPx(context, 14);
            // The same size for width and height makes the mark square; the two rules pin it to
            // the top-right corner.
            RelativeLayout.LayoutParams markParams = new RelativeLayout.LayoutParams(markSize, markSize);
            markParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            markParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bannerView.mFenneraMark = new ImageView(context);
            bannerView.mFenneraMark.setBackgroundColor(0xFFFF6F00);
            bannerView.mFenneraMark.setVisibility(View.INVISIBLE);
            mainLayout.addView(bannerView.mFenneraMark, markParams);
        }

        // A null colour leaves the layout background untouched; otherwise the ColorStateList's
        // default colour is used.
        if (bannerView.mBannerBgColor != null) {
            mainLayout.setBackgroundColor(bannerView.mBannerBgColor.getDefaultColor());
        }
        // Only the exact string "crop" gives CENTER_CROP; null or any other value gives
        // FIT_CENTER. This runs after both branches because each branch assigns mContentIv.
        bannerView.mContentIv.setScaleType("crop".equals(bannerView.mBannerScaleType) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

        // With no fenneraInfo, the mark gets no listener of its own.
        if (!TextUtils.isEmpty(bannerView.fenneraInfo)) {
            bannerView.mFenneraMark.setOnClickListener(new BrowserOpenClickListener(this));
        }

        // Click URLs carrying adgubun=AT record a display frequency for the site code.
        if (!isBacon && adDrcUrl.contains("adgubun=AT") && !TextUtils.isEmpty(siteCode)) {
            CommonUtils.setApFrequency(context, siteCode);
        }

        // The image is drawn last, once the views and scale type exist: a product passes its whole
        // JSON, any other item only its img URL.
        if (TextUtils.isEmpty(pcode)) {
            bannerView.drawImage(baseItem.optString("img"), null);
        } else {
            bannerView.drawGoodsImage(baseItem, null);
        }

        // The whole layout is the tap target. A mark with its own listener handles taps on itself.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bannerView.mClickedTime = System.currentTimeMillis();
                if (isBacon) {
                    // The icon falls back in this order: site_icon if it contains ".png", then
                    // mimg_250_250, then img.
                    String icon = baseItem.optString("site_icon");
                    // For example, site_icon "a.jpg" with an empty mimg_250_250 ends with img.
                    if (!icon.contains(".png"))
                        icon = baseItem.optString("mimg_250_250");
                    if (TextUtils.isEmpty(icon))
                        icon = baseItem.optString("img");

                    Utils.makeShortCutAndShow(context, siteName, icon, drcLink);
                    // The bacon path stores the name and URL, then opens the URL with true; the
                    // regular path passes false.
                    new BaconDB(context).insertInstallIcon(siteName, siteUrl);
                    Utils.getBrowserPackageName(context, adDrcUrl, true);
                } else {
                    Utils.getBrowserPackageName(context, adDrcUrl, false);
                }
                // Each listener is told only when set; the param listener also receives siteCode
                // and pcode.
                if (bannerView.mIBannerAdCallback != null) {
                    bannerView.mIBannerAdCallback.onAdClicked();
                }
                if (bannerView.mIBannerAdParamCallback != null) {
                    bannerView.mIBannerAdParamCallback.onAdClicked(siteCode, pcode);
                }
            }
        });
    }
}
