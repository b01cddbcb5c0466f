/*
 * Like iFenneraBannerCallback, except that onAdClicked also says which item was tapped; on success
 * the message is empty.
 */
package com.fennera.sdk.callback;

/**
 * Banner listener whose click carries the clicked item's site code and product code.
 */
public interface iFenneraBannerParamCallback {
    void onLoadedAdInfo(boolean result, String errorMessage);

    void onAdClicked(String siteCode, String pcode);
}
