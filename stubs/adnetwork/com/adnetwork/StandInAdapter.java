// Stand-in for a third-party ad network adapter that the SDK loads by name (tests only): serves a plain banner view or an interstitial flag.
package com.adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.fennera.manager.AdapterObject;

public class StandInAdapter extends AdapterObject {
    private TextView adView;
    private boolean loaded;

    public StandInAdapter() {
    }

    @Override
    public void load(Context context, String adType) {
        String unitId = getUnitId();
        if (unitId == null || unitId.isEmpty()) {
            loadFailed();
            return;
        }
        if (adType != null && adType.startsWith("BANNER")) {
            TextView view = new TextView(context);
            view.setText("Ad " + unitId);
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(Color.rgb(255, 204, 0));
            adView = view;
        }
        loaded = true;
        getCallback().onAdAdapter(this);
    }

    @Override
    public Object getAdView() {
        return adView;
    }

    @Override
    public boolean isAdLoad() {
        return loaded;
    }

    @Override
    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        getCallback().onAdImpression();
        return true;
    }
}
