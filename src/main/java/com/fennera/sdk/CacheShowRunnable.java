/*
 * Displays a cached interstitial for an InterstitialDialog, choosing the path by the mediation
 * manager's current name. The mbadapter and mbmixadapter adapters show the dialog through
 * superShow and schedule WebviewRunnable. The appbacon name parses the JSON into updateUI with
 * true, and every other name, or no manager, parses it into updateUI with false. Only the parsing
 * paths can raise JSONException, which becomes a one-time "No fill" through the shared
 * dialog.isFail flag.
 */
package com.fennera.sdk;

import android.os.Handler;
import android.text.TextUtils;

import com.fennera.manager.LogPrint;
import com.fennera.manager.SpManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cached interstitial data is cleared before any branch, so it stays cleared even when the JSON
 * fails to parse; no UI update runs then, and no fill is reported once.
 */
class CacheShowRunnable implements Runnable {
    /**
     * The cached interstitial JSON; the adapter branch never parses it, so malformed text fails
     * only the updateUI branches.
     */
    final String jsonString;
    final InterstitialDialog dialog;

    CacheShowRunnable(InterstitialDialog dialog, String jsonString) {
        this.dialog = dialog;
        this.jsonString = jsonString;
    }

    public void run() {
        try {
            SpManager.setString(this.dialog.mContext, "Key.INTERSTITIAL_CACHE_DATA", "");
            if(this.dialog.mediationManager != null) {
                String mediationName = this.dialog.mediationManager.getCurMediationName();
                // TextUtils.equals accepts null, so a null mediation name falls through to the
                // default updateUI call.
                if((TextUtils.equals(mediationName, "mbadapter"))||(TextUtils.equals(mediationName, "mbmixadapter"))) {
                    LogPrint.d("mbadapter call");
                    // Both the show and the delayed reset are skipped for a finishing or destroyed
                    // Activity, or for a non-Activity context. new Handler() binds to the calling
                    // thread's looper, so run must execute on a looper thread such as the main
                    // one.
                    if(CommonUtils.isActivityVisible(this.dialog.mContext)) {
                        this.dialog.superShow();
                        // Reset the page background once the content has had time to load
                        new Handler().postDelayed(new WebviewRunnable(this), 2500);
                    }

                    // Adapter mediations return here without updateUI, whether or not the activity
                    // was visible.
                    return;
                }

                if(TextUtils.equals(mediationName, "appbacon")) {
                    LogPrint.d("appbacon call");
                    this.dialog.updateUI(new JSONObject(this.jsonString), true);
                    return;
                }

                LogPrint.d("mediationManager not null call");
            }
            else {
                LogPrint.d("mediationManager null call");
            }

            this.dialog.updateUI(new JSONObject(this.jsonString), false);
        }
        catch(JSONException e) {
            if (this.dialog.mInterstitialAdCallback != null && !this.dialog.isFail) {
                this.dialog.isFail = true;
                this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
            }
        }
    }

    /**
     * Holds the posting runnable only to reach its dialog when the delay ends.
     */
    static class WebviewRunnable implements Runnable {
        final CacheShowRunnable updateRunnable;

        WebviewRunnable(CacheShowRunnable updateRunnable) {
            this.updateRunnable = updateRunnable;
        }

        /**
         * Runs 2500 ms after being posted, so the webview may be gone by then; both checks must pass
         * first.
         */
        public void run() {
            if((this.updateRunnable.dialog.mWebview != null)&&(this.updateRunnable.dialog.isShowing())) {
                // setFocusable lets the view take focus; the injected script then sets the page
                // body's background to white without reloading.
                this.updateRunnable.dialog.mWebview.setFocusable(true);
                this.updateRunnable.dialog.mWebview.loadUrl("javascript:(function() { document.body.style.background=\'#fff\'; })();", null);
            }
        }
    }
}
