/*
 * Lists newly listed IPOs and opens a stock quote for a tapped row. onCreate registers with the
 * shared web-service manager, requests new-listing IPOs, and sets up the list, click handler and
 * disclaimer. actionSucceeded turns the "ipos" array into rows of symbol, name, formatted listing
 * date and percent change, stores them in str_data, and hands them to TabIpoListingsAdapter. The
 * click handler reads str_data at the tapped position, so the field and the adapter share the same
 * rows. A tap opens StockQuoteActivity only when quote_hk() or quote_sh() returns true; otherwise
 * a no-permission dialog appears.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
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

public class TabIpoListings extends ExtendedActivity implements WebserviceManagerInterface {

	private ListView listView;
	/**
	 * Holds the rows from the last successful response, four strings each. It is null until then,
	 * and rows can only be tapped after the adapter exists.
	 */
	private String[][] str_data;
	private TextView last_updated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.tab_ipo_listings);
		
		 // Registered before the request so the reply is delivered to actionSucceeded below.
		 WebserviceManager.sharedManager().setCallback(this,this.getParent());
		 	
		 	WebserviceManager.sharedManager().ws_market_getNewListingIPOs(0);
		 	
		 	last_updated =(TextView) findViewById(R.id.last_updated);
		    listView=(ListView) findViewById(R.id.list4);
		    listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    			public void onItemClick(final AdapterView<?> parent,final View view,final int position,
    			        final long id){
					// Either quote_hk() or quote_sh() on the shared manager allows opening the
					// quote screen; when both are false, the no_permission alert is shown.
					if(WebserviceManager.sharedManager().quote_hk() || WebserviceManager.sharedManager().quote_sh()){
    					Log.v("click",position+"");
					
						Bundle bundle = new Bundle();
						// Only the stock symbol in column 0 is passed, as a one-element "quote"
						// string array in the intent extras.
						String[] quoteArray = { str_data[position][0] };

						bundle.putStringArray("quote", quoteArray);
						Intent intent = new Intent();
						intent.putExtras(bundle);
						// The parent is used as the intent's context, but the activity is started
						// from this tab.
						intent.setClass(TabIpoListings.this.getParent(), StockQuoteActivity.class);
						TabIpoListings.this.startActivity(intent);
					 
						
    				} else {
    					// The alert is built on the parent activity; its OK button has no listener
    					// and only closes the dialog.
    					new AlertDialog.Builder(TabIpoListings.this.getParent()).setMessage(R.string.no_permission)
    					.setPositiveButton(android.R.string.ok, null)
    					.create()
    					.show();
    				}
					
    			}

    		});
		    
		    TextView data_source_disclaimer_button = (TextView) findViewById(R.id.data_source_disclaimer_button);
			data_source_disclaimer_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The same HTML disclaimer popup as the index screens, built from the title
					// and details string resources.
					String legal_disclaimer = "<!DOCTYPE html><html><body><h1>"
							+ getString(R.string.title_disclaimer) + "</h1><p>"
							+ getString(R.string.data_source_disclaimer_details)
							+ "</p></body></html> ";
					PopupUIHelper.showPopupWebWindow(TabIpoListings.this, legal_disclaimer, true);
				}
			});

	}
	
		
	@Override
	protected void onResume() {
		super.onResume();
		 // Re-registers on resume because other screens call setCallback on the same shared
		 // manager.
		 WebserviceManager.sharedManager().setCallback(this,this.getParent());
	}


	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
		// Only the new-listing IPO service is handled; other tags are ignored.
		if(_tag_service==WebserviceConstant.TAG_WS_MARKET_GETNEWLISTINGIPOS)
		{
			Log.v("caller_tag","caller_tag : "+ _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				
				int[] dims = new int[2];
				JSONArray ipoarray = _responseObject.getJSONArray("ipos");
				
					dims[0] = ipoarray.length();
					dims[1] = 4;
					// Rows fill a local array that is copied to str_data only after every entry
					// parses, so a JSONException keeps the earlier data and adapter.
					String[][] rows = new String[dims[0]][dims[1]];
				
					for(int i=0;i<ipoarray.length();i++ )
					{
						rows[i][0] = ipoarray.getJSONObject(i).getString("stock_symbol");
						rows[i][1] = ipoarray.getJSONObject(i).getString("stock_name");
						// The listing date goes through getdate; a value shorter than eight
						// characters throws StringIndexOutOfBoundsException, which the
						// JSONException catch does not handle.
						rows[i][2] = getdate(ipoarray.getJSONObject(i).getString("listing_date"));
						rows[i][3] = ipoarray.getJSONObject(i).getString("percent_change");
					}
					str_data = rows;
					listView.setAdapter(new TabIpoListingsAdapter(this, str_data));
					// show the HH:mm:ss part of the timestamp
					String time = _responseObject.getString("last_updated");
	    			// The time comes from the top-level "last_updated" rather than the first row,
	    			// so it is shown even when "ipos" is empty. The two digits after 'T' give the
	    			// hour, the next two the minutes and the next two the seconds, so "T143000"
	    			// shows 14:30:00.
	    			last_updated.setText(getString(R.string.last_updated) + " "+
	    					time.substring(time.indexOf("T")+1,time.indexOf("T")+3)+":"+
	    					time.substring(time.indexOf("T")+3,time.indexOf("T")+5)+":"+
	    					time.substring(time.indexOf("T")+5,time.indexOf("T")+7));
	    			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
			
	}

	// yyyyMMdd -> dd/MM/yyyy
	private String getdate(String date)
	{
		// Uses fixed offsets: characters 6-7 give the day, 4-5 the month and 0-3 the year.
		// Anything after the eighth character is dropped.
		String dated=date.substring(6,8)+"/"+date.substring(4,6)+"/"+date.substring(0,4);
		return dated;
	}
	
	/**
	 * Failures and the byte and array callbacks are ignored, leaving the list as it was.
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
