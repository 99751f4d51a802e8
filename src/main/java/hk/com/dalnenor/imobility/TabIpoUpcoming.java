/*
 * A tab screen, hosted by a TabIpoActivity parent, that asks the shared web service manager for
 * upcoming IPOs. The manager answers through actionSucceeded. There the JSON array becomes a
 * five-column String[][] of symbol, name, formatted date, issue price and details id, and that
 * table feeds TabIpoUpcomingAdapter. Tapping a row opens MarketNewsPopup with that row's details
 * id, its 1-based position and the row count. The callback must be registered before the request
 * is sent, and it is registered again on each resume.
 */
package hk.com.dalnenor.imobility;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabIpoUpcoming extends ExtendedActivity implements WebserviceManagerInterface {
    
	private TextView last_updated;
	private ListView listView;
	/**
	 * This holds the row count from the last response that parsed fully. It is 0 until then and is
	 * passed to the popup as the total.
	 */
	private int data_lenght=0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 	
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
        
        setContentView(R.layout.tab_ipo_upcoming);
        
        // The request is sent only when the parent's onrestart1() returns 0. Otherwise this screen
        // sends no request in onCreate.
        if (((TabIpoActivity)this.getParent()).onrestart1()==0)
    	{
        // The callback is set first so that the response to the next call reaches this activity.
        // The parent activity is passed as the second argument.
        WebserviceManager.sharedManager().setCallback(this, this.getParent());
	    WebserviceManager.sharedManager().ws_market_getUpcomingIPOs(0);    
    	}
		
        
        last_updated=(TextView)findViewById(R.id.last_updated);
		
        listView = (ListView) findViewById(R.id.list3);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
 
  
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			   public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
			        
				   // getnews parses column 4 of the tapped row. Tapping the first row sends
				   // position 1.
				   Bundle bundle = new Bundle();
				   // {ipo details id, 1-based position, total count, type}
				   int[] newsInfo = {((TabIpoUpcomingAdapter)listView.getAdapter()).getnews(position), position+1,data_lenght,1};
		           bundle.putIntArray("news", newsInfo);
		           
		           Intent intent = new Intent();
		           intent.putExtras(bundle);
		           intent.setClass(TabIpoUpcoming.this, MarketNewsPopup.class);
		           
		           startActivity(intent);
			   }
	   		});
		
        // The disclaimer popup is a small HTML page built from the title and detail string
        // resources.
        TextView data_source_disclaimer_button = (TextView) findViewById(R.id.data_source_disclaimer_button);
		data_source_disclaimer_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
					PopupUIHelper.showPopupWebWindow(TabIpoUpcoming.this,"<!DOCTYPE html><html><body><h1>"+getString(R.string.title_disclaimer)+"</h1><p>"+getString(R.string.data_source_disclaimer_details)+"</p></body></html> ",true)	;		

			}
		});
    }

    @Override
    protected void onResume() {
        
    	super.onResume();
    	
    	// The callback is registered on every resume, not only when onCreate sends the request.
    	WebserviceManager.sharedManager().setCallback(this, this.getParent());
    }
    
    @Override
    public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
    	// Responses for other service tags are ignored.
    	if (_tag_service == WebserviceConstant.TAG_WS_MARKET_GETUPCOMINGIPOS) {
    	Log.v("caller_tag", "caller_tag : "+_caller_tag);
    	
    	WebserviceManager.jsonObjectPrettyPrint(_responseObject);
    	JSONArray ipoarray;
    	try {
			ipoarray = _responseObject.getJSONArray("ipos");
			String[][] str_data = new String[ipoarray.length()][5];
			
			for(int i=0;i<ipoarray.length();i++)
			{
				str_data[i][0]= ipoarray.getJSONObject(i).getString("stock_symbol");
				str_data[i][1]=ipoarray.getJSONObject(i).getString("stock_name");
				// getdate needs a listing_date of at least eight characters in yyyyMMdd order. A
				// shorter value throws an exception that the JSONException handler below does not
				// catch.
				str_data[i][2]=getdate(ipoarray.getJSONObject(i).getString("listing_date"));
				
				// If issue_price is missing, the price shows as empty text. If ipo_details_id is
				// missing, the id becomes "0" so that getnews can still parse it.
				try {
					str_data[i][3]=ipoarray.getJSONObject(i).getString("issue_price");
				} catch (JSONException e) { e.printStackTrace(); str_data[i][3]=""; }
				
				try {
					str_data[i][4]=""+ipoarray.getJSONObject(i).getInt("ipo_details_id");
				} catch (JSONException e1)
				{ e1.printStackTrace(); str_data[i][4]="0"; }
				
				
			}
			
			// The list is replaced before last_updated is read. If the timestamp is missing, the
			// new rows still show, but the label and data_lenght keep their old values.
			this.listView.setAdapter(new TabIpoUpcomingAdapter(this, str_data));
			
			// shows the hh:mm:ss part of the timestamp
			String time= _responseObject.getString("last_updated");
			// The value must contain 'T', with no colons in the time, e.g. "T093015+0800"
			// gives "09:30:15".
			last_updated.setText(getString(R.string.last_updated)+" "+time.substring(time.indexOf("T")+1,time.indexOf("T")+3)+":"+time.substring(time.indexOf("T")+3,time.indexOf("T")+5)+":"+time.substring(time.indexOf("T")+5,time.indexOf("T")+7));
		
			// The count is stored last, after the list and the label are both updated.
			data_lenght=ipoarray.length();
    	} catch (JSONException e) {
			// A missing "ipos" array leaves the list, the label and the count as they were. Only
			// the stack trace is printed.
			e.printStackTrace();
		}
    	}
    	}
    


    /**
     * Failures are ignored, so the list keeps whatever it showed before.
     */
    @Override
    public void actionFailed(int _tag_service, String error_code, int _caller_tag,
    		JSONObject _responseObject) {
    }

	/**
	 * The JSON-array and raw-byte callbacks are not used by this screen and do nothing.
	 */
	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service,
			JSONArray _responseArray, int _caller_tag) {
	}

	@Override
	public void actionFailedForReceiveJSONArray(int _tag_service,
			String error_code, int _caller_tag, JSONArray _responseArray) {
	}

	// yyyyMMdd -> dd/MM/yyyy
	private String getdate(String date)
	{
	
		// Characters 6–8 become the day, 4–6 the month and 0–4 the year, joined with slashes.
		String dated=date.substring(6, 8)+"/"+date.substring(4, 6)+"/"+date.substring(0, 4);	
		
		return dated;
		
	}

	@Override
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {
	}

	@Override
	public void responseReceiveFailed(String error_code, int _caller_tag) {
	}

}
