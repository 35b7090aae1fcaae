/*
 * Shows a web page under a ControlBar: the bar sits on top with the default title, and a WebView
 * with JavaScript enabled fills the rest. Each navigation the page starts clears the bar title,
 * shows the target URL as subtitle and offers the URL to VampUtils.openUrl. The WebView loads the
 * URL itself only when that call returns false. Page titles reported by the WebChromeClient
 * replace the bar title, and after release the public methods fall back to no-ops or empty
 * results.
 */
package jp.obnotia.vamp.player.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import jp.obnotia.vamp.VampUtils;
import jp.obnotia.vamp.player.ad.ViewStyle;

public final class WebPageView extends LinearLayout {
    private WebView webView;
    private ControlBar controlBar;

    public WebPageView(Context context, final ControlBar.ControlListener listener) {
        super(context);
        setOrientation(VERTICAL);
        // Consumes clicks so they do not reach the views below
        setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
            }
        });

        controlBar = new ControlBar(context);
        controlBar.setTitle(ViewStyle.defaultTitle);
        controlBar.setListener(listener);
        addView(controlBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        webView = new WebView(context);
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setFocusable(true);
        webView.requestFocus();
        webView.setWebViewClient(new WebViewClient() {
            // This overload is called on API 24 and later; the String overload below serves older
            // releases with the same steps.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                controlBar.setTitle("");
                controlBar.setSubtitle(request.getUrl().toString());

                boolean res = true;
                if (!VampUtils.openUrl(context, request.getUrl().toString(), true)) {
                    // The default WebViewClient returns false, letting the WebView load the URL
                    // itself.
                    res = super.shouldOverrideUrlLoading(view, request);
                }
                return res;
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                controlBar.setTitle("");
                controlBar.setSubtitle(urlString);

                boolean res = true;
                if (!VampUtils.openUrl(context, urlString, true)) {
                    res = super.shouldOverrideUrlLoading(view, urlString);
                }
                return res;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public final void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                controlBar.setTitle(title);
            }
        });

        LayoutParams webViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(webView, webViewParams);

        setBackgroundColor(Color.WHITE);
    }

    public final String getUrl() {
        // Returns an empty string once released.
        return webView != null ? webView.getUrl() : "";
    }

    public final void loadUrl(String urlString) {
        if (webView != null) {
            // Resets the bar the same way link navigation does, so the subtitle shows the URL
            // until a page title arrives.
            controlBar.setTitle("");
            controlBar.setSubtitle(urlString);
            webView.loadUrl(urlString);
        }
    }

    public final void reloadPage() {
        if (webView != null) {
            webView.reload();
        }
    }

    public final boolean canGoBack() {
        return webView != null ? webView.canGoBack() : false;
    }

    public final void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    public final void release() {
        if (webView != null) {
            // Loading is stopped before destroy, and both references are nulled so the guarded
            // methods turn into no-ops.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        if (controlBar != null) {
            controlBar.release();
            controlBar = null;
        }
        VampUtils.releaseView(this);
    }
}
