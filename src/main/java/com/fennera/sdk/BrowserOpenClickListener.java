/*
 * Click handler that reads the banner through the UpdateUiRunnable it holds.
 */
package com.fennera.sdk;

import android.view.View;

import com.fennera.manager.Utils;

/**
 * A click opens bannerView.fenneraInfo through Utils.getBrowserPackageName, with false passed.
 */
class BrowserOpenClickListener implements View.OnClickListener {
    /**
     * Only the banner is used from this owner, for its context and fenneraInfo.
     */
    final UpdateUiRunnable owner;

    BrowserOpenClickListener(UpdateUiRunnable updater) {
        owner = updater;
    }

    @Override
    public void onClick(View view) {
        Utils.getBrowserPackageName(owner.bannerView.mContext, owner.bannerView.fenneraInfo, false);
    }
}
