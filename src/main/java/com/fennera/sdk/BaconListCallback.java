/*
 * OkHttp callback for the request that fetches the Bacon URL list for a RectBannerView. A failed
 * call, a non-success status or a missing body reports "No fill" to whichever of the banner's two
 * listener fields is set. A non-empty body is cached in SpManager with its save time, and then
 * loadBaconAd is posted to the main thread, because OkHttp runs Callback methods on its own worker
 * threads.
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

class BaconListCallback implements Callback {
    /**
     * Banner whose context and listener fields this callback reads; it is set once in the
     * constructor.
     */
    final RectBannerView bannerView;

    BaconListCallback(RectBannerView bannerView) {
        this.bannerView = bannerView;
    }


    @Override
    public void onFailure(Call call, IOException e) {
        // Failure here means no HTTP response arrived at all; each non-null listener hears the
        // same "No fill" result.
        LogPrint.d("API_FENNERA_BACON_URL_LIST ERROR", "error => " + e.toString());
        if (bannerView.mIBannerAdCallback != null) {
            bannerView.mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
        }
        if (bannerView.mIBannerAdParamCallback != null) {
            bannerView.mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
        }
    }

    @Override
    public void onResponse(Call call, Response response) {

        // Any one of the three conditions ends the load. The response is closed here because its
        // body is never read on this path.
        if (response == null || !response.isSuccessful() || response.body() == null) {
            LogPrint.d("API_FENNERA_BACON_URL_LIST ERROR", "error => " + response.message());
            response.close();
            if (bannerView.mIBannerAdCallback != null) {
                bannerView.mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
            }
            if (bannerView.mIBannerAdParamCallback != null) {
                bannerView.mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
            }
            return;
        }

        try {
            LogPrint.d("call API_FENNERA_BACON_URL_LIST");

            // string() reads the whole body and closes it, so it can run only once per response.
            String baconUrlListdata = response.body().string();
            // An empty body stores nothing and calls no listener, so the load ends without any
            // result being reported.
            if (!TextUtils.isEmpty(baconUrlListdata)) {

                SpManager.setString(bannerView.mContext, "Key.BACON_URL_LIST_DATA", baconUrlListdata);
                // The save time is written after the list, in milliseconds since the epoch.
                SpManager.setLong(bannerView.mContext, "Key.BACON_LIST_DOWNLOAD_SAVE_TIME", System.currentTimeMillis());

                //메인 스레드에서 Bacon 광고 로드
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        bannerView.loadBaconAd();
                    }
                });
            }
        } catch (Exception e) {
            // A read failure in string() or a failure while storing lands here and is reported as
            // "No fill", like the other failures.
            LogPrint.d("API_FENNERA_BACON_URL_LIST ERROR", "error => " + e.toString());

            if (bannerView.mIBannerAdCallback != null) {
                bannerView.mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
            }
            if (bannerView.mIBannerAdParamCallback != null) {
                bannerView.mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
            }
        }
    }
}
