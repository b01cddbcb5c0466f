package com.fennera.sdk;

import android.graphics.drawable.BitmapDrawable;

import com.fennera.db.BaconDB;

class InterstitialDialog$ImageLoadListener$PaletteRunnable implements Runnable {
    final InterstitialDialog$ImageLoadListener listener;

    InterstitialDialog$ImageLoadListener$PaletteRunnable(InterstitialDialog$ImageLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Runs as a later message, after onResourceReady has returned.
     */
    public void run() {
        if(this.listener.imageView.getDrawable() != null) {
            int paletteColor = CommonUtils.setPalette(((BitmapDrawable)this.listener.imageView.getDrawable()).getBitmap());
            // A plain white image is treated as a failed load
            if(paletteColor == 16777215) {
                if((this.listener.dialog.mInterstitialAdCallback != null)&&(!this.listener.dialog.isFail)) {
                    this.listener.dialog.isFail = true;
                    this.listener.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No Image");
                }

                this.listener.dialog.dismiss();
                return;
            }
        }

        // A null drawable skips the white check and comes here; the icon is saved only while the
        // activity is visible.
        if(!CommonUtils.isActivityVisible(this.listener.dialog.mContext)) {
            return;
        }

        InterstitialDialog.access$1501(this.listener.dialog);
        new BaconDB(this.listener.dialog.mContext).insertInstallIcon(this.listener.iconUrl, this.listener.iconName);
    }
}
