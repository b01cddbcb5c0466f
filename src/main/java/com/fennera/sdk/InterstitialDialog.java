/*
 * Loads interstitial ads and shows them in a Dialog whose size comes from a stored popup type.
 * loadAd() waits for a unit id, then uses cached ad JSON in shared preferences if it is under six
 * minutes old, or else asks CommonUtils.getFenneraAdData to fetch it with an AdDataCallback.
 * show() hands off to a mediation adapter when one has loaded; otherwise it posts a
 * CacheShowRunnable with the cached JSON, and updateUI turns such JSON into views. Script ads go
 * through UpdateScriptUI and then loadSSPScript or loadFenneraScript into a WebView. The isFail
 * and isSuccess flags, reset by loadAd(), gate most callback reports so that a load does not
 * report the same outcome twice.
 */
package com.fennera.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fennera.db.BaconDB;
import com.fennera.manager.AdapterObject;
import com.fennera.manager.BlurTransformation;
import com.fennera.manager.LogPrint;
import com.fennera.manager.MediationManager;
import com.fennera.manager.FenneraHttpService;
import com.fennera.manager.SpManager;
import com.fennera.manager.Utils;
import com.fennera.sdk.callback.iFenneraInterstitialAdCallback;

import java.net.URLDecoder;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog is also the click listener for the close button (R.id.btn_layout), which every layout
 * built here wires to onClick.
 */
public class InterstitialDialog extends Dialog implements View.OnClickListener {
	final Context mContext;
	WebView mWebview;
	LinearLayout mTagetLayout;
	/**
	 * May be null for the whole life of the dialog, so every report below checks it first;
	 * setAdListener can replace it.
	 */
	iFenneraInterstitialAdCallback mInterstitialAdCallback = null;

	/**
	 * Bound by updateUI from R.id.fullimg_layout and stays null until then, which is why onClick
	 * checks it.
	 */
	private RelativeLayout root_layout;
	/**
	 * Holds the toString() form of a Key.INTERSTITIAL_TYPE value, read from preferences at
	 * construction and overwritten by setType; every type test compares against these strings.
	 */
	String mAdType;
	
	/**
	 * Set to true only by setType(FULL) and read by init(), so setType must come before build() to
	 * get a full-screen size.
	 */
	private boolean isFull;
	private boolean isbaconInstalled;
	/**
	 * Height divided by width of the window set in setDialogSize; for example, 1680 by 960 pixels
	 * gives 1.75.
	 */
	private float mDisplayRatio;
	
	/**
	 * Set by setUnitId; loadAd() keeps polling until it is non-empty, and updateUI falls back to
	 * it when an entry has no "s" value.
	 */
	private String mInterstitialSiteCode = null;
	/**
	 * Not assigned anywhere in this class; loadBaconAd fails with "Empty bacon UnitId" while it is
	 * empty, and it forms part of the list request URL.
	 */
	String mBarconSiteCode = null;
	/**
	 * Passed unchanged to getFenneraAdData; -1 until setImageSizeLimit is called.
	 */
	private int mImageLimit = -1;
	/**
	 * Set true by loadBaconAd and false by loadAd(boolean); while true, isLoaded() reports true
	 * without checking the cache.
	 */
	private boolean mIsBacon;
	/**
	 * Counts the waits for a missing unit id; each wait is 300 ms times the new count, and after
	 * six waits loadAd gives up.
	 */
	private final AtomicInteger RetryCount = new AtomicInteger(0);

	/**
	 * When true, updateUI resizes the dialog as non-full before showing it, then clears the flag.
	 */
	private boolean isEmptyVideoInterstitialAd = false;

	/**
	 * Makes the cookie reset in UpdateScriptUI happen once per dialog instance.
	 */
	private boolean isCookieInit = false;

	/**
	 * When this is non-null and reports a loaded ad, show() hands display to it instead of the
	 * cached JSON.
	 */
	AdapterObject mInterstitialAdapter;
	/**
	 * Asked for next() whenever a script ad cannot load; a false result means no other source is
	 * left, so the failure is reported.
	 */
	MediationManager mediationManager;

	/**
	 * Reset at the start of loadAd(); once set, the matching success or failure callback is not
	 * sent again for that load.
	 */
	boolean isSuccess = false, isFail = false;
	/**
	 * Set by the script loaders: the part of the SSP slot before the first underscore, or the
	 * whole slot for Fennera scripts.
	 */
	String mScriptNo = "";
	/**
	 * Link taken from the first client object; if it is non-empty, the mark logo opens it.
	 */
	private String fenneraInfo;


	/**
	 * Removes the title before any content is set, as the window feature must be requested before
	 * setContentView, then sizes the window full-screen only when the stored popup type is FULL.
	 */
	public InterstitialDialog(Context context, iFenneraInterstitialAdCallback listener) {
		super(context, R.style.ThemeDim);
		mInterstitialAdCallback = listener;
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀 바 제거

		mAdType = SpManager.getString(mContext, "Key.INTERSTITIAL_POPUP_TYPE");

		setDialogSize(mAdType.equals(Key.INTERSTITIAL_TYPE.FULL.toString()));

	}
	/**
	 * Same setup with no callback; setAdListener can attach one later.
	 */
	public InterstitialDialog(Context context) {
		super(context, R.style.ThemeDim);

		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀 바 제거

		mAdType = SpManager.getString(mContext, "Key.INTERSTITIAL_POPUP_TYPE");

		setDialogSize(mAdType.equals(Key.INTERSTITIAL_TYPE.FULL.toString()));
	}

