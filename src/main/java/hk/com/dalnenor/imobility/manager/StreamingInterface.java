/*
 * Declares three callbacks, each taking one JSON string, that web content in a Crosswalk view may
 * call because each is marked JavascriptInterface.
 */
package hk.com.dalnenor.imobility.manager;

import org.xwalk.core.JavascriptInterface;

public interface StreamingInterface {
    @JavascriptInterface
    void callBackForStreaming(String json);

    @JavascriptInterface
    void callBackForGetQuote(String json);
    
    @JavascriptInterface
    void callBackForGetBase(String json);
    
}
