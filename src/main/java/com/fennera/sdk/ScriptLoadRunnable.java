/*
 * Runs once per script-ad attempt to prepare the dialog's WebView and start the load. When the
 * auid cookie already holds the stored AUID, the script loads at once. Otherwise the auid servlet
 * page loads first and its onPageFinished loads the script, through loadFenneraScript for
 * "mbadapter" and loadSSPScript for any other adapter name. Console script errors, main-frame load
 * errors and SSL errors share one teardown: destroy mWebview, set it to null, clear mTagetLayout,
 * then let mediationManager.next() hand over, or report "No fill" once through isFail and dismiss.
 */
package com.fennera.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennera.manager.LogPrint;
import com.fennera.manager.MediationManager;
import com.fennera.manager.SpManager;

/**
 * Configures the dialog's web view and starts loading a script ad for the given adapter name and
 * unit ID. Without a web view it falls through to the next mediation adapter. If there is none, it
 * reports "No fill" once and dismisses.
 */
class ScriptLoadRunnable implements Runnable {

    /**
     * Chooses the script loader both here and in onPageFinished: "mbadapter" selects
     * loadFenneraScript and any other value selects loadSSPScript. It must not be null, since
     * equals is called on it.
     */
    final String adapterName;

    /**
     * Passed unchanged to whichever script loader runs.
     */
    final String unitId;

    /**
     * Read for the auid cookie and, from API 21, told to accept third-party cookies for this web
     * view.
     */
    final CookieManager cookieManager;

    /**
     * Every handler below reads and writes this dialog's mWebview, mTagetLayout, isFail,
     * mediationManager and listener, so they all share one view of the attempt's state.
     */
    final InterstitialDialog dialog;

    ScriptLoadRunnable(InterstitialDialog interstitialDialog, String adapterName, String unitId, CookieManager cookieManager) {
        this.dialog = interstitialDialog;
        this.adapterName = adapterName;
        this.unitId = unitId;
        this.cookieManager = cookieManager;
    }

