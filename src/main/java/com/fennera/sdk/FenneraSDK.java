/*
 * Keeps one static FenneraSDK; get is synchronized, so threads racing on the first call still
 * create only one.
 */
package com.fennera.sdk;

import android.content.Context;

/**
 * The SDK's single instance, made on first use.
 */
public class FenneraSDK {
    private static FenneraSDK instance;

    public static synchronized FenneraSDK get(Context context) {
        if (instance == null) {
            instance = new FenneraSDK();
        }
        return instance;
    }
}
