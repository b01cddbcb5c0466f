/*
 * Reports a load result with its error message, and each ad tap.
 */
package com.fennera.sdk.callback;

/**
 * Banner listener that a host app sets with RectBannerView.setAdListener.
 */
public interface iFenneraBannerCallback {
    void onLoadedAdInfo(boolean result, String errorMessage);

    void onAdClicked();
}
