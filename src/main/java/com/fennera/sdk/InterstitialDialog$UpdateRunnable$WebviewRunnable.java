package com.fennera.sdk;

class InterstitialDialog$UpdateRunnable$WebviewRunnable implements Runnable {
    final InterstitialDialog$UpdateRunnable updateRunnable;

    InterstitialDialog$UpdateRunnable$WebviewRunnable(InterstitialDialog$UpdateRunnable updateRunnable) {
        this.updateRunnable = updateRunnable;
    }

    /**
     * Runs 2500 ms after being posted, so the webview may be gone by then; both checks must pass
     * first.
     */
    public void run() {
        if((this.updateRunnable.dialog.mWebview != null)&&(InterstitialDialog.access$1301(this.updateRunnable.dialog))) {
            this.updateRunnable.dialog.mWebview.setFocusable(true);
            this.updateRunnable.dialog.mWebview.loadUrl("javascript:(function() { document.body.style.background=\'#fff\'; })();", null);
        }
    }
}
