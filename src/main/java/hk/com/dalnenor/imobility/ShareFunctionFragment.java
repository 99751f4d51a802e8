/*
 * A frameless, translucent dialog for sharing one news item, passed under the "share" argument as
 * a String array of headline, content and time. Email opens a send chooser, and copy puts the
 * headline and content on the clipboard and closes. Twitter and Facebook load a share URL into the
 * embedded WebView and show the host's progress bar. When a page finishes, the fragment hides the
 * progress bar and the button panel and shows the WebView and close button. It dismisses itself
 * when the URL shows a completed post.
 */
package hk.com.dalnenor.imobility;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShareFunctionFragment extends DialogFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);    
		 myClipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

		 setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
		 
		 // The array needs at least three entries: onCreate logs the first two, and the Twitter
		 // and Facebook buttons also use index 2.
		 news =  (String[])getArguments().getSerializable("share");
		 Log.v("head", addspace(news[0]));
		 Log.v("contant", addspace(news[1]));
	}

	private ClipboardManager myClipboard;
	private WebView webView1 ;
	private String[] news;
	private ProgressDialog	pDialog				= null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.share_function, container,false);

		webView1 = (WebView) v.findViewById(R.id.webView1);
		final LinearLayout linearLayout1 =(LinearLayout) v.findViewById(R.id.linearLayout1);
		final ImageView close = (ImageView)v.findViewById(R.id.close);
		webView1.getSettings().setJavaScriptEnabled(true);
		// JavaScript is turned on for the pages loaded in this WebView.
		webView1.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				cancelLoading() ;
				close.setVisibility(ImageView.VISIBLE);
				linearLayout1.setVisibility(LinearLayout.INVISIBLE);
				webView1.setVisibility(WebView.VISIBLE);
				// A Twitter completion URL closes the dialog. So does a Facebook URL that contains
				// "post_id" anywhere or is the login-success redirect.
				if (url.startsWith("https://twitter.com/intent/tweet/complete"))
				{
					dismiss();
				}
				if (url.indexOf("post_id")!= -1 || url.startsWith("https://www.facebook.com/connect/login_success.html#_=_"))
				{
					// success post to facebook
					dismiss();
				}
			}
		});
		
		LinearLayout email = (LinearLayout)v.findViewById(R.id.email);
		email.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(final View v) {
		    	Intent intent=new Intent(android.content.Intent.ACTION_SEND);   
				intent.setType("message/rfc822");  
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, news[0]);  
				intent.putExtra(android.content.Intent.EXTRA_TEXT, news[1]);  
				 
				startActivity(Intent.createChooser(intent, "email"));  
		    }
		});
		LinearLayout twitter = (LinearLayout)v.findViewById(R.id.twitter);
		twitter.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(final View v) {
				webView1.loadUrl(share_twitter(news[0], news[1],news[2]).toString());
				showLoading();
		    }
		});
		LinearLayout facebook = (LinearLayout)v.findViewById(R.id.facebook);
		facebook.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(final View v) {
		    	webView1.loadUrl(share_facebook(news[0],news[1],news[2]).toString());
				showLoading();
		    }
		});
		LinearLayout copycontent = (LinearLayout)v.findViewById(R.id.copycontent);
		copycontent.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(final View v) {
		    	// The clipboard gets the headline and content on separate lines, and the time is
		    	// not included.
		    	String text = news[0]+"\n"+news[1];
		    	ClipData myClip = ClipData.newPlainText("text", text);
		    	myClipboard.setPrimaryClip(myClip);
		    	dismiss();
		    }
		});
		LinearLayout cancel = (LinearLayout)v.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(final View v) {
		    	dismiss();
		    }
		});
		close.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(final View v) {
		    	dismiss();
		    }
		});

		return v;
	}
	
	/**
	 * Replaces spaces one at a time, each pass swapping the first space for "%20", until none
	 * remain. For example, "a b c" becomes "a%20b%20c". The loop ends because every pass removes
	 * one space.
	 */
	public String addspace(String text){
		while(!(text.indexOf(" ")==-1)){
		text = text.substring(0, text.indexOf(" "))	+"%20" 
				+ text.substring(text.indexOf(" ")+1, text.length());
		}
		return text;
	}
	
	/**
	 * head, time and cont are joined into the query as given, while share_twitter URL-encodes its
	 * text.
	 */
	public Uri share_facebook(String head,String cont,String time){
		Uri uri = Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID"+
					"&link=http://www.fnportal.example"+
					"&picture=http://a2.mzstatic.com/us/r30/Purple/v4/b6/c9/3f/b6c93fd3-d3b7-5178-884b-d403b1e2fd12/mzl.mioloorl.175x175-75.jpg"+
					"&name="+head+
					"&caption="+time+
					"&description="+cont+
					"&redirect_uri=https://www.facebook.com/connect/login_success.html"+
					"&display=popup");

		return uri;
	}
	
	public Uri share_twitter(String head,String cont,String time){
			Uri uri = Uri.parse("https://twitter.com/share?text=");
			String s;
			// When headline plus content reach 140 characters, content is cut to 137 minus the
			// headline length and "..." is added, giving 140 in all. For example, a 40-character
			// headline and 120-character content gives 97 + 3 + 40 = 140. The headline must be at
			// most 137 characters, or substring throws.
			if(head.length()+cont.length()>=140){
			 s = cont.substring(0, 137-head.length())+"...";}
			else{
			 s = cont;}
			try {
				// The bare URL from the first parse is returned only if encoding throws.
				uri = Uri.parse("https://twitter.com/share?text="+URLEncoder.encode(head+s,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			 
		return uri;
	}
    
    /**
     * Loading is shown with the host's progress bar, not with the ProgressDialog below.
     */
    public void showLoading() {
    	showLoadingProgressBar();
    }

    public void cancelLoading() {
    	cancelLoadingProgressBar();
    }
    
    /**
     * Looks for loadingProgressBar in the host activity first, then in its parent activity. If
     * neither has it, nothing is shown.
     */
    private void showLoadingProgressBar() {
		ProgressBar loadingProgressBar = (ProgressBar)getActivity().findViewById(R.id.loadingProgressBar);
		if (loadingProgressBar == null) {
			loadingProgressBar = (ProgressBar)getActivity().getParent().findViewById(R.id.loadingProgressBar);
		}
		if (loadingProgressBar != null) {
			loadingProgressBar.setVisibility(ProgressBar.VISIBLE); 
		}
    }
    
    private void cancelLoadingProgressBar() {
		ProgressBar loadingProgressBar = (ProgressBar)getActivity().findViewById(R.id.loadingProgressBar);
		if (loadingProgressBar == null) {
			loadingProgressBar = (ProgressBar)getActivity().getParent().findViewById(R.id.loadingProgressBar);
		}
		if (loadingProgressBar != null) {
			loadingProgressBar.setVisibility(ProgressBar.INVISIBLE); 
		}
    }
    
    
    /**
     * A single ProgressDialog is created on first use and reused later. It is shown only if it is
     * not already showing.
     */
    private void showLoadingDialog() {
    	if (pDialog == null) {
    		pDialog = new ProgressDialog(getActivity(), 0);
    	}
		if (!pDialog.isShowing()) {
			pDialog.setIndeterminate(true);
			pDialog.show();
		}
    }
    
    private void cancelLoadingDialog() {
		if (pDialog !=null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
    }

}
