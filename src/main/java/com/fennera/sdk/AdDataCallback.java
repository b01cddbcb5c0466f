/*
 * Handles the outcome of one interstitial ad request for an InterstitialDialog, turning it into a
 * cached payload, an adapter kept for showing, a drawn ad or a failure. All its state lives on the
 * dialog: mediationManager, mInterstitialAdapter, mBarconSiteCode and the isSuccess and isFail
 * flags, plus the cache data and time keys in SpManager. isSuccess and isFail are separate flags,
 * so one dialog reports at most one success and at most one failure, and it can report both. A
 * successful result is handled later on the main thread, so the dialog may have changed state by
 * then.
 */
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
class AdDataCallback implements iFenneraCommonAdCallback {

    /**
     * Fixed per instance, so one callback serves either the preload path or the direct path, never
     * both.
     */
    final boolean isPreload;

    /**
     * Every outcome is written into this dialog, which holds the flags, the manager and the kept
     * adapter that the callbacks below read and set.
     */
    final InterstitialDialog dialog;

    AdDataCallback(InterstitialDialog interstitialDialog, boolean isPreload) {
        this.dialog = interstitialDialog;
        this.isPreload = isPreload;
    }

    /**
     * failMessage is used only when result is false, and response only when it is true.
     */
    @Override
    public void onLoadedFenneraAdData(boolean result, JSONObject response, String failMessage) {
        if (result) {
            // All success handling is posted to the main thread because it touches the dialog and
            // its views.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                // Runs later on the main looper, so the dialog may have been dismissed since the
                // request was made.
                public void run() {
                    if (AdDataCallback.this.isPreload) {
                        // Key.isMediation is read when this task runs, not when the request was
                        // made.
                        if (Key.isMediation) {
                            // With mediation on, MediationManager chooses an adapter from the
                            // response and reports through the callback below.
                            AdDataCallback.this.dialog.mediationManager = new MediationManager(AdDataCallback.this.dialog.mContext, response,
                                    AdDataCallback.this.dialog.mAdType);
                            // Any earlier manager on the dialog is replaced. For built-in entries,
                            // onLoadedAdData runs before LoadMediation returns, because
                            // AdapterObject.load calls it directly.
                            AdDataCallback.this.dialog.mediationManager.LoadMediation(new iFenneraMediationCallback() {

                                // For built-in entries, adData is the whole ad response as text,
                                // so the "client" array read below comes from the same JSON as
                                // response.
                                @Override
                                public void onLoadedAdData(String adData, AdapterObject object) {
                                    // A missing host callback is only logged. Caching and drawing
                                    // below still go ahead; only the reports are skipped.
                                    if (AdDataCallback.this.dialog.mInterstitialAdCallback == null) {
                                        LogPrint.d("Interstitial mInterstitialAdCallback null");
                                    }
                                    // An empty payload or one containing the sample user id is
                                    // treated as no fill. Both fall through to the failure report
                                    // below.
                                    if (!TextUtils.isEmpty(adData) && !adData.contains("userid=sampleuser01")) {
                                        // The try also covers the host's onLoadedAdInfo and
                                        // updateUI, so an exception thrown by either also ends as
                                        // a "No fill" report.
                                        try {
                                            // Written before the adapter name is checked, so Bacon
                                            // and script results are cached too.
                                            SpManager.setString(AdDataCallback.this.dialog.mContext, "Key.INTERSTITIAL_CACHE_DATA", adData);
                                            SpManager.setLong(AdDataCallback.this.dialog.mContext, "Key.INTERSTITIAL_CACHE_DATA_TIME",
                                                    System.currentTimeMillis());
                                            // getName is never null here: MediationManager fills
                                            // it with optString, which gives "" for a missing
                                            // name.
                                            LogPrint.d("Interstitial getFenneraAdData adapter : " + object.getName());
                                            // Bacon ads report success once, guarded by isSuccess,
                                            // and skip the client length check.
                                            if (object.getName().toLowerCase().equals("appbacon")) {
                                                // The site code is set before loadBaconAd runs, so
                                                // it is in place during that call.
                                                AdDataCallback.this.dialog.mBarconSiteCode = object.getUnitId();
                                                // loadBaconAd gets the payload text, not the parsed
                                                // response object.
                                                AdDataCallback.this.dialog.loadBaconAd(adData);
                                                // Success is reported as soon as loadBaconAd
                                                // returns. isFail is a separate flag, so a failure
                                                // reported later for this dialog still gets through.
                                                if (AdDataCallback.this.dialog.mInterstitialAdCallback != null && !AdDataCallback.this.dialog.isSuccess) {
                                                    AdDataCallback.this.dialog.isSuccess = true;
                                                    AdDataCallback.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(true, "");
                                                }
                                                return;
                                            }
                                            // Names are compared lower-cased, so "MBAdapter" also
                                            // takes the script branch.
                                            if (!object.getName().toLowerCase().equals("mbadapter")
                                                    && !object.getName().toLowerCase().equals("mbmixadapter")) {
                                                // The payload is parsed from the string again; a
                                                // payload that is not JSON throws and goes to the
                                                // catch.
                                                JSONObject data = new JSONObject(adData);
                                                // A first "client" entry whose length is 0, or
                                                // missing, since optInt gives 0, means no fill. The
                                                // cache is cleared, failure is reported once, and a
                                                // showing dialog is dismissed. A missing "client"
                                                // array throws, and the catch reports no fill once.
                                                if (data.getJSONArray("client").getJSONObject(0).optInt("length") == 0) {
                                                    LogPrint.d("Interstitial getFenneraAdData nofill");
                                                    // Only the data is cleared; the time key keeps its
                                                    // earlier value. A cleared entry reads back as "",
                                                    // the same as an unset one.
                                                    SpManager.setString(AdDataCallback.this.dialog.mContext, "Key.INTERSTITIAL_CACHE_DATA", "");
                                                    if (AdDataCallback.this.dialog.mInterstitialAdCallback != null && !AdDataCallback.this.dialog.isFail) {
                                                        AdDataCallback.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
                                                        AdDataCallback.this.dialog.isFail = true;
                                                    }
                                                    if (AdDataCallback.this.dialog.isShowing()) {
                                                        AdDataCallback.this.dialog.dismiss();
                                                    }
                                                    return;
                                                }
                                                LogPrint.d("Interstitial getFenneraAdData onLoadedAdInfo");
                                                // Success is reported before the redraw. If updateUI
                                                // then throws, the catch also reports a failure, so
                                                // the host can hear both.
                                                if (AdDataCallback.this.dialog.mInterstitialAdCallback != null && !AdDataCallback.this.dialog.isSuccess) {
                                                    AdDataCallback.this.dialog.isSuccess = true;
                                                    AdDataCallback.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(true, "");
                                                }
                                                // Only a dialog that is already showing is redrawn.
                                                // Otherwise the data stays cached.
                                                if (AdDataCallback.this.dialog.isShowing()) {
                                                    AdDataCallback.this.dialog.updateUI(data, false);
                                                }
                                            } else {
                                                // Script adapters render through the web view shortly after
                                                String unitId = object.getUnitId();
                                                // Handler() binds to the current looper, the main
                                                // one here. It defers the script UI update by 10 ms.
                                                new Handler().postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        // Runs 10 ms later on the main looper, with the
                                                        // entry's name and the unit id read before the
                                                        // delay.
                                                        AdDataCallback.this.dialog.UpdateScriptUI(object.getName(), unitId);
                                                    }
                                                }, 10L);
                                            }
                                        } catch (Exception e) {
                                            // Any JSON error lands here, such as a missing or
                                            // empty client array. Earlier writes, such as the
                                            // cached data, stay in place.
                                            e.printStackTrace();
                                            if (AdDataCallback.this.dialog.mInterstitialAdCallback != null && !AdDataCallback.this.dialog.isFail) {
                                                AdDataCallback.this.dialog.isFail = true;
                                                AdDataCallback.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
                                            }
                                        }
                                        // The data path keeps no adapter object. This also runs
                                        // after an exception in the block above.
                                        AdDataCallback.this.dialog.mInterstitialAdapter = null;
                                        return;
                                    }
                                    // Reached for empty or sample-user payloads. isFail keeps the
                                    // report to once.
                                    if (AdDataCallback.this.dialog.mInterstitialAdCallback != null && !AdDataCallback.this.dialog.isFail) {
                                        // The same once-only failure report as the other paths.
                                        // Unlike onAdFailedToLoad, this path also closes a showing
                                        // dialog.
                                        AdDataCallback.this.dialog.isFail = true;
                                        AdDataCallback.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
                                    }
                                    if (AdDataCallback.this.dialog.isShowing()) {
                                        AdDataCallback.this.dialog.dismiss();
                                    }
                                }

                                // Reported by adapters the host app adds. The cache time key is
                                // left as it was.
                                @Override
                                public void onAdAdapter(AdapterObject object) {
                                    // A native adapter supersedes cached data: the cache is
                                    // cleared and the adapter is kept for showing.
                                    SpManager.setString(AdDataCallback.this.dialog.mContext, "Key.INTERSTITIAL_CACHE_DATA", "");
                                    // Kept on the dialog; the data path in onLoadedAdData later
                                    // sets it back to null.
                                    AdDataCallback.this.dialog.mInterstitialAdapter = object;
                                    if (AdDataCallback.this.dialog.mInterstitialAdCallback != null && !AdDataCallback.this.dialog.isSuccess) {
                                        AdDataCallback.this.dialog.isSuccess = true;
                                        AdDataCallback.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(true, "");
                                    }
                                }

                                @Override
                                public void onAdClosed() {
                                    // Every event callback below is skipped when the host has set
                                    // no callback.
                                    if (AdDataCallback.this.dialog.mInterstitialAdCallback == null) {
                                        return;
                                    }
                                    // Close reports a CLOSE click event before onClosed. Cancel
                                    // only reports onClosed.
                                    AdDataCallback.this.dialog.mInterstitialAdCallback.onClickEvent(Key.INTERSTITIAL_KEYCODE.CLOSE);
                                    AdDataCallback.this.dialog.mInterstitialAdCallback.onClosed();
                                }

                                @Override
                                public void onAdCancel() {
                                    if (AdDataCallback.this.dialog.mInterstitialAdCallback == null) {
                                        return;
                                    }
                                    AdDataCallback.this.dialog.mInterstitialAdCallback.onClosed();
                                }

                                // The manager's or adapter's message is ignored; the host always
                                // gets "No fill". The dialog is not dismissed here.
                                @Override
                                public void onAdFailedToLoad(String failMessage) {
                                    if (AdDataCallback.this.dialog.mInterstitialAdCallback != null && !AdDataCallback.this.dialog.isFail) {
                                        AdDataCallback.this.dialog.isFail = true;
                                        AdDataCallback.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
                                    }
                                }

                                @Override
                                public void onAdImpression() {}

                                @Override
                                public void onAdClicked() {
                                    if (AdDataCallback.this.dialog.mInterstitialAdCallback == null) {
                                        return;
                                    }
                                    // An ad click maps to the ADCLICK event; no close or dismissal
                                    // follows from it here.
                                    AdDataCallback.this.dialog.mInterstitialAdCallback.onClickEvent(Key.INTERSTITIAL_KEYCODE.ADCLICK);
                                }

                                @Override
                                public void onAppFinish() {}
                            });
                        } else if (response.length() == 0) {
                            // Reached when the response is a JSON object with no keys, such as {}.
                            // The dialog stays as it is.
                            LogPrint.d("Interstitial getFenneraAdData1 nofill");
                            if (AdDataCallback.this.dialog.mInterstitialAdCallback != null && !AdDataCallback.this.dialog.isFail) {
                                AdDataCallback.this.dialog.isFail = true;
                                AdDataCallback.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
                            }
                        } else {
                            // Without mediation the raw response is cached with its time. The
                            // adapter is cleared so showing uses the cached data.
                            SpManager.setString(AdDataCallback.this.dialog.mContext, "Key.INTERSTITIAL_CACHE_DATA",
                                    response.toString());
                            SpManager.setLong(AdDataCallback.this.dialog.mContext, "Key.INTERSTITIAL_CACHE_DATA_TIME",
                                    System.currentTimeMillis());
                            AdDataCallback.this.dialog.mInterstitialAdapter = null;
                            LogPrint.d("Interstitial getFenneraAdData1 onLoadedAdInfo");
                            // isSuccess is not reset here, so a second preload on this dialog does
                            // not report success again.
                            if (AdDataCallback.this.dialog.mInterstitialAdCallback != null && !AdDataCallback.this.dialog.isSuccess) {
                                AdDataCallback.this.dialog.isSuccess = true;
                                AdDataCallback.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(true, "");
                            }
                        }
                    } else {
                        // When not preloading, the payload is rendered now and the cache is
                        // cleared instead of filled.
                        AdDataCallback.this.dialog.updateUI(response, false);
                        // Cleared after updateUI. On this path updateUI runs whether or not the
                        // dialog is showing, unlike the preload branch.
                        SpManager.setString(AdDataCallback.this.dialog.mContext, "Key.INTERSTITIAL_CACHE_DATA", "");
                    }
                }
            });
            // Keeps the failure code below from running for a successful result, which only the
            // posted task handles.
            return;
        }
        // On failure the failMessage is passed through as is, not "No fill". The dialog is
        // dismissed even if a failure was already reported.
        if (this.dialog.mInterstitialAdCallback != null && !this.dialog.isFail) {
            this.dialog.isFail = true;
            this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, failMessage);
        }
        this.dialog.dismiss();
    }
}
