/*
 * Receives the HTTP result of the Bacon URL list request made for an InterstitialDialog. Network
 * errors, unsuccessful or bodiless responses, and exceptions while reading or storing the body all
 * end in the same "No fill" report. That report is guarded by dialog.isFail, so the listener hears
 * it at most once across every failure path that shares the flag. A non-empty body is stored under
 * Key.BACON_URL_LIST_DATA, the key that CommonUtils.getBaconData parses, and then
 * LoadBaconAdRunnable asks the dialog to load its Bacon ad.
 */
package com.fennera.sdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import com.fennera.manager.LogPrint;
import com.fennera.manager.SpManager;

import java.io.IOException;

/**
 * Handles the response of the bacon URL list request. On success the body is cached in SpManager
 * together with its save time. The follow-up runnable is posted to the main looper, so it runs on
 * the main thread whichever thread delivers the response.
 */
class BaconUrlListCallback implements Callback {

    /**
     * The dialog whose context, listener and isFail flag every branch reads and writes.
     */
    final InterstitialDialog dialog;

    BaconUrlListCallback(InterstitialDialog interstitialDialog) {
        this.dialog = interstitialDialog;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // OkHttp calls this on its own dispatcher thread for transport errors such as a timeout,
        // so this report also arrives off the main thread.
        LogPrint.d("API_FENNERA_BACON_URL_LIST ERROR", "error => " + e.toString());
        if (this.dialog.mInterstitialAdCallback == null || this.dialog.isFail) {
            return;
        }
        this.dialog.isFail = true;
        this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            LogPrint.d("API_FENNERA_BACON_URL_LIST ERROR", "error => " + response.message());
            response.close();
            // isFail keeps the "No fill" report to at most once per dialog. With no callback set,
            // nothing is reported.
            if (this.dialog.mInterstitialAdCallback == null || this.dialog.isFail) {
                return;
            }
            this.dialog.isFail = true;
            this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
            return;
        }
        try {
            LogPrint.d("call API_FENNERA_BACON_URL_LIST");
            // string() reads the whole body into memory; an IOException here falls to the catch
            // below and is reported like any other failure.
            String baconUrlListData = response.body().string();
            // An empty body is not cached, the runnable is not posted, and no failure is reported.
            if (!TextUtils.isEmpty(baconUrlListData)) {
                // The list and its save time are written before the post, so the stored data is
                // already in place when the runnable runs.
                SpManager.setString(this.dialog.mContext, "Key.BACON_URL_LIST_DATA", baconUrlListData);
                SpManager.setLong(this.dialog.mContext, "Key.BACON_LIST_DOWNLOAD_SAVE_TIME", System.currentTimeMillis());
                new Handler(Looper.getMainLooper()).post(new LoadBaconAdRunnable(this));
            }
        } catch (Exception e) {
            LogPrint.d("API_FENNERA_BACON_URL_LIST ERROR", "error => " + e.toString());
            if (this.dialog.mInterstitialAdCallback == null || this.dialog.isFail) {
                return;
            }
            this.dialog.isFail = true;
            this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
        }
    }

    /**
     * Posted once the Bacon URL list is cached: loads the dialog's Bacon ad
     * from it on the main thread.
     */
    static class LoadBaconAdRunnable implements Runnable {
        final BaconUrlListCallback callback;

        LoadBaconAdRunnable(BaconUrlListCallback callback) {
            this.callback = callback;
        }

        public void run() {
            this.callback.dialog.loadBaconAd();
        }
    }
}
