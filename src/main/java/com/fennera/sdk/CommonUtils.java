/*
 * Shared helpers for the ad SDK: building and sending the ad data request, picking a Bacon entry
 * from the stored list, extracting a main colour from a bitmap, checking an Activity's state, and
 * small string helpers. State passes between them only through SpManager. setApFrequency writes
 * the per site code counts that getDefaultParams later sends as apFreq, and getBaconData reads the
 * list that BaconUrlListCallback stores.
 */
package com.fennera.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import com.fennera.db.BaconDB;
import com.fennera.manager.FenneraHttpService;
import com.fennera.manager.LogPrint;
import com.fennera.manager.SpManager;
import com.fennera.sdk.callback.iFenneraCommonAdCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

    /**
     * The parameters every ad request carries: the stored ids and the per site code counts that
     * setApFrequency keeps.
     */
    public static Map<String, String> getDefaultParams(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("adid", SpManager.getString(context, "Key.ADID"));
        params.put("auid", SpManager.getString(context, "Key.AUID"));
        params.put("apFreq", SpManager.getString(context, "Key.AP_FREQUENCY"));
        return params;
    }

    /**
     * Requests the unit's ad data. The callback gets (true, json, "") or (false, null, reason), on
     * the request's own thread.
     */
    public static void getFenneraAdData(Context context, String unitId, Map<String, String> params, boolean isRefresh, int imageLimit,
                                        boolean isVideo, final iFenneraCommonAdCallback callback) {
        // The three flags are written into the caller's map itself, not into a copy.
        params.put("refresh", String.valueOf(isRefresh));
        params.put("imgLimit", String.valueOf(imageLimit));
        params.put("video", String.valueOf(isVideo));
        String url = Url.DOMAIN_PROTOCOL + "www.mediacategory.com/servlet/API/ver3.0/JSON/sNo/" + unitId + "/AD";
        FenneraHttpService.get(context, url, params).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onLoadedFenneraAdData(false, null, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    // The failure is reported before the response is closed; on the success path
                    // ResponseBody.string() reads and closes the body.
                    callback.onLoadedFenneraAdData(false, null, response.message());
                    response.close();
                    return;
                }
                JSONObject json;
                try {
                    json = new JSONObject(response.body().string());
                } catch (JSONException | IOException e) {
                    // A body that fails to read, or is not a JSON object, is reported as a failure
                    // with the exception text.
                    callback.onLoadedFenneraAdData(false, null, e.toString());
                    return;
                }
                callback.onLoadedFenneraAdData(true, json, "");
            }
        });
    }

    /**
     * The first item of the cached Bacon URL list whose site is not recorded in BaconDB, as JSON
     * text; "" when there is none.
     */
    public static String getBaconData(Context context) {
        try {
            BaconDB db = new BaconDB(context);
            // A stored text that fails to parse and a missing "data" array both land in the catch.
            // Entries are checked in list order, so earlier entries win.
            JSONArray list = new JSONObject(SpManager.getString(context, "Key.BACON_URL_LIST_DATA")).getJSONArray("data");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                if (!db.isInstalled(item.optString("site_url"))) {
                    return item.toString();
                }
            }
        } catch (JSONException e) {
            LogPrint.e("getBaconData", e);
        }
        return "";
    }

    /**
     * The image's most common colour, opaque, near-white and near-black pixels left out. 0xFFFFFF
     * when nothing is left, as for a plain white image.
     */
    public static int setPalette(Bitmap bitmap) {
        // Sampling every step pixels reads about 100 samples along the longer side. A 250 x 400
        // bitmap gives step 4, so about 63 x 100 pixels are read; images under 200 pixels on the
        // longer side are read in full.
        int step = Math.max(1, Math.max(bitmap.getWidth(), bitmap.getHeight()) / 100);
        Map<Integer, int[]> counts = new HashMap<>();
        int[] best = null;
        for (int y = 0; y < bitmap.getHeight(); y += step) {
            for (int x = 0; x < bitmap.getWidth(); x += step) {
                int c = bitmap.getPixel(x, y);
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                if (Color.alpha(c) < 128 || Math.min(r, Math.min(g, b)) >= 235 || Math.max(r, Math.max(g, b)) <= 20) {
                    continue;
                }
                // Colours are counted in buckets of 16 levels a channel; a bucket's sums give its
                // mean colour.
                int key = (r >> 4) << 8 | (g >> 4) << 4 | (b >> 4);
                // Example: r=200, g=100, b=50 gives 12<<8 | 6<<4 | 3 = 3171, a key shared by every
                // pixel whose channels fall in the same 16-level ranges.
                int[] bucket = counts.get(key);
                if (bucket == null) {
                    bucket = new int[4];
                    counts.put(key, bucket);
                }
                bucket[0]++;
                bucket[1] += r;
                bucket[2] += g;
                bucket[3] += b;
                // best tracks the leader as counts grow; the strict > keeps the bucket that first
                // reached a tied count.
                if (best == null || bucket[0] > best[0]) {
                    best = bucket;
                }
            }
        }
        // The result is each channel's mean within the winning bucket, not the bucket's corner
        // colour.
        return best == null ? 0xFFFFFF : Color.rgb(best[1] / best[0], best[2] / best[0], best[3] / best[0]);
    }

    /**
     * True only for an Activity that is neither finishing nor destroyed; an application or service
     * context gives false. It does not check whether the Activity is in the foreground.
     */
    public static boolean isActivityVisible(Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The named query parameter of url, "" when absent.
     */
    public static String getParameter(String url, String name) {
        try {
            // Uri.getQueryParameter throws UnsupportedOperationException for an opaque URI, one
            // with no "//" after the scheme such as a mailto: URI; that case also gives "".
            String value = Uri.parse(url).getQueryParameter(name);
            return value == null ? "" : value;
        } catch (UnsupportedOperationException e) {
            return "";
        }
    }

    /**
     * "12000" gives "12,000". Text that is not a whole number comes back as it is.
     */
    public static String getCommaNumeric(String number) {
        try {
            // Locale.US fixes the comma as group separator whatever the device locale. Surrounding
            // spaces are trimmed first, "-5000" gives "-5,000", and digits beyond the long range
            // come back unchanged.
            return String.format(Locale.US, "%,d", Long.parseLong(number.trim()));
        } catch (NumberFormatException e) {
            return number;
        }
    }

    /**
     * Counts, per site code, the adgubun=AT ads shown.
     */
    public static void setApFrequency(Context context, String siteCode) {
        try {
            String saved = SpManager.getString(context, "Key.AP_FREQUENCY");
            // Example: a stored {"A1":2} with siteCode A1 stores {"A1":3}; an unseen code starts
            // at optInt's 0 and stores 1. On a JSON error the stored counts are left as they were.
            JSONObject frequency = TextUtils.isEmpty(saved) ? new JSONObject() : new JSONObject(saved);
            frequency.put(siteCode, frequency.optInt(siteCode) + 1);
            SpManager.setString(context, "Key.AP_FREQUENCY", frequency.toString());
        } catch (JSONException e) {
            LogPrint.e("setApFrequency", e);
        }
    }
}
