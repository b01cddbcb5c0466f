/*
 * Reports load, open and close; the close button arrives as click CLOSE, followed by onClosed.
 */
package com.fennera.sdk.callback;

import com.fennera.sdk.Key;

/**
 * Interstitial listener that a host app hands to InterstitialDialog.
 */
public interface iFenneraInterstitialAdCallback {
    void onLoadedAdInfo(boolean result, String errorMessage);

    void onOpened();

    void onClosed();

    void onClickEvent(Key.INTERSTITIAL_KEYCODE keyCode);
}
