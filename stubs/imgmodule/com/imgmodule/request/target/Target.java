// Stand-in for the outside image loading library that the SDK imports (com.imgmodule): where a loaded image is delivered.
package com.imgmodule.request.target;

public interface Target<R> {
    void onResourceReady(R resource);
}
