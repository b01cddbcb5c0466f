// Stand-in for the outside image loading library that the SDK imports (com.imgmodule): transition choice; the stand-in does not animate.
package com.imgmodule.load.resource.drawable;

public class DrawableTransitionOptions {
    private DrawableTransitionOptions() {
    }

    public static DrawableTransitionOptions withCrossFade() {
        return new DrawableTransitionOptions();
    }
}
