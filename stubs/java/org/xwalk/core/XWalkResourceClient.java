/*
 * Stand-in for the Crosswalk web view's resource client (org.xwalk.core.XWalkResourceClient):
 * XWalkView.setResourceClient calls it from its WebViewClient.
 */
package org.xwalk.core;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }
}
