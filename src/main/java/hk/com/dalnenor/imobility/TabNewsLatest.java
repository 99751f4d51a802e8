/*
 * Shows the latest headlines from every source as a paged list. onCreate asks for the first 10
 * items with a null source type, but only when the parent TabNewsActivity's onrestart1() and
 * onrestart() both return 0. Each reply in actionSucceeded merges into old_data and is shown
 * through TabNewsLatestAdapter. The last row is a footer that requests the next page, and any
 * other row opens MarketNewsPopup for that headline.
 */
package hk.com.dalnenor.imobility;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabNewsLatest extends ExtendedActivity implements WebserviceManagerInterface{

	private ListView listView;
	
    /**
     * loadsize is the offset of the requested page; data_lenght counts the loaded headlines and
     * marks the footer's index.
     */
    private int loadsize=0;
	private int data_lenght=0;
	
	/**
	 * Rows shown so far as {publish time, headline, news id}, with the footer last.
	 */
	private String[][] old_data = new String[0][0];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
		setContentView(R.layout.tab_news_nosearch);
		// The casts require the parent to be a TabNewsActivity.
		if(((TabNewsActivity)getParent()).onrestart1()==0 && ((TabNewsActivity)getParent()).onrestart()==0){
			WebserviceManager.sharedManager().setCallback(this, getParent());
			WebserviceManager.sharedManager().ws_news_get(0, 10, null, 0);
		}
		
		listView = (ListView)findViewById((R.id.list1));
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// the last row is the "load more" entry
				if(position == data_lenght){
					// the footer has no text once the last page is loaded
					if(old_data[data_lenght][1] == null){
						return;
					}
					// The offset is the number of rows loaded so far. With 10 rows plus a footer,
					// tapping row 10 requests offset 10.
					loadsize=data_lenght;
					WebserviceManager.sharedManager().ws_news_get(loadsize, 10, null, 0);
				}else{
					Bundle bundle = new Bundle();
					String[] newsBlock = (((TabNewsLatestAdapter)listView.getAdapter()).getnewsBlock(position));
					// Popup extras: the news id, the 1-based row number, the count of loaded
					// headlines, and 0.
					int news[]={Integer.parseInt(newsBlock[2]),position+1,data_lenght,0};
					bundle.putIntArray("news",news);
					bundle.putString("pTime", newsBlock[0]);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(TabNewsLatest.this, MarketNewsPopup.class);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Registers again on return, because TabNewsCategory and other screens redirect the shared
		// manager's callback.
		WebserviceManager.sharedManager().setCallback(this, getParent());
	}

	public void actionSucceeded(final int _tag_service, final JSONObject _responseObject,final int caller_tag) {
			if(_tag_service==WebserviceConstant.TAG_WS_NEWS_GET){
				Log.v("caller_tag", "caller_tag : "+caller_tag);
				WebserviceManager.jsonObjectPrettyPrint(_responseObject);
				 try {
					 JSONArray newsarray = _responseObject.getJSONArray("newslist");
					  
					 // one extra row at the end for the "load more" entry
					 int arsize[] = new int[2];
					 // Earlier rows plus the new page plus the footer: 10 loaded rows and 10 new
					 // items give 21.
					 arsize[0]=newsarray.length()+1+loadsize;
					 arsize[1]=3;
					 String str_data[][] = new String[arsize[0]][arsize[1]];
					 
					 
					 // With total 25, the footer keeps its text at offsets 0 and 10. At offset 20
					 // it is null, which the click handler treats as the end.
					 if(loadsize<(_responseObject.getJSONObject("list_properties").getInt("total") - 10)){
						 str_data[str_data.length-1][1]=getString(R.string.table_load_more);
					 }
					 
					 
					 
					 
					 // Copies every earlier row except its footer; the new footer takes the last
					 // slot.
					 if(old_data.length>1){
						 for(int i=0;i<old_data.length-1;i++){
							 str_data[i][0]=old_data[i][0];
							 str_data[i][1]=old_data[i][1];
							 str_data[i][2]=old_data[i][2];
						 }
					 }
						 Log.v("first loop", ""+old_data.length);
						 // New items go from index loadsize on, right after the copied rows.
						 for(int i=0;i<newsarray.length();i++){
							 str_data[loadsize+i][0]=newsarray.getJSONObject(i).getString("publish_time");
							 str_data[loadsize+i][1]=newsarray.getJSONObject(i).getString("headline");
							 str_data[loadsize+i][2]=newsarray.getJSONObject(i).getString("news_id");
						 }
						 
						 Log.v("first loop2", ""+str_data.length);
						 // Later pages swap the array into the existing adapter; the first page
						 // creates the adapter.
						 if(old_data.length>1){
							 ((TabNewsLatestAdapter)listView.getAdapter()).addString(str_data);
						 }else{
							 listView.setAdapter(new TabNewsLatestAdapter(this,str_data));
						 }
					 
					 
					 
					 // data_lenght becomes the footer's index, which the click handler matches.
					 data_lenght = str_data.length-1;
					 old_data = str_data;
				 }catch (JSONException e) {
				 e.printStackTrace();
						}
			}
	}

	public void actionFailed(int _tag_service, String error_code,int caller_tag, JSONObject _responseObject) {
		
	}

	public void actionSucceededForReceiveJSONArray(int _tag_service,
			JSONArray _responseArray, int caller_tag) {
		
	}

	public void actionFailedForReceiveJSONArray(int _tag_service,
			String error_code, int caller_tag, JSONArray _responseArray) {
		
	}

	public void responseReceiveSucceeded(byte[] _response_bytes, int caller_tag) {
		
	}

	public void responseReceiveFailed(String error_code, int _caller_tag) {
		
	}

}
