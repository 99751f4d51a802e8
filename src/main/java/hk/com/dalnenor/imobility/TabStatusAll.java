/*
 * Shows the account's order book grouped by exchange, with a sticky header naming the exchange of
 * the rows at the top. onCreate registers as the web service callback and requests the book.
 * actionSucceeded reads the array for the current account id, parses it into per-exchange maps
 * with OrderStatusStockData.parseOrderStatus, shows the header when any exchange has orders,
 * installs a new OrderStatusAdapter and passes the last update time to the parent
 * OrderStatusActivity. Scrolling keeps the header's title, colour and +/- sign in step with the
 * top row, and tapping the header toggles that exchange's spin in the adapter. Pull-to-refresh
 * asks for the book again, and tapping a row sends every order row to OrderDetailActivity and
 * finishes this screen.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.ExchangeIdEnum;
import hk.com.dalnenor.imobility.manager.AccountManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabStatusAll extends ExtendedActivity implements WebserviceManagerInterface, SwipeRefreshLayout.OnRefreshListener{
	
	private ListView listView;
	/**
	 * Replaced on each row tap with the adapter's exported rows, one string array per order.
	 */
	private String[][] str_data;
	private String[] send_data;
	private SwipeRefreshLayout swipeLayout;
	private RelativeLayout wlhead;
	private TextView hcu;
	private TextView addicon_head;
	/**
	 * The header height, 50dp converted to pixels; at density 2.0 this is 100 px, so the switch
	 * point used in onScroll is 50 px.
	 */
	private int headerPx;
	private OrderStatusAdapter statusAdapter;
	/**
	 * The exchange named in the header; it starts at SEHK and changes only through title_refresh.
	 */
	private ExchangeIdEnum title = ExchangeIdEnum.SEHK;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out); // Animation
		setContentView(R.layout.tab_order_status_new);
		  
	    listView = (ListView) findViewById(R.id.liststatus);
	    wlhead = (RelativeLayout) findViewById(R.id.cphead);
		hcu = (TextView)findViewById(R.id.hcu);
		addicon_head = (TextView)findViewById(R.id.addicon_head);
		headerPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

		wlhead.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Toggles the spin of the exchange now in the header, then redraws the header so
				// its sign matches.
				spinchange(title);
				title_refresh(title);
			}
		});
		
		title_refresh(ExchangeIdEnum.SEHK);
		// Kept hidden until a reply shows that some exchange has orders.
		wlhead.setVisibility(RelativeLayout.INVISIBLE);
		
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.background_light, android.R.color.background_dark,
				android.R.color.background_light, android.R.color.background_dark);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// When Scrolled
				int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ? 0
						: listView.getChildAt(0).getTop();
				// Refresh is allowed only while the first child's top is at or below the list's
				// top edge, so pulling down in the middle of the list scrolls it instead.
				swipeLayout.setEnabled(topRowVerticalPosition >= 0);
				
				OrderStatusStockData cur;
				
				OrderStatusAdapter adapter = (OrderStatusAdapter) listView.getAdapter();

				// No adapter exists before the first order book reply.
				if (adapter != null) cur = adapter.getpos(firstVisibleItem);
				else cur = null;
				
				// hide the header when there is no item at the top
				if (null == cur) {
					wlhead.setVisibility(RelativeLayout.INVISIBLE);
				} else {
					// decide to replace current title base on top item or second item
					ExchangeIdEnum nextEnum = cur.getExchangeEnum();
					
					// if get bottom of the first item is less than half header view px, replace by top+1 item
					if (listView.getChildAt(0).getBottom() < (headerPx/2)) {
						// Once the top row's bottom is above half the header height (e.g. 49 px
						// when the header is 100 px), the next row's exchange is used, so the
						// title changes as a section slides under the header.
						cur = adapter.getpos(firstVisibleItem+1); 
						nextEnum = cur.getExchangeEnum();
					}
					
					// The header is redrawn only when the exchange changes.
					if(nextEnum != title) {
						title_refresh(nextEnum);
					}
				}
						
			}
		});
	    
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
			{
				// The adapter's exported rows are read at tap time, so they match what is shown.
				str_data = ((OrderStatusAdapter)(listView.getAdapter())).getExportedArray();
				Log.v("click", "click on item = "+ position);
				Bundle bundle = new Bundle();
				send_data = str_data[position];
				// The tapped row, the row count, the tapped index and every row as order_data0 to
				// order_dataN-1 go to the detail screen.
				bundle.putStringArray("data", send_data);
				bundle.putInt("order_length", str_data.length);
				bundle.putInt("order_pos", position);
				for(int i=0; i<str_data.length; i++) {
					bundle.putStringArray("order_data"+i, str_data[i]);
				}
				Intent intent = new Intent();
				intent.setClass(TabStatusAll.this, OrderDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				// This screen finishes once the detail screen is started.
				TabStatusAll.super.finish();
			}
		});
		
		
		// The callback is set before the request so the reply reaches actionSucceeded.
		WebserviceManager.sharedManager().setCallback(this, this);
		WebserviceManager.sharedManager().ws_trade_getOrderBook(0);
	}

	/**
	 * Does nothing before an adapter exists; invalidateViews makes the rows redraw with the new
	 * spin.
	 */
	public void spinchange(ExchangeIdEnum spinKey){
		if (listView.getAdapter() != null){
			((OrderStatusAdapter)listView.getAdapter()).toggleSpin(spinKey);
			listView.invalidateViews();
		}
	}
	
	/**
	 * title is set at once so the next onScroll compares against the new value, while the view
	 * changes run on the UI thread; MAMK and SZMK share the same red, and any other value leaves
	 * text and colour as they were.
	 */
	private void title_refresh(final ExchangeIdEnum titleKey) {
		title = titleKey;
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				if (titleKey == ExchangeIdEnum.SEHK) {
					hcu.setText(R.string.h_shares); 
					wlhead.setBackgroundResource(R.color.hk_blue);
				} else if (titleKey == ExchangeIdEnum.MAMK) {
					hcu.setText(R.string.sh_shares); 
					wlhead.setBackgroundResource(R.color.sh_red);
				} else if (titleKey == ExchangeIdEnum.SZMK) {
					hcu.setText(R.string.sz_shares);
					wlhead.setBackgroundResource(R.color.sh_red);
				} else if (titleKey == ExchangeIdEnum.TWSE) {
					hcu.setText(R.string.tw_shares); 
					wlhead.setBackgroundResource(R.color.tw_green);
				} else if (titleKey == ExchangeIdEnum.US) {
					hcu.setText(R.string.u_shares); 
					wlhead.setBackgroundResource(R.color.us_blue);
				}
				
				
				if (listView.getAdapter() != null) {
					// A spin of 1 shows "+", and any other value shows "-".
					if ( ((OrderStatusAdapter)listView.getAdapter()).getspin(titleKey)==1 ){
						// spin 1 shows +
						addicon_head.setText("+");
					} else {
						addicon_head.setText("-");
					}
					Log.v("caller_tag", "testing set text addicon_head : "+addicon_head.getText()+" for titlekey "+String.valueOf(titleKey)); 
				}
				
			}
		});
		
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Set again on every resume so the shared manager's replies keep coming to this screen.
		WebserviceManager.sharedManager().setCallback(this, (Activity)this);
	}

	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag)
	{
		// 6004: trade order book
		if (_tag_service == WebserviceConstant.TAG_WS_TRADE_GETORDERBOOK)
		{
			Log.v("caller_tag", "caller_tag : "+_caller_tag);
			// The header sign goes back to "-" on every reply.
			addicon_head.setText("-");
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try
			{
				// Orders are keyed by account id under order_books; a missing key throws
				// JSONException, which skips the update time as well.
				JSONArray orderarray = _responseObject.getJSONObject("order_books").getJSONArray(AccountManager.sharedManager().getAccountID());
				
				// An empty array leaves the adapter and header as they were; only the update time
				// changes.
				if (orderarray.length() > 0)
				{
					OrderStatusStockData.ParseResult parseResult = OrderStatusStockData.parseOrderStatus(orderarray, 0);
					
					// Each exchange map is checked in turn, and the header becomes visible if any
					// of them has an entry.
					if (((TreeMap) parseResult.getDataMap().get(ExchangeIdEnum.SEHK)).size() > 0)
						wlhead.setVisibility(RelativeLayout.VISIBLE);
					else if (((TreeMap) parseResult.getDataMap().get(ExchangeIdEnum.MAMK)).size() > 0)
						wlhead.setVisibility(RelativeLayout.VISIBLE);
					else if (((TreeMap) parseResult.getDataMap().get(ExchangeIdEnum.TWSE)).size() > 0)
						wlhead.setVisibility(RelativeLayout.VISIBLE);
					else if (((TreeMap) parseResult.getDataMap().get(ExchangeIdEnum.US)).size() > 0)
						wlhead.setVisibility(RelativeLayout.VISIBLE);
					else if (((TreeMap) parseResult.getDataMap().get(ExchangeIdEnum.SZMK)).size() > 0)
						wlhead.setVisibility(RelativeLayout.VISIBLE);

					
					statusAdapter = new OrderStatusAdapter(this, parseResult);
					listView.setAdapter(statusAdapter);
				
					// Sized as list count by 31 columns; a row tap replaces it with the exported
					// array.
					str_data = new String[listView.getCount()][31];
					Log.v("thistttt",""+str_data.length);
					
					
				}
				
				// This screen is expected to run inside an OrderStatusActivity, which shows the
				// last-updated text.
				Activity OrderStatusActivity1 = super.getParent();
				((OrderStatusActivity) OrderStatusActivity1).lastupdate(_responseObject.getString("last_updated"));
				
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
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

	}

	@Override
	public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag,
			JSONArray _responseArray) {
	}

	@Override
	public void responseReceiveFailed(String error_code, int _caller_tag) {

	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so Back opens MainScreenActivity without finishing this screen.
		Intent intent = new Intent();
		intent.setClass(TabStatusAll.this, MainScreenActivity.class);
		startActivity(intent);
	}

	@Override
	public void onRefresh()
	{
		// The spinner is stopped at once; the list changes later, when the reply reaches
		// actionSucceeded.
		swipeLayout.setRefreshing(false);
		addicon_head.setText("-");
		
		WebserviceManager.sharedManager().ws_trade_getOrderBook(0);
	}
}
