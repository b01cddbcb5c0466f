/*
 * Runnable that builds and configures the script WebView of a RectBannerView and wires up its
 * popup, click, error and page-finish handling. A missing WebView, a console script error, an SSL
 * error or a main-frame load error each tear the view down and call mediationManager.next(). The
 * listeners get "No fill" only when that call returns false or there is no manager. Before the
 * script loads, the cookie store is checked for the stored AUID. When it is absent, the WebView
 * first loads the /servlet/auid page, and onPageFinished loads the script once that page is done.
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
import android.os.Handler;
import android.os.Looper;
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
import com.fennera.manager.SpManager;

/**
 * Builds the script WebView inside mMainLayout and loads the Fennera script when adapterName is
 * "mbadapter", the SSP script otherwise.
 */
class BannerScriptLoader implements Runnable {
    final RectBannerView bannerView;
    final String adapterName;
    /**
     * Script text handed unchanged to loadFenneraScript or loadSSPScript.
     */
    final String scriptData;
    /**
     * Cookie store that is checked for the AUID cookie and given third-party cookie access for
     * this WebView.
     */
    final CookieManager cookieManager;

    BannerScriptLoader(RectBannerView bannerView, String adapterName, String scriptData, CookieManager cookieManager) {
        this.bannerView = bannerView;
        this.adapterName = adapterName;
        this.scriptData = scriptData;
        this.cookieManager = cookieManager;
    }

    @Override
    public void run() {
        // Inflation attaches the layout to mMainLayout, so the WebView lookup is done on that
        // container.
        View.inflate(bannerView.mContext, R.layout.banner_script_layout, bannerView.mMainLayout);
        bannerView.mWebview = bannerView.mMainLayout.findViewById(R.id.webview);

        // Without a WebView, the next mediation adapter is tried. The container is cleared and "No
        // fill" is sent only when there is no next adapter.
        if (bannerView.mWebview == null) {
            boolean isNext = false;
            if (bannerView.mediationManager != null) {
                isNext = bannerView.mediationManager.next();
            }
            if (!isNext) {
                bannerView.mMainLayout.removeAllViews();

                if (bannerView.mIBannerAdCallback != null) {
                    bannerView.mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
                }
                if (bannerView.mIBannerAdParamCallback != null) {
                    bannerView.mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
                }
            }
            return;
        }

        WebSettings webSettings = bannerView.mWebview.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        // Letting JavaScript open windows, together with multiple-window support, routes script
        // popups through onCreateWindow below.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        // The app-private "database" directory is used as the WebView database path.
        String databasePath = bannerView.mContext.getDir("database", Context.MODE_PRIVATE).getPath();

        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(databasePath);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBlockNetworkLoads(false);

        // Lollipop and later block mixed content by default. Here it is always allowed, so http
        // resources also load inside https pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Hardware layer from KitKat on, software layer on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bannerView.mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            bannerView.mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The hardware-acceleration flag is set on the host window only when the context is an
        // Activity; other contexts have no window to change.
        if (bannerView.mContext instanceof Activity) {
            Activity tempActicvity = (Activity) bannerView.mContext;
            tempActicvity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            );
        }
        bannerView.mWebview.setVerticalScrollBarEnabled(false);
        bannerView.mWebview.setBackgroundColor(Color.TRANSPARENT);  //웹뷰 배경 투명
        // The drawing cache is turned on only for colour extraction, which drawScriptBg performs
        // after the page finishes.
        if (bannerView.isExtractColor) {
            bannerView.mWebview.setDrawingCacheEnabled(true);
        }

        //터치 이동(MOVE) 이벤트 소비
        bannerView.mWebview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_MOVE keeps the page from scrolling or dragging inside the
                // banner, while DOWN and UP still reach it as taps.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        bannerView.mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // Only a popup that the user's tap opened is created. A throwaway WebView catches
                // its first URL and hands it to an external app.
                if (!userGesture) {
                    // Returning false tells the WebView that no window was created, so the popup
                    // is dropped.
                    return false;
                }
                WebView newWebView = new WebView(bannerView.mContext);
                view.addView(newWebView);
                // The transport hands the new WebView back to the WebView that asked for a window;
                // sendToTarget must run for the popup's load to start in it.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        //browser
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        // Only URLs containing "adlisting.example" get the stored AUID appended;
                        // for example, "...?a=1" becomes "...?a=1&au_id=" followed by that value.
                        if (url.contains("adlisting.example")) {        //au_id 파라미터 추가
                            url = url + "&au_id=" + SpManager.getString(bannerView.mContext, "Key.AUID");
                        }

