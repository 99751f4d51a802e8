/*
 * Stand-in for the Crosswalk web view (org.xwalk.core.XWalkView): a plain android.webkit.WebView
 * with JavaScript and file access on, plus the few Crosswalk calls the app makes.
 */
package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
    }

    /**
     * Loads url. In Crosswalk a non-null content is page text shown under url; the app always
     * passes null.
     */
    public void load(String url, String content) {
        loadUrl(url);
    }

    /** Crosswalk's calls for a page that is shown, hidden or torn down, on the web view's own. */
    public void onShow() {
        onResume();
    }

    public void onHide() {
        onPause();
    }

    public void onDestroy() {
        destroy();
    }

    /**
     * Reports page starts and finishes to the client. Objects given to addJavascriptInterface
     * (inherited) are passed on as they are: their methods carry org.xwalk.core.JavascriptInterface,
     * which Robolectric's web view accepts, but a device web view with targetSdk 17 or higher
     * exposes only android.webkit.JavascriptInterface methods.
     */
    public void setResourceClient(final XWalkResourceClient client) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                client.onLoadStarted(XWalkView.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onLoadFinished(XWalkView.this, url);
            }
        });
    }
}
