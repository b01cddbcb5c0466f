/*
 * Shows one banner ad: it waits for a unit id, requests ad data, builds a container sized for the
 * banner type and draws an image item or a WebView script into it. onInit retries on the main
 * thread until mBannerSiteCode is set, then setMainLayout posts the empty container; loadAd
 * optionally starts the runnableCode refresh loop and calls loadData. loadFenneraAd and updateUI
 * parse a "client" JSON response, send the impression and post an UpdateUiRunnable, while the
 * script methods fall back through mediationManager. isParantRemove marks self-caused detaches so
 * onDetachedFromWindow only destroys the ad on outside removal.
 */
package com.fennera.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fennera.manager.LogPrint;
import com.fennera.manager.MediationManager;
import com.fennera.manager.FenneraHttpService;
import com.fennera.manager.SpManager;
import com.fennera.manager.Utils;
import com.fennera.sdk.callback.iFenneraBannerCallback;
import com.fennera.sdk.callback.iFenneraBannerParamCallback;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class RectBannerView extends RelativeLayout {
    final Context mContext;
    final int[] Banner_50_Layout_ids = {
            R.layout.banner_50_theme3_layout,
            R.layout.banner_50_theme4_layout,
            R.layout.banner_50_theme5_red_layout,
            R.layout.banner_50_theme5_gray_layout,
            R.layout.banner_50_theme5_blue_layout,
    };
    final int[] Banner_100_Layout_ids = {
            R.layout.banner_100_theme4_layout,
            R.layout.banner_100_theme5_red_layout,
            R.layout.banner_100_theme5_gray_layout,
            R.layout.banner_100_theme5_blue_layout
    };
    final int[] Banner_50_Land_Layout_ids = {
            R.layout.banner_sr_land_layout,
            R.layout.banner_sr_land_layout2
    };

    /**
     * Retry counter shared by the onInit and loadData loops. Each retry waits count × 500 ms, and
     * once it passes 5 the loop stops and the counter returns to 0. drawGoodsImage also resets it
     * after an image is placed.
     */
    private final AtomicInteger RetryCount = new AtomicInteger(0);
    /**
     * Index of the entry in the response's "data" array that updateUI shows for a non-bacon ad.
     */
    int adView_count = 0;
    RelativeLayout mMainLayout;
    private final int mParentHeight = 0;
    /**
     * Height in dp taken from the XML layout_height. It stays 0 for views built in code, and
     * drawGoodsImage then sizes the image from dimension resources instead.
     */
    private int mXmlHeight;
    /**
     * Ad unit id sent as "s" with every request. While it is empty, onInit and loadData retry
     * instead of loading.
     */
    private String mBannerSiteCode = null;
    /**
     * Unit id for bacon ads. loadBaconAd reports failure at once when it is empty, and
     * getBaconUrlListData puts it in the list request path.
     */
    String mBarconSiteCode = null;
    /**
     * Image size limit passed through to the ad request; -1 until setImageSizeLimit sets it.
     */
    private int mImageLimit = -1;
    RequestManager mRequestManager;
    String fenneraInfo;
    /**
     * Script number of the current script ad: the part before the first "_" in loadSSPScript, or
     * the whole script data in loadFenneraScript.
     */
    String mScriptNo = "";
    TextView mTitle, mPrice;
    /**
     * Chooses the container size in setMainLayout and the image path in drawGoodsImage. XML
     * inflation turns a missing value into "BANNER_CUSTOM", while onInit, loadFenneraAd and
     * updateUI fall back to "BANNER_320x50".
     */
    String mBannerType = "BANNER_320x50";
    ColorStateList mBannerBgColor;
    String mBannerScaleType;
    /**
     * Non-null only while a refresh schedule is active. runnableCode stops re-posting itself once
     * destroyAd sets this to null.
     */
    private Handler mScheduleHandler;
    long mClickedTime;
    iFenneraBannerCallback mIBannerAdCallback = null;
    iFenneraBannerParamCallback mIBannerAdParamCallback = null;
    /**
     * When true, drawImage takes a palette color from the loaded bitmap and paints the banner
     * background with it.
     */
    boolean isExtractColor = true;

    @SuppressLint("InvalidWakeLockTag")
    private final Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            if (mScheduleHandler != null && getParent() != null) {
                Context context = mContext;
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (!(viewVisible && pm.isScreenOn())) {
                    if (++waitCount > 100)
                        return;
                } else {
                    // Any visible tick clears the idle count, so only an unbroken run of hidden
                    // ticks can end the loop.
                    waitCount = 0;
                    // prev_scheduleTime starts at 0, so the first visible tick always loads. After
                    // that a load needs a full interval since the last one. With mInterval 60, a
                    // tick at 59.9 s after the last load only re-posts.
                    if (System.currentTimeMillis() - prev_scheduleTime >= mInterval * 1000) {
                        prev_scheduleTime = System.currentTimeMillis();
                        loadData();
                    }
                }
                // Checked again so a schedule that destroyAd has already cleared is not started
                // again.
                if (mScheduleHandler != null){
                    mScheduleHandler.postDelayed(runnableCode, mInterval * 1000);
                }
            }
        }
    };

    /**
     * Set just before the view removes itself from its parent, so the resulting
     * onDetachedFromWindow does not call destroyAd. onInit and updateUI clear it again.
     */
    boolean isParantRemove;
    Object mMediationAdView;
    /**
     * Supplies the next ad source when a script cannot be shown; next() returning false means
     * there is none left, and "No fill" is reported.
     */
    MediationManager mediationManager;
    /**
     * Image container found in drawGoodsImage; onWindowVisibilityChanged makes it square again
     * when the window becomes visible.
     */
    LinearLayout image_layout;
    /**
     * Counts drawImage and drawGoodsImage calls that found a zero parent height. The second such
     * call forces a height of 50 and resets the count.
     */
    int drawImageCount;
    /**
     * Paused and resumed with window visibility and destroyed in destroyAd. The delayed success
     * callbacks of both script loaders only fire while it is non-null.
     */
    WebView mWebview;
    /**
     * Lets drawScriptBg sample the script color only once. After the first call, every later call
     * just shows the layout.
     */
    int drawCount;
    private boolean viewVisible;
    private int waitCount;
    /**
     * Refresh period in seconds; 0 means no schedule. loadAd only starts runnableCode when it is
     * above 0, and onDetachedFromWindow sets it to 0.
     */
    int mInterval;
    private long prev_scheduleTime;
    /**
     * Set when Glide delivers an image. The one-second retry posted by drawImage and
     * drawGoodsImage is skipped once it is true. updateUI clears it for each new ad.
     */
    private boolean isCallListner = false;
    /**
     * Makes UpdateScriptUI write its empty cookie only on the first script ad.
     */
    private boolean isCookieInit = false;
    /**
     * drawImage loads into mContentIv and returns early from its listener when it is null;
     * mFenneraMark is shown once an image is ready.
     */
    ImageView mContentIv, mFenneraMark;


    /**
     * Builds the view without calling onInit, so the Glide manager and container only exist after
     * setBannerUnitId. If loadAd runs with no unit id, loadData retries six times (500 ms up to
     * 3000 ms, about 10.5 s) and then reports "Empty UnitId".
     */
    public RectBannerView(Context context) {
        super(context);
        this.mContext = context;
        mBannerType = "BANNER_320x50";
    }

    /**
     * 인플레이션 될 때 주로 호출 (Optional)
     * <p>- 커스팀 BannerView를 생성할 때 불린다
     */

    public RectBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initAdAttrs(context, attrs); // xml에서 설정가능
        onInit();
    }

    /**
     * 인플레이션 된 뷰에 대한 스타일 설정이 들어오면 호출
     * <p>- View 기본 스타일 설정
     */
    public RectBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        initAdAttrs(context, attrs); // xml에서 설정가능
        // The two XML constructors start onInit. The others wait for setBannerUnitId.
        onInit();
    }

    /**
     * Same as the plain constructor but takes the banner type, such as "BANNER_300x250", which
     * setMainLayout uses once setBannerUnitId runs onInit.
     */
    public RectBannerView(Context context, String adType) {
        super(context);
        this.mContext = context;
        this.mBannerType = adType;
    }

    /**
     * Reads adType, adBgColor, adScaleType, adInterval and adUnitId from the FenneraAdView
     * styleable and fills in defaults. The TypedArray is recycled in finally, even when parsing
     * fails.
     */
    private void initAdAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = null;
        try {
            typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FenneraAdView, 0, 0);
            mBannerType = typedArray.getString(R.styleable.FenneraAdView_adType);
            mBannerBgColor = typedArray.getColorStateList(R.styleable.FenneraAdView_adBgColor);
            mBannerScaleType = typedArray.getString(R.styleable.FenneraAdView_adScaleType);
            mInterval = typedArray.getInteger(R.styleable.FenneraAdView_adInterval, 0);
            mBannerSiteCode = typedArray.getString(R.styleable.FenneraAdView_adUnitId);

            String temp = "http://schemas.android.com/apk/res/android";

            // Reads the raw android:layout_height text and drops "dip", so "50.0dip" gives 50.
            // Text that is not a number after that throws into the catch, and then the three
            // defaults below are not applied.
            mXmlHeight = (int) Float.parseFloat(attrs.getAttributeValue(temp, "layout_height").replace("dip", ""));
            if(mBannerBgColor==null){
                mBannerBgColor = ColorStateList.valueOf(Color.TRANSPARENT);
            }
            if (TextUtils.isEmpty(mBannerScaleType)) {
                mBannerScaleType = "fit";
            }
            if (TextUtils.isEmpty(mBannerType)) {
                mBannerType = "BANNER_CUSTOM";
            }
        } catch (Exception e) {
            LogPrint.e("RectBannerView occurred Exception!", e);
        } finally {
            if(typedArray != null){
                typedArray.recycle();
            }
        }
    }

    /**
     * Builds the empty ad container once a unit id is known, and otherwise polls for one. onInit
     * is also called again by loadBaconAd to rebuild the container before a bacon ad is drawn.
     */
    private void onInit() {
        if (mContext == null) {
            if (mIBannerAdCallback != null)
                mIBannerAdCallback.onLoadedAdInfo(false, "context null");

            if (mIBannerAdParamCallback != null)
                mIBannerAdParamCallback.onLoadedAdInfo(false, "context null");
        }
        // Glide is bound to the application context, so image requests do not follow an activity's
        // lifecycle.
        mRequestManager = Glide.with(mContext.getApplicationContext());
        LogPrint.d("rectBanner onInit bannerId :: " + mBannerSiteCode);
        // After six retries the counter is reset and the loop ends without any callback. A later
        // setBannerUnitId starts it again from 0.
        if (RetryCount.get() > 5) {
            RetryCount.set(0);
        } else {
            if (TextUtils.isEmpty(mBannerSiteCode)) {
                LogPrint.d("fennera banner 설정값을 아직 받지못하여 재시도!!!");
                // The retry runs on the main thread, where setMainLayout does its view work.
                // Each retry waits 500 ms times the attempt number: 500, 1000 and so on up to 3000
                // ms. Six retries take about 10.5 s in total.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onInit();
                    }
                }, RetryCount.incrementAndGet() * 500);
            } else {
                // A unit id exists: the counter is reset so a later retry loop starts from 500 ms.
                RetryCount.set(0);
                if (TextUtils.isEmpty(mBannerType)) {
                    mBannerType = "BANNER_320x50";
                }
                // The empty json only builds the container. setMainLayout skips updateUI when json
                // is empty.
                setMainLayout("");
                isParantRemove = false;
            }
        }
    }

    /**
     * Shows a bacon ad from stored data. jsonStr is the normal ad response to fall back on, and
     * loadBaconAd() passes "" to mean there is none.
     */
    final void loadBaconAd(final String jsonStr) {
        //아래 경우 광고 로드 실패.
        //1. 바코드 단위가 셋팅되어 있지 않은 경우
        if (TextUtils.isEmpty(mBarconSiteCode)) {
            if (mIBannerAdCallback != null)
                mIBannerAdCallback.onLoadedAdInfo(false, "Empty bacon UnitId");
            if (mIBannerAdParamCallback != null)
                mIBannerAdParamCallback.onLoadedAdInfo(false, "Empty bacon UnitId");
            return;
        }

        // Bacon ads need this package on the device; without it the request ends as "No fill".
        String pkgName = "com.nhn.android.search";
        boolean installed = Utils.isPackageInstalled(pkgName, mContext);
        if (!installed) {
            if (mIBannerAdCallback != null)
                mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
            if (mIBannerAdParamCallback != null)
                mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
            return;
        }

        //2. 리스트시트를 최신데이터로 업데이트 중
        final boolean isAlreadySaved = getBaconUrlListData();

        if (isAlreadySaved) {
            // Stored bacon item. When it is empty, the normal ad is tried if a response was given,
            // and failure is reported otherwise.
            final String baconData = CommonUtils.getBaconData(mContext);
            if (TextUtils.isEmpty(baconData)) {
                if (!TextUtils.isEmpty(jsonStr)) { //백콘 광고 실패시 일반 광고 load
                    loadFenneraAd(jsonStr);
                    return;
                }
                //3. 바코드 광고를 요청한 단위가 등록되어 있지 않거나 , 광고가 할 수 없는 경우
                if (mIBannerAdCallback != null)
                    mIBannerAdCallback.onLoadedAdInfo(false, "wrong bacon Unit or No fill");
                if (mIBannerAdParamCallback != null)
                    mIBannerAdParamCallback.onLoadedAdInfo(false, "wrong bacon Unit or No fill");
                return;
            }

            // onInit posts the container build. The updateUI below is posted 10 ms later, so on
            // the main looper it runs after the build, when mMainLayout is the new container.
            onInit();

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateUI(baconData, true);
                }
            }, 10);
        }
    }

    /**
     * Starts showing a normal ad from a response whose "client" array holds an info object with
     * "length" and "data".
     */
    final void loadFenneraAd(final String jsonStr) {
        try {
            JSONObject clt = new JSONObject(jsonStr);
            // Reads only the first "client" entry. A missing "client" key or an empty array
            // throws, and the catch reports the exception message.
            JSONArray baseData = clt.getJSONArray("client");

            //일반 배너 length가 0인경우 error 콜
            JSONObject info = baseData.getJSONObject(0);
            // optInt gives 0 when "length" is missing, so an info object without it also counts as
            // "No fill".
            int dataLen = info.optInt("length");
            if (dataLen == 0) {
                if (mIBannerAdCallback != null)
                    mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
                if (mIBannerAdParamCallback != null)
                    mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
                // The listeners are dropped after "No fill", so later results from this view reach
                // no one until setAdListener is called again.
                mIBannerAdCallback = null;
                mIBannerAdParamCallback = null;
                return;
            }

            // 부모 뷰에서 분리
            if (getParent() != null) {
                // Marked before removeView so that onDetachedFromWindow, which the removal
                // triggers, does not treat this as leaving the screen and destroy the ad.
                isParantRemove = true;
                ((ViewGroup) getParent()).removeView(this);
            }

            if (TextUtils.isEmpty(mBannerType)) {
                mBannerType = "BANNER_320x50";
            }

            // Nulled so setMainLayout skips its own clear step and updateUI cannot use the old
            // container. The new one is built and filled in the posted runnable.
            mMainLayout = null;
            setMainLayout(jsonStr);
        } catch (Exception e) {
            if (mIBannerAdCallback != null)
                mIBannerAdCallback.onLoadedAdInfo(false, e.getLocalizedMessage());
            if (mIBannerAdParamCallback != null)
                mIBannerAdParamCallback.onLoadedAdInfo(false, e.getLocalizedMessage());
        }
    }

    /**
     * Requests ad data for mBannerSiteCode, polling with growing delays while it is empty. Both
     * the first load in loadAd and each refresh tick come here.
     */
    private void loadData() {

        // Six empty-id retries (500, 1000, … 3000 ms) end here with "Empty UnitId", and the
        // counter is reset for the next call.
        if (RetryCount.get() > 5) {
            if (mIBannerAdCallback != null)
                mIBannerAdCallback.onLoadedAdInfo(false, "Empty UnitId");

            if (mIBannerAdParamCallback != null)
                mIBannerAdParamCallback.onLoadedAdInfo(false, "Empty UnitId");
            RetryCount.getAndSet(0);
        } else {
            if (TextUtils.isEmpty(mBannerSiteCode)) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                    }
                }, RetryCount.incrementAndGet() * 500);
            } else {
                // 매 호출시 변경되도록함
                SpManager.setBoolean(mContext, "Key.BACON_BANNER_VISIBLE", !SpManager.getBoolean(mContext, "Key.BACON_BANNER_VISIBLE"));

                Map<String, String> param = CommonUtils.getDefaultParams(mContext);
                param.put("s", mBannerSiteCode);

                //일반 배너 api호출
                CommonUtils.getFenneraAdData(mContext, mBannerSiteCode, param, mInterval > 0, mImageLimit, false, new CommonAdCallback(this));
            }
        }
    }

    /**
     * Starts or restarts the refresh loop. Pending messages on the handler are removed first, so
     * only one runnableCode chain runs, and the first tick comes mInterval seconds later.
     */
    private void bannerSchedule() {
        if (mScheduleHandler == null) {
            mScheduleHandler = new Handler(Looper.getMainLooper());
        } else {
            mScheduleHandler.removeCallbacksAndMessages(null);
        }
        mScheduleHandler.postDelayed(runnableCode, mInterval * 1000);
    }

    /**
     * Loads a single image URL into mContentIv once the container has a height. It may tint the
     * banner with a color taken from the image and then shows mFenneraMark.
     */
    final void drawImage(final String imgUrl, final ImageView mImageView) {

        int height = 0;
        // The height only decides whether to load now or retry. A container that is not attached
        // counts as 50.
        if (mMainLayout.getParent() == null) {
            height = 50;
        } else {
            height = ((View) mMainLayout.getParent()).getHeight();
        }
        // First zero-height call: the count becomes 1 and a retry runs in 1 s. Second zero-height
        // call: the count becomes 2, the height is forced to 50, the count returns to 0 and the
        // image loads.
        if (height < 1) {
            drawImageCount++;
            if (drawImageCount > 1) {
                height = 50;
                drawImageCount = 0;
            }
        }

        if (height > 0) {
            LogPrint.d("drawImage() height : " + height);
            // The listeners return false, so Glide still puts the drawable into mContentIv after
            // they run.
            mRequestManager.load(imgUrl).dontAnimate().listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    System.out.println("!!!!!!!!! RectView image load fail : " + imgUrl);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                               DataSource dataSource, boolean isFirstResource) {
                    try {
                        LogPrint.d("drawImage() onResourceReady ");
                        isCallListner = true;
                        if (mContentIv == null) {
                            LogPrint.d("drawImage() mContentIv null ");
                            return false;
                        }
                        int extractColor = Color.TRANSPARENT;
                        if (isExtractColor && resource != null) {
                            // A resource that is not a BitmapDrawable throws here. The catch then
                            // skips showing mFenneraMark.
                            extractColor = CommonUtils.setPalette(((BitmapDrawable) resource).getBitmap());
                            // Any palette result other than 0xFFFFFF hides the separate mImageView
                            // and becomes the banner's background color.
                            if (extractColor != 0xFFFFFF) {
                                if (mImageView != null)
                                    mImageView.setVisibility(View.GONE);
                                RectBannerView.this.setBackgroundColor(extractColor);
                            }
                        }

                        if (mFenneraMark != null) mFenneraMark.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    return false;
                }
            }).into(mContentIv);
        } else {
            LogPrint.d("drawImage() height 0 count : " + drawImageCount);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The retry is dropped if an image arrived in the meantime.
                    if (!isCallListner) {
                        LogPrint.d("drawImage() not call retry ");
                        drawImage(imgUrl, mImageView);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Draws a goods item's "img" using the same zero-height retry as drawImage. Square ad types
     * load straight into mContentIv, while strip types first resize image_layout to a square that
     * fits the strip.
     */
    final void drawGoodsImage(final JSONObject goods, final ImageView mImageView) {
        int height = 0;
        if (mMainLayout.getParent() == null) {
            height = 50;
        } else {
            height = ((View) mMainLayout.getParent()).getHeight();
        }
        if (height < 1) {
            drawImageCount++;
            if (drawImageCount > 1) {
                height = 50;
                drawImageCount = 0;
            }
        }
        if (height > 0) {
            // Default strip height in pixels. It only matters when image_layout is missing;
            // otherwise it is recomputed below.
            int fixHeight = getResources().getDimensionPixelOffset(R.dimen.rect_banner_height_50); // 기본 높이 50
            // 300x250 and 600x600 only need the image and the container shown; no layout sizing is
            // done.
            if (mBannerType.equals("BANNER_300x250")) {
                mRequestManager.load(goods.optString("img"))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(new ColorDrawable(Color.WHITE))
                        .fitCenter()
                        .centerCrop()
                        .into(mContentIv);
                mMainLayout.setVisibility(View.VISIBLE);
                RetryCount.set(0);
            } else if (mBannerType.equals("BANNER_600x600")) {
                mRequestManager.load(goods.optString("img"))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(new ColorDrawable(Color.WHITE))
                        .fitCenter()
                        .centerCrop()
                        .into(mContentIv);
                mMainLayout.setVisibility(View.VISIBLE);
                RetryCount.set(0);
            } else {
                RetryCount.set(0);
                image_layout = (LinearLayout) mMainLayout.findViewById(R.id.image_layout);

                if (image_layout != null && image_layout.getLayoutParams() != null && image_layout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) image_layout.getLayoutParams();
                    // Converts the XML height to pixels: 50 dp at density 2 gives 100 px. A view
                    // created in code has 0 here and uses the 50 or, for 320x100, the 100
                    // dimension resource instead.
                    int imgSize = Utils.convertDpToPx(mContext, mXmlHeight);
                    if (imgSize < 1) {
                        fixHeight = getResources().getDimensionPixelOffset(R.dimen.rect_banner_height_50);
                        if (mBannerType.equals("BANNER_320x100")) {
                            fixHeight = getResources().getDimensionPixelOffset(R.dimen.rect_banner_height_100);
                        }
                    } else {
                        fixHeight = imgSize;
                    }
                    // A custom banner in landscape gets a square image of fixHeight minus the top
                    // margin, which is read before setMargins changes it to 2 px on each side.
                    if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            && mBannerType.equals("BANNER_CUSTOM")) {
                        imgParams.height = fixHeight - imgParams.topMargin;
                        imgParams.width = fixHeight - imgParams.topMargin;
                        imgParams.setMargins(2, 2, 2, 2);

                        // Runs after the title is laid out, so its text can be measured. The text
                        // block then gets exactly the text width plus its margins: 180 px of text
                        // with 8 px margins on each side gives 196 px.
                        mTitle.post(() -> {
                            Rect bounds = new Rect();

                            //타이틀 글자 width 확인
                            Paint textPaint = mTitle.getPaint();
                            String text = mTitle.getText().toString();
                            textPaint.getTextBounds(text, 0, mTitle.getText().length(), bounds);

                            //타이틀과 가격을 감싸고 있는 view width지정
                            LinearLayout t_contents_layout = (LinearLayout) mMainLayout.findViewById(R.id.t_contents);
                            if (t_contents_layout != null && t_contents_layout.getLayoutParams() != null && t_contents_layout.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                                RelativeLayout.LayoutParams t_contents_layoutParam = (RelativeLayout.LayoutParams) t_contents_layout.getLayoutParams();
                                t_contents_layoutParam.width = bounds.width() + t_contents_layoutParam.leftMargin + t_contents_layoutParam.rightMargin;
                                t_contents_layout.setLayoutParams(t_contents_layoutParam);
                            }
                        });
                    } else {
                        // A content image under 10 px high has not been laid out yet, so the
                        // square comes from fixHeight minus the top and bottom margins: 100 − 2×5
                        // = 90 px. Otherwise the width follows the image's current height.
                        if (mContentIv.getHeight() < 10) { //한번더 체크해본다...
                            imgParams.height = fixHeight - (imgParams.topMargin * 2);
                            imgParams.width = fixHeight - (imgParams.topMargin * 2);
                        } else {
                            imgParams.width = mContentIv.getHeight();
                        }
                    }
                    image_layout.setLayoutParams(imgParams);
                    // The content image is set to a square using the container's height value.
                    mContentIv.setLayoutParams(new LinearLayout.LayoutParams(new RelativeLayout.LayoutParams(imgParams.height, imgParams.height)));
                }

                // With a second ImageView, the image loads there first. When that request succeeds
                // or fails, the same URL is loaded again into mContentIv with fitCenter and a
                // cross-fade.
                if (mImageView != null) {
                    mRequestManager.load(goods.optString("img"))
                            .placeholder(new ColorDrawable(Color.WHITE))
                            .dontAnimate()
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    mRequestManager.load(goods.optString("img"))
                                            .fitCenter()
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .placeholder(new ColorDrawable(Color.WHITE))
                                            .into(mContentIv);

                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                               DataSource dataSource, boolean isFirstResource) {
                                    mRequestManager.load(goods.optString("img"))
                                            .fitCenter()
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .placeholder(new ColorDrawable(Color.WHITE))
                                            .into(mContentIv);

                                    return false;
                                }
                            }).into(mImageView);
                } else {
                    // Without a second ImageView, the image is center-cropped into mContentIv and
                    // the container is shown at once; isCallListner stops the pending retry.
                    mRequestManager.load(goods.optString("img"))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .placeholder(new ColorDrawable(Color.WHITE))
                            .centerCrop()
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                               DataSource dataSource, boolean isFirstResource) {
                                    isCallListner = true;
                                    return false;
                                }
                            })
                            .into(mContentIv);
                    mMainLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            LogPrint.d("drawGoodsImage() height 0 count : " + drawImageCount);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isCallListner) {
                        LogPrint.d("drawGoodsImage() not call retry ");
                        drawGoodsImage(goods, mImageView);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Returns true when the bacon URL list was saved within the last hour. Saved at 10:00 and
     * asked at 10:59 gives true; at 11:01 it starts a new download, whose result goes to
     * BaconListCallback, and returns false.
     */
    private boolean getBaconUrlListData() {
        long listSaveTime = SpManager.getLong(mContext, "Key.BACON_LIST_DOWNLOAD_SAVE_TIME");
        if (System.currentTimeMillis() > (listSaveTime + (60 * 60 * 1000L))) { //최신데이터로 업데이트가 필요
            String baconUrl = Url.DOMAIN_PROTOCOL + "www.mediacategory.com/servlet/API/ver2.0/JSON/sNo/" + mBarconSiteCode + "/BACON?type=availableUrlList";
            FenneraHttpService.get(mContext, baconUrl, null)
                    .enqueue(new BaconListCallback(this));
        } else {
            return true;
        }

        return false;
    }

    /**
     * Prepares the container for a script ad and posts a BannerScriptLoader to fill it. It reports
     * "No fill" when no container has been built yet.
     */
    final void UpdateScriptUI(final String adapterName, final String scriptNo) {
        if (mMainLayout == null) {
            if (mIBannerAdCallback != null)
                mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
            if (mIBannerAdParamCallback != null)
                mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
            return;
        }
        try {

            if (getParent() != null) {
                // Marked before removal for the same reason as in loadFenneraAd, so the detach keeps
                // the ad alive.
                isParantRemove = true;
                ((ViewGroup) getParent()).removeView(this);
            }
            // Removing the old children here keeps only the new script in the container.
            mMainLayout.removeAllViews();

            final CookieManager cookieManager = CookieManager.getInstance();
            // 최초 1회 쿠키 초기화
            cookieManager.setAcceptCookie(true);
            if (!isCookieInit) {
                cookieManager.setCookie("https://mediacategory.com", "");
            }
            isCookieInit = true;

            // The container stays invisible until drawScriptBg, the method here that makes it
            // visible again, has chosen a background color.
            mMainLayout.setVisibility(INVISIBLE);

            new Handler(Looper.getMainLooper()).post(new BannerScriptLoader(this, adapterName, scriptNo, cookieManager));

        } catch (Exception e) {
            e.printStackTrace();
            LogPrint.d("ERROR", "error => " + e.toString());
        }
    }

    /**
     * Colors the area behind a script ad with the palette color of its rendered content, then
     * shows the layout. The first call samples 50 ms later; if there is no drawing cache or the
     * color is 0xFFFFFF, it calls itself again, and since drawCount is then 2 that call just shows
     * the layout.
     */
    final void drawScriptBg(final View view) {

        drawCount++;
        if (drawCount > 1) {
            mMainLayout.setVisibility(View.VISIBLE);
            return;
        }

        try {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = view.getDrawingCache();
                    if (bitmap != null) {
                        // A copy is taken so it can be recycled after use without recycling the
                        // bitmap the view owns.
                        final Bitmap copyBit = Bitmap.createBitmap(bitmap);
                        if (copyBit != null) {
                            int extractColor = CommonUtils.setPalette(copyBit);
                            if (extractColor != 0xFFFFFF) {
                                ((View) view.getParent()).setBackgroundColor(extractColor);
                                mMainLayout.setVisibility(View.VISIBLE);
                            } else {
                                drawScriptBg(view);
                            }
                            copyBit.recycle();
                        }
                    } else {
                        drawScriptBg(view);
                    }
                }
            }, 50);
        } catch (Exception e) {
            e.printStackTrace();
            mMainLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads a mediated script whose data has the form "<number>_<rest>", for example "123_abc"
     * gives script number "123". A null WebView or data without an "_" moves to the next mediation
     * source, and "No fill" is reported only when none is left.
     */
    final void loadSSPScript(final WebView webView, final String data) {
        if (webView == null) {
            boolean hasNext = false;
            if (mediationManager != null) {
                hasNext = mediationManager.next();
            }
            if (!hasNext) {
                mMainLayout.removeAllViews();
                if (mIBannerAdCallback != null)
                    mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
                if (mIBannerAdParamCallback != null)
                    mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
            }
            return;
        }

        String[] scriptInfo = data.split("_");
        if (scriptInfo.length < 2) {
            boolean hasNext = false;
            if (mediationManager != null) {
                hasNext = mediationManager.next();
            }
            if (!hasNext) {
                mMainLayout.removeAllViews();
                if (mIBannerAdCallback != null)
                    mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
                if (mIBannerAdParamCallback != null)
                    mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
            }
            return;
        }

        mScriptNo = scriptInfo[0];
        // getMobMixerScript gets both the raw data and its split parts. The page is loaded with
        // the script site as base URL.
        webView.loadDataWithBaseURL("https://mediacategory.com", SciptSource.getMobMixerScript(mContext, data, scriptInfo), "text/html; charset=utf-8", "UTF-8", null);

        // Success is reported 10 ms after the load starts, and only while mWebview is still set.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mWebview != null) {
                    if (mIBannerAdCallback != null)
                        mIBannerAdCallback.onLoadedAdInfo(true, "");
                    if (mIBannerAdParamCallback != null)
                        mIBannerAdParamCallback.onLoadedAdInfo(true, "");
                }
            }
        }, 10);
    }

    /**
     * Loads a script given its script data for the fixed 320×50 size. A null WebView follows the
     * same fallback as loadSSPScript.
     */
    final void loadFenneraScript(final WebView webView, String scriptData) {
        if (webView == null) {
            boolean hasNext = false;
            if (mediationManager != null) {
                hasNext = mediationManager.next();
            }
            if (!hasNext) {
                mMainLayout.removeAllViews();
                if (mIBannerAdCallback != null)
                    mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
                if (mIBannerAdParamCallback != null)
                    mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
            }
            return;
        }

        String script = SciptSource.getFenneraScript(mContext, scriptData, "320_50");
        // The whole script data is kept as the script number, unlike loadSSPScript, which keeps
        // only the part before "_".
        this.mScriptNo = scriptData;

        webView.loadDataWithBaseURL("https://mediacategory.com", script, "text/html; charset=utf-8", "UTF-8", null);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mWebview != null) {
                    if (mIBannerAdCallback != null) {
                        mIBannerAdCallback.onLoadedAdInfo(true, "");
                    }
                    if (mIBannerAdParamCallback != null) {
                        mIBannerAdParamCallback.onLoadedAdInfo(true, "");
                    }
                }
            }
        }, 10);
    }

    public RectBannerView setImageSizeLimit(int mImageLimit) {
        this.mImageLimit = mImageLimit;
        return this;
    }

    /**
     * Only a container built after this call uses the new type. setMainLayout reads mBannerType
     * when its posted runnable runs.
     */
    public RectBannerView setAdType(String mBannerType) {
        this.mBannerType = mBannerType;
        return this;
    }

    public RectBannerView setExtractColor(boolean isExtractColor) {
        this.isExtractColor = isExtractColor;
        return this;
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB". Unknown text throws, which
     * is caught, so the previous color is kept.
     */
    public void setBgColor(String color) {
        try {
            mBannerBgColor = ColorStateList.valueOf(Color.parseColor(color));
        } catch (Exception e) {
        }
    }

    public void setBgColor(int color) {
        try {
            mBannerBgColor = ColorStateList.valueOf(color);
        } catch (Exception e) {
        }
    }

    public void setScaleType(String scaleType) {
        this.mBannerScaleType = scaleType;
    }

    public RectBannerView setBacon() {
        return this;
    }

    /**
     * Stores the id and runs onInit at once. An empty id starts the onInit polling loop, which
     * ends after six tries.
     */
    public RectBannerView setBannerUnitId(String bannerUnitId) {
        mBannerSiteCode = bannerUnitId;
        onInit();
        return this;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        LogPrint.d("onWindowVisibilityChanged = " + visibility);
        if (visibility == View.GONE) {
            viewVisible = false;
            if (mWebview != null) mWebview.onPause();
        } else if (visibility == View.VISIBLE) {
            viewVisible = true;
            if (mWebview != null) mWebview.onResume();
            if (image_layout != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ViewGroup.LayoutParams lp = image_layout.getLayoutParams();
                            lp.width = image_layout.getHeight();
                            image_layout.setLayoutParams(lp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public int getDescendantFocusability() {
        return super.getDescendantFocusability();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        LogPrint.d("hasWindowFocus = " + hasWindowFocus);
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isParantRemove) {
            mInterval = 0;
            destroyAd();
        }
    }

    protected void setMainLayout(final String json) {
        // The old container is cleared right away. The new one is built and added later on the
        // main thread, in place of any container still added.
        if (mMainLayout != null) {
            mMainLayout.removeAllViews();
            mMainLayout = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RectBannerView.this.setGravity(Gravity.CENTER_HORIZONTAL);

                mMainLayout = new RelativeLayout(mContext);

                // Create a LayoutParams for mMainLayout.
                RelativeLayout.LayoutParams containerLayoutParams;
                // Each named type gets a fixed size from dimension resources. 600x600 is a square
                // of the screen width in portrait or the screen height in landscape, so a
                // 1080-px-wide portrait screen gives 1080×1080. Custom and unknown types fill the
                // width and wrap the height.
                switch (mBannerType) {
                    case "BANNER_320x50":
                        containerLayoutParams = new LayoutParams((int) getResources().getDimension(R.dimen.rect_banner_width), (int) getResources().getDimension(R.dimen.rect_banner_height_50));
                        containerLayoutParams.width = (int) getResources().getDimension(R.dimen.rect_banner_width);
                        containerLayoutParams.height = (int) getResources().getDimension(R.dimen.rect_banner_height_50);
                        break;
                    case "BANNER_320x100":
                        containerLayoutParams = new LayoutParams((int) getResources().getDimension(R.dimen.rect_banner_width), (int) getResources().getDimension(R.dimen.rect_banner_height_100));
                        containerLayoutParams.width = (int) getResources().getDimension(R.dimen.rect_banner_width);
                        containerLayoutParams.height = (int) getResources().getDimension(R.dimen.rect_banner_height_100);
                        break;
                    case "BANNER_300x250":
                        containerLayoutParams = new LayoutParams((int) getResources().getDimension(R.dimen.rect_banner_width_300), (int) getResources().getDimension(R.dimen.rect_banner_height_250));
                        containerLayoutParams.width = (int) getResources().getDimension(R.dimen.rect_banner_width_300);
                        containerLayoutParams.height = (int) getResources().getDimension(R.dimen.rect_banner_height_250);
                        break;
                    case "BANNER_600x600":
                        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
                        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            containerLayoutParams = new LayoutParams(displayMetrics.widthPixels, displayMetrics.widthPixels);
                            containerLayoutParams.width = displayMetrics.widthPixels;
                            containerLayoutParams.height = displayMetrics.widthPixels;
                        } else {
                            containerLayoutParams = new LayoutParams(displayMetrics.heightPixels, displayMetrics.heightPixels);
                            containerLayoutParams.width = displayMetrics.heightPixels;
                            containerLayoutParams.height = displayMetrics.heightPixels;
                        }
                        break;
                    case "BANNER_FILLx60":
                        containerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.rect_banner_height_60));
                        containerLayoutParams.height = (int) getResources().getDimension(R.dimen.rect_banner_height_60);
                        break;
                    case "BANNER_FILLx90":
                        containerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.rect_banner_height_90));
                        containerLayoutParams.height = (int) getResources().getDimension(R.dimen.rect_banner_height_90);
                        break;
                    case "BANNER_RATIO_14":
                        containerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        break;
                    default:
                        containerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        break;
                }

                mMainLayout.setLayoutParams(containerLayoutParams);
                mMainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                // All old children are removed, so the new container is the only child of this
                // view.
                RectBannerView.this.removeAllViews();
                RectBannerView.this.addView(mMainLayout);

                if (!TextUtils.isEmpty(json)) {
                    updateUI(json, false);
                }
            }
        });
    }

    /**
     * Starts loading the ad unless the stored kids flag is set, in which case "No fill" is
     * reported at once. With mInterval 60, the first load runs after 10 ms and, since
     * prev_scheduleTime is still 0, the first tick at about 60 s loads again; later loads come
     * every 60 s while the view is visible.
     */
    public void loadAd() {
        if (SpManager.getBoolean(mContext, "Key.AGE_LEVEL_KIDS")) { // 키즈모드 광고 호출안함
            if (mIBannerAdCallback != null)
                mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
            if (mIBannerAdParamCallback != null)
                mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
        } else {

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (mInterval > 0) {
                        bannerSchedule();
                    }

                    loadData();
                }
            }, 10);
        }
    }

    public void loadBaconAd() {
        this.loadBaconAd("");
    }

    /**
     * Draws one ad item into the existing container. For a normal ad jsonStr is the "client"
     * response and the item is data[adView_count]; for a bacon ad jsonStr is the item itself. It
     * sends the impression and posts an UpdateUiRunnable for the view work.
     */
    protected void updateUI(final String jsonStr, final boolean isbacon) {

        if (mMainLayout == null) {
            if (mIBannerAdCallback != null) mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
            if (mIBannerAdParamCallback != null)
                mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
            return;
        }

        // Each new ad clears isCallListner, so the image retries of this ad are not skipped
        // because of an earlier ad.
        isParantRemove = false;
        isCallListner = false;

        try {

            if (getParent() != null) {
                // Same guard as in loadFenneraAd: a self-caused detach must not reach destroyAd.
                isParantRemove = true;
                ((ViewGroup) getParent()).removeView(this);
            }

            mMainLayout.removeAllViews();

            if (mBannerType == null) mBannerType = "BANNER_320x50";
            JSONObject info = null;
            JSONArray data = null;
            String target = "";

            if (!isbacon) { //백콘 아닌 경우만 처리
                JSONObject clt = new JSONObject(jsonStr);
                JSONArray baseData = clt.getJSONArray("client");
                info = baseData.getJSONObject(0);
                fenneraInfo = info.optString("fenneraInfo");
                data = info.getJSONArray("data");
                target = info.optString("target");
            }

            // Success is reported once the response has been parsed, before the item fields are
            // read.
            if (mIBannerAdCallback != null) {
                mIBannerAdCallback.onLoadedAdInfo(true, "");
            }

            if (mIBannerAdParamCallback != null) {
                mIBannerAdParamCallback.onLoadedAdInfo(true, "");
            }

            // Cleared once the self-removal is done, so a later detach from outside runs destroyAd
            // again.
            isParantRemove = false;

            JSONObject baseItem;
            if (isbacon) {
                baseItem = new JSONObject(jsonStr);
            } else {
                baseItem = data.getJSONObject(adView_count);
            }

            String pcode = baseItem.optString("pcode");
            // A per-item "s" value overrides the view's unit code in the impression URL.
            String unitCode = TextUtils.isEmpty(baseItem.optString("s")) ? mBannerSiteCode : baseItem.optString("s");

            String site_url = baseItem.optString("site_url", "");
            String drc_link = baseItem.optString("drc_link", "");
            //백콘은 drc_link의 slink 파라미터를 디코딩하여 사용
            String adDrcUrl = isbacon ? drc_link : (TextUtils.isEmpty(baseItem.optString("drcUrl")) ? baseItem.optString("purl") : baseItem.optString("drcUrl"));
            if (isbacon) {
                String slink = Uri.parse(adDrcUrl).getQueryParameter("slink");
                if(!TextUtils.isEmpty(slink)) {
                    adDrcUrl = java.net.URLDecoder.decode(slink, "UTF-8");
                }
            }
            // Bacon items carry URL-encoded "site_title" and "site_code". For a normal ad, the
            // site code is taken from the click URL's "sc" parameter.
            String site_name = isbacon ? java.net.URLDecoder.decode(baseItem.optString("site_title"), "UTF-8") : baseItem.optString("site_name");
            String site_code = isbacon ? java.net.URLDecoder.decode(baseItem.optString("site_code"), "UTF-8") : CommonUtils.getParameter(adDrcUrl, "sc");
            final String increaseViewKey = baseItem.optString("increaseViewKey");
            String advrtsReplcCode = baseItem.optString("advrtsReplcCode", "");
            String ctaText = baseItem.optString("cta_text", "");

            // An impression is sent only when the item has an increaseViewKey; it is sent to the
            // VIEW endpoint of the item's unit code.
            if (!TextUtils.isEmpty(increaseViewKey)) {
                String openViewUrl = "www.mediacategory.com/servlet/API/ver3.0/JSON/sNo/" + unitCode + "/VIEW";
                Utils.sendAdImpression(mContext, openViewUrl, increaseViewKey, target, 1);
            }

            new Handler(Looper.getMainLooper()).post(new UpdateUiRunnable(this,
                    adDrcUrl,
                    site_code,
                    pcode,
                    baseItem,
                    isbacon,
                    advrtsReplcCode,
                    ctaText,
                    site_name,
                    drc_link,
                    site_url));

        } catch (Exception e) {
            e.printStackTrace();
            LogPrint.d("ERROR", "error => " + e.toString());
        }
    }


    /**
     * Ends the ad. View and WebView teardown is posted to the main thread, while listeners and the
     * schedule are cleared at once. Pending delayed success checks then find null listeners, and
     * the WebView is paused before it is destroyed.
     */
    public void destroyAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                if (mWebview != null) {
                    try {
                        mWebview.onPause();
                        mWebview.destroy();
                        mWebview = null;
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        mIBannerAdCallback = null;
        mIBannerAdParamCallback = null;
        if (mScheduleHandler != null) {
            mScheduleHandler.removeCallbacksAndMessages(null);
            mScheduleHandler = null;
        }
    }

    public void onClick() {

    }

    /**
     * Seconds between refreshes. runnableCode reads it on every tick, and loadAd starts the loop
     * only when it is above 0.
     */
    public RectBannerView setInterval(int interval) {
        this.mInterval = interval;
        return this;
    }

    /**
     * This listener and the param listener can both be set; each report goes to every one that is
     * non-null.
     */
    public void setAdListener(iFenneraBannerCallback adListener) {
        this.mIBannerAdCallback = adListener;
    }

    public void setAdListener(iFenneraBannerParamCallback adListener) {
        this.mIBannerAdParamCallback = adListener;
    }

}
