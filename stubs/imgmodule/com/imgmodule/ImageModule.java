// Stand-in for the outside image loading library that the SDK imports (com.imgmodule): entry point that hands out a RequestManager.
package com.imgmodule;

import android.content.Context;

public class ImageModule {
    private ImageModule() {
    }

    public static RequestManager with(Context context) {
        Context app = context.getApplicationContext();
        return new RequestManager(app != null ? app : context);
    }
}
