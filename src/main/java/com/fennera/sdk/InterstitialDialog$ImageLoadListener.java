package com.fennera.sdk;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.imgmodule.load.DataSource;
import com.imgmodule.load.engine.ImageModuleException;
import com.imgmodule.request.RequestListener;
import com.imgmodule.request.target.Target;
import com.fennera.db.BaconDB;

/**
 * Every failure path reports through the same isFail-guarded callback and then dismisses the
 * dialog.
 */
class InterstitialDialog$ImageLoadListener implements RequestListener<Drawable> {
    final boolean saveIcon;
    final String iconUrl;
    final String iconName;
    final ImageView imageView;
    final InterstitialDialog dialog;

    InterstitialDialog$ImageLoadListener(InterstitialDialog dialog, boolean saveIcon, String iconUrl, String iconName, ImageView imageView) {
        this.dialog = dialog;
        this.saveIcon = saveIcon;
        this.iconUrl = iconUrl;
        this.iconName = iconName;
        this.imageView = imageView;
    }

    public boolean onLoadFailed(@Nullable ImageModuleException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        if((this.dialog.mInterstitialAdCallback != null)&&(!this.dialog.isFail)) {
            this.dialog.isFail = true;
            this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No Image");
        }

        this.dialog.dismiss();
        // On failure the icon is recorded only when saveIcon is set; on success PaletteRunnable
        // records it regardless of saveIcon.
        if(this.saveIcon) {
            new BaconDB(this.dialog.mContext).insertInstallIcon(this.iconUrl, this.iconName);
        }

        return false;
    }

    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        try {
            // new Handler() needs a Looper on the calling thread and throws otherwise; the catch
            // turns that into a failed load.
            new Handler().post(new InterstitialDialog$ImageLoadListener$PaletteRunnable(this));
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
}
