/*
 * One listener for a whole mediation run: either load path, then impression, click, close or
 * cancel, failure with a message, and onAppFinish.
 */
package com.fennera.sdk.callback;

import com.fennera.manager.AdapterObject;

/**
 * Events of a mediation run. A built-in entry arrives in onLoadedAdData with the response JSON, a
 * network adapter in onAdAdapter once it has an ad.
 */
public interface iFenneraMediationCallback {
    void onLoadedAdData(String response, AdapterObject adapterObject);

    void onAdAdapter(AdapterObject adapterObject);

    void onAdClosed();

    void onAdCancel();

    void onAdFailedToLoad(String failMessage);

    void onAdImpression();

    void onAdClicked();

    void onAppFinish();
}
