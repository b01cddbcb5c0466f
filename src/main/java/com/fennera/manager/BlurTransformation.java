/*
 * Softens a bitmap for Glide with a two-pass box blur. Each pixel becomes the plain average of its
 * neighbours within radius along its row, and that result is averaged again down each column. The
 * output keeps the source's size. The radius is part of the cache key, so each radius is cached
 * apart.
 */
package com.fennera.manager;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Blurs an image with a box of the given radius, across and then down.
 */
public class BlurTransformation extends BitmapTransformation {
    private final int radius;

    public BlurTransformation(Context context, int radius) {
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap source, int outWidth, int outHeight) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // The across pass feeds the down pass. Away from the edges, the two together average a
        // square of side 2*radius+1.
        pixels = blur(blur(pixels, width, height, true), width, height, false);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(("com.fennera.manager.BlurTransformation" + radius).getBytes(CHARSET));
    }

    private int[] blur(int[] src, int width, int height, boolean across) {
        int[] dst = new int[src.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // Neighbours outside the image are skipped rather than padded, so edge pixels
                // average fewer values. With radius 1 and reds 0, 30, 60 in a row of three, the
                // outputs are 15, 30 and 45.
                for (int k = -radius; k <= radius; k++) {
                    int sx = across ? x + k : x;
                    int sy = across ? y : y + k;
                    if (sx < 0 || sy < 0 || sx >= width || sy >= height) {
                        continue;
                    }
                    int c = src[sy * width + sx];
                    // The unsigned shift keeps alpha in 0..255 even when the top bit is set.
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                dst[y * width + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return dst;
    }
}
