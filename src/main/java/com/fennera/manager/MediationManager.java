/*
 * Walks the response's mediation list one entry at a time. Each entry becomes an AdapterObject,
 * either built in or made by reflection, which is initialised and told to load. A failing adapter
 * calls back into nextOrFail, so the walk moves on. Once the list is used up, the callback gets
 * "No fill". The response, ad type and callback reach every adapter through this object.
 */
package com.fennera.manager;

import android.content.Context;
import android.text.TextUtils;

import com.fennera.sdk.callback.iFenneraMediationCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tries the response's "mediation" entries in order. Each entry has a "name", a "unitId" and, for a
 * third-party network, the "adapter" class that the host app adds.
 */
public class MediationManager {
    final Context mContext;
    final JSONObject response;
    final String mAdType;
    private final JSONArray entries;
    /**
     * Starts at -1 so the first ++index reads entry 0.
     */
    private int index = -1;
    private AdapterObject current;
    iFenneraMediationCallback callback;

    public MediationManager(Context context, JSONObject response, String adType) {
        this.mContext = context;
        this.response = response;
        this.mAdType = adType;
        JSONArray list = response.optJSONArray("mediation");
        // A missing list counts as empty, so LoadMediation then fails at once.
        this.entries = list == null ? new JSONArray() : list;
    }

    public void LoadMediation(iFenneraMediationCallback callback) {
        // Set before the first entry starts, because a built-in entry reports from inside load and
        // the failure path needs it too. Resetting index lets a second call start over from entry
        // 0.
        this.callback = callback;
        index = -1;
        nextOrFail();
    }

    /**
     * Moves to the next entry and loads it; false when none is left. An adapter class that is not
     * there is passed over.
     */
    public boolean next() {
        while (++index < entries.length()) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null) {
                continue;
            }
            String adapterClass = entry.optString("adapter");
            AdapterObject adapter;
            try {
                // A reflected class needs an accessible no-argument constructor and must extend
                // AdapterObject. Any exception, including a failed cast, skips the entry.
                adapter = TextUtils.isEmpty(adapterClass) ? new AdapterObject()
                        : (AdapterObject) Class.forName(adapterClass).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                LogPrint.e("Mediation adapter " + adapterClass + " not loaded", e);
                continue;
            }
            adapter.init(this, entry.optString("name"), entry.optString("unitId"), adapterClass);
            current = adapter;
            adapter.load(mContext, mAdType);
            return true;
        }
        return false;
    }

    void nextOrFail() {
        if (!next()) {
            callback.onAdFailedToLoad("No fill");
        }
    }

    /**
     * The current entry's name, null before the first.
     */
    public String getCurMediationName() {
        return current == null ? null : current.getName();
    }
}
