package com.fennera.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fennera.manager.AdapterObject;
import com.fennera.manager.LogPrint;
import com.fennera.manager.MediationManager;
import com.fennera.manager.SpManager;
import com.fennera.sdk.callback.iFenneraCommonAdCallback;
import com.fennera.sdk.callback.iFenneraMediationCallback;

import org.json.JSONObject;

/**
 * Receives interstitial ad data. isPreload decides the path. When preloading, the data is cached,
 * or handed to MediationManager when mediation is on. Otherwise it is rendered straight into the
 * dialog.
 */
class InterstitialDialog$n implements iFenneraCommonAdCallback {

    final boolean isPreload;

    final InterstitialDialog dialog;

    InterstitialDialog$n(InterstitialDialog interstitialDialog, boolean z) {
        this.dialog = interstitialDialog;
        this.isPreload = z;
    }

    @Override // com.fennera.sdk.callback.iFenneraCommonAdCallback
    public void onLoadedFenneraAdData(boolean z, JSONObject jSONObject, String str) {
        if (z) {
            // All success handling is posted to the main thread because it touches the dialog and
            // its views.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                public void run() {
                    if (InterstitialDialog$n.this.isPreload) {
                        if (Key.isMediation) {
                            // With mediation on, MediationManager chooses an adapter from the
                            // response and reports through the callback below.
                            InterstitialDialog$n.this.dialog.mediationManager = new MediationManager(InterstitialDialog$n.this.dialog.mContext, jSONObject,
                                    InterstitialDialog$n.this.dialog.mAdType);
                            InterstitialDialog$n.this.dialog.mediationManager.LoadMediation(new iFenneraMediationCallback() {

                                @Override
                                public void onLoadedAdData(String s, AdapterObject object) {
                                    if (InterstitialDialog$n.this.dialog.mInterstitialAdCallback == null) {
                                        LogPrint.d("Interstitial mInterstitialAdCallback null");
                                    }
                                    // An empty payload or one containing the sample user id is
                                    // treated as no fill. Both fall through to the failure report
                                    // below.
                                    if (!TextUtils.isEmpty(s) && !s.contains("userid=sampleuser01")) {
                                        try {
                                            SpManager.setString(InterstitialDialog$n.this.dialog.mContext, "Key.INTERSTITIAL_CACHE_DATA", s);
                                            SpManager.setLong(InterstitialDialog$n.this.dialog.mContext, "Key.INTERSTITIAL_CACHE_DATA_TIME",
                                                    System.currentTimeMillis());
                                            LogPrint.d("Interstitial getFenneraAdData adapter : " + object.getName());
                                            // Bacon ads report success once, guarded by isSuccess,
                                            // and skip the client length check.
                                            if (object.getName().toLowerCase().equals("appbacon")) {
                                                InterstitialDialog$n.this.dialog.mBarconSiteCode = object.getUnitId();
                                                InterstitialDialog$n.this.dialog.loadBaconAd(s);
                                                if (InterstitialDialog$n.this.dialog.mInterstitialAdCallback != null && !InterstitialDialog$n.this.dialog.isSuccess) {
                                                    InterstitialDialog$n.this.dialog.isSuccess = true;
                                                    InterstitialDialog$n.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(true, "");
                                                }
                                                return;
                                            }
                                            if (!object.getName().toLowerCase().equals("mbadapter")
                                                    && !object.getName().toLowerCase().equals("mbmixadapter")) {
                                                JSONObject data = new JSONObject(s);
                                                // A first "client" entry whose length is 0, or
                                                // missing, since optInt gives 0, means no fill. The
                                                // cache is cleared, failure is reported once, and a
                                                // showing dialog is dismissed. A missing "client"
                                                // array throws, and the catch reports no fill once.
                                                if (data.getJSONArray("client").getJSONObject(0).optInt("length") == 0) {
                                                    LogPrint.d("Interstitial getFenneraAdData nofill");
                                                    SpManager.setString(InterstitialDialog$n.this.dialog.mContext, "Key.INTERSTITIAL_CACHE_DATA", "");
                                                    if (InterstitialDialog$n.this.dialog.mInterstitialAdCallback != null && !InterstitialDialog$n.this.dialog.isFail) {
                                                        InterstitialDialog$n.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
                                                        InterstitialDialog$n.this.dialog.isFail = true;
                                                    }
                                                    if (InterstitialDialog$n.this.dialog.isShowing()) {
                                                        InterstitialDialog$n.this.dialog.dismiss();
                                                    }
                                                    return;
                                                }
                                                LogPrint.d("Interstitial getFenneraAdData onLoadedAdInfo");
                                                if (InterstitialDialog$n.this.dialog.mInterstitialAdCallback != null && !InterstitialDialog$n.this.dialog.isSuccess) {
                                                    InterstitialDialog$n.this.dialog.isSuccess = true;
                                                    InterstitialDialog$n.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(true, "");
                                                }
                                                // Only a dialog that is already showing is redrawn.
                                                // Otherwise the data stays cached.
                                                if (InterstitialDialog$n.this.dialog.isShowing()) {
                                                    InterstitialDialog$n.this.dialog.updateUI(data, false);
                                                }
                                            } else {
                                                // Script adapters render through the web view shortly after
                                                String unitId = object.getUnitId();
                                                // Handler() binds to the current looper, the main
                                                // one here. It defers the script UI update by 10 ms.
                                                new Handler().postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        InterstitialDialog$n.this.dialog.UpdateScriptUI(object.getName(), unitId);
                                                    }
                                                }, 10L);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            if (InterstitialDialog$n.this.dialog.mInterstitialAdCallback != null && !InterstitialDialog$n.this.dialog.isFail) {
                                                InterstitialDialog$n.this.dialog.isFail = true;
                                                InterstitialDialog$n.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
                                            }
                                        }
                                        // The data path keeps no adapter object. This also runs
                                        // after an exception in the block above.
                                        InterstitialDialog$n.this.dialog.mInterstitialAdapter = null;
                                        return;
                                    }
                                    // Reached for empty or sample-user payloads. isFail keeps the
                                    // report to once.
                                    if (InterstitialDialog$n.this.dialog.mInterstitialAdCallback != null && !InterstitialDialog$n.this.dialog.isFail) {
                                        InterstitialDialog$n.this.dialog.isFail = true;
                                        InterstitialDialog$n.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
                                    }
                                    if (InterstitialDialog$n.this.dialog.isShowing()) {
                                        InterstitialDialog$n.this.dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onAdAdapter(AdapterObject object) {
                                    // A native adapter supersedes cached data: the cache is
                                    // cleared and the adapter is kept for showing.
                                    SpManager.setString(InterstitialDialog$n.this.dialog.mContext, "Key.INTERSTITIAL_CACHE_DATA", "");
                                    InterstitialDialog$n.this.dialog.mInterstitialAdapter = object;
                                    if (InterstitialDialog$n.this.dialog.mInterstitialAdCallback != null && !InterstitialDialog$n.this.dialog.isSuccess) {
                                        InterstitialDialog$n.this.dialog.isSuccess = true;
                                        InterstitialDialog$n.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(true, "");
                                    }
                                }

                                @Override
                                public void onAdClosed() {
                                    if (InterstitialDialog$n.this.dialog.mInterstitialAdCallback == null) {
                                        return;
                                    }
                                    // Close reports a CLOSE click event before onClosed. Cancel
                                    // only reports onClosed.
                                    InterstitialDialog$n.this.dialog.mInterstitialAdCallback.onClickEvent(Key.INTERSTITIAL_KEYCODE.CLOSE);
                                    InterstitialDialog$n.this.dialog.mInterstitialAdCallback.onClosed();
                                }

                                @Override
                                public void onAdCancel() {
                                    if (InterstitialDialog$n.this.dialog.mInterstitialAdCallback == null) {
                                        return;
                                    }
                                    InterstitialDialog$n.this.dialog.mInterstitialAdCallback.onClosed();
                                }

                                @Override
                                public void onAdFailedToLoad(String s) {
                                    if (InterstitialDialog$n.this.dialog.mInterstitialAdCallback != null && !InterstitialDialog$n.this.dialog.isFail) {
                                        InterstitialDialog$n.this.dialog.isFail = true;
                                        InterstitialDialog$n.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
                                    }
                                }

                                @Override
                                public void onAdImpression() {}

                                @Override
                                public void onAdClicked() {
                                    if (InterstitialDialog$n.this.dialog.mInterstitialAdCallback == null) {
                                        return;
                                    }
                                    InterstitialDialog$n.this.dialog.mInterstitialAdCallback.onClickEvent(Key.INTERSTITIAL_KEYCODE.ADCLICK);
                                }

                                @Override
                                public void onAppFinish() {}
                            });
                        } else if (jSONObject.length() == 0) {
                            LogPrint.d("Interstitial getFenneraAdData1 nofill");
                            if (InterstitialDialog$n.this.dialog.mInterstitialAdCallback != null && !InterstitialDialog$n.this.dialog.isFail) {
                                InterstitialDialog$n.this.dialog.isFail = true;
                                InterstitialDialog$n.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
                            }
                        } else {
                            // Without mediation the raw response is cached with its time. The
                            // adapter is cleared so showing uses the cached data.
                            SpManager.setString(InterstitialDialog$n.this.dialog.mContext, "Key.INTERSTITIAL_CACHE_DATA",
                                    jSONObject.toString());
                            SpManager.setLong(InterstitialDialog$n.this.dialog.mContext, "Key.INTERSTITIAL_CACHE_DATA_TIME",
                                    System.currentTimeMillis());
                            InterstitialDialog$n.this.dialog.mInterstitialAdapter = null;
                            LogPrint.d("Interstitial getFenneraAdData1 onLoadedAdInfo");
                            if (InterstitialDialog$n.this.dialog.mInterstitialAdCallback != null && !InterstitialDialog$n.this.dialog.isSuccess) {
                                InterstitialDialog$n.this.dialog.isSuccess = true;
                                InterstitialDialog$n.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(true, "");
                            }
                        }
                    } else {
                        // When not preloading, the payload is rendered now and the cache is
                        // cleared instead of filled.
                        InterstitialDialog$n.this.dialog.updateUI(jSONObject, false);
                        SpManager.setString(InterstitialDialog$n.this.dialog.mContext, "Key.INTERSTITIAL_CACHE_DATA", "");
                    }
                }
            });
            return;
        }
        // On failure the message str is passed through as is, not "No fill". The dialog is
        // dismissed even if a failure was already reported.
        if (this.dialog.mInterstitialAdCallback != null && !this.dialog.isFail) {
            this.dialog.isFail = true;
            this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, str);
        }
        this.dialog.dismiss();
    }
}
