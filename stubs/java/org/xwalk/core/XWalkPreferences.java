/*
 * Stand-in for the Crosswalk web view's preferences (org.xwalk.core.XWalkPreferences). Only
 * "remote-debugging" has an effect: it switches web contents debugging of every WebView.
 */
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {

    public static void setValue(String key, boolean enabled) {
        if ("remote-debugging".equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
