/*
 * Wraps an ad script URL in a full-width, zero-margin HTML page. The two public builders differ
 * only in the script URL and the number they give the fail marker.
 */
package com.fennera.sdk;

import android.content.Context;

/**
 * The pages that script ads load into a WebView. A script that fails to load logs
 * "AdapterFailCallback_" + its number to the console, which the WebChromeClients listen for.
 */
public class SciptSource {

    public static String getFenneraScript(Context context, String slotNo, String size) {
        return page(slotNo, Url.DOMAIN_PROTOCOL + "www.mediacategory.com/servlet/script?s=" + slotNo + "&size=" + size);
    }

    /**
     * parts is slotNo split at "_": the script number, then the mixer zone.
     */
    public static String getMobMixerScript(Context context, String slotNo, String[] parts) {
        // parts needs at least two entries; for a slotNo such as "12_3" the marker uses "12" and
        // the zone is "3".
        return page(parts[0], Url.DOMAIN_PROTOCOL + "www.mediacategory.com/servlet/mixer?s=" + parts[0] + "&zone=" + parts[1]);
    }

    /**
     * ScriptLoadRunnable treats the marker as a failure only when scriptNo equals the dialog's
     * mScriptNo.
     */
    private static String page(String scriptNo, String scriptUrl) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>"
                + "<body style=\"margin:0;padding:0\">"
                // Called after a click was handed to the browser, for the ad script's own hook.
                + "<script>function mixerClickFn(){if(window.onMixerClick){window.onMixerClick();}}</script>"
                + "<script src=\"" + scriptUrl + "\" onerror=\"console.log('AdapterFailCallback_" + scriptNo + "')\"></script>"
                + "</body></html>";
    }
}
