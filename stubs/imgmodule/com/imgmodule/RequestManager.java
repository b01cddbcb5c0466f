// Stand-in for the outside image loading library that the SDK imports (com.imgmodule): starts a new image request per load call.
package com.imgmodule;

import android.content.Context;

public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder load(String url) {
        return new RequestBuilder(context, url);
    }

    public RequestBuilder load(int resId) {
        return new RequestBuilder(context, resId);
    }
}
