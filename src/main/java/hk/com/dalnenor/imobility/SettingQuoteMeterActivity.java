/*
 * Shows quote-usage meters for up to three sections (hkstockquotemeter, shstockquotemeter,
 * szstockquotemeter), each shown or hidden from WebserviceManager flags. onCreate sends a meter
 * request for each enabled section. Replies arrive in actionSucceeded, where the caller tag picks
 * which set of seven TextViews fillInData fills, and from which key of the response. The three
 * sets are the unsuffixed fields and those ending in 1 and 2. A tag-0 reply also sends a further
 * request through ws_quote_getQuoteMetersh.
 */
package hk.com.dalnenor.imobility;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingQuoteMeterActivity extends ExtendedActivity implements WebserviceManagerInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.ui_setting_quote_meter);
		WebserviceManager.sharedManager().setCallback(this, this);
		
		used = (TextView) findViewById(R.id.used);
		base = (TextView) findViewById(R.id.base);
		full_count = (TextView) findViewById(R.id.full_count);
		end_date = (TextView) findViewById(R.id.end_date);
		start_date = (TextView) findViewById(R.id.start_date);
		extra = (TextView) findViewById(R.id.extra);
		half_count = (TextView) findViewById(R.id.half_count);
		
		used1 = (TextView) findViewById(R.id.used1);
		base1 = (TextView) findViewById(R.id.base1);
		full_count1 = (TextView) findViewById(R.id.full_count1);
		end_date1 = (TextView) findViewById(R.id.end_date1);
		start_date1 = (TextView) findViewById(R.id.start_date1);
		extra1 = (TextView) findViewById(R.id.extra1);
		half_count1 = (TextView) findViewById(R.id.half_count1);
		
		used2 = (TextView) findViewById(R.id.used2);
		base2 = (TextView) findViewById(R.id.base2);
		full_count2 = (TextView) findViewById(R.id.full_count2);
		end_date2 = (TextView) findViewById(R.id.end_date2);
		start_date2 = (TextView) findViewById(R.id.start_date2);
		extra2 = (TextView) findViewById(R.id.extra2);
		half_count2 = (TextView) findViewById(R.id.half_count2);
		
		// The HK section is shown and requested only when quote_hk is on and stream_hk is off.
		if (WebserviceManager.sharedManager().stream_hk() == false && 
				WebserviceManager.sharedManager().quote_hk())
		{
			findViewById(R.id.hkstockquotemeter).setVisibility(RelativeLayout.VISIBLE);
			WebserviceManager.sharedManager().ws_quote_getQuoteMeter();
		}
		else
		{
			findViewById(R.id.hkstockquotemeter).setVisibility(RelativeLayout.GONE);
		}
		
		// The sz and sh requests depend only on their own flags, not on the HK check above.
		if (WebserviceManager.sharedManager().quote_sz())
			WebserviceManager.sharedManager().ws_quote_getQuoteMetersz();
		
		if (WebserviceManager.sharedManager().quote_sh())
			WebserviceManager.sharedManager().ws_quote_getQuoteMetersh();
				
		if (WebserviceManager.sharedManager().quote_sh() == false)
			findViewById(R.id.shstockquotemeter).setVisibility(RelativeLayout.GONE);
		else
			findViewById(R.id.shstockquotemeter).setVisibility(RelativeLayout.VISIBLE);
		
		if (WebserviceManager.sharedManager().quote_sz() == false)
			findViewById(R.id.szstockquotemeter).setVisibility(RelativeLayout.GONE);
		else
			findViewById(R.id.szstockquotemeter).setVisibility(RelativeLayout.VISIBLE);
		
		Button back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		footer();
	}
	
	private TextView used;
	private TextView base;	
	private TextView full_count;
	private TextView end_date;
	private TextView start_date;
	private TextView extra;
	private TextView half_count;
	private TextView used1;
	private TextView base1;	
	private TextView full_count1;
	private TextView end_date1;
	private TextView start_date1;
	private TextView extra1;
	private TextView half_count1;
	private TextView used2;
	private TextView base2;	
	private TextView full_count2;
	private TextView end_date2;
	private TextView start_date2;
	private TextView extra2;
	private TextView half_count2;
	
	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject,
			int _caller_tag) {
		WebserviceManager.jsonObjectPrettyPrint(_responseObject);
		// Tag 0 fills the unsuffixed views from "SEHK", tag 1 fills the views ending in 1 from
		// "S", and tag 2 fills the views ending in 2 from "Z". Other tags, or other services, are
		// only pretty-printed.
		if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETQUOTEMETER && _caller_tag == 0) {
			Log.v("caller_tag", "caller_tag : " + _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				// If a key is missing, the exception stops filling partway through, and views set
				// before it keep their new text.
				fillInData(_responseObject, "SEHK", used, base, full_count, end_date, start_date, extra, half_count);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// After each tag-0 reply, another sh meter request is sent without checking quote_sh.
			// This is in addition to any sh request made in onCreate.
			WebserviceManager.sharedManager().ws_quote_getQuoteMetersh();
		}
		else if  (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETQUOTEMETER && _caller_tag == 1) {
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				fillInData(_responseObject, "S", used1, base1, full_count1, end_date1, start_date1, extra1, half_count1);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if  (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETQUOTEMETER && _caller_tag == 2) {
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				fillInData(_responseObject, "Z", used2, base2, full_count2, end_date2, start_date2, extra2, half_count2);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Reads "quote_meters". If it holds a sub-object under keyTag, that sub-object is used, and
	 * otherwise quote_meters itself is read as one flat meter. Both dates are reformatted by
	 * setdate before display.
	 */
	private void fillInData(JSONObject responseObject, String keyTag, TextView used, TextView base, TextView full_count, TextView end_date, TextView start_date, TextView extra, TextView half_count) throws JSONException{
		
		JSONObject metersAll = responseObject.getJSONObject("quote_meters");	
		JSONObject meters = metersAll;
		if(metersAll.has(keyTag)) {
			meters = metersAll.getJSONObject(keyTag);
		} 
		used.setText(meters.getString("used"));
		base.setText(meters.getString("base"));
		full_count.setText(meters.getString("full_count"));
		end_date.setText(setdate(meters.getString("end_date")));
		start_date.setText(setdate(meters.getString("start_date")));
		extra.setText(meters.getString("extra"));
		half_count.setText(meters.getString("half_count"));
	}
	

	@Override
	public void actionFailed(int _tag_service, String error_code,
			int _caller_tag, JSONObject _responseObject) {
		
	}
	
	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service,
			JSONArray _responseArray, int _caller_tag) {
	}

	@Override
	public void actionFailedForReceiveJSONArray(int _tag_service,
			String error_code, int _caller_tag, JSONArray _responseArray) {
	}
	
	@Override
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {
	}

	@Override
	public void responseReceiveFailed(String error_code, int _caller_tag) {
	}
	
	/**
	 * Joins the first four characters with the next-to-last pair and the last pair, using slashes.
	 * For example, "12345678" gives "1234/56/78". The input needs at least four characters or
	 * substring throws.
	 */
	public String setdate(String date){
	
		String mm_d_yy = date.substring(0, 4)+"/"+date.substring(date.length()-4, date.length()-2)+"/"+date.substring(date.length()-2, date.length());
		
	   return mm_d_yy;
	}
	
	private void footer() {
    	footer(this, 8);
    	((ImageView) findViewById(R.id.tabbtnsettings)).setImageResource(R.drawable.tabbtnsettingsselected);
    }
}
