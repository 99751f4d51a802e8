/*
 * Shows a row of up to 25 news category buttons and a paged list of headlines for the chosen
 * category. onCreate registers the activity as the shared WebserviceManager's callback and asks
 * for the categories. The reply, handled in actionSucceeded, fills the button captions and their
 * source types. Tapping a button clears the loaded rows and requests the first 10 headlines for
 * that source type. Each news reply is merged into old_data and shown through
 * TabNewsLatestAdapter; the last list row is a footer that requests the next page, and any other
 * row opens MarketNewsPopup for that headline.
 */
package hk.com.dalnenor.imobility;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabNewsCategory extends ExtendedActivity implements WebserviceManagerInterface{
	/**
	 * Shows the time of day taken from each news reply.
	 */
	private TextView last_updated;

	private ListView listView;
	/**
	 * Category buttons and their captions, filled by create_ct; index i of ct, ct_t and
	 * source_type all describe the same category.
	 */
	private LinearLayout[] ct;
	private TextView[] ct_t;
	
	/**
	 * source_type holds each category's source type from the categories reply; source_type_now is
	 * the one last tapped, and the footer reuses it to ask for more.
	 */
	private String[] source_type;
	private String source_type_now;
	
    /**
     * loadsize is the offset of the page being requested, and new rows are written from that
     * index. data_lenght is the number of headline rows loaded, which is also the footer's
     * position.
     */
    private int loadsize=0;
	private int data_lenght=0;
	
	/**
	 * Rows shown so far as {publish time, headline, news id}, with the footer as the last row. An
	 * empty array marks a fresh category, so the next reply builds a new adapter.
	 */
	private String[][] old_data = new String[0][0];
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
		setContentView(R.layout.tab_news_category);
		// The manager is shared, so the activity registers itself before the request in order to
		// get the reply in actionSucceeded.
		WebserviceManager.sharedManager().setCallback(this, getParent());
		
		WebserviceManager.sharedManager().ws_news_getCategories(0);
		
		last_updated = (TextView)findViewById(R.id.last_updated);
		
		listView = (ListView)findViewById((R.id.list1));
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// The views must be looked up before Linearonclick attaches listeners to them.
		create_ct();
		Linearonclick(ct);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// the last row is the "load more" entry
				if(position == data_lenght){
					// The offset is the number of rows loaded so far. After the first page there
					// are 11 rows, and tapping row 10 asks for items from offset 10. The footer has
					// no text once the last page is loaded.
					if(old_data.length>data_lenght && old_data[data_lenght][1]!=null){
						loadsize=data_lenght;
						WebserviceManager.sharedManager().ws_news_get(loadsize, 10, source_type_now, 0);
					}
				}else{
					Bundle bundle = new Bundle();
					String[] newsBlock = (((TabNewsLatestAdapter)listView.getAdapter()).getnewsBlock(position));
					// Extras for the popup: the news id from column 2, the 1-based row number, the
					// count of loaded headlines and 0.
					int news[]={Integer.parseInt(newsBlock[2]),position+1,data_lenght,0};
					bundle.putIntArray("news",news);
					bundle.putString("pTime", newsBlock[0]);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(TabNewsCategory.this, MarketNewsPopup.class);
					startActivity(intent);
				}
			}
		});
		
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers again on return, because other screens such as TabNewsLatest point the shared
		// manager's callback at themselves.
		WebserviceManager.sharedManager().setCallback(this, getParent());
	}

	public void actionSucceeded(final int _tag_service, final JSONObject _responseObject,final int caller_tag) {
		if(_tag_service==WebserviceConstant.TAG_WS_NEWS_GETCATEGORIES){
			Log.v("caller_tag", "caller_tag : "+caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				// Entry i fills button i and makes it visible, so the reply may hold at most 25
				// categories, the size of the arrays.
				JSONArray orderarray = _responseObject.getJSONArray("news_categories");
				for(int i=0;i<orderarray.length();i++){
					Log.v("text", orderarray.getJSONObject(i).getString("name"));
					underlineText(ct_t[i], orderarray.getJSONObject(i).getString("name"));
					ct[i].setVisibility(View.VISIBLE);
					
					source_type[i]=orderarray.getJSONObject(i).getString("source_type");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(_tag_service==WebserviceConstant.TAG_WS_NEWS_GET){
			Log.v("caller_tag", "caller_tag : "+caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			 try {
				 JSONArray newsarray = _responseObject.getJSONArray("newslist");
				 String time = (_responseObject.getString("last_updated"));
				 // Needs a 'T' in the value. For "…T142507+0800" it builds "14:25:07": the hour,
				 // minute and seconds follow 'T'.
				 last_updated.setText(getString(R.string.last_updated)+" "+time.substring(time.indexOf("T")+1, time.indexOf("T")+3)+":"+time.substring(time.indexOf("T")+3, time.indexOf("T")+5)+":"+time.substring(time.indexOf("T")+5, time.indexOf("T")+7));
				  
				 // one extra row at the end for the "load more" entry
				 int arsize[] = new int[2];
				 // Size covers every earlier row, the new page and one footer row. With loadsize
				 // 10 and 10 new items it is 21.
				 arsize[0]=newsarray.length()+1+loadsize;
				 arsize[1]=3;
				 String str_data[][] = new String[arsize[0]][arsize[1]];
				 
				 
				 // The footer gets its text while more than one page remains past the offset. With
				 // total 25, offsets 0 and 10 keep the text, but offset 20 leaves it null, so the
				 // footer click does nothing.
				 if(loadsize<(_responseObject.getJSONObject("list_properties").getInt("total") - 10)){
					 str_data[str_data.length-1][1]=getString(R.string.table_load_more);
				 }
				 
				 
				 
				 
				 // Copies the earlier rows but not their old footer, which the new last row
				 // replaces. old_data.length is 1 or less only for a fresh category or after a
				 // page that held only the footer.
				 if(old_data.length>1){
					 for(int i=0;i<old_data.length-1;i++){
						 str_data[i][0]=old_data[i][0];
						 str_data[i][1]=old_data[i][1];
						 str_data[i][2]=old_data[i][2];
					 }
				 }
					 Log.v("first loop", ""+old_data.length);
					 // New items start at loadsize, right after the copied rows, so the second
					 // page fills rows 10 to 19.
					 for(int i=0;i<newsarray.length();i++){
						 str_data[loadsize+i][0]=newsarray.getJSONObject(i).getString("publish_time");
						 str_data[loadsize+i][1]=newsarray.getJSONObject(i).getString("headline");
						 str_data[loadsize+i][2]=newsarray.getJSONObject(i).getString("news_id");
					 }
					 
					 Log.v("first loop2", ""+str_data.length);
					 // Later pages hand the grown array to the existing adapter; the first page of
					 // a category creates a new one.
					 if(old_data.length>1){
						 ((TabNewsLatestAdapter)listView.getAdapter()).addString(str_data);
					 }else{
						 listView.setAdapter(new TabNewsLatestAdapter(TabNewsCategory.this,str_data));
					 }
				 
				 
				 
				 // The footer sits at index data_lenght, which the click handler compares against.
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
	
	
	private void create_ct(){
		// Exactly 25 slots. The layout must define ct001 to ct0025 and tv1 to tv25, because
		// Linearonclick sets a listener on every slot.
		ct = new LinearLayout[25];
		ct_t = new TextView[25];
		source_type = new String[25];
		ct[0]=(LinearLayout)findViewById(R.id.ct001);
		ct[1]=(LinearLayout)findViewById(R.id.ct002);
		ct[2]=(LinearLayout)findViewById(R.id.ct003);
		ct[3]=(LinearLayout)findViewById(R.id.ct004);
		ct[4]=(LinearLayout)findViewById(R.id.ct005);
		ct[5]=(LinearLayout)findViewById(R.id.ct006);
		ct[6]=(LinearLayout)findViewById(R.id.ct007);
		ct[7]=(LinearLayout)findViewById(R.id.ct008);
		ct[8]=(LinearLayout)findViewById(R.id.ct009);
		ct[9]=(LinearLayout)findViewById(R.id.ct0010);
		ct[10]=(LinearLayout)findViewById(R.id.ct0011);
		ct[11]=(LinearLayout)findViewById(R.id.ct0012);
		ct[12]=(LinearLayout)findViewById(R.id.ct0013);
		ct[13]=(LinearLayout)findViewById(R.id.ct0014);
		ct[14]=(LinearLayout)findViewById(R.id.ct0015);
		ct[15]=(LinearLayout)findViewById(R.id.ct0016);
		ct[16]=(LinearLayout)findViewById(R.id.ct0017);
		ct[17]=(LinearLayout)findViewById(R.id.ct0018);
		ct[18]=(LinearLayout)findViewById(R.id.ct0019);
		ct[19]=(LinearLayout)findViewById(R.id.ct0020);
		ct[20]=(LinearLayout)findViewById(R.id.ct0021);
		ct[21]=(LinearLayout)findViewById(R.id.ct0022);
		ct[22]=(LinearLayout)findViewById(R.id.ct0023);
		ct[23]=(LinearLayout)findViewById(R.id.ct0024);
		ct[24]=(LinearLayout)findViewById(R.id.ct0025);
		
		ct_t[0]=(TextView)findViewById(R.id.tv1);
		ct_t[1]=(TextView)findViewById(R.id.tv2);
		ct_t[2]=(TextView)findViewById(R.id.tv3);
		ct_t[3]=(TextView)findViewById(R.id.tv4);
		ct_t[4]=(TextView)findViewById(R.id.tv5);
		ct_t[5]=(TextView)findViewById(R.id.tv6);
		ct_t[6]=(TextView)findViewById(R.id.tv7);
		ct_t[7]=(TextView)findViewById(R.id.tv8);
		ct_t[8]=(TextView)findViewById(R.id.tv9);
		ct_t[9]=(TextView)findViewById(R.id.tv10);
		ct_t[10]=(TextView)findViewById(R.id.tv11);
		ct_t[11]=(TextView)findViewById(R.id.tv12);
		ct_t[12]=(TextView)findViewById(R.id.tv13);
		ct_t[13]=(TextView)findViewById(R.id.tv14);
		ct_t[14]=(TextView)findViewById(R.id.tv15);
		ct_t[15]=(TextView)findViewById(R.id.tv16);
		ct_t[16]=(TextView)findViewById(R.id.tv17);
		ct_t[17]=(TextView)findViewById(R.id.tv18);
		ct_t[18]=(TextView)findViewById(R.id.tv19);
		ct_t[19]=(TextView)findViewById(R.id.tv20);
		ct_t[20]=(TextView)findViewById(R.id.tv21);
		ct_t[21]=(TextView)findViewById(R.id.tv22);
		ct_t[22]=(TextView)findViewById(R.id.tv23);
		ct_t[23]=(TextView)findViewById(R.id.tv24);
		ct_t[24]=(TextView)findViewById(R.id.tv25);
	}
	
	
	private void Linearonclick(LinearLayout[] layout) {
		// j fixes the index for each listener. source_type[j] is read when the button is tapped,
		// not when the listener is set.
		for(int i=0;i<layout.length;i++){
			final int j=i;
			layout[i].setOnClickListener(new LinearLayout.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.v("source_type", source_type[j]);
					source_type_now = source_type[j];
					// Clearing old_data and loadsize makes the reply start a new list at row 0
					// instead of appending to the previous category.
					old_data = new String[0][0];
					loadsize=0;
					WebserviceManager.sharedManager().ws_news_get(0, 10, source_type[j], 0);
				}
			});
		}
    }
	private void underlineText(TextView tv,String text){
		// The underline spans the whole caption.
		SpannableString content = new SpannableString(text);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		tv.setText(content);
	}
	

}
