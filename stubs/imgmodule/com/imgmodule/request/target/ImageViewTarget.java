// Stand-in for the outside image loading library that the SDK imports (com.imgmodule): a target that shows the image in an ImageView.
package com.imgmodule.request.target;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewTarget implements Target<Drawable> {
    private final ImageView view;

    public ImageViewTarget(ImageView view) {
        this.view = view;
    }

    @Override
    public void onResourceReady(Drawable resource) {
        view.setImageDrawable(resource);
    }
}
