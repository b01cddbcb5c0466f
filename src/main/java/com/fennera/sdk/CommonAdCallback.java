/*
 * Receives the ad-data result for a RectBannerView and turns it into a shown ad or a failure
 * report. A success is handled on the main thread. With Key.isMediation set, a MediationManager is
 * built from the JSON, and its callbacks choose a load path per adapter or add a view the adapter
 * supplies; otherwise the JSON text goes to updateUI. A failure sends the message to both listener
 * fields and then clears them, so later results reach no listener until they are set again.
 */
package com.fennera.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.fennera.manager.AdapterObject;
import com.fennera.manager.LogPrint;
import com.fennera.manager.MediationManager;
import com.fennera.sdk.callback.iFenneraCommonAdCallback;
import com.fennera.sdk.callback.iFenneraMediationCallback;

import org.json.JSONObject;

class CommonAdCallback implements iFenneraCommonAdCallback {
    final RectBannerView bannerView;

    CommonAdCallback(RectBannerView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void onLoadedFenneraAdData(boolean result, final JSONObject response, final String failMessage) {
        // Success work is posted to the main looper because it creates and changes views.
        if (result) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    if (Key.isMediation) {
                        // adView_count is reset only when a refresh interval greater than 0 is
                        // set.
                        if (bannerView.mInterval > 0) {
                            bannerView.adView_count = 0;
                        }
                        // A new MediationManager replaces any earlier one on each successful
                        // mediated response. BannerScriptLoader calls its next() to move on to the
                        // following adapter.
                        bannerView.mediationManager = new MediationManager(bannerView.mContext, response, bannerView.mBannerType);
                        bannerView.mediationManager.LoadMediation(new iFenneraMediationCallback() {
                            @Override
                            public void onLoadedAdData(String adData, AdapterObject adapterObject) {
                                LogPrint.d("onLoadedAdData : " + adapterObject.getName() + " : " + adData);

                                try {
                                    if (bannerView.mMainLayout != null)
                                        bannerView.mMainLayout.removeAllViews();

                                    // isParantRemove is set to true before the banner is removed
                                    // from its parent; this path does not reset it.
                                    if (bannerView.getParent() != null) {
                                        bannerView.isParantRemove = true;
                                        ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                                    }

                                    // Names are compared in lower case: "appbacon" takes the Bacon
                                    // path, "mbadapter" or "mbmixadapter" the script path,
                                    // anything else loadFenneraAd.
                                    boolean isBaconAd = adapterObject.getName().toLowerCase().equals("appbacon") ? true : false;
                                    if (isBaconAd) {
                                        // The adapter's unit id becomes the Bacon site code before
                                        // loadBaconAd runs.
                                        bannerView.mBarconSiteCode = adapterObject.getUnitId();
                                        bannerView.loadBaconAd(adData);
                                    } else {
                                        if (adapterObject.getName().toLowerCase().equals("mbadapter") || adapterObject.getName().toLowerCase().equals("mbmixadapter")) {
                                            // UpdateScriptUI runs 10 ms later on the main looper
                                            // with the adapter name in its original case and the
                                            // unit id captured here.
                                            final String unitID = adapterObject.getUnitId();
                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    bannerView.UpdateScriptUI(adapterObject.getName(), unitID);
                                                }
                                            }, 10);
                                        } else {
                                            bannerView.loadFenneraAd(adData);
                                        }
                                    }

                                    //애드뷰 초기화
                                    bannerView.mMediationAdView = null;

                                } catch (Exception e) {
                                    // Any exception from the paths above is reported with its
                                    // localized message, which may be null.
                                    e.printStackTrace();
                                    if (bannerView.mIBannerAdCallback != null) {
                                        bannerView.mIBannerAdCallback.onLoadedAdInfo(false, e.getLocalizedMessage());
                                    }
                                    if (bannerView.mIBannerAdParamCallback != null) {
                                        bannerView.mIBannerAdParamCallback.onLoadedAdInfo(false, e.getLocalizedMessage());
                                    }
                                }
                            }

                            @Override
                            public void onAdAdapter(AdapterObject adapterObject) {
                                // Stored first. A null view, or no container to hold it, counts as an
                                // adapter failure and is reported with the adapter's package name.
                                bannerView.mMediationAdView = adapterObject.getAdView();
                                // Both the adapter view and the container must be present;
                                // otherwise the else branch reports a load error.
                                if (bannerView.mMediationAdView != null && bannerView.mMainLayout != null) {
                                    LogPrint.d("onAdAdapter " + adapterObject.getAdapterPackageName() + " getView Not NULL!!!! ");

                                    if (bannerView.mMainLayout != null) {
                                        bannerView.mMainLayout.removeAllViews();
                                    }

                                    if (bannerView.getParent() != null) {
                                        bannerView.isParantRemove = true;
                                        ((ViewGroup) bannerView.getParent()).removeView(bannerView);
                                    }
                                    // The adapter view is cast to View, so a non-View object from
                                    // getAdView throws ClassCastException here.
                                    bannerView.mMainLayout.addView((View) bannerView.mMediationAdView);

                                    if (bannerView.mIBannerAdCallback != null)
                                        bannerView.mIBannerAdCallback.onLoadedAdInfo(true, "");
                                    if (bannerView.mIBannerAdParamCallback != null)
                                        bannerView.mIBannerAdParamCallback.onLoadedAdInfo(true, "");
                                    // Unlike onLoadedAdData, this success path resets
                                    // isParantRemove to false after the listeners are told.
                                    bannerView.isParantRemove = false;
                                } else {
                                    if (bannerView.mIBannerAdCallback != null) {
                                        bannerView.mIBannerAdCallback.onLoadedAdInfo(false, "ERROR " + adapterObject.getAdapterPackageName() + " load");
                                    }
                                    if (bannerView.mIBannerAdParamCallback != null) {
                                        bannerView.mIBannerAdParamCallback.onLoadedAdInfo(false, "ERROR " + adapterObject.getAdapterPackageName() + " load");
                                    }
                                }
                            }

                            @Override
                            public void onAdClosed() {
                            }

                            @Override
                            public void onAdCancel() {

                            }

                            @Override
                            public void onAdFailedToLoad(String failMessage) {
                                // After the final "No fill", each listener is cleared, so no later
                                // result from this banner reaches it.
                                if (bannerView.mIBannerAdCallback != null) {
                                    bannerView.mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
                                    bannerView.mIBannerAdCallback = null;
                                }
                                if (bannerView.mIBannerAdParamCallback != null) {
                                    bannerView.mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
                                    bannerView.mIBannerAdParamCallback = null;
                                }
                            }

                            @Override
                            public void onAdImpression() {
                            }

                            @Override
                            public void onAdClicked() {
                                if (bannerView.mIBannerAdCallback != null) {
                                    bannerView.mIBannerAdCallback.onAdClicked();
                                }
                                if (bannerView.mIBannerAdParamCallback != null) {
                                    bannerView.mIBannerAdParamCallback.onAdClicked("", "");
                                }
                            }

                            @Override
                            public void onAppFinish() {

                            }
                        });
                    } else {
                        // Without mediation the JSON text goes to updateUI. An empty object is
                        // reported only to mIBannerAdCallback.
                        if (response.length() == 0) {
                            if (bannerView.mIBannerAdCallback != null)
                                bannerView.mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
                        } else {
                            // The whole JSON object is passed as text, with false as updateUI's
                            // second argument.
                            bannerView.updateUI(response.toString(), false);
                        }
                    }
                }
            });

        } else {
            // The lock is this callback object, so concurrent failure calls on it report and clear
            // the listeners one at a time; the main-thread success paths do not take it.
            synchronized (this) {
                if (bannerView.mIBannerAdCallback != null)
                    bannerView.mIBannerAdCallback.onLoadedAdInfo(false, failMessage);

                if (bannerView.mIBannerAdParamCallback != null)
                    bannerView.mIBannerAdParamCallback.onLoadedAdInfo(false, failMessage);

                // Both fields are cleared, even when the failure message was delivered to neither
                // of them.
                bannerView.mIBannerAdCallback = null;
                bannerView.mIBannerAdParamCallback = null;
            }
        }
    }
}
