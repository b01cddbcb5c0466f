package com.fennera.sdk;

/**
 * Posted by InterstitialDialog$f once the Bacon URL list is cached: loads the dialog's Bacon ad
 * from it on the main thread.
 */
class InterstitialDialog$f$a implements Runnable {
    final InterstitialDialog$f callback;

    InterstitialDialog$f$a(InterstitialDialog$f callback) {
        this.callback = callback;
    }

    public void run() {
        this.callback.dialog.loadBaconAd();
    }
}