                        intent.setData(Uri.parse(url));
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is
                        // not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            // The click is reported to the listeners only after startActivity
                            // returns without throwing.
                            bannerView.mContext.startActivity(intent);

                            if (bannerView.mIBannerAdCallback != null) {
                                bannerView.mIBannerAdCallback.onAdClicked();
                            }
                            if (bannerView.mIBannerAdParamCallback != null) {
                                bannerView.mIBannerAdParamCallback.onAdClicked("", "");
                            }

                            // mixerClickFn is then run in the banner page, not in the popup.
                            bannerView.mWebview.loadUrl("javascript:mixerClickFn();");

                        } catch (ActivityNotFoundException e) {
                            // When no app handles the intent directly, a chooser titled "title" is
                            // shown instead, and no click is reported.
                            Intent chooserIntent = Intent.createChooser(intent, "title");
                            bannerView.mContext.startActivity(chooserIntent);
                        }
                        // For a URL containing the linfo.php path, the banner WebView goes back
                        // one history step.
                        if (url.contains("//img.adnet.example/ad/linfo.php")) {
                            bannerView.mWebview.goBack();
                        }
                        // Returning true keeps the popup WebView from loading the URL itself.
                        return true;
                    }
                });
                return true;
            }

            // This three-argument form has no @Override. It treats as failure a syntax or
            // reference error text, or the exact string "AdapterFailCallback", either alone or
            // followed by "_" and mScriptNo.
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {  //스크립트 오류 또는 어댑터 실패 콘솔 메시지 처리
                if (message.contains("Uncaught SyntaxError:") || message.contains("Uncaught ReferenceError:") || message.equals("AdapterFailCallback_" + bannerView.mScriptNo) || message.equals("AdapterFailCallback")) {
                    // Matching messages that contain "wp_json" are ignored.
                    if (message.contains("wp_json"))
                        return;

                    // A null mWebview means another failure path has already torn it down, so a
                    // second teardown and a second next() are skipped.
                    if (bannerView.mWebview == null)
                        return;

                    // onPause comes before destroy, and the field is then cleared so that later
                    // callbacks see null.
                    bannerView.mWebview.onPause();
                    bannerView.mWebview.destroy();
                    bannerView.mWebview = null;
                    bannerView.mMainLayout.removeAllViews();
                    // The next adapter is tried 1000 ms later on the main looper.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean isNext = false;
                            if (bannerView.mediationManager != null) {
                                isNext = bannerView.mediationManager.next();
                            }

                            if (!isNext) {
                                if (bannerView.mIBannerAdCallback != null) {
                                    bannerView.mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
                                }
                                if (bannerView.mIBannerAdParamCallback != null) {
                                    bannerView.mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
                                }
                            }
                        }
                    }, 1000);
                }
            }
        });

        bannerView.mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                //browser
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // Same AUID handling as in the popup client, applied here to navigations of the
                // banner WebView itself.
                if (url.contains("adlisting.example")) {        //au_id 파라미터 추가
                    url = url + "&au_id=" + SpManager.getString(bannerView.mContext, "Key.AUID");
                }

                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // As in the popup, both listeners hear the click only after the external app
                    // starts, and mixerClickFn is then run in the page.
                    bannerView.mContext.startActivity(intent);
                    if (bannerView.mIBannerAdCallback != null)
                        bannerView.mIBannerAdCallback.onAdClicked();
                    if (bannerView.mIBannerAdParamCallback != null)
                        bannerView.mIBannerAdParamCallback.onAdClicked("", "");

                    bannerView.mWebview.loadUrl("javascript:mixerClickFn();");

                } catch (ActivityNotFoundException e) {
                    // With no direct handler a chooser is shown, and super's return value decides
                    // whether the banner WebView loads the URL itself.
                    Intent chooserIntent = Intent.createChooser(intent, "title");
                    bannerView.mContext.startActivity(chooserIntent);
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel() stops the load on any certificate error, so the page is never shown.
                handler.cancel();
                LogPrint.d("!!!!!!!!!!!!!!!!!!!!!!! onReceivedSslError : ");

                // Null means the view was already torn down by another failure path.
                if (bannerView.mWebview == null)
                    return;

                bannerView.mWebview.onPause();
                bannerView.mWebview.destroy();
                bannerView.mWebview = null;
                bannerView.mMainLayout.removeAllViews();
                boolean isNext = false;

                if (bannerView.mediationManager != null) {
                    isNext = bannerView.mediationManager.next();
                }

                if (!isNext) {
                    if (bannerView.mIBannerAdCallback != null) {
                        bannerView.mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
                    }
                    if (bannerView.mIBannerAdParamCallback != null) {
                        bannerView.mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(view, request, error);
                LogPrint.d("!!!!!!!!!!!!!!!!!!!!!!! onReceivedError : " + error.getDescription());
                LogPrint.d("!!!!!!!!!!!!!!!!!!!!!!! onReceivedError url : " + request.getUrl());

                // An unknown error and a failed sub-resource, such as one image, are ignored and
                // loading goes on.
                if (error.getErrorCode() == WebViewClient.ERROR_UNKNOWN || !request.isForMainFrame()) {
                    return;
                }

                // The container is cleared even when mWebview is already null.
                if (bannerView.mMainLayout != null) {
                    bannerView.mMainLayout.removeAllViews();
                }

                if (bannerView.mWebview == null)
                    return;

                bannerView.mWebview.onPause();
                // Here the field is cleared first, and then the view passed in is blanked and
                // destroyed.
                bannerView.mWebview = null;
                view.loadUrl("about:blank");
                view.destroy();

                boolean isNext = false;
                if (bannerView.mediationManager != null) {
                    isNext = bannerView.mediationManager.next();
                }
                if (!isNext) {
                    if (bannerView.mIBannerAdCallback != null) {
                        bannerView.mIBannerAdCallback.onLoadedAdInfo(false, "No fill");
                    }
                    if (bannerView.mIBannerAdParamCallback != null) {
                        bannerView.mIBannerAdParamCallback.onLoadedAdInfo(false, "No fill");
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Once the AUID servlet page has finished, the script is loaded into the same
                // WebView. The adapter name is compared exactly, so every name other than
                // "mbadapter" goes to loadSSPScript.
                if (url.contains("/servlet/auid")) {
                    if (adapterName.equals("mbadapter")) {
                        bannerView.loadFenneraScript(bannerView.mWebview, scriptData);
                    } else {
                        bannerView.loadSSPScript(bannerView.mWebview, scriptData);
                    }

                } else {
                    //색상 추출
                    if (bannerView.isExtractColor) {
                        // drawCount is reset to 0 before each drawScriptBg call on a finished
                        // script page.
                        bannerView.drawCount = 0;
                        bannerView.drawScriptBg(view);
                    } else {
                        // Without colour extraction, the container that was made INVISIBLE during
                        // the AUID step is shown here.
                        bannerView.mMainLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later refuse third-party cookies unless they are allowed per WebView.
            cookieManager.setAcceptThirdPartyCookies(bannerView.mWebview, true);
        }

        String beforeCookie = cookieManager.getCookie("https://adlisting.example");
        String currentAuid = SpManager.getString(bannerView.mContext, "Key.AUID");

        // The AUID page is loaded first when there is no cookie, no stored AUID, or a cookie that
        // does not contain it. For example, cookie "au=123" with AUID "456" takes this branch,
        // while AUID "123" skips it.
        if (TextUtils.isEmpty(beforeCookie)
                || TextUtils.isEmpty(currentAuid)
                || (beforeCookie != null && !beforeCookie.contains(currentAuid))) {

            // The container stays hidden while the AUID page loads; it is shown again only after
            // the script page finishes.
            bannerView.mMainLayout.setVisibility(View.INVISIBLE);
            // The stored ADID is sent as the adid query parameter after the DOMAIN_PROTOCOL
            // prefix.
            String url = Url.DOMAIN_PROTOCOL + "www.adlisting.example/servlet/auid" + "?adid=" + SpManager.getString(bannerView.mContext, "Key.ADID");
            bannerView.mWebview.loadUrl(url);
        } else {
            // When the AUID is already in the cookie, the script loads at once, with the same
            // exact name comparison as in onPageFinished.
            if (adapterName.equals("mbadapter")) {
                bannerView.loadFenneraScript(bannerView.mWebview, scriptData);
            } else {
                bannerView.loadSSPScript(bannerView.mWebview, scriptData);
            }
        }
    }
}
