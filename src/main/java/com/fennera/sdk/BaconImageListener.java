/*
 * Watches the Glide load of a Bacon ad image. A failed load reports "No Image", dismisses the
 * dialog and, when saveIcon is set, records the icon in BaconDB. A finished load posts
 * PaletteRunnable, which fails the ad on an image that matches the palette check. Otherwise
 * PaletteRunnable shows the dialog with superShow and records the icon so it is not offered again.
 * Both callbacks return false, so Glide still passes the result on to its target.
 */
package com.fennera.sdk;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fennera.db.BaconDB;

/**
 * Every failure path reports through the same isFail-guarded callback and then dismisses the
 * dialog.
 */
class BaconImageListener implements RequestListener<Drawable> {
    final boolean saveIcon;
    final String iconUrl;
    final String iconName;
    final ImageView imageView;
    final InterstitialDialog dialog;

    BaconImageListener(InterstitialDialog dialog, boolean saveIcon, String iconUrl, String iconName, ImageView imageView) {
        this.dialog = dialog;
        this.saveIcon = saveIcon;
        this.iconUrl = iconUrl;
        this.iconName = iconName;
        this.imageView = imageView;
    }

    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        if((this.dialog.mInterstitialAdCallback != null)&&(!this.dialog.isFail)) {
            this.dialog.isFail = true;
            this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No Image");
        }

        this.dialog.dismiss();
        // On failure the icon is recorded only when saveIcon is set; on success PaletteRunnable
        // records it regardless of saveIcon.
        if(this.saveIcon) {
            // Each record opens a new BaconDB, which opens and closes the database for the single
            // insert.
            new BaconDB(this.dialog.mContext).insertInstallIcon(this.iconUrl, this.iconName);
        }

        return false;
    }

    /**
     * Posting defers the check until this callback and Glide's delivery to the target have
     * finished, so the view can hold the new drawable by then.
     */
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        try {
            // new Handler() needs a Looper on the calling thread and throws otherwise; the catch
            // turns that into a failed load.
            new Handler().post(new PaletteRunnable(this));
        }
        catch(Exception e) {
            e.printStackTrace();
            if((this.dialog.mInterstitialAdCallback != null)&&(!this.dialog.isFail)) {
                this.dialog.isFail = true;
                this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No Image");
            }

            this.dialog.dismiss();
        }

        return false;
    }

    static class PaletteRunnable implements Runnable {
        final BaconImageListener listener;

        PaletteRunnable(BaconImageListener listener) {
            this.listener = listener;
        }

        /**
         * Runs as a later message, after onResourceReady has returned.
         */
        public void run() {
            if(this.listener.imageView.getDrawable() != null) {
                // setPalette is given the bitmap in the view, so the check uses what the view
                // shows rather than the resource passed to onResourceReady.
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
                // Returns without reporting, dismissing or showing, so the dialog stays as it is
                // and neither flag changes.
                return;
            }

            // The dialog is shown before the icon is recorded, and no success report is made here.
            this.listener.dialog.superShow();
            new BaconDB(this.listener.dialog.mContext).insertInstallIcon(this.listener.iconUrl, this.listener.iconName);
        }
    }
}
