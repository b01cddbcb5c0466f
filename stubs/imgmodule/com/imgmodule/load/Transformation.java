// Stand-in for the outside image loading library that the SDK imports (com.imgmodule): changes a decoded bitmap before it is shown.
package com.imgmodule.load;

import android.graphics.Bitmap;

public interface Transformation {
    Bitmap transform(Bitmap source);
}
