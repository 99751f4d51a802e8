/*
 * Searches news with a query of at most five characters and pages the results from the web service
 * ten at a time into a list. Submitting a query asks ws_news_search for offset 0 and resets
 * loadsize and old_data. The reply arrives in actionSucceeded, which joins the earlier rows with
 * the new page, adds a final load more row while results remain, and keeps the result in old_data
 * for the next page. Tapping the load more row raises loadsize by 10 and requests the next page.
 * Tapping any other row opens MarketNewsPopup with type 0. The shared WebserviceManager must have
 * this activity as its callback, which onResume sets.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabNewsSearch extends ExtendedActivity implements WebserviceManagerInterface{
	private ListView listView; // news News List

    /**
     * Offset of the page being requested; it is also the row index where actionSucceeded writes
     * that page.
     */
    private int loadsize = 0; // menu select and Load more
    /**
     * Index of the last row, which is the load more slot; set to str_data.length-1 after each
     * reply.
     */
    private int data_lenght = 0; // total news
    /**
     * Rows from the last reply, with the load more slot at the end; a one-row placeholder means
     * the next reply starts a new adapter.
     */
    private String[][] old_data = new String[0][]; // store previous news file
    private SearchView searchView1;

    @Override
    protected void onCreate(Bundle savedInstanceState ) {
    	super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out); // Animation
 	    setContentView(R.layout.tab_news_latest);

 	     searchView1 = (SearchView)findViewById(R.id.searchView1);
 	     
 	     listView = (ListView) findViewById(R.id.list1);
 	     listView.setItemsCanFocus(false);
 	     listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
 	    
 	     // add on click listening
 	     listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 	    	// pos: position of the news in the list NewsItem
 			@Override
 			public void onItemClick(AdapterView<?> parent, final View view, final int pos, long id) {
 				
 				if (pos == data_lenght){
 					// this is the load more item
 					if (!getString(R.string.table_load_more).equals(((TabNewsLatestAdapter)(listView.getAdapter())).getnewsBlock(pos)[1])) return;
 					loadsize = loadsize + 10;
 					// Asks for ten results starting at the new offset; rows are appended when the
 					// reply reaches actionSucceeded.
 					WebserviceManager.sharedManager().ws_news_search(loadsize, 10, searchView1.getQuery().toString(), 0);

 				} else {
 					Bundle bundle = new Bundle();
 					String[] newBlock = ((TabNewsLatestAdapter)(listView.getAdapter())).getnewsBlock(pos);
                    // newsInfo[0]: news id
                    // newsInfo[1]: news position in the list
                    // newsInfo[2]: max number of news in the list
                    // newsInfo[3]: MarketNewsType
 					int[] newsInfo = new int[]{Integer.parseInt(newBlock[2]), pos+1, data_lenght, 0};
 					bundle.putIntArray("news", newsInfo);
 					bundle.putString("pTime",newBlock[0]);
 					
 					Intent intent = new Intent();
 					intent.putExtras(bundle);
 					intent.setClass(TabNewsSearch.this, MarketNewsPopup.class);
 					startActivity(intent);
 				}
 				
			}
 	    	
 	    });

 	     searchView1.setIconified(false);
 	     searchView1.setAlwaysDrawnWithCacheEnabled(true);
 	     
 	     searchView1.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

 			@Override
 			public boolean onQueryTextChange(String arg0) {
 				return false;
 			}

 			@Override
 			public boolean onQueryTextSubmit(String arg0) {
 				if (searchView1.getQuery().toString() != null){
 					// Queries longer than five characters are rejected with a dialog and no
 					// request is sent.
 					if (searchView1.getQuery().toString().length() > 5){
 						
 						final String _message = getString(R.string.ws_error_invalid_stock)+"?\n"+
 								getString(R.string.notification_enter_valid_stock_code);
 						// Dialogs are built on getParent(), the activity that embeds this one.
 						new AlertDialog.Builder(getParent())
 								.setMessage(_message)
 								.setPositiveButton(android.R.string.yes, null)
 								.create().show();
 				      		
 					} else {
 						WebserviceManager.sharedManager().ws_news_search(0, 10, searchView1.getQuery().toString(), 0);
 						loadsize = 0;
 						// A one-row placeholder keeps old_data.length at 1, so the reply builds a
 						// new adapter instead of appending to the old one.
 						old_data = new String[1][3];
 						old_data[0][0] = " ";
 					}
 				}
 				
 				return false;
 			}
 			
 	     });

 	    Button cancel_button = (Button) findViewById(R.id.cancel);
 	    
 	    cancel_button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Clears the text without submitting, so no new search is started.
				searchView1.setQuery("", false);
				searchView1.clearFocus();
			}
 	    	
 	    });
  
    }
    
    @Override
	protected  void onResume() {
		super.onResume();
		// The parent activity is passed so the manager can show its own UI there.
		WebserviceManager.sharedManager().setCallback(this, getParent());
	}
    
    @Override
    public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag)
	{
    	// 3004: news search
    	if (_tag_service == WebserviceConstant.TAG_WS_NEWS_SEARCH){
    		String[][] str_data;
    		Log.v("caller_tag", "caller_tag : "+_caller_tag);
			
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);

			try {
				// read data from the response
				JSONArray newsarray = _responseObject.getJSONArray("newslist");
				// One slot per earlier row, per new result and for load more; e.g. loadsize 10
				// with 10 results gives 21 rows.
				str_data = new String[newsarray.length()+1+loadsize][3];
				
				// Load more
				if (loadsize < _responseObject.getJSONObject("list_properties").getInt("total")-10 ){
					// With total 25, the slot is labelled at loadsize 0 and 10 (both below 15) but
					// not at 20, leaving the last row empty.
					str_data[str_data.length-1][1] = getString(R.string.table_load_more);
				}
				
				if ( old_data.length > 1){
					// The earlier last row is skipped because it was the old load more slot; e.g.
					// 11 old rows copy rows 0 to 9.
					for( int i = 0 ; i < (old_data.length-1); i++){
						// copy old records
						str_data[i][0] = old_data[i][0];
						str_data[i][1] = old_data[i][1];
						str_data[i][2] = old_data[i][2];
					}
				}
				
				Log.v("first loop",""+old_data.length);
				for( int i = 0 ; i < newsarray.length(); i++){
					// copy new records
					str_data[i+loadsize][0] = newsarray.getJSONObject(i).getString("publish_time");
					str_data[i+loadsize][1] = newsarray.getJSONObject(i).getString("headline");
					str_data[i+loadsize][2] = newsarray.getJSONObject(i).getString("news_id");
				}
				Log.v("first loop2",""+str_data.length);	
				
				// After the first reply old_data has at least two rows, so later pages are added
				// to the existing adapter.
				if ( old_data.length > 1){
					((TabNewsLatestAdapter)(listView.getAdapter())).addString(str_data);
				} else {
					listView.setAdapter(new TabNewsLatestAdapter(this, str_data));
				}
				
				
				// Marks the last slot so the click handler can recognise the load more row.
				data_lenght = str_data.length-1;
				//save old data
				old_data = str_data;
				
				
	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Hides the keyboard once results are shown.
			searchView1.clearFocus();
		}
    }

	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {
		
	}


	@Override
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {
		
	}

	@Override
	public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {
		try {
			// Only the NO_DATA_FOUND code shows a message; other failures show nothing.
			if(_responseObject.getJSONObject("result").getString("error_code").equals("NO_DATA_FOUND")){
				new AlertDialog.Builder(getParent())
					.setMessage(R.string.notification_no_data_found)
					.setPositiveButton(android.R.string.yes, null)
					.create().show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag,
			JSONArray _responseArray) {
		
	}


	@Override
	public void responseReceiveFailed(String error_code, int _caller_tag) {
		
	}
    
}