    @Override
    public void run() {
        // With no web view the attempt cannot start; the layout is cleared only when no further
        // adapter takes over.
        if (this.dialog.mWebview == null) {
            MediationManager mediationManager = this.dialog.mediationManager;
            // next() returning true means another adapter takes over, so this dialog stays open
            // and reports nothing.
            if (mediationManager != null && mediationManager.next()) {
                return;
            }
            this.dialog.mTagetLayout.removeAllViews();
            if (this.dialog.mInterstitialAdCallback != null && !this.dialog.isFail) {
                this.dialog.isFail = true;
                this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
            }
            this.dialog.dismiss();
            return;
        }
        // All settings and clients are applied before any loadUrl call, so the first page already
        // runs with JavaScript and the callbacks below.
        WebSettings settings = this.dialog.mWebview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        // Scripts may open windows without a tap, but onCreateWindow still refuses any window that
        // lacks a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Together with onCreateWindow below, this lets ad pages open popup windows. Link taps in
        // a popup become external VIEW intents.
        settings.setSupportMultipleWindows(true);
        // getDir creates the private directory on first call; its path backs the WebView's
        // database storage.
        String path = this.dialog.mContext.getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(path);
        settings.setDomStorageEnabled(true);
        settings.setBlockNetworkLoads(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An HTTPS page may load HTTP resources. The setter exists only from API 21.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.dialog.mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            this.dialog.mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Only an Activity context has a window to set the flag on.
        if (this.dialog.mContext instanceof Activity) {
            ((Activity) this.dialog.mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        this.dialog.mWebview.setVerticalScrollBarEnabled(false);
        this.dialog.mWebview.setBackgroundColor(Color.WHITE);
        // Swallow move events so the ad page cannot be scrolled
        this.dialog.mWebview.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Down and up events return false and reach the page, so taps still trigger links
                // and shouldOverrideUrlLoading.
                return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        this.dialog.mWebview.setWebChromeClient(new WebChromeClient() {

            // This three-argument overload is reached through the default ConsoleMessage overload,
            // which is not overridden here.
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                // Example: with mScriptNo "7", both "AdapterFailCallback_7" and a bare
                // "AdapterFailCallback" count as failures, while "AdapterFailCallback_8" is
                // ignored.
                LogPrint.d("!!!!! onConsoleMessage " + message + " of " + sourceID);
                // Only JS syntax or reference errors, or the adapter fail marker count as failure.
                // The marker may carry the current mScriptNo suffix or no suffix. All other
                // console output is ignored.
                if (!message.contains("Uncaught SyntaxError:") && !message.contains("Uncaught ReferenceError:") && !message.equals("AdapterFailCallback_" + ScriptLoadRunnable.this.dialog.mScriptNo) && !message.equals("AdapterFailCallback")) {
                    return;
                }
                // A failure message that mentions wp_json is ignored.
                if (!message.contains("wp_json")) {
                    if (ScriptLoadRunnable.this.dialog.mWebview != null) {
                        ScriptLoadRunnable.this.dialog.mWebview.onPause();
                        ScriptLoadRunnable.this.dialog.mWebview.destroy();
                        // Once mWebview is null, the other failure handlers for this view return
                        // early, so the failure is handled only once.
                        ScriptLoadRunnable.this.dialog.mWebview = null;
                        // The layout is emptied before asking for the next adapter, so it is empty
                        // whichever way this ends.
                        ScriptLoadRunnable.this.dialog.mTagetLayout.removeAllViews();
                        MediationManager mediationManager = ScriptLoadRunnable.this.dialog.mediationManager;
                        if (mediationManager != null && mediationManager.next()) {
                            return;
                        }
                        if (ScriptLoadRunnable.this.dialog.mInterstitialAdCallback != null && !ScriptLoadRunnable.this.dialog.isFail) {
                            ScriptLoadRunnable.this.dialog.isFail = true;
                            ScriptLoadRunnable.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
                        }
                        // Dismissed only after the listener has had its one No fill report.
                        ScriptLoadRunnable.this.dialog.dismiss();
                    } else {
                        return;
                    }
                }
            }

            // Returning false for a window opened without a tap tells the WebView that no window
            // was made, so the popup is dropped.
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
                // Only a popup that the user's tap opened is created. The popup view is attached to
                // the opening view and handed back through the transport message. Its own link
                // loads are all sent to external activities.
                if (!isUserGesture) {
                    return false;
                }
                // The popup gets default WebSettings, not those configured above.
                WebView webView2 = new WebView(ScriptLoadRunnable.this.dialog.mContext);
                webView.addView(webView2);
                ((WebView.WebViewTransport) message.obj).setWebView(webView2);
                // The transport must hold the new view before sendToTarget, which completes the
                // window creation.
                message.sendToTarget();
                webView2.setWebViewClient(new WebViewClient() {

                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        if (url.contains("adlisting.example")) {
                            // The AUID is appended with "&", which expects the URL to already
                            // carry a query string.
                            url = url + "&au_id=" + SpManager.getString(ScriptLoadRunnable.this.dialog.mContext, "Key.AUID");
                        }
                        // Example: a URL ending in "?id=5" becomes "?id=5&au_id=" followed by the
                        // stored AUID before it is parsed.
                        intent.setData(Uri.parse(url));
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-Activity
                        // context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            ScriptLoadRunnable.this.dialog.mContext.startActivity(intent);
                            if (ScriptLoadRunnable.this.dialog.mInterstitialAdCallback != null) {
                                ScriptLoadRunnable.this.dialog.mInterstitialAdCallback.onClickEvent(Key.INTERSTITIAL_KEYCODE.ADCLICK);
                            }
                        } catch (ActivityNotFoundException unused) {
                            // Fallback is a chooser for the same intent. No click event is
                            // reported on this path.
                            ScriptLoadRunnable.this.dialog.mContext.startActivity(Intent.createChooser(intent, "Title"));
                        }
                        // The check uses the URL after any au_id suffix, and runs whether or not
                        // an activity was found.
                        if (url.contains("//img.adserver.example/ad/linfo.php")) {
                            // After the linfo page is opened externally, the main ad view steps
                            // back one page.
                            ScriptLoadRunnable.this.dialog.mWebview.goBack();
                        }
                        // Returning true keeps the popup from loading the URL itself.
                        return true;
                    }
                });
                // True tells the WebView that the window was created.
                return true;
            }
        });
        this.dialog.mWebview.setWebViewClient(new WebViewClient() {

            // Every navigation of the main view is offered to external activities; on success it
            // returns true, so the ad page stays loaded.
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Intent intent = new Intent("android.intent.action.VIEW");
                if (url.contains("adlisting.example")) {
                    url = url + "&au_id=" + SpManager.getString(ScriptLoadRunnable.this.dialog.mContext, "Key.AUID");
                }
                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    ScriptLoadRunnable.this.dialog.mContext.startActivity(intent);
                    if (ScriptLoadRunnable.this.dialog.mInterstitialAdCallback != null) {
                        // ADCLICK is reported only after startActivity succeeds; the chooser path
                        // below reports nothing.
                        ScriptLoadRunnable.this.dialog.mInterstitialAdCallback.onClickEvent(Key.INTERSTITIAL_KEYCODE.ADCLICK);
                    }
                    return true;
                } catch (ActivityNotFoundException unused) {
                    ScriptLoadRunnable.this.dialog.mContext.startActivity(Intent.createChooser(intent, "title"));
                    // The default handler returns false here, so the web view also loads the URL
                    // itself.
                    return super.shouldOverrideUrlLoading(webView, url);
                }
            }

