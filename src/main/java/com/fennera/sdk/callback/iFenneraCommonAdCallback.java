/*
 * A single method reports both outcomes, so callers must check result before using response.
 */
package com.fennera.sdk.callback;

import org.json.JSONObject;

/**
 * Result of an ad data request: the response JSON on success, the reason otherwise.
 */
public interface iFenneraCommonAdCallback {
    void onLoadedFenneraAdData(boolean result, JSONObject response, String failMessage);
}
