/*
 * Shows global market indices in the same list layout as the other index tabs. onCreate registers
 * with the shared web-service manager, requests indices for region "GLOBAL", and sets up the list
 * and disclaimer button. actionSucceeded later builds three-column rows (name, value, change with
 * percent) for TabIndiceshkAdapter. It also takes the update time from the first index entry.
 * Every other callback is empty.
 */
package hk.com.dalnenor.imobility;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabIndicesGlobal extends ExtendedActivity implements WebserviceManagerInterface {

	private ListView listView;
	private TextView last_updated;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.tab_indiceshk);
		
		 // The registration must come before the request so the reply reaches actionSucceeded
		 // here.
		 WebserviceManager.sharedManager().setCallback(this,this.getParent());
		 
		 WebserviceManager.sharedManager().ws_financial_getIndices(0, "GLOBAL");
		 	
		 	last_updated =(TextView) findViewById(R.id.last_updated);
		    listView=(ListView) findViewById(R.id.list2);
		    // Rows are not focusable and at most one can be checked; no click listener is set, so
		    // taps have no effect beyond selection.
		    listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			TextView data_source_disclaimer_button = (TextView) findViewById(R.id.data_source_disclaimer_button);
			data_source_disclaimer_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup content is HTML assembled from two string resources: the title in
					// an h1 and the details in a paragraph.
					String legal_disclaimer = "<!DOCTYPE html><html><body><h1>"
							+ getString(R.string.title_disclaimer) + "</h1><p>"
							+ getString(R.string.data_source_disclaimer_details)
							+ "</p></body></html> ";
					PopupUIHelper.showPopupWebWindow(TabIndicesGlobal.this, legal_disclaimer, true);
				}
			});
	}
	
		
	@Override
	protected void onResume() {
		super.onResume();
		 // Re-registers each time the tab becomes visible, since sibling screens call setCallback
		 // on the same shared manager.
		 WebserviceManager.sharedManager().setCallback(this,this.getParent());
	}


	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
		// Only the indices service tag is handled; any other tag falls through silently.
		if(_tag_service==WebserviceConstant.TAG_WS_FINANCIAL_GETINDICES)
		{
			Log.v("caller_tag","caller_tag : "+ _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				
				int[] dims = new int[2];
				JSONArray indexarray = _responseObject.getJSONArray("indices");
				
					dims[0] = indexarray.length();
					dims[1] = 3;
					// One row per JSON entry and three columns: name, value, and the combined
					// change text.
					String[][] str_data = new String[dims[0]][dims[1]];
				
					for(int i=0;i<indexarray.length();i++ )
					{
						str_data[i][0] = indexarray.getJSONObject(i).getString("name");
						str_data[i][1] = indexarray.getJSONObject(i).getString("value");
						// A missing "change" or "pct_change" throws JSONException, which abandons
						// the whole update because the adapter is only set after the loop
						// completes.
						str_data[i][2] = indexarray.getJSONObject(i).getString("change")+" "+"("+indexarray.getJSONObject(i).getString("pct_change")+")";
					}
					// A new adapter replaces the old one on every successful response, so the list
					// shows only the latest data.
					listView.setAdapter(new TabIndiceshkAdapter(this, str_data));
					
					// show the HH:mm:ss part of the timestamp
					String time = indexarray.getJSONObject(0).getString("last_updated");
	    			// Expects "...T093005+0800", which gives 09:30:05. Without 'T',
	    			// StringIndexOutOfBoundsException escapes the JSONException catch.
	    			last_updated.setText(getString(R.string.last_updated) + " "+
	    					time.substring(time.indexOf("T")+1,time.indexOf("T")+3)+":"+
	    					time.substring(time.indexOf("T")+3,time.indexOf("T")+5)+":"+
	    					time.substring(time.indexOf("T")+5,time.indexOf("T")+7));
	    			
			} catch (JSONException e) {
				// Also reached when "indices" is empty, because getJSONObject(0) throws
				// JSONException; the list is then empty and the time label is left unchanged.
				e.printStackTrace();
			}
		}
			
	}
	
	/**
	 * Failures are not reported to the user; the list keeps whatever it showed before.
	 */
	@Override
	public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {
	}

	@Override
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {
		
		
	}

	@Override
	public void responseReceiveFailed(String error_code, int _caller_tag) {
	}

	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {
		
		
		
	}

	@Override
	public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag, JSONArray _responseArray) {
		
	}

}
