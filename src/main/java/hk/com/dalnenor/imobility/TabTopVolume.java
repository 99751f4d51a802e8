/*
 * Shows a list of stocks fetched with the "VOL" code, with volume in the last column, and opens a
 * quote screen for a tapped row. onCreate makes this activity the shared WebserviceManager's
 * callback and sends the request. The reply is parsed in actionSucceeded into str_data and a
 * TabTopAdapter, and the time label is set from it. A tapped row's position picks the symbol from
 * str_data. onResume registers the callback again because the sibling tabs share the manager.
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

public class TabTopVolume extends ExtendedActivity implements WebserviceManagerInterface {
	
	private TextView last_updated; 
	private ListView listView; //关键点，我们的数据现在就显示在这个ListView里   		    
    
	/**
	 * Four columns per stock: symbol, name, change, volume. Column 0 goes to the quote screen.
	 * Null until a reply is parsed.
	 */
	private String[][] str_data;
	
	/** Called when the activity is first created. */
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
    	overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        setContentView(R.layout.tab_top_volume);
        		
		// Registered before the call so the reply is delivered here.
		WebserviceManager.sharedManager().setCallback(this, this.getParent());
		WebserviceManager.sharedManager().ws_financial_getActiveStock(0, "VOL");
		
		last_updated = (TextView)findViewById(R.id.last_updated);				
		
		// List
		listView=(ListView)findViewById(R.id.list3);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		//如果点击了那个item  
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
	      
	               @Override  
	       public void onItemClick(AdapterView<?> parent, View view, int position,  
	               long id) {  
					
					// Opens the quote screen when either quote right is granted; otherwise a
					// dialog with no_permission and an OK button.
					if( WebserviceManager.sharedManager().quote_hk() || WebserviceManager.sharedManager().quote_sh() ) {
							Log.v("click", position+"");
							Bundle b = new Bundle();
							// Position indexes the same array the adapter shows.
							b.putStringArray("quote", new String[] { str_data[position][0] });
			
							Intent mIntent = new Intent();
							mIntent.putExtras(b);
			    	        mIntent.setClass(getParent(), StockQuoteActivity.class);
			    	        startActivity(mIntent);
					} else {
						AlertDialog dlg=new AlertDialog.Builder(getParent()).setMessage(R.string.no_permission)
								.setPositiveButton(android.R.string.ok, null)
								.create();
						dlg.show();
					}
			}  
		});
		
		TextView data_source_disclaimer_button = (TextView)findViewById(R.id.data_source_disclaimer_button);
		data_source_disclaimer_button.setOnClickListener(new android.view.View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Shows the disclaimer title and text inside a minimal HTML page.
				PopupUIHelper.showPopupWebWindow(TabTopVolume.this, "<!DOCTYPE html><html><body>" +
						"<h1>" + getString(R.string.title_disclaimer) + "</h1><p>" + 
						getString(R.string.data_source_disclaimer_details) +  
						"</p></body></html> ", true);
			}
		});
    }      	
    
    @Override
	protected void onResume() {
		super.onResume();
		
		// Restores this activity as listener after a sibling tab registered itself on the shared
		// manager.
		WebserviceManager.sharedManager().setCallback(this, this.getParent());

	}
    
    /**
     * Only the active-stock reply is processed.
     */
    public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
    	// called after Web call successfully
    	// use _tag_service (the same int value in the caller method) to determine what service has been done
    	if (_tag_service==WebserviceConstant.TAG_WS_FINANCIAL_GETACTIVESTOCK) {
    		
    		Log.v("caller_tag","caller_tag : "+ _caller_tag);
    		WebserviceManager.jsonObjectPrettyPrint(_responseObject);
    		
    		try{ 
    			JSONArray stockarray;
    			stockarray = _responseObject.getJSONArray("most_active_stocks");
    			// Row count equals the array length; zero elements give an empty list.
    			String[][] data = new String[stockarray.length()][4];
								    		    				
    			for (int i=0; i<stockarray.length(); i++) {
    				data[i][0]=stockarray.getJSONObject(i).getString("stock_symbol");
    				data[i][1]=stockarray.getJSONObject(i).getString("stock_name");
    				data[i][2]=stockarray.getJSONObject(i).getString("change");
    				// Fourth column is volume here, where the rise and fall tabs use percent
    				// change.
    				data[i][3]=stockarray.getJSONObject(i).getString("volume");
				}
    			
    			// Assigned only after all rows parse, so a failed parse keeps the previous array
    			// and adapter.
    			str_data = data;
    			listView.setAdapter(new TabTopAdapter(this, str_data));
    			
    			String time;
    			time=_responseObject.getString("last_updated");

    			// Shows the time of day only. "T093015+0800" gives "09:30:15": two chars after T,
    			// the next two, then the two after those. A value without 'T' throws
    			// StringIndexOutOfBoundsException, which is not caught here.
    			last_updated.setText(getString(R.string.last_updated)+" " + time.substring(time.indexOf("T")+1, time.indexOf("T")+3)+':'+time.substring(time.indexOf("T")+3, time.indexOf("T")+5)+':'+time.substring(time.indexOf("T")+5, time.indexOf("T")+7));
    			
    			
    		}catch (JSONException e){
    			// Errors are printed only.
    			e.printStackTrace();
    		}
    		
    	}
    	
    }
    
    /**
     * Failures are not handled; the list shows its previous rows.
     */
    public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {
    	// called after Web call failed
    	// use _tag_service (the same int value in the caller method) to determine what service has been done
    }
    
    /**
     * Array and byte replies are not used; these bodies exist for the interface.
     */
    public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {
	}
	
	public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag, JSONArray _responseArray) {
		
	}
	
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {
		
	}
	
	public void responseReceiveFailed(String error_code, int _caller_tag) {
		
	}
}