            public void onPageFinished(WebView webView, String url) {
                // The auid servlet page only sets the cookie; when it finishes, the ad script is
                // loaded. Any other finished page makes the ad layout visible, which stays hidden
                // while the servlet loads.
                if (url.contains("/servlet/auid")) {
                    // Matches the loader choice made in run for the direct path, so both routes
                    // load the same script.
                    if (ScriptLoadRunnable.this.adapterName.equals("mbadapter")) {
                        ScriptLoadRunnable.this.dialog.loadFenneraScript(ScriptLoadRunnable.this.dialog.mWebview, ScriptLoadRunnable.this.unitId);
                    } else {
                        ScriptLoadRunnable.this.dialog.loadSSPScript(ScriptLoadRunnable.this.dialog.mWebview, ScriptLoadRunnable.this.unitId);
                    }
                } else {
                    ScriptLoadRunnable.this.dialog.mTagetLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                // The framework calls this overload only from API 23, so older devices never reach
                // this teardown.
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                LogPrint.d("!!!!!!!!!!!!!!!!!!!!!!! onReceivedError : " + webResourceError.getDescription());
                LogPrint.d("!!!!!!!!!!!!!!!!!!!!!!! onReceivedError url : " + webResourceRequest.getUrl());
                // An unknown error and a failed sub-resource, such as one image, are
                // ignored. Any other error tears the view down and moves to the next adapter, or
                // reports "No fill" once and dismisses.
                if (webResourceError.getErrorCode() == WebViewClient.ERROR_UNKNOWN || !webResourceRequest.isForMainFrame()) {
                    return;
                }
                // Clearing the layout and blanking the passed view happen before the null check,
                // so they run even when another handler already tore the view down.
                ScriptLoadRunnable.this.dialog.mTagetLayout.removeAllViews();
                webView.loadUrl("about:blank");
                if (ScriptLoadRunnable.this.dialog.mWebview == null) {
                    return;
                }
                ScriptLoadRunnable.this.dialog.mWebview.onPause();
                ScriptLoadRunnable.this.dialog.mWebview.destroy();
                ScriptLoadRunnable.this.dialog.mWebview = null;
                MediationManager mediationManager = ScriptLoadRunnable.this.dialog.mediationManager;
                // next() returning true hands the attempt to another adapter and leaves the dialog
                // open without a report.
                boolean next = mediationManager != null && mediationManager.next();
                if (!next) {
                    if (ScriptLoadRunnable.this.dialog.mInterstitialAdCallback != null && !ScriptLoadRunnable.this.dialog.isFail) {
                        ScriptLoadRunnable.this.dialog.isFail = true;
                        ScriptLoadRunnable.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
                    }
                    ScriptLoadRunnable.this.dialog.dismiss();
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Any SSL error cancels the load and is handled like a load failure.
                sslErrorHandler.cancel();
                LogPrint.d("!!!!!!!!!!!!!!!!!!!!!!! onReceivedSslError : ");
                // Same teardown as onReceivedError, except that the view is not blanked and the
                // layout is cleared after the destroy; with mWebview already null, nothing
                // happens.
                if (ScriptLoadRunnable.this.dialog.mWebview != null) {
                    ScriptLoadRunnable.this.dialog.mWebview.onPause();
                    ScriptLoadRunnable.this.dialog.mWebview.destroy();
                    ScriptLoadRunnable.this.dialog.mWebview = null;
                    ScriptLoadRunnable.this.dialog.mTagetLayout.removeAllViews();
                    MediationManager mediationManager = ScriptLoadRunnable.this.dialog.mediationManager;
                    boolean next = mediationManager != null && mediationManager.next();
                    if (!next) {
                        if (ScriptLoadRunnable.this.dialog.mInterstitialAdCallback != null && !ScriptLoadRunnable.this.dialog.isFail) {
                            ScriptLoadRunnable.this.dialog.isFail = true;
                            ScriptLoadRunnable.this.dialog.mInterstitialAdCallback.onLoadedAdInfo(false, "No fill");
                        }
                        ScriptLoadRunnable.this.dialog.dismiss();
                    }
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are accepted for this view. The setter exists only from API 21.
            this.cookieManager.setAcceptThirdPartyCookies(this.dialog.mWebview, true);
        }
        // Load the ad script directly when the auid cookie is already set; otherwise request it first
        String cookie = this.cookieManager.getCookie("https://adlisting.example");
        // The stored AUID is also what shouldOverrideUrlLoading appends as au_id.
        String auid = SpManager.getString(this.dialog.mContext, "Key.AUID");
        // A direct load happens only when both the cookie and the stored AUID are non-empty and
        // the cookie contains the AUID.
        if (!TextUtils.isEmpty(cookie) && !TextUtils.isEmpty(auid) && cookie.contains(auid)) {
            // Direct path: the cookie already carries the AUID, so the servlet step is skipped and
            // the layout's visibility is left as it is.
            if (this.adapterName.equals("mbadapter")) {
                this.dialog.loadFenneraScript(this.dialog.mWebview, this.unitId);
            } else {
                this.dialog.loadSSPScript(this.dialog.mWebview, this.unitId);
            }
        } else {
            // The layout stays hidden until onPageFinished sees a page other than
            // the servlet.
            this.dialog.mTagetLayout.setVisibility(View.INVISIBLE);
            // The servlet URL carries the stored ADID; this is the only load run starts in this
            // branch, and its onPageFinished then starts the script.
            String auidUrl = Url.DOMAIN_PROTOCOL + "www.adlisting.example/servlet/auid" + "?adid=" + SpManager.getString(this.dialog.mContext, "Key.ADID");
            this.dialog.mWebview.loadUrl(auidUrl);
        }
    }
}
