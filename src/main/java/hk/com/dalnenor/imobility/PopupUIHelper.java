/*
 * Opens a popup window holding a WebView over the current activity, either for a share page or for
 * HTML or a URL given by the caller. Each method inflates the same popup layout and attaches a
 * WebViewClient that shows the loading spinner when a page starts and hides it when the page
 * finishes. Each method also makes the close button blank the WebView before dismissing the
 * window. The window is shown, centred, before the first page load starts. No state is kept
 * between calls: every call builds a new window, WebView and listeners.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class PopupUIHelper {
	/**
	 * Covers the whole display, because width and height come straight from the display metrics in
	 * pixels; a 1080 x 1920 screen gives a 1080 x 1920 window. The true flag on the PopupWindow
	 * makes it focusable, which lets the page's text fields take keyboard input.
	 */
	public static void showTwitterShareWindow(Activity _uicontext){
        DisplayMetrics metrics = _uicontext.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Log.v("showPopupWebWindow","showPopupWebWindow "+ width + " X "+height);
        
        LayoutInflater layoutInflater = (LayoutInflater)_uicontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout popupWindwowLayout = (RelativeLayout)layoutInflater.inflate(R.layout.popup_window_layout, null);
        final PopupWindow popupWindow = new PopupWindow(popupWindwowLayout, width, height, true);
        final ProgressBar loadingProgressBar = (ProgressBar)popupWindwowLayout.findViewById(R.id.loadingProgressBar);
        final WebView popupWebView = (WebView)popupWindwowLayout.findViewById(R.id.popup_webView);
        popupWebView.getSettings().setJavaScriptEnabled(true);
        
        popupWebView.getSettings().setSavePassword(false);
        popupWebView.getSettings().setSaveFormData(false);
        // Focus is requested from touch mode and then downward, so the first focusable element of
        // the page can take input as soon as the window opens.
        popupWebView.requestFocusFromTouch();
        popupWebView.setFocusable(true);
        popupWebView.setFocusableInTouchMode(true);
        popupWebView.requestFocus(View.FOCUS_DOWN);

        popupWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                Log.v("onPageStarted","onPageStarted : " + url);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingProgressBar.setVisibility(View.GONE);
                Log.v("onPageFinished","onPageFinished : " + url);
                
                // close the popup once the tweet has been posted
                if (url.startsWith("https://twitter.com/intent/tweet/complete")) {
                    // Only a finished URL starting with the tweet-complete prefix closes the
                    // window, and it takes the same path as the close button by blanking the page
                    // first. Any other finished URL, including the share form itself, leaves the
                    // popup open.
                    popupWebView.loadData("", "text/html", "UTF-8");
            		popupWindow.dismiss();
                }
            }
        });
        
        final Button closeBtn = (Button)popupWindwowLayout.findViewById(R.id.popup_closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //clear memory
                popupWebView.loadData("", "text/html", "UTF-8");
            	popupWindow.dismiss();
            }
        });
        // The popup is anchored to the first child of android.R.id.content with CENTER gravity and
        // no offset. The anchor view supplies the window token, so the activity's content view
        // must already have at least one child attached when this runs.
        popupWindow.showAtLocation(((ViewGroup) _uicontext.findViewById(android.R.id.content)).getChildAt(0), Gravity.CENTER, 0, 0);
        // The text parameter is appended without URL encoding, so any text placed here must
        // already be percent-encoded.
        String urlString = "https://twitter.com/share?text=text_goes_here";
        popupWebView.loadUrl(urlString);
	}
	
    /**
     * Builds the same full-screen, focusable window as the tweet share, but its WebViewClient only
     * toggles the spinner. The window therefore stays open after posting until the close button is
     * pressed.
     */
    public static void showFacebookShareWindow(Activity _uicontext){
        DisplayMetrics metrics = _uicontext.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Log.v("showPopupWebWindow","showPopupWebWindow "+ width + " X "+height);
        
        LayoutInflater layoutInflater = (LayoutInflater)_uicontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout popupWindwowLayout = (RelativeLayout)layoutInflater.inflate(R.layout.popup_window_layout, null);
        final PopupWindow popupWindow = new PopupWindow(popupWindwowLayout, width, height, true);
        final ProgressBar loadingProgressBar = (ProgressBar)popupWindwowLayout.findViewById(R.id.loadingProgressBar);
        final WebView popupWebView = (WebView)popupWindwowLayout.findViewById(R.id.popup_webView);
        popupWebView.getSettings().setJavaScriptEnabled(true);
        
        popupWebView.getSettings().setSavePassword(false);
        popupWebView.getSettings().setSaveFormData(false);
        popupWebView.requestFocusFromTouch();
        popupWebView.setFocusable(true);
        popupWebView.setFocusableInTouchMode(true);
        popupWebView.requestFocus(View.FOCUS_DOWN);

        popupWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                Log.v("onPageStarted","onPageStarted : " + url);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingProgressBar.setVisibility(View.GONE);
                Log.v("onPageFinished","onPageFinished : " + url);
            }
        });
        
        final Button closeBtn = (Button)popupWindwowLayout.findViewById(R.id.popup_closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //clear memory
                popupWebView.loadData("", "text/html", "UTF-8");
                popupWindow.dismiss();
            }
        });
        popupWindow.showAtLocation(((ViewGroup) _uicontext.findViewById(android.R.id.content)).getChildAt(0), Gravity.CENTER, 0, 0);
        // All dialog fields travel as query parameters, with spaces already encoded as %20. After
        // posting, redirect_uri takes the WebView to a login-success page, and reaching that page
        // does not close the popup.
        String urlString = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&link=http://www.company.example&picture=http://a2.mzstatic.com/us/r30/Purple/v4/b6/c9/3f/b6c93fd3-d3b7-5178-884b-d403b1e2fd12/mzl.mioloorl.175x175-75.jpg&name=Facebook%20Dialogs%20Name&caption=Facebook%20Dialogs%20Caption&description=Using%20Dialogs%20to%20interact%20with%20users%20description&redirect_uri=https://www.facebook.com/connect/login_success.html&display=popup";

        popupWebView.loadUrl(urlString);
    }
	
	/**
	 * Sizes the window at 90% of the display width and 80% of its height, multiplying before the
	 * integer division; for example, 1080 x 1920 gives 972 x 1536. Unlike the share windows, this
	 * PopupWindow is created without the focusable flag.
	 */
	public static void showPopupWebWindow(Activity _uicontext, String content, boolean isHtmlContent){
		DisplayMetrics metrics = _uicontext.getResources().getDisplayMetrics();
		int width = metrics.widthPixels*9/10;
		int height = metrics.heightPixels*4/5;
		
		Log.v("showPopupWebWindow","showPopupWebWindow "+ width + " X "+height);
		LayoutInflater layoutInflater = (LayoutInflater)_uicontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout popupWindwowLayout = (RelativeLayout)layoutInflater.inflate(R.layout.popup_window_layout, null);
		final PopupWindow popupWindow = new PopupWindow(popupWindwowLayout, width, height);
		final ProgressBar loadingProgressBar = (ProgressBar)popupWindwowLayout.findViewById(R.id.loadingProgressBar);
    	final WebView popupWebView = (WebView)popupWindwowLayout.findViewById(R.id.popup_webView);
    	popupWebView.getSettings().setJavaScriptEnabled(true);
    	popupWebView.setWebViewClient(new WebViewClient(){

    		@Override
    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
    			loadingProgressBar.setVisibility(View.VISIBLE);
    		}

    		@Override
    		public void onPageFinished(WebView view, String url) {
    			loadingProgressBar.setVisibility(View.GONE);
    		}
    	});
    	final Button closeBtn = (Button)popupWindwowLayout.findViewById(R.id.popup_closeBtn);
    	closeBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			//clear memory
    			popupWebView.loadData("", "text/html", "UTF-8");
    			popupWindow.dismiss();
    		}
    	});
    	popupWindow.showAtLocation(((ViewGroup) _uicontext.findViewById(android.R.id.content)).getChildAt(0), Gravity.CENTER, 0, 0);

    	// HTML content is loaded with an explicit UTF-8 encoding so non-ASCII text renders. Any other
    	// content is loaded as a URL.
    	if(isHtmlContent){
    		// With a null base URL the HTML has no page origin, so relative links and image paths
    		// in it do not resolve to any site.
    		popupWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    	}else{
    		// Anything not flagged as HTML goes straight to loadUrl, so it must be a complete URL.
    		popupWebView.loadUrl(content);
    	}
	}
}
