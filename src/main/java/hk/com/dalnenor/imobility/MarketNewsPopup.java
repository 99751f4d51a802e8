/*
 * Shows one market news story or IPO detail, chosen by the int array in the launching intent. It
 * first registers itself as the shared WebserviceManager's callback, then requests the details.
 * The reply reaches actionSucceeded, which fills the headline, body and time views for news, or
 * loads HTML into the web view for an IPO. The share and save buttons read what a news reply left
 * in new_str and day, so both stay null until one is handled.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.SavedNewsManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketNewsPopup extends ExtendedFragmentActivity implements WebserviceManagerInterface {
	private TextView headline, cont, page, time;
	
	/**
	 * Share payload: headline, raw HTML contents and shown time text, in that order.
	 */
	private String[] new_str = new String[3];
	private String pTime, day;
	private WebView webView1;
	/**
	 * Text size in sp for the headline, body and time views only. From 18 it moves in steps of 2:
	 * eight decrease clicks reach 2 and eleven increase clicks reach 40, and each bound then
	 * holds.
	 */
	private int textsize = 18;
	/**
	 * Index 0 is the item id used in requests and saves, and 1 and 2 fill the "x / y" page label.
	 * Index 3 picks news (0), IPO (1) or news without the save button (any other value).
	 */
	private int[] news;
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.market_news_popup);

		bundle = getIntent().getExtras();

		news = bundle.getIntArray("news");
		pTime = bundle.getString("pTime");

		page = (TextView) findViewById(R.id.page);
		time = (TextView) findViewById(R.id.time);
		headline = (TextView) findViewById(R.id.headline);
		cont = (TextView) findViewById(R.id.cont);

		page.setText(news[1] + " / " + news[2]);

		webView1 = (WebView) findViewById(R.id.webView1);

		footer();

		webView1.getSettings().setBuiltInZoomControls(true);
		webView1.getSettings().setDisplayZoomControls(false);
		webView1.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient keeps page loads inside this WebView; load errors are ignored.
		webView1.setWebViewClient(new WebViewClient() {

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}

		});

		Button share_icon = (Button) findViewById(R.id.share_icon);

		share_icon.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Create an instance of the dialog fragment and show it
				bundle.putStringArray("share", new_str);
				// The "share" entry is written into the intent's own extras bundle on each click,
				// then copied through a new Intent into the dialog's arguments.
				Intent intent = new Intent();
				intent.putExtras(bundle);

				FragmentTransaction ft = MarketNewsPopup.this.getSupportFragmentManager().beginTransaction();
				MarketNewsPopup.this.getSupportFragmentManager().findFragmentByTag("dialog");
				DialogFragment newFragment = new ShareFunctionFragment();
				newFragment.setArguments(intent.getExtras());
				newFragment.show(ft, "dialog");

			}
		});

		Button buttonl = (Button) findViewById(R.id.buttonl);

		buttonl.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (textsize > 2)
					textsize = textsize - 2;

				headline.setTextSize(textsize);

				cont.setTextSize(textsize);
				time.setTextSize(textsize);

			}
		});
		Button buttonp = (Button) findViewById(R.id.buttonp);

		buttonp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (textsize < 40)
					textsize = textsize + 2;

				headline.setTextSize(textsize);

				cont.setTextSize(textsize);
				time.setTextSize(textsize);

			}
		});

		Button save = (Button) findViewById(R.id.save);

		save.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// day is assigned only by a news reply, so a save before that reply arrives passes
				// null.
				SavedNewsManager.sharedManager().addNews("" + news[0], day, headline.getText().toString());

				new AlertDialog.Builder(MarketNewsPopup.this).setMessage(R.string.save).setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();

			}
		});

		Button back_button = (Button) findViewById(R.id.back_button);

		back_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Registering before the requests below lets their replies reach this activity; the final
		// 0 in each request is the caller tag logged back in actionSucceeded.
		WebserviceManager.sharedManager().setCallback(this, this);

		if (news[3] == 0) {
			WebserviceManager.sharedManager().ws_news_getDetails(news[0], 0);
		} else if (news[3] == 1) {
			webView1.setVisibility(View.VISIBLE);
			
			WebserviceManager.sharedManager().ws_market_getIPODetails(""+news[0], 0);
		} else {

			WebserviceManager.sharedManager().ws_news_getDetails(news[0], 0);
			save.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
		if (_tag_service == WebserviceConstant.TAG_WS_NEWS_GETDETAILS) {
			Log.v("caller_tag", "caller_tag : " + _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				JSONObject news = _responseObject.getJSONObject("news");
				
				headline.setText("" + news.getString("headline"));
				cont.setText("" + Html.fromHtml(news.getString("contents")));
				
				// The time comes from the intent's pTime rather than the reply. Only JSONException
				// is caught, so a pTime with no "T", or with fewer than four characters before it,
				// throws out of this callback.
				day = pTime;
				
				// Shown as dd/MM HH:mm, taken around the "T" of the timestamp
				time.setText(" " + 
						day.substring(day.indexOf("T") - 2, day.indexOf("T")) 
						+ "/" + 
						day.substring(day.indexOf("T") - 4, day.indexOf("T") - 2) 
						+ " " + 
						day.substring(day.indexOf("T") + 1, day.indexOf("T") + 3) + ":"
						+ day.substring(day.indexOf("T") + 3, day.indexOf("T") + 5));
				
				new_str[0] = news.getString("headline");
				new_str[1] = news.getString("contents");
				new_str[2] = time.getText().toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (_tag_service == WebserviceConstant.TAG_WS_MARKET_GETIPODETAILS) {
			Log.v("caller_tag", "caller_tag : " + _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				JSONObject news = _responseObject.getJSONObject("ipo");
				// Loaded as UTF-8 HTML with no base URL.
				webView1.loadDataWithBaseURL(null, news.getString("details"), "text/html", "UTF-8", null);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Failures are ignored: the views keep what they showed, and new_str and day stay as they
	 * were.
	 */
	@Override
	public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {

	}

	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {

	}

	@Override
	public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag, JSONArray _responseArray) {

	}

	@Override
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {

	}

	@Override
	public void responseReceiveFailed(String error_code, int _caller_tag) {

	}

	private void footer() {
		// Passes 7 to the inherited footer setup, then marks the market info tab selected with
		// orange text and the selected icon.
		footer(this, 7);
		ImageView marketinfo = (ImageView) findViewById(R.id.tabbtnmarketinfo);
		TextView info = (TextView) findViewById(R.id.tab_market_info);
		info.setTextColor(getResources().getColor(R.color.orange));

		marketinfo.setImageResource(R.drawable.tabbtnmarketinfoselected);

	}

}
