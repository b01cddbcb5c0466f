// Stand-in for the outside image loading library that the SDK imports (com.imgmodule): told when a request fails or its image is ready.
package com.imgmodule.request;

import androidx.annotation.Nullable;

import com.imgmodule.load.DataSource;
import com.imgmodule.load.engine.ImageModuleException;
import com.imgmodule.request.target.Target;

public interface RequestListener<R> {
    boolean onLoadFailed(@Nullable ImageModuleException e, Object model, Target<R> target, boolean isFirstResource);

    boolean onResourceReady(R resource, Object model, Target<R> target, DataSource dataSource, boolean isFirstResource);
}
