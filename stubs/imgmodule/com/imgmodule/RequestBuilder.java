// Stand-in for the outside image loading library that the SDK imports (com.imgmodule): one image request, fetched and decoded off the main thread.
package com.imgmodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.imgmodule.load.DataSource;
import com.imgmodule.load.Transformation;
import com.imgmodule.load.engine.ImageModuleException;
import com.imgmodule.load.resource.drawable.DrawableTransitionOptions;
import com.imgmodule.request.RequestListener;
import com.imgmodule.request.target.ImageViewTarget;
import com.imgmodule.request.target.Target;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestBuilder {
    private static final int TIMEOUT_MS = 10000;

    private final Context context;
    private final Object model;
    private ImageView.ScaleType scaleType;
    private Drawable placeholder;
    private Transformation transformation;
    private RequestListener<Drawable> listener;

    RequestBuilder(Context context, String url) {
        this.context = context;
        this.model = url;
    }

    RequestBuilder(Context context, int resId) {
        this.context = context;
        this.model = resId;
    }

    public RequestBuilder fitCenter() {
        scaleType = ImageView.ScaleType.FIT_CENTER;
        return this;
    }

    public RequestBuilder centerCrop() {
        scaleType = ImageView.ScaleType.CENTER_CROP;
        return this;
    }

    public RequestBuilder dontAnimate() {
        return this;
    }

    public RequestBuilder placeholder(Drawable drawable) {
        placeholder = drawable;
        return this;
    }

    public RequestBuilder transition(DrawableTransitionOptions options) {
        return this;
    }

    public RequestBuilder transform(Transformation transformation) {
        this.transformation = transformation;
        return this;
    }

    public RequestBuilder listener(RequestListener<Drawable> listener) {
        this.listener = listener;
        return this;
    }

    public void into(ImageView view) {
        if (placeholder != null) {
            view.setImageDrawable(placeholder);
        }
        if (scaleType != null) {
            view.setScaleType(scaleType);
        }
        final Target<Drawable> target = new ImageViewTarget(view);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                ImageModuleException error = null;
                try {
                    bitmap = decode();
                    if (bitmap != null && transformation != null) {
                        bitmap = transformation.transform(bitmap);
                    }
                    if (bitmap == null) {
                        error = new ImageModuleException("Failed to decode image: " + model, null);
                    }
                } catch (Exception e) {
                    error = new ImageModuleException("Failed to load image: " + model, e);
                }
                final Bitmap result = bitmap;
                final ImageModuleException failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            if (listener != null) {
                                listener.onLoadFailed(failure, model, target, true);
                            }
                            return;
                        }
                        Drawable drawable = new BitmapDrawable(context.getResources(), result);
                        DataSource source = model instanceof Integer ? DataSource.LOCAL : DataSource.REMOTE;
                        if (listener == null
                                || !listener.onResourceReady(drawable, model, target, source, true)) {
                            target.onResourceReady(drawable);
                        }
                    }
                });
            }
        }, "imgmodule-load").start();
    }

    private Bitmap decode() throws IOException {
        if (model instanceof Integer) {
            return BitmapFactory.decodeResource(context.getResources(), (Integer) model);
        }
        String url = (String) model;
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            throw new IOException("Invalid image url: " + url);
        }
        byte[] bytes = fetch(url);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