	/**
	 * Computes the window size from the type. Full uses the whole screen in pixels, SMALL uses a
	 * 300 dp square, and any other type uses 80% of the screen with floors of 320 by 560 dp. For a
	 * 1080x1920 screen at 3 pixels per dp, 80% gives 864x1536, but the floors raise this to
	 * 960x1680. The parameter shadows the field of the same name.
	 */
	private void setDialogSize(boolean isFull){

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

		if(getWindow() != null){
			WindowManager.LayoutParams params = getWindow().getAttributes();

			if(isFull){
				params.width = dm.widthPixels;
				params.height= dm.heightPixels;

			}else{

				// This check only applies when isFull is false, so updateUI's setDialogSize(false)
				// on a FULL-typed dialog falls through to the 80% branch.
				if(mAdType.equals(Key.INTERSTITIAL_TYPE.SMALL.toString())){

					params.width = Utils.convertDpToPx(mContext, 300);
					params.height= Utils.convertDpToPx(mContext, 300);  // 정사각형 구조
				}else{
					params.width = (int) (dm.widthPixels * 0.8f);
					params.height= (int) (dm.heightPixels * 0.8f);

					if(params.width < Utils.convertDpToPx(mContext, 320))
						params.width = Utils.convertDpToPx(mContext, 320);

					if(params.height < Utils.convertDpToPx(mContext, 560))
						params.height = Utils.convertDpToPx(mContext, 560);
				}

			}

			mDisplayRatio = (float)params.height/params.width;

			// A negative stored dim amount falls back to 0.6; any other value is used as it is.
			float temp = SpManager.getFloat(mContext);
			temp = temp < 0 ? 0.6F : temp;

			params.dimAmount = temp;
			// Full-screen windows get FLAG_FULLSCREEN and the others get FLAG_DIM_BEHIND, the only
			// case where dimAmount matters.
			getWindow().addFlags(isFull ? WindowManager.LayoutParams.FLAG_FULLSCREEN : WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			getWindow().setAttributes(params);
			getWindow().setGravity(Gravity.CENTER);

		}

	}

	/**
	 * 바콘 광고 데이터를 가져와 캐시에 저장한다.
	 */
	final void loadBaconAd(String slotNo){
		// Marks the dialog as bacon before any check, so isLoaded() returns true even when one of
		// the checks below fails.
		mIsBacon = true;

		if(TextUtils.isEmpty(mBarconSiteCode)){

			if (mInterstitialAdCallback != null && !isFail) {
				mInterstitialAdCallback.onLoadedAdInfo(false, "Empty bacon UnitId");
				isFail = true;
			}
			return;
		}
		// Requires a specific package to be installed on the device; without it the load ends as
		// "No fill".
		if(!Utils.isPackageInstalled("com.nhn.android.search", mContext)){
			if (mInterstitialAdCallback != null && !isFail) {
				mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
				isFail = true;
			}
			return;
		}
		
		// A false result means a list download was just enqueued, so nothing is cached or reported
		// on this call.
		if(!getBaconUrlListData())
			return;
		
		String adData = CommonUtils.getBaconData(mContext);

		if(TextUtils.isEmpty(adData)){
			if (mInterstitialAdCallback != null && !isFail) {
				mInterstitialAdCallback.onLoadedAdInfo(false, "wrong bacon Unit or No fill");
				isFail = true;
			}
			return;
		}
		
		// The time stamp lets loadAd(boolean) treat this data as fresh for six minutes.
		SpManager.setString(mContext, "Key.INTERSTITIAL_CACHE_DATA", adData);
		SpManager.setLong(mContext, "Key.INTERSTITIAL_CACHE_DATA_TIME", System.currentTimeMillis());
	}

	/**
	 * UI 구성
	 */
	final void updateUI(final JSONObject object, final boolean isBacon){
		try{
			LogPrint.d("Intersitial AdData : " + object.toString());

			if(mAdType.equals(Key.INTERSTITIAL_TYPE.SMALL.toString())){

				updateSmallUI(object);

				return;
			}

			String target = "";
			JSONArray dataArray = null;

			if (!isBacon) {

				// getJSONArray and getJSONObject throw on a missing key or an empty client array,
				// which the catch turns into "No fill".
				JSONArray clientArray = object.getJSONArray("client");
				JSONObject clientObject = clientArray.getJSONObject(0);

				fenneraInfo = clientObject.optString("fenneraInfo");
				dataArray = clientObject.getJSONArray("data");
				target = clientObject.optString("target");

				if(dataArray.length() == 0){
					if (mInterstitialAdCallback != null && !isFail) {
						isFail = true;
						mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
					}
					return;
				}
			}

			//광고 형식이 바뀌면 크기도 바꿔줌
			if (isEmptyVideoInterstitialAd) {
				setDialogSize(false);
			}
			isEmptyVideoInterstitialAd = false;

			boolean isActivityVisible = CommonUtils.isActivityVisible(mContext);

			// When the host screen is not visible, this returns without showing or reporting
			// anything.
			if(!isActivityVisible){
				LogPrint.d("Intersitial isActivityVisible  false");
				return;
			}
			
			// Calls Dialog.show() directly, because the overridden show() would go back through
			// the adapter or cache path.
			super.show();

			LogPrint.d("Intersitial updateUI !!!!!!");

			if (mInterstitialAdCallback != null) {
				mInterstitialAdCallback.onOpened();
			}

			final JSONObject innObject = isBacon ? object : dataArray.getJSONObject(0);
			String pcode = innObject.optString("pcode");
			String s = TextUtils.isEmpty(innObject.optString("s")) ? mInterstitialSiteCode: innObject.optString("s");
			// Bacon text fields are URL-encoded, so they are decoded as UTF-8; other ads use
			// site_name as it is.
			final String siteTitle = isBacon ? URLDecoder.decode(innObject.optString("site_title"), "UTF-8") : innObject.optString("site_name");
			final String siteUrl = innObject.optString("site_url");
			String siteDescription1 = innObject.optString("site_desc1");
			final String drcLink = innObject.optString("drc_link", "");
			// Bacon ads click through drc_link; other ads prefer drcUrl and fall back to purl when
			// it is empty.
			String drcUrl = isBacon ? drcLink : (TextUtils.isEmpty(innObject.optString("drcUrl")) ? innObject.optString("purl") : innObject.optString("drcUrl"));

			// When a bacon link carries an slink query parameter, that value, run through
			// URLDecoder, becomes the click URL.
			if (isBacon && !TextUtils.isEmpty(Uri.parse(drcUrl).getQueryParameter("slink"))) {
				drcUrl = Uri.parse(drcUrl).getQueryParameter("slink");
				drcUrl = URLDecoder.decode(drcUrl, "UTF-8");
			}

			// The site code is used later for frequency tracking; for non-bacon ads it is the sc
			// parameter of the click URL.
			String siteCode = isBacon ? URLDecoder.decode(innObject.optString("site_code"), "UTF-8") : CommonUtils.getParameter(drcUrl, "sc");
			String advrtsReplcCode = innObject.optString("advrtsReplcCode", "");
			String ctaText = innObject.optString("cta_text", "");
			String increaseViewKey = innObject.optString("increaseViewKey");
		    int[] bgRes = new int[]{R.layout.fennera_interstitial_bg, R.layout.fennera_interstitial_bg2, R.layout.fennera_interstitial_bg3};
			int resIndex = 0;

			// Background 0 is used for bacon ads, product ads (non-empty pcode), or when a big
			// image URL has its last dot at index 30 or later. Otherwise nextInt(2) + 1 picks 1 or
			// 2 at random. A missing image key gives "" and lastIndexOf -1, which does not count.
			if (isBacon ||
					!TextUtils.isEmpty(pcode) ||
					innObject.optString("mimg_720_1230").lastIndexOf(".") >= 30 ||
					innObject.optString("mimg_800_1500").lastIndexOf( ".") >= 30
			) {
				resIndex = 0;
			} else {
				resIndex = new Random().nextInt(bgRes.length - 1) + 1;
			}

		    // Replaces any earlier content, so every view reference below is looked up again from
		    // the new layout.
		    setContentView(bgRes[resIndex]);
		    
		    root_layout = (RelativeLayout)findViewById(R.id.fullimg_layout);
			mTagetLayout = (LinearLayout)findViewById(R.id.t_layout);
			
			RelativeLayout btnLayout = (RelativeLayout)findViewById(R.id.btn_layout);
			if(btnLayout != null){
				btnLayout.setOnClickListener(this);

				// On FULL dialogs the close button is moved 14 dp from the top and right edges.
				if(mAdType.equals(Key.INTERSTITIAL_TYPE.FULL.toString())){
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnLayout.getLayoutParams();
					int margin = Utils.convertDpToPx(mContext, 14);
					params.setMargins(0,margin,margin,0);
					btnLayout.setLayoutParams(params);
				}

			}

			// An empty pcode takes the general ad layouts; a non-empty one takes the product
			// layout in the else branch, with logo, price and square image.
			if (TextUtils.isEmpty(pcode)) {

				if(resIndex == 0) {
					findViewById(R.id.fennera_light).setVisibility(View.INVISIBLE);
					View.inflate(mContext, R.layout.interstitial_fennera_ad_layout2, mTagetLayout);

					final ImageView smallImg = mTagetLayout.findViewById(R.id.blur_img);
					final ImageView fullImg = mTagetLayout.findViewById(R.id.t_img);
					TextView smallTitle = mTagetLayout.findViewById(R.id.t_title);
					final LinearLayout descLayout = mTagetLayout.findViewById(R.id.desc_fennera_layout);
					TextView smallDesc = mTagetLayout.findViewById(R.id.t_desc);

					if (root_layout != null)
						root_layout.setBackgroundColor(Color.parseColor("#ffffff"));

					// The title prefers pnm over the site title; the description prefers desc over
					// site_desc1, which is decoded for bacon ads.
					String title = !TextUtils.isEmpty(innObject.optString("pnm")) ? (innObject.optString("pnm")) : siteTitle;

					smallTitle.setText(title);

					String desc = innObject.optString("desc");

					desc = TextUtils.isEmpty(desc) ? (isBacon ? URLDecoder.decode(siteDescription1): siteDescription1) : desc;

					smallDesc.setText(desc);

					// Candidates are in priority order: the first two are the big images, the rest
					// are smaller. The first URL whose text after the last dot is exactly jpg, png
					// or gif wins. An empty URL has lastIndexOf -1, so substring(0) gives "" and
					// is skipped.
					final String[] fullUrl = new String[]{innObject.optString("mimg_720_1230"),
							innObject.optString("mimg_800_1500"),
							innObject.optString("mimg_640_350"),
							innObject.optString("mimg_850_800"),
							innObject.optString("mimg_250_250"),
							innObject.optString("img")
					};

					for(int i=0;i<fullUrl.length; i++) {

						String fileType = fullUrl[i].substring(fullUrl[i].lastIndexOf(".") + 1);

						if (fileType.equals("jpg") ||
								fileType.equals("png") ||
								fileType.equals("gif")
						) {
							// A big image is laid over the whole root in a new ImageView; the
							// listener returns false, so Glide still does its normal failure and
							// success handling.
							if (i < 2) { // Big Image
								if(root_layout != null)
									root_layout.bringToFront();

								if(btnLayout != null)
									btnLayout.bringToFront();

								//Full Image
								ImageView fullImage = new ImageView(mContext);
								fullImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

								root_layout.addView(fullImage);
								final String finalFullUrl = fullUrl[i];
								LogPrint.d("!!!!!!!!!!!!!!"+" fullImage : " + fullImage.getWidth() + ":" + fullImage.getHeight());
								Glide.with(mContext).load(finalFullUrl).fitCenter().dontAnimate().listener(new RequestListener<Drawable>(){

									@Override
									public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
										return false;
									}

									@Override
									public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
										return false;
									}
								}).into(fullImage);

								if (isBacon) {
									// Bacon ads hide the dialog until the blurred image is
									// checked. It is shown again from the image listener through
									// superShow(), which skips the overridden show() and its cache
									// and adapter path.
									super.hide();

									// Loading into the same fullImage target makes Glide drop the
									// earlier request, so bacon ads end up showing the img URL
									// under BaconImageListener.
									Glide.with(mContext).load(innObject.optString("img"))
											.fitCenter().dontAnimate().listener(new BaconImageListener(this, isBacon, siteTitle, siteUrl, fullImage)).into(fullImage);
								}
								break;

							} else {

								// Only the third candidate makes the description layout visible.
								if(i == 2)
									descLayout.setVisibility(View.VISIBLE);

								// The sharp image goes into fullImg and a blurred copy at half
								// opacity into smallImg behind it. If the blur fails, fullImg is
								// widened to the parent and reloaded center-cropped. On success,
								// bacon ads check the sharp bitmap before the dialog is shown
								// again.
								if(smallImg != null) {

									Glide.with(mContext).load(fullUrl[i]).fitCenter().dontAnimate().into(fullImg);
									if (isBacon) {
										// Hides the bacon dialog until the blurred image is ready;
										// the listener below shows it again or dismisses it.
										super.hide();
									}
									smallImg.setAlpha(0.5F);
									final int finalI = i;
									Glide.with(mContext).load(fullUrl[finalI]).transform(new BlurTransformation(mContext, 5)).fitCenter().dontAnimate().listener(new RequestListener<Drawable>() {
										@Override
										public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

											RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) (fullImg.getLayoutParams());
											params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
											fullImg.setLayoutParams(params);

											Glide.with(mContext).load(fullUrl[finalI]).fitCenter().centerCrop().dontAnimate().into(fullImg);

											return false;
										}

										@Override
										public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

											try{

												if (isBacon) {
													if (fullImg.getDrawable() != null) {
														BitmapDrawable opacityDrawable = (BitmapDrawable) fullImg.getDrawable();
														Bitmap opacityBitmap = opacityDrawable.getBitmap();

														// If setPalette returns the value checked here, the
														// ad is reported as "No Image" and dismissed instead
														// of shown.
														if (CommonUtils.setPalette(opacityBitmap) == 16777215) {
															if (mInterstitialAdCallback != null && !isFail) {
																isFail = true;
																mInterstitialAdCallback.onLoadedAdInfo(false, "No Image");
															}

															dismiss();
															return false;
														}
													}

													if(!CommonUtils.isActivityVisible(mContext)) return false;
													// The outer class's super.show() re-shows the dialog
													// hidden above without going through the overridden
													// show().
													InterstitialDialog.super.show();

												}

											    Glide.with(mContext).load(fullUrl[finalI]).fitCenter().centerCrop().dontAnimate().into(fullImg);

											}catch (Exception e){
												e.printStackTrace();
												if (mInterstitialAdCallback != null && !isFail) {
													isFail = true;
													mInterstitialAdCallback.onLoadedAdInfo(false, "No Image");
												}

												dismiss();
											}

											return false;
										}
									}).into(smallImg);

								}
								break;
							}
						}
					}
				} else {
					// Backgrounds 1 and 2 pair with layout2 or layout3 and with the matching click
					// button drawable.
					View.inflate(mContext, resIndex == 1 ? R.layout.interstitial_fennera_ad_layout2 : R.layout.interstitial_fennera_ad_layout3, mTagetLayout);

					final ImageView logoImage1 = mTagetLayout.findViewById(R.id.logo1_img);
					final ImageView logoImage2 = mTagetLayout.findViewById(R.id.logo2_img);
					final ImageView fullImg = mTagetLayout.findViewById(R.id.t_img);
					ImageView btn = mTagetLayout.findViewById(R.id.t_btn);
					TextView title = mTagetLayout.findViewById(R.id.t_title);
					TextView desc = mTagetLayout.findViewById(R.id.t_desc);

					String logo2 = innObject.optString("logo2");
					String schonLogo = innObject.optString("schon_logo");
					final String fullUrl[] = new String[]{innObject.optString("mimg_850_800"), innObject.optString("mimg_250_250"), innObject.optString("img")};

					for(int i=0;i<fullUrl.length; i++) {
						String fileType = fullUrl[i].substring(fullUrl[i].lastIndexOf(".") + 1);
						// Here the file type only has to contain jpg, png or gif. For example,
						// "a.png?v=2" gives "png?v=2" and matches, but "a.jpeg" gives "jpeg",
						// which does not.
						if(fileType.contains("jpg") ||
								fileType.contains("png") ||
								fileType.contains("gif")
						){

							Glide.with(mContext).load(fullUrl[i])
									.fitCenter().centerCrop().dontAnimate().into(fullImg);

							break;
						}
					}

					if(!TextUtils.isEmpty(logo2))
						Glide.with(mContext).load(logo2).into(logoImage1);
					if(!TextUtils.isEmpty(schonLogo))
						Glide.with(mContext).load(schonLogo).into(logoImage2);

					int btnImg = resIndex == 1 ? R.drawable.interstitial_click_2 : R.drawable.interstitial_click_3;

					Glide.with(mContext).load(btnImg).fitCenter().into(btn);
					
					String t = innObject.optString("desc");
					String d = innObject.optString("site_desc1");
					
					// The title falls back from desc to pnm, and the description from site_desc1
					// to site_desc2.
					t = TextUtils.isEmpty(t) ? innObject.optString("pnm"): t;
					d = TextUtils.isEmpty(d) ? innObject.optString("site_desc2"): d;
					
					title.setText(t);
					desc.setText(d);
				}
			} else {
				// 바코 배경 레이아웃 삭제
			    RelativeLayout layout = (RelativeLayout) findViewById(R.id.bacon_bg);

				if (layout != null)
			    layout.setVisibility(View.GONE);

				// Fennera LOGO 표시.
			    ImageView imgLogo = (ImageView) findViewById(R.id.fennera_light);

			    if (imgLogo != null)
			    imgLogo.setVisibility(View.VISIBLE);
			    
			    String img;
				RelativeLayout layout1;
				ImageView imageView;
				ImageView smallImg;
				ImageView bigImg;
				TextView title;
				TextView price;
				TextView title1;
				TextView title2;

				View.inflate(mContext, R.layout.interstitial_sr_layout, mTagetLayout);

				root_layout.setBackgroundColor(Color.parseColor("#eaeaea"));

				imageView = (ImageView)mTagetLayout.findViewById(R.id.t_logo);
				bigImg = (ImageView)mTagetLayout.findViewById(R.id.t_img);
				title = (TextView)mTagetLayout.findViewById(R.id.t_title);
				price = (TextView)mTagetLayout.findViewById(R.id.t_price);
				title1 = (TextView)mTagetLayout.findViewById(R.id.t_title1);
				title2 = (TextView)mTagetLayout.findViewById(R.id.t_title2);
				smallImg = (ImageView)mTagetLayout.findViewById(R.id.blur_img);
				layout1 = (RelativeLayout) mTagetLayout.findViewById(R.id.image_layout);

				//brand layout.
				img = innObject.optString("logo2");
				if(!TextUtils.isEmpty(img))
					Glide.with(mContext).load(img).into(imageView);

				// Price Layout
				img = innObject.optString("pnm");
				String imgPrice = innObject.optString("price");

                // The main title prefers pnm and falls back to site_desc1.
                img = TextUtils.isEmpty(img) ? innObject.optString("site_desc1") : img;
				title1.setText(innObject.optString("site_name"));
				title2.setText(innObject.optString("site_desc"));

			    if(mAdType.equals(Key.INTERSTITIAL_TYPE.FULL.toString()))
                    title.setMaxLines(2);

				title.setText(img);

			    // A replacement code of "02" or "2" turns the price view into a call-to-action
			    // button with cta_text. Otherwise a non-empty price is shown comma-formatted with
			    // the R.string.fennera_won suffix.
			    if (TextUtils.equals(advrtsReplcCode, "02") || TextUtils.equals(advrtsReplcCode, "2")) {
                    ViewGroup.LayoutParams params = price.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height = Utils.convertDpToPx(mContext, 42);
                    price.setLayoutParams(params);
                    price.setGravity(Gravity.CENTER);
                    price.setMinWidth(Utils.convertDpToPx(mContext, 200));
                    price.setTextColor(Color.WHITE);
                    price.setText(ctaText);
                    price.setTextSize(Utils.convertDpToPx(mContext, 6));
                    price.setBackground(mContext.getResources().getDrawable(R.drawable.round_banner_text));

                } else if(!TextUtils.isEmpty(imgPrice) && price != null) {
					imgPrice = CommonUtils.getCommaNumeric(imgPrice) + mContext.getResources().getString(R.string.fennera_won);
					price.setText(imgPrice);
				}

				String imgUrl = innObject.optString("img");

				if (!TextUtils.isEmpty(imgUrl)) {
					String fileType = imgUrl.substring(imgUrl.lastIndexOf(".") + 1);
					if (fileType.contains("jpg") ||
							fileType.contains("png") ||
							fileType.contains("gif")) {

						// Makes the image area square and as wide as the dialog minus its side
						// margins; for example, a 960-pixel dialog with 30-pixel margins gives
						// 900x900.
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout1.getLayoutParams();
						params.width = getWindow().getAttributes().width - params.leftMargin - params.rightMargin;
						params.height = params.width;
						layout1.setLayoutParams(params);

					    if (smallImg != null){

					        String finalImgUrl = imgUrl;
							// The blurred copy fills smallImg, and whether it loads or fails, the
							// sharp image is then loaded center-cropped into bigImg.
							Glide.with(mContext).load(imgUrl).transform(new BlurTransformation(mContext, 5)).dontAnimate().listener(new RequestListener<Drawable>() {
								@Override
								public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, Target<Drawable> target, boolean isFirstResource) {
									Glide.with(mContext).load(finalImgUrl).fitCenter().centerCrop().dontAnimate().into(bigImg);

									return false;
								}

								@Override
								public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
									Glide.with(mContext).load(finalImgUrl).fitCenter().centerCrop().dontAnimate().into(bigImg);

									return false;
								}
							}).into(smallImg);

						} else {
							Glide.with(mContext).load(imgUrl).fitCenter().centerCrop().dontAnimate().into(bigImg);
						}

					} else {

						// An image URL that is not jpg, png or gif ends the ad as "No fill". An
						// empty URL skips this block, so the ad shows without an image.
						if (mInterstitialAdCallback != null) {
							mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
						}

						dismiss();
						return;
					}
				}
			}

			// Frequency is recorded only for click URLs containing adgubun=AT that also have a
			// site code.
			if (drcUrl.contains("adgubun=AT") && !TextUtils.isEmpty(siteCode)) {
				CommonUtils.setApFrequency(mContext, siteCode);

			}

			//자체 노출
			if (!TextUtils.isEmpty(increaseViewKey)) {
				Utils.sendAdImpression(mContext,
						"www.mediacategory.com/servlet/API/ver3.0/JSON/sNo/"
								+ s
								+ "/VIEW"
						, increaseViewKey, target, 1);
			}

			ImageView markLogo = (ImageView) findViewById(R.id.fennera_mark);

			// The mark logo is brought to the front and becomes clickable only when fenneraInfo is
			// non-empty.
			if(markLogo != null) {
                markLogo.bringToFront();
                if (!TextUtils.isEmpty(fenneraInfo)) {
                    markLogo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.getBrowserPackageName(mContext, fenneraInfo, false);
                        }
                    });
                }
            }

			final String finalDrcUrl = drcUrl;

			// The whole root layout is the ad's click target, and every click reports ADCLICK
			// first. For bacon ads, the shortcut icon falls back from site_icon (if it has no
			// ".png") to mimg_250_250, then to img. The install is recorded and the link opened
			// with the true flag. Other ads open the click URL with false.
			root_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				    if (mInterstitialAdCallback != null) {
						mInterstitialAdCallback.onClickEvent(Key.INTERSTITIAL_KEYCODE.ADCLICK);
				    }

					if (isBacon) {
						try {
							String icon = innObject.optString("site_icon");

							if (!icon.contains(".png"))
							icon = innObject.optString("mimg_250_250");

							if (TextUtils.isEmpty(icon))
							icon = innObject.optString("img");

							Utils.makeShortCutAndShow(mContext, siteTitle, icon, drcLink);
							new BaconDB(mContext).insertInstallIcon(siteTitle, siteUrl);

							Utils.getBrowserPackageName(mContext, finalDrcUrl, true);

						} catch(Exception e) {
							e.printStackTrace();
						}
					} else {
						Utils.getBrowserPackageName(mContext, finalDrcUrl, false);
					}
				}
			});

			}catch(Exception e){
			e.printStackTrace();

			if (mInterstitialAdCallback != null && !isFail) {
				isFail = true;
				mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
			}
			
			dismiss();
			// The view tree may be partly built when this runs, so the dialog is dismissed and a
			// GC is requested.
			System.gc();
		}
		
	}

	/**
	 * Needs a non-empty client[0].data and a visible host, then shows the dialog and fills the
	 * small layout's container with a 300x250 RectBannerView given the full ad JSON.
	 */
	private void updateSmallUI(final JSONObject adData) {
		try {
				JSONArray dataArray = adData.getJSONArray("client").getJSONObject(0).getJSONArray("data");

				if(dataArray.length() == 0){
					if (mInterstitialAdCallback != null && !isFail) {
						isFail = true;
						mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
					}
					return;
				}

			boolean isActivityVisible = CommonUtils.isActivityVisible(mContext);

			if(!isActivityVisible){
				return;
			}

			super.show();

			if (mInterstitialAdCallback != null) {
				mInterstitialAdCallback.onOpened();
			}

			setContentView(R.layout.interstitial_fennera_small_layout);

			mTagetLayout = (LinearLayout)findViewById(R.id.container);

			RelativeLayout btnLayout = (RelativeLayout)findViewById(R.id.btn_layout);
			if(btnLayout != null){
				btnLayout.bringToFront();
				btnLayout.setOnClickListener(this);

				if(mAdType.equals(Key.INTERSTITIAL_TYPE.FULL.toString())){
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnLayout.getLayoutParams();
					int margin = Utils.convertDpToPx(mContext, 14);
					params.setMargins(0,margin,margin,0);
					btnLayout.setLayoutParams(params);
				}
			}

			final RectBannerView banner = new RectBannerView(mContext, "BANNER_300x250").setBannerUnitId(mInterstitialSiteCode);

			// The small layout only ever renders non-bacon data.
			final boolean isBacon = false;

			// The banner is added 10 ms after setContentView, through the Handler of the current
			// thread, and only after updateUI, which detaches it from any parent before it draws
			// into the container that setBannerUnitId built.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					banner.updateUI(adData.toString(), isBacon);
					mTagetLayout.addView(banner);

				}
			}, 10);

		} catch (Exception e) {
			e.printStackTrace();
			if (mInterstitialAdCallback != null && !isFail) {
				isFail = true;
				mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
			}
		}
	}

	/**
	 * 바콘 URL 리스트를 한 시간마다 다시 받는다.
	 * 다운로드를 요청했으면 false, 저장된 리스트가 아직 유효하면 true.
	 */
	private boolean getBaconUrlListData() {
		
		long saveTime = SpManager.getLong(mContext, "Key.BACON_LIST_DOWNLOAD_SAVE_TIME");
		long currTime = System.currentTimeMillis();
		
		if(currTime > saveTime + 60 * 60 * 1000){

			Map<String, String> params = null;
			
			FenneraHttpService.get(mContext
					, Url.DOMAIN_PROTOCOL
						+ "www.mediacategory.com/servlet/API/ver2.0"
						+ "/JSON/sNo/"
						+ mBarconSiteCode
						+ "/BACON?type=availableUrlList"
				, params).enqueue(new BaconUrlListCallback(this));
		
			return false;
		}
		
		return true;
	}
	
	/**
	 * Swaps in the WebView layout, enables cookies, and posts a ScriptLoadRunnable to the main
	 * thread with the adapter name, slot and CookieManager. If any step throws, it moves to the
	 * next mediation source, or reports "No fill" and dismisses when none is left.
	 */
	final void UpdateScriptUI(final String adapterName, final String slotNo){
		try {


			setContentView(R.layout.fennera_interstitial_web);
			mTagetLayout = (LinearLayout)findViewById(R.id.t_layout);
			mWebview = (WebView)findViewById(R.id.webview);

			RelativeLayout btnLayout = (RelativeLayout)findViewById(R.id.btn_layout);
			if(btnLayout != null){
				btnLayout.setOnClickListener(this);

				if(mAdType.equals(Key.INTERSTITIAL_TYPE.FULL.toString())){
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnLayout.getLayoutParams();
					int margin = Utils.convertDpToPx(mContext, 14);
					params.setMargins(0,margin,margin,0);
					btnLayout.setLayoutParams(params);
				}
			}

			CookieManager cookie = CookieManager.getInstance();

			cookie.setAcceptCookie(true);

			// Before the first script load of this dialog, the cookie for the ad domain is set to
			// an empty value.
			if(!isCookieInit) cookie.setCookie("https://mediacategory.com", "");
			isCookieInit = true;

			new Handler(Looper.getMainLooper()).post(new ScriptLoadRunnable(this, adapterName, slotNo, cookie));

		}catch(Exception e) {
			e.printStackTrace();
			LogPrint.d("ERROR", "error => " + e.toString());

			boolean isNext = false;
			if (mediationManager != null)
			isNext = mediationManager.next();

			if (!isNext) {

				if (mInterstitialAdCallback != null && !isFail) {
					isFail = true;
					mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
				}

				dismiss();
			}
		}
	}

	/**
	 * Needs a WebView and a slot of at least two underscore-separated parts. For example,
	 * "1234_5678" gives mScriptNo "1234", while "1234" or "" splits into one part and goes down
	 * the next-source or "No fill" path.
	 */
	final void loadSSPScript(WebView webView, String slotNo){

		if(webView == null){

			boolean isNext = false;
			if (mediationManager != null)
			isNext = mediationManager.next();

			if (!isNext) {
				mTagetLayout.removeAllViews();

				if (mInterstitialAdCallback != null && !isFail) {
					isFail = true;
					mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
				}

				dismiss();
			}

			return;
		}

		String[] data = slotNo.split("_");

		if (data.length < 2) {

			boolean isNext = false;
			if (mediationManager != null)
			isNext = mediationManager.next();

			if (!isNext) {

				mTagetLayout.removeAllViews();

				if (mInterstitialAdCallback != null && !isFail) {
					isFail = true;
					mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
				}

				dismiss();
			}
			return;
		}

		mScriptNo = data[0];

		String html = SciptSource.getMobMixerScript(mContext, slotNo, data);

		// Loading with an https base URL lets the HTML script run as if from the ad domain, with
		// the cookies set up in UpdateScriptUI.
		webView.loadDataWithBaseURL("https://mediacategory.com", html, "text/html; charset=utf-8", "UTF-8", null);

		// Success is reported 500 ms later, and only if no failure was reported in the meantime;
		// isSuccess keeps it to one report per load.
		if (mInterstitialAdCallback != null && !isSuccess) {
			isSuccess = true;

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFail) {
						mInterstitialAdCallback.onLoadedAdInfo(true, "");
					}
				}
			},500);

		}
	}

	/**
	 * 모비온 스크립트를 WebView 에 로드한다.
	 */
	final void loadFenneraScript(WebView webView, String slotNo){

		if(webView == null){

			boolean isNext = false;
			if (mediationManager != null)
			isNext = mediationManager.next();

			if (!isNext) {
				mTagetLayout.removeAllViews();

				if (mInterstitialAdCallback != null && !isFail) {
					isFail = true;
					mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
				}

				dismiss();
			}

			return;
		}

		// The Fennera script is always requested at the fixed size "320_480".
		String html = SciptSource.getFenneraScript(mContext, slotNo, "320_480");
		// Unlike the SSP path, the whole slot is kept as the script number and no format check is
		// made.
		mScriptNo = slotNo;
		webView.loadDataWithBaseURL("https://mediacategory.com", html, "text/html; charset=utf-8", "UTF-8", null);
		if (mInterstitialAdCallback != null && !isSuccess) {
			isSuccess = true;

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isFail) {
						mInterstitialAdCallback.onLoadedAdInfo(true, "");
					}
				}
			},500);

		}
	}

	/**
	 * Chainable setter; loadAd() keeps polling until this value is non-empty.
	 */
	public InterstitialDialog setUnitId(String unitId){
		mInterstitialSiteCode = unitId;

		return this;
	}

	/**
	 * Runs init(), which clears any cached ad, so call it before loadAd() and after setType().
	 */
	public InterstitialDialog build(){
		init();
		return this;
	}

	public InterstitialDialog setImageSizeLimit(int size){
		mImageLimit = size;

		return this;
	}
	
	/**
	 * FULL sets isFull, which is never cleared here. SHORTCUT is also saved to preferences, so
	 * later dialogs read it in their constructors. Every type updates mAdType, but the window is
	 * resized only by a later init().
	 */
	public InterstitialDialog setType(Key.INTERSTITIAL_TYPE type){

		if(type == Key.INTERSTITIAL_TYPE.FULL)
			isFull = true;
		else if(type == Key.INTERSTITIAL_TYPE.SHORTCUT)
			SpManager.setString(mContext, "Key.INTERSTITIAL_POPUP_TYPE", type.toString());

		mAdType = type.toString();

		return this;
	}
	
	/**
	 * Retries every second until FenneraSDK.get returns non-null, then empties the cached ad data
	 * and sizes the window from isFull.
	 */
	protected void init(){
		if(FenneraSDK.get(mContext) == null){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					init();
				}
			},1000);

			return;
		}

		SpManager.setString(mContext, "Key.INTERSTITIAL_CACHE_DATA", "");
		setDialogSize(isFull);
	}

	protected void init(boolean flag){

		setDialogSize(flag);
	}
	
	/**
	 * Kids-level accounts always get "No fill". A missing unit id is retried after 300, 600, 900,
	 * 1200, 1500 and 1800 ms, 6300 ms in all. The seventh call sees a count of 6, resets it, and
	 * reports "Empty UnitId". Once the id is set, a cache-mode load starts 10 ms later.
	 */
	public void loadAd() {

		if(SpManager.getBoolean(mContext, "Key.AGE_LEVEL_KIDS")){
			if (mInterstitialAdCallback != null) {
				mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
			}
			return;
		}

		// Clears the once-per-load guards so this load can report again.
		isFail = false;
	    isSuccess = false;

	    if(RetryCount.get() > 5){
	    	RetryCount.getAndSet(0);

	    	if (mInterstitialAdCallback != null && !isFail) {
				mInterstitialAdCallback.onLoadedAdInfo(false, "Empty UnitId");
				isFail = true;
			}


			return;
		}

		if(TextUtils.isEmpty(mInterstitialSiteCode)){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					loadAd();
				}
			}, RetryCount.incrementAndGet() * 300);
		}else{
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					loadAd(true);
				}
			}, 10);

		}

		
	}
	
	/**
	 * With isCache true, a fresh cache only reports success and dismisses, leaving the display to
	 * show(). With it false, the cached JSON is rendered through updateUI and then cleared. A JSON
	 * parse error there is ignored, and the cache is not cleared. With no usable cache, it checks
	 * the network, then fetches using the default parameters plus s.
	 */
	protected void loadAd(boolean isCache){
		
		mIsBacon = false;
		long currTime = System.currentTimeMillis();
		
		long cachingTime = SpManager.getLong(mContext, "Key.INTERSTITIAL_CACHE_DATA_TIME");
		
		// Cache life is 6 * 60 * 1000 = 360,000 ms; data cached at T is kept at T+5 minutes and
		// cleared at T+7.
		if(currTime > cachingTime + 6 * 60 * 1000){
			SpManager.setString(mContext, "Key.INTERSTITIAL_CACHE_DATA", "");
		}

		final String cacheData = SpManager.getString(mContext, "Key.INTERSTITIAL_CACHE_DATA");

		if (!TextUtils.isEmpty(cacheData)) {

		    if(isCache) {
				if (mInterstitialAdCallback != null && !isSuccess) {

					LogPrint.d("Interstitial loadAd onLoadedAdInfo");
                    isSuccess = true;
					mInterstitialAdCallback.onLoadedAdInfo(true, "");
				}
				dismiss();
				return;
            }

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try{
						updateUI(new JSONObject(cacheData), false);
						
						SpManager.setString(mContext, "Key.INTERSTITIAL_CACHE_DATA", "");
					} catch (JSONException e){ }
				}
			});

			return;
		}

		boolean isConnectNetwork = Utils.isConnectNetwork(mContext);

		if (!isConnectNetwork) {
			if (mInterstitialAdCallback != null && !isFail) {
				LogPrint.d("Interstitial loadAd noConnectNetwork");
				mInterstitialAdCallback.onLoadedAdInfo(false, "noConnectNetwork");
				isFail = true;

                dismiss();
            } else{
				dismiss();

				// The cast needs mContext to be an Activity on this path. The hosting Activity is
				// finished when no callback is set or a failure was already reported, and this is
				// not a cache load.
				if(!isCache)
					((Activity) mContext).finish();
			}
			return;
		}

		Map<String, String> params = CommonUtils.getDefaultParams(mContext);
		params.put("s", mInterstitialSiteCode);

		
		// The two false flags and mImageLimit go to the fetch unchanged; AdDataCallback receives
		// the result together with isCache.
		CommonUtils.getFenneraAdData(mContext, mInterstitialSiteCode, params, false, mImageLimit, false, new AdDataCallback(this, isCache));
	
	}

	/**
	 * 바콘 광고를 가져오는 함수
	 */
	public void loadBaconAd(){
		loadBaconAd("");
		
	}

	/**
	 * Reports onClosed only when the dialog was actually showing.
	 */
	public void close(){
		if(isShowing()){
			this.dismiss();
			if (mInterstitialAdCallback != null) {
				mInterstitialAdCallback.onClosed();
			}
		}
	}

	@Override
	public void show(){
	    LogPrint.d("Intersitial show");
        if (mInterstitialAdapter != null && mInterstitialAdapter.isAdLoad()) {
		    new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
                    boolean isShow = mInterstitialAdapter.show();
					if (!isShow) {

						if (mInterstitialAdCallback != null && !isFail) {
						    isFail = true;
                    LogPrint.d("Intersitial onLoadedAdInfo no fill");
                    mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
                }
				}
				}
			}, 10);
			if (mInterstitialAdCallback != null) {
				mInterstitialAdCallback.onOpened();
            }

			return;
        }

		// Whether back or an outside touch can cancel the dialog comes from preferences at each
		// show.
		setCancelable(SpManager.getBoolean(mContext, "Key.INTERSTITIAL_CANCELABLE"));

		final String cacheData = SpManager.getString(mContext, "Key.INTERSTITIAL_CACHE_DATA");

		if (!TextUtils.isEmpty(cacheData)) {

			new Handler(Looper.getMainLooper()).post(new CacheShowRunnable(this, cacheData));
			
		} else {
			LogPrint.d("Intersitial cashData Null");
			if (mInterstitialAdCallback != null && !isFail) {

				LogPrint.d("Interstitial onLoadedAdInfo Empty Ad data.. please load() first");

				isFail = true;

				mInterstitialAdCallback.onLoadedAdInfo(false, "Empty Ad data.. please load() first");
			}
		}
		
	}

	/**
	 * A bacon load counts as loaded even when its checks failed, since mIsBacon is set before
	 * them.
	 */
	public boolean isLoaded() {
		if (mIsBacon)
			return true;

		final String cacheData = SpManager.getString(mContext, "Key.INTERSTITIAL_CACHE_DATA");

		return !TextUtils.isEmpty(cacheData) || (mInterstitialAdapter != null && mInterstitialAdapter.isAdLoad());
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.btn_layout){
			if (mInterstitialAdCallback != null) {
				mInterstitialAdCallback.onClickEvent(Key.INTERSTITIAL_KEYCODE.CLOSE);
				mInterstitialAdCallback.onClosed();
			}

			if(mTagetLayout != null)
				mTagetLayout.removeAllViews();
			if (root_layout != null) {
				root_layout.removeAllViews();
			}
			this.dismiss();

		}
	}
	
	 @Override
	public void onBackPressed() {
		try {
			if(this.isShowing())
				this.dismiss();

				if (mInterstitialAdCallback != null) {
					mInterstitialAdCallback.onClosed();
				}
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	 @Override
     public void onAttachedToWindow() {
	 	super.onAttachedToWindow();
	 }
	 @Override
	 public void onDetachedFromWindow() {

		 super.onDetachedFromWindow();
	 }

	/**
	 * Needed after the constructor without a listener; until then no callbacks are sent.
	 */
	public void setAdListener(iFenneraInterstitialAdCallback listener) {
		mInterstitialAdCallback = listener;
	}

	/**
	 * The dialog's own super.show(), for the helper classes: it skips the overridden show() and its
	 * cache and adapter path.
	 */
	void superShow() {
		super.show();
	}

}
