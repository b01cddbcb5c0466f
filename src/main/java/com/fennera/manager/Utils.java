/*
 * Gathers Android helpers for the SDK: dp-to-pixel conversion, package and network checks, opening
 * links, pinning home-screen shortcuts and sending impression reports to the ad server. None of
 * them keeps state. The shortcut and impression helpers return at once and finish later in Glide's
 * or OkHttp's callbacks.
 */
package com.fennera.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;

import androidx.annotation.Nullable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fennera.sdk.Url;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Utils {
    /**
     * The app that Bacon links open in.
     */
    private static final String BACON_PACKAGE = "com.nhn.android.search";

    public static int convertDpToPx(Context context, int dp) {
        // The float result is truncated: 3 dp at density 1.5 is 4.5 px, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Flags 0 asks only whether the package exists. The lookup throwing
            // NameNotFoundException is the "not installed" answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isConnectNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Opens url in a browser; with isBacon, in the Bacon app.
     */
    public static void getBrowserPackageName(Context context, String url, boolean isBacon) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed to start an activity from a context that may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isBacon) {
            // Only that package may handle the link. If it cannot, the exception below is logged
            // and nothing opens.
            intent.setPackage(BACON_PACKAGE);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogPrint.e("No activity opens " + url, e);
        }
    }

    /**
     * Pins a home-screen shortcut named title that opens link. Its icon is loaded from iconUrl; a
     * failed icon load pins it without one.
     */
    public static void makeShortCutAndShow(final Context context, final String title, String iconUrl, final String link) {
        // submit() starts the load without a view target. The listener pins the shortcut whether
        // the load succeeds or fails, and returning false lets Glide finish its own handling.
        Glide.with(context).load(iconUrl).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                pinShortcut(context, title, null, link);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                pinShortcut(context, title, ((BitmapDrawable) resource).getBitmap(), link);
                return false;
            }
        }).submit();
    }

    private static void pinShortcut(Context context, String title, Bitmap icon, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The link doubles as the shortcut id, so pinning the same link again reuses that id.
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, link).setShortLabel(title).setIntent(intent);
            if (icon != null) {
                builder.setIcon(Icon.createWithBitmap(icon));
            }
            // The launcher asks the user to confirm; no result intent is given.
            context.getSystemService(ShortcutManager.class).requestPinShortcut(builder.build(), null);
        } else {
            // Before Android O, shortcuts go through the launcher's install broadcast, with the
            // view intent, the name and the optional icon as extras.
            Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            install.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            if (icon != null) {
                install.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            }
            context.sendBroadcast(install);
        }
    }

    /**
     * Reports count views of the ad behind increaseViewKey. url comes without the protocol.
     */
    public static void sendAdImpression(Context context, String url, String increaseViewKey, String target, int count) {
        Map<String, String> params = new HashMap<>();
        params.put("increaseViewKey", increaseViewKey);
        params.put("target", target);
        params.put("count", String.valueOf(count));
        // The protocol prefix is added here. count goes out as decimal text, so 3 becomes
        // "count=3". The call is enqueued, so this method returns before the request ends.
        FenneraHttpService.get(context, Url.DOMAIN_PROTOCOL + url, params).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are only logged; nothing is retried.
                LogPrint.d("sendAdImpression ERROR", "error => " + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                LogPrint.d("sendAdImpression : " + response.message());
                // Closing the response frees its connection; the body is never read.
                response.close();
            }
        });
    }
}
