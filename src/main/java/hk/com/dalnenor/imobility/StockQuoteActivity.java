/*
 * Shows one stock quote for the HK or CN market, in real-time or delayed mode, and can switch into
 * VCM or CAS panels. A code typed in the box, or passed in the "quote" extra, is padded and sent
 * through WebserviceManager. Replies come back in the actionSucceeded family keyed by service tag,
 * which fill the labels, the two order-depth lists and an intraday chart drawn by JavaScript in an
 * XWalkView. A second XWalkView page can push quote data back through the NativeInterface
 * callbacks, which update the views on the UI thread. Shared state ties these together: stock[0],
 * selectedStockTitle, isRealTime and showgraph. The callback must be registered with setCallback
 * before requests, which onCreate, onResume and the editor action each do.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.manager.LanguageManager;
import hk.com.dalnenor.imobility.manager.MessageManager;
import hk.com.dalnenor.imobility.manager.StreamingInterface;
import hk.com.dalnenor.imobility.manager.WatchListManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;
import hk.com.dalnenor.imobility.utils.StringHelper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Receives web-service replies as WebserviceManagerInterface, pull-to-refresh as
 * OnRefreshListener, and page callbacks as StreamingInterface; all three routes end in the same
 * view-filling code.
 */
public class StockQuoteActivity extends ExtendedFragmentActivity implements WebserviceManagerInterface, SwipeRefreshLayout.OnRefreshListener, StreamingInterface {
	
	private static final String TAG = "StockQuote Test";
	
	private String url;
	/**
	 * When true in real-time mode the chart replaces the order-depth lists; only the depth button
	 * flips it, and each quote handler reads it to decide whether to request the chart again.
	 */
	private boolean showgraph=false;
	/**
	 * Set once a watchlist add is confirmed and a validating delayed quote has been requested; the
	 * next delayed-quote or AMS reply adds the text of the input box and clears the flag.
	 */
	private boolean watch_add=false;
	/**
	 * Single-element array whose slot 0 is the current code shared by every handler; "-1" means no
	 * stock is loaded, and each quote reply overwrites it with the server's stock_symbol.
	 */
	private String[] stock={"-1"};
	private EditText stockinput;
	/**
	 * Set only by swapUIToRealTime; it selects real-time or delayed requests and gates whether the
	 * page callbacks may update the views.
	 */
	private boolean isRealTime;
	/**
	 * Routes HK real-time requests to the streaming-token path instead of the AMS request;
	 * onCreate sets it to false before the mode is chosen.
	 */
	private boolean streamingIsEnable;
	
	// ui elements
	private TextView last_updated,label_prev_close,label_open,label_high,label_low,label_volume,label_turnover,label_52w_high,label_52w_low,label_lot_size,
	                 button_buy,button_sell,nominal_value,quote_title,change,change_per,ma_10,rsi, flutuation, rsi_t,flutuation_t;
	private Boolean searched = false;
	private ImageView rise_drop,graph,graph_full,close;
	private Button quoteButton;
	private Button realTimeButton;
	private Button delayQuoteButton;
	private ListView listView,listView2;
	private RelativeLayout gfull;
	private SwipeRefreshLayout swipeLayout;
	private XWalkView graph_dynamic;
	private Button depth_button, btn_vcm, btn_cas, btn_back;
	private LinearLayout rsi_layout,flutuation_layout,ma10_layout;
	private RelativeLayout name_bar;
	private ProgressBar progressBar;
	private Bundle bundle;
	/**
	 * Previous close as text, written by each quote handler and parsed as a double by the chart
	 * handler; clear_item empties it.
	 */
	private String previousCloseText = "";
	
    private TextView titlePrevClose, titleOpen, titleHigh, titleLow, titleVolume, titleTurnover, titleLotSize;
	private TextView title52wHigh, title52wLow, titleMA10;

	/**
	 * Localized market name now chosen, HK or CN string resource; compared by string equality to
	 * pick requests, labels and the chart's closing time.
	 */
	private String selectedStockTitle;
	
	// dialog box
	private ArrayList<String> stockOptions;
	/**
	 * Market names in the picker dialog; reorderOptionArray keeps the current market at index 0.
	 */
	private String[] dialogOptions;
	private DialogListAdapter dialogListAdapter;
	/**
	 * Row tapped in the picker; applied only when OK is pressed, and reset to 0 by cancel and by
	 * reorderOptionArray.
	 */
	private int selectedItemPos;
	
	/**
	 * 0 sends the initial code to the HK AMS request and shows RSI and fluctuation from extra
	 * data; 1 sends it to the SH request and shows rise and fall stop from core_quote. Only
	 * onCreate changes it.
	 */
	private int sp_pos=0;
	/**
	 * Filled by the holiday-check reply that onCreate starts on a background thread; false until
	 * that reply arrives, and passed to AnalystChartData when the chart is drawn.
	 */
	private boolean isHoliday;
	
	// VCM / CAS state
	JSONObject vcm = null;
	/**
	 * Last CAS block from an AMS reply; kept until a later reply carrying "cas" replaces it, and
	 * changeToCAS shows N/A while it is null.
	 */
	JSONObject cas = null;
	/**
	 * Mirror the "active" flag of the stored VCM and CAS blocks; when true an AMS reply switches
	 * the panel automatically, unless the request came from the back button.
	 */
	private boolean VCMisEnable   = false;
	private boolean CASisEnable   = false;
	/**
	 * Lets changeToCAS show the VCM button again after resetAllUIToVisible has hidden it.
	 */
	private boolean VCMIsApplicable= false;
	/**
	 * Set by the back button so the next AMS reply shows the normal quote fields instead of
	 * switching straight back to VCM or CAS; an AMS reply that parses to the end clears it.
	 */
	private boolean fromBack=false;
	
	/**
	 * Every event goes through the normal dispatch first, so children still get it; then a
	 * touch-down is tested against the mini chart. Returning true reports each event as consumed
	 * whatever the children did.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){		
		super.dispatchTouchEvent(ev);
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {  
            // bounds of the mini chart; a touch inside opens the landscape chart
			if (graph_dynamic.getVisibility() == View.VISIBLE) {
	            // Bounds are built in screen coordinates from getLocationOnScreen plus the view
	            // size, because getRawX and getRawY are also screen-absolute.
	            Rect graph_dynamic_rect = new Rect();  
	            int[] listViewCoordinates = new int[2];  
	            graph_dynamic.getLocationOnScreen(listViewCoordinates);   
	            graph_dynamic_rect.set(listViewCoordinates[0], listViewCoordinates[1], listViewCoordinates[0] + graph_dynamic.getWidth(), listViewCoordinates[1] + graph_dynamic.getHeight());  
	              
	            if (graph_dynamic_rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {  
	            	Bundle bundle = new Bundle();
	        		bundle.putString("stock_code", stock[0]);
	        		bundle.putBoolean("real_time", isRealTime);
	        		// The landscape title is the code and the displayed name joined by a comma,
	        		// for example "00700," followed by the name text.
	        		bundle.putString("chart_title", stock[0]+","+quote_title.getText().toString());
	        		final Intent intent = new Intent();
	        		intent.putExtras(bundle);
	        		intent.setClass(StockQuoteActivity.this, LandscapeWebviewActivity.class);
	        		startActivity(intent);	                
	            }  
			} 
        } 
		return true;
	}

	
	/**
	 * Registers again as the callback target whenever the screen returns, so replies to requests
	 * made here reach actionSucceeded.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		WebserviceManager.sharedManager().setCallback(this, this);
		LanguageManager.sharedManager().reloadCurrentAppLanguage();
	}
	
	/**
	 * Wires every view and listener, picks the starting mode from quote rights, and, if the caller
	 * passed a code, fires the first quote request before loading the two XWalk pages.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.ui_activity_stock_quote);
		
        final InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        
		// Registered before the holiday thread starts, so that request's reply arrives here.
		WebserviceManager.sharedManager().setCallback(this, this);
		try {
			// The holiday check runs on a plain thread; its answer comes back later as
			// TAG_WS_HOLDIDAY_CHECK and sets isHoliday.
			Thread thread = new Thread() {
		        @Override
		        public void run() {
		        	WebserviceManager.sharedManager().todayIsHoliday();
		        }
		    };
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(WebserviceManager.sharedManager().stream_hk()){
		}
		
		streamingIsEnable = false;
		
		stockinput = (EditText) findViewById(R.id.stock);
		last_updated = (TextView) findViewById(R.id.last_updated);
		quote_title = (TextView) findViewById(R.id.quote_title);
		nominal_value = (TextView) findViewById(R.id.nominal_value);
		change = (TextView) findViewById(R.id.change);
		change_per = (TextView) findViewById(R.id.change_per);
		button_buy = (TextView) findViewById(R.id.button_buy);
		button_sell = (TextView) findViewById(R.id.button_sell);
		label_prev_close = (TextView) findViewById(R.id.label_prev_close);
		label_open = (TextView) findViewById(R.id.label_open);
		label_high = (TextView) findViewById(R.id.label_high);
		label_low = (TextView) findViewById(R.id.label_low);
		label_volume = (TextView) findViewById(R.id.label_volume);
		label_turnover = (TextView) findViewById(R.id.label_turnover);
		label_lot_size = (TextView) findViewById(R.id.label_lot_size);
		label_52w_high = (TextView) findViewById(R.id.label_52w_high);
		label_52w_low = (TextView) findViewById(R.id.label_52w_low);
		ma_10 = (TextView) findViewById(R.id.ma_10);
		rsi = (TextView) findViewById(R.id.rsi);
		flutuation = (TextView) findViewById(R.id.flutuation);
		
		rsi_t = (TextView) findViewById(R.id.rsi_t);
		flutuation_t = (TextView) findViewById(R.id.flutuation_t);
		rsi_layout = (LinearLayout) findViewById(R.id.rsi_layout);
		flutuation_layout = (LinearLayout) findViewById(R.id.flutuation_layout);
		ma10_layout = (LinearLayout) findViewById(R.id.ma10_layout);
		name_bar = (RelativeLayout) findViewById(R.id.name_bar);
		
		realTimeButton = (Button) findViewById(R.id.toggle_button_1);
		delayQuoteButton = (Button) findViewById(R.id.toggle_button_2);
		realTimeButton.setText(getString(R.string.real_time_quote_string));
		delayQuoteButton.setText(getString(R.string.delayed_quote_string));
		// With real-time quote rights for either market the screen starts in real-time mode;
		// otherwise it starts delayed and hides the real-time toggle, so the user cannot switch.
		if(!streamingIsEnable){
			if(WebserviceManager.sharedManager().quote_hk()||WebserviceManager.sharedManager().quote_sh()){
				swapUIToRealTime(true);
			}else{
				swapUIToRealTime(false);
				realTimeButton.setVisibility(View.GONE);
			}
		}else{
			swapUIToRealTime(true);
			realTimeButton.setText(getString(R.string.streaming_quote_string));
		}
	
		
		titlePrevClose  = (TextView)findViewById(R.id.titlePrevClose);
		titleOpen       = (TextView)findViewById(R.id.titleOpen);
		titleHigh       = (TextView)findViewById(R.id.titleHigh);
		titleLow        = (TextView)findViewById(R.id.titleLow);
		titleVolume     = (TextView)findViewById(R.id.titleVolume);
		titleTurnover   = (TextView)findViewById(R.id.titleTurnover);
		titleLotSize    = (TextView)findViewById(R.id.titleLotSize);
	    title52wHigh    = (TextView)findViewById(R.id.title52wHigh);
	    title52wLow     = (TextView)findViewById(R.id.title52wLow);
	    titleMA10       = (TextView)findViewById(R.id.titleMA10);
	    btn_cas         = (Button)findViewById(R.id.btn_cas);
	    btn_vcm         = (Button)findViewById(R.id.btn_vcm);
	    btn_back        = (Button)findViewById(R.id.btn_back);
	    
		// The isSelected check makes a tap on the mode already active do nothing. Switching asks
		// again for the quote and chart only when the box has text and a stock is loaded; an empty
		// box clears the screen back to the order-depth view.
		realTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!realTimeButton.isSelected()){
					swapUIToRealTime(true);
					updateAndResetUIForDelayQuote();
					
					if(!stockinput.getText().toString().equals("")&&!stock[0].equals("-1")) {
						requestForAMSData();
						showChart(); 
					}
					
					if(stockinput.getText().toString().equals("")) {
						clear_item();
						listView.setVisibility(View.VISIBLE);
						listView2.setVisibility(View.VISIBLE);
						graph_dynamic.setVisibility(View.INVISIBLE);
					}

				}
			}
		});
		// Stops any load in progress in the streaming page, then switches to delayed mode and
		// repeats the same request-or-clear logic as the real-time toggle.
		delayQuoteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				if(!delayQuoteButton.isSelected()){
					swapUIToRealTime(false);
					streamingView.stopLoading();
					Log.v("stopLoading", "webView");
				
					updateAndResetUIForDelayQuote();
					
				
					if(!stockinput.getText().toString().equals("")&&!stock[0].equals("-1")) {
						requestForAMSData();
						showChart();
					}
					
					if(stockinput.getText().toString().equals("")) {
						clear_item();
						listView.setVisibility(View.VISIBLE);
						listView2.setVisibility(View.VISIBLE);
						graph_dynamic.setVisibility(View.INVISIBLE);
					}
					
					realTimeButton.setSelected(false);
					delayQuoteButton.setSelected(true);
				}
				
			}
		});
		
		quoteButton = (Button) findViewById(R.id.quote_button);
		listView = (ListView) findViewById(R.id.list1);
		listView2 = (ListView) findViewById(R.id.list2);
		gfull = (RelativeLayout) findViewById(R.id.gfull);
		rise_drop = (ImageView) findViewById(R.id.rise_drop);
		graph = (ImageView) findViewById(R.id.graphsmall);
		graph_full = (ImageView) findViewById(R.id.graph_full);
		graph_dynamic = (XWalkView)findViewById(R.id.xwalk_web_view);
		streamingView = (XWalkView)findViewById(R.id.xwalk_streaming_view);
		progressBar = (ProgressBar) findViewById(R.id.loadingMiniWebViewProgressBar);
		
		close = (ImageView) findViewById(R.id.close);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.background_light,
                android.R.color.background_dark,
                android.R.color.background_light,
                android.R.color.background_dark);
		listView.setDivider(null);
		listView2.setDivider(null);

		// pull-to-refresh is only enabled while the list is scrolled to the top
		AbsListView.OnScrollListener pullscroll = new AbsListView.OnScrollListener() {

	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem,

	                int visibleItemCount, int totalItemCount) {

	            // An empty list counts as being at the top (0), so pull-to-refresh stays on; a
	            // first row scrolled partly off-screen has a negative top and turns it off.
	            int topRowVerticalPosition = (listView == null || listView
	                    .getChildCount() == 0) ? 0 : listView.getChildAt(0)
	                    .getTop();

	            swipeLayout.setEnabled(topRowVerticalPosition >= 0);

	        }
	    };
	    listView.setOnScrollListener(pullscroll);
	    
	    // Same rule for the ask list; both listeners write the same swipeLayout flag, so whichever
	    // list scrolled last decides.
	    AbsListView.OnScrollListener pullscroll2 = new AbsListView.OnScrollListener() {

	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem,

	                int visibleItemCount, int totalItemCount) {

	            int topRowVerticalPosition = (listView2 == null || listView2
	                    .getChildCount() == 0) ? 0 : listView2.getChildAt(0)
	                    .getTop();

	            swipeLayout.setEnabled(topRowVerticalPosition >= 0);

	        }
	    };
	    listView2.setOnScrollListener(pullscroll2);
		
		// Draws the shared tab bar and marks the quote tab as selected.
		footer();

        
		// Builds the picker from trading or quote rights and puts HK first when it is offered;
		// without an HK entry the list stays in sorted order.
		dialogOptions = getAvailableStock();
		reorderOptionArray(getString(R.string.hk_stock));
		selectedItemPos = 0;
		// Index 0 is the market shown on the picker button and used by every later request until
		// the user picks another.
		selectedStockTitle = dialogOptions[selectedItemPos];
		quoteButton.setText(dialogOptions[selectedItemPos]);
		// Opens a modal picker; a tap only highlights a row, and nothing changes until OK is
		// pressed.
		quoteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(StockQuoteActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.custom_dialog);
				dialog.setCancelable(false);
				ListView dialogChoices = (ListView) dialog.findViewById(R.id.choice_list);
				dialogListAdapter = new DialogListAdapter(StockQuoteActivity.this, dialogOptions);
				// Highlights row 0 each time the dialog opens, which reorderOptionArray keeps as
				// the current market.
				dialogListAdapter.selectItem(0);
				dialogChoices.setAdapter(dialogListAdapter);
				dialogChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				dialogChoices.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						dialogListAdapter.selectItem(position);
						selectedItemPos = position;
					}
				});
				
				TextView dialogOKBtn = (TextView) dialog.findViewById(R.id.dialog_ok_btn);
				dialogOKBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						// The order matters: setDisplayQuoteAndBackground reads the tapped row
						// first, then reorderOptionArray moves that entry to index 0 and sets
						// selectedItemPos to 0, so the next assignment still gets the chosen name.
						setDisplayQuoteAndBackground(selectedItemPos);
						reorderOptionArray(dialogOptions[selectedItemPos]);
						selectedStockTitle = dialogOptions[selectedItemPos];
						updateAndResetUIForDelayQuote();
						dialog.dismiss();
					}
				});
				
				TextView dialogCancelBtn = (TextView) dialog.findViewById(R.id.dialog_cancel_btn);
				dialogCancelBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						// Throws away the tapped row, so a later OK with no tap applies index 0,
						// the current market.
						selectedItemPos = 0;
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
		});

		/* Stock code passed in by the caller, if any */
		bundle = getIntent().getExtras();
		// With no extras the bundle is null and this call throws; the empty catch keeps stock as
		// {"-1"}.
		try{
			String[] quote = bundle.getStringArray("quote");
			if (quote != null) {
				stock = quote;
			}
		}
		catch(Exception e){
			
		}
		
		Log.v("quote check",stock[0]);
		// A code holding "-", such as the default "-1", skips the initial request.
		if (stock[0].indexOf("-")== -1) 
		{ 
			stockinput.setText(stock[0]); 
			// A code of five characters or fewer without HK quote rights is flagged for the SH
			// path, which then rejects it because it is not six long; a six-character code with SH
			// quote rights takes the SH path with a red bar and limit labels.
			if(stock[0].length()<=5 && !WebserviceManager.sharedManager().quote_hk()){
				sp_pos =1;
			}
			else if (stock[0].length()==6&&WebserviceManager.sharedManager().quote_sh()){
				sp_pos =1;
				name_bar.setBackgroundColor(getResources().getColor(R.color.sh_red));
				rsi_t.setText(R.string.rise_stop);
				flutuation_t.setText(R.string.fall_stop);
			}
			// Examples: "700" with HK rights gives sp_pos 0 and an HK AMS request for "700";
			// "600000" with SH rights gives an SH AMS request; "1234567" matches neither and shows
			// the invalid-stock alert.
			if(sp_pos==0&&stock[0].length()<6){
				if (!streamingIsEnable){
					WebserviceManager.sharedManager().ws_quote_getAMS(stock[0], 0);
				}else{
					WebserviceManager.sharedManager().getStreamingToken();
				}
			}else if(sp_pos==1&&(stock[0].length() == 6)){
				WebserviceManager.sharedManager().ws_quote_getshAMS(stock[0], 0);
			}else{
				new AlertDialog.Builder(StockQuoteActivity.this).setMessage(R.string.ws_error_invalid_stock).setPositiveButton(android.R.string.ok, null).create().show();
			}
		}
		
		// Taps on the static chart image do nothing; chart opening is handled by
		// dispatchTouchEvent on the dynamic chart.
		graph.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
			}	
		});

		// The mini chart stays hidden until a chart reply has been drawn into it through
		// evaluateJavascript.
		graph_dynamic.setVisibility(View.INVISIBLE);
		// The setting goes through XWalkPreferences, so it applies to every XWalkView in the
		// process, not just this one.
		XWalkPreferences.setValue("remote-debugging", true);
		graph_dynamic.load("file:///android_asset/miniwebview.html", null);
		
		// The streaming page is loaded here; ResourceClient runs the javascript field each time a
		// load finishes, and the page calls back through the NativeInterface name bound below.
		String url = "file:///android_asset/in2.html";
		streamingView.setResourceClient(new ResourceClient(streamingView));
		streamingView.load(url, null);
		streamingView.addJavascriptInterface(this, "NativeInterface");
        
		
		close.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				gfull.setVisibility(View.INVISIBLE);
			}	
		});
		
		TextView button_buy = (TextView) findViewById(R.id.button_buy);
		// Buy and sell open the same order-entry screen with the code in an "entry" array and no
		// side; both need HK or SH trading rights.
		button_buy.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!(WebserviceManager.sharedManager().trading_hk() || WebserviceManager.sharedManager().trading_sh())){
					new AlertDialog.Builder(StockQuoteActivity.this).setMessage(R.string.no_permission).setPositiveButton(android.R.string.ok, null).create().show();
				}else
				{
					Bundle bundle = new Bundle();
					String[] str = {stock[0]};
					bundle.putStringArray("entry", str);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(StockQuoteActivity.this, OrderEntryActivity.class);
					startActivity(intent);
				}
			}
		});
		
		TextView button_sell = (TextView) findViewById(R.id.button_sell);
		button_sell.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!(WebserviceManager.sharedManager().trading_hk() || WebserviceManager.sharedManager().trading_sh())){
					new AlertDialog.Builder(StockQuoteActivity.this).setMessage(R.string.no_permission).setPositiveButton(android.R.string.ok, null).create().show();
				}else
				{
					Bundle bundle = new Bundle();
					String[] str = {stock[0]};
					bundle.putStringArray("entry", str);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(StockQuoteActivity.this, OrderEntryActivity.class);
					startActivity(intent);
				}
			}
		});
		
		Button blueplusbutton = (Button) findViewById(R.id.blueplusbutton);
		blueplusbutton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Adding to the watchlist needs quote rights for either market.
				if (!(WebserviceManager.sharedManager().quote_hk()|| WebserviceManager.sharedManager().quote_sh())){
					new AlertDialog.Builder(StockQuoteActivity.this).setMessage(R.string.no_permission).setPositiveButton(android.R.string.ok, null).create().show();
				}else{
					// Left-pads the typed code to five digits, for example "700" becomes "00700";
					// an empty box stays empty.
					while(stockinput.getText().toString().length() < 5 && stockinput.getText().toString().length() > 0){ 
					    stockinput.setText("0"+stockinput.getText());
					}
					// The positive button is labelled no and does nothing; the negative button,
					// labelled yes, carries the add path.
					new AlertDialog.Builder(StockQuoteActivity.this).setMessage(R.string.add_to_watchlist).setPositiveButton(R.string.no, null).setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							final ArrayList<String> stock_list = WatchListManager.sharedManager().getStockCodeListArray();
							// Goes ahead only when all three MessageManager checks return false
							// for the current list size and typed code.
							if(!MessageManager.sharedManager(StockQuoteActivity.this).Watchlist_size(stock_list.size()) 
									&& !MessageManager.sharedManager(StockQuoteActivity.this).watchlist_stock(stockinput.getText().toString()) 
									&& !MessageManager.sharedManager(StockQuoteActivity.this).watchlist_same(stockinput.getText().toString())){
								watch_add=true;
								if(selectedStockTitle.equals(getString(R.string.hk_stock))||selectedStockTitle.equals(getString(R.string.cn_stock))){
									// The delayed quote checks the code; the add itself happens in
									// the TAG_WS_QUOTE_GETDELAYQUOTE2 reply, or an AMS reply,
									// while watch_add is true.
									WebserviceManager.sharedManager().ws_quote_getQuoteDelay(new String[]{stockinput.getText().toString()}, 0);
								}else{
									new AlertDialog.Builder(StockQuoteActivity.this).setMessage(R.string.ws_error_invalid_stock).setPositiveButton(android.R.string.ok, null).create().show();
									watch_add=false;
								}
							}
						}
					}).create().show();

				}
			}
		});
		
		depth_button = (Button) findViewById(R.id.order_depth);		
		depth_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// showgraph flips only in real-time mode; in delayed mode showChart shows the
				// chart regardless.
				if(isRealTime) showgraph=!showgraph;
				StockQuoteActivity.this.showChart();
			}
		});
		
		stockinput.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Tapping or focusing the box empties it; stock[0] keeps the last code while the
				// visible text is gone.
				stockinput.setText("");
			}	
		});
		
		stockinput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View arg0, boolean arg1){
				if (arg1) {
					stockinput.setText("");
				}
			}
		});
		stockinput.setImeActionLabel(getString(R.string.quote_keyboard_label), EditorInfo.IME_ACTION_DONE);
		stockinput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts the IME done, next and null actions or a hardware Enter key-down;
				// anything else returns false so the framework handles it.
				if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || ((event != null && event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
				{

					// Registers the callback again before requesting, so the reply reaches this
					// screen even if another screen took the callback.
					WebserviceManager.sharedManager().setCallback(StockQuoteActivity.this, StockQuoteActivity.this);
					// stock[0] takes the raw text; requestForAMSData pads it and writes the padded
					// code back into the box.
					stock[0]=stockinput.getText().toString();
					if(stockinput.getText()!=null) {
						requestForAMSData();
						showChart();
						// Toggles the soft keyboard, which is open while typing at this point, so
						// the toggle hides it.
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
					return true;
				}
				return false;
			}
		});
		
		
		ImageButton refresh = (ImageButton) findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A real-time refresh picks the HK or SH AMS request by market name; a delayed
				// refresh pads the code to six digits first, for example "700" becomes "000700",
				// and stores it back in stock[0].
				if(isRealTime){
					
					if(streamingIsEnable) {
						WebserviceManager.sharedManager().getStreamingToken();
					}
					else{
						if (selectedStockTitle.equals(getString(R.string.hk_stock))){
							WebserviceManager.sharedManager().ws_quote_getAMS(stock[0], 0);
						}else{
							WebserviceManager.sharedManager().ws_quote_getshAMS(stock[0], 0);
						}
							
					}
					
				}else{
					while(stock[0].length() < 6){
						stock[0] = "0"+stock[0];
					}
					WebserviceManager.sharedManager().ws_quote_getAMSDelay(stock[0], 0);
				}
				
				// With showgraph set, the depth lists hide and the spinner shows until the chart
				// reply has been drawn.
				if (showgraph && (stock[0]!=null||stock[0]!="0")){
					listView.setVisibility(View.INVISIBLE);
					listView2.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					graph_dynamic.setVisibility(View.INVISIBLE);
					WebserviceManager.sharedManager().ws_quote_getNewAnalystChart(stock[0], "line", "INTRADAY", "intra_1_min", null, "json", 1,isRealTime);
				}
			}
		});
		
		ImageButton home_button = (ImageButton) findViewById(R.id.home);
		home_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(StockQuoteActivity.this, MainScreenActivity.class);
				startActivity(intent);
			}
		});
		
		TextView data_source_disclaimer_button = (TextView) findViewById(R.id.data_source_disclaimer_button);
        data_source_disclaimer_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Builds a small HTML page from the localized title and disclaimer strings and
            	// shows it in a popup web window.
            	PopupUIHelper.showPopupWebWindow(StockQuoteActivity.this, "<!DOCTYPE html><html><body><h1>"+getString(R.string.title_disclaimer)+"</h1><p>"+getString(R.string.data_source_disclaimer_details)+"</p></body></html> ",true);
              }
        });
        
        // The VCM and CAS buttons start hidden and appear only when an AMS reply marks them
        // applicable.
        btn_cas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeToCAS();
			}
		});
        
		btn_vcm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeToVCM();
			}
		});
		// Hides itself and asks for the quote again; requestForAMSData restores the normal labels,
		// and fromBack stops the reply from switching back to VCM or CAS.
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btn_back.setVisibility(View.INVISIBLE);
				fromBack= true;
				requestForAMSData();
			}
		});
		
		btn_vcm.setVisibility(View.INVISIBLE);
		btn_cas.setVisibility(View.INVISIBLE);
		btn_back.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Lists HK then CN according to trading rights. When neither trading right is granted, the list
	 * is built from quote rights instead, and is empty only when none is granted.
	 */
	private String[] getAvailableStock(){
		stockOptions = new ArrayList<String>();
		if(WebserviceManager.sharedManager().trading_hk())
			stockOptions.add(getString(R.string.hk_stock));
		if(WebserviceManager.sharedManager().trading_sh())
			stockOptions.add(getString(R.string.cn_stock));
		if(stockOptions.isEmpty()){
			if(WebserviceManager.sharedManager().quote_hk()) stockOptions.add(getString(R.string.hk_stock));
			if(WebserviceManager.sharedManager().quote_sh()) stockOptions.add(getString(R.string.cn_stock));
		}
		
		// Copied into an array in list order; reorderOptionArray sorts it afterwards.
		String[] convertStringArray = new String[stockOptions.size()];
		for(int i = 0; i < convertStringArray.length; i++){
			convertStringArray[i] = stockOptions.get(i);
		}
		return convertStringArray;
	}
	
	/**
	 * Sorts the names, then moves defaultString to index 0 and shifts the entries that sorted
	 * before it down one slot. For sorted [A, B, C] with default C: the copy is [A, B, C], slot 0
	 * gets C, then A and B fill slots 1 and 2, giving [C, A, B]. Entries after the default stay
	 * where they are, and a missing default leaves the sorted order. selectedItemPos returns to 0
	 * either way.
	 */
	private void reorderOptionArray(String defaultString){
		int defaultStringIndex = -1;
		Arrays.sort(dialogOptions);
		// The copy is needed because the shifting loop overwrites slots it still has to read.
		String[] tempDialogOptions = new String[dialogOptions.length];
		
		for(int i = 0; i < dialogOptions.length; i++){
			tempDialogOptions[i] = dialogOptions[i];
			if(dialogOptions[i].equals(defaultString)){
				defaultStringIndex = i;
			}
		}
		
		if(defaultStringIndex != -1){
			String temp = tempDialogOptions[defaultStringIndex];
			dialogOptions[0] = temp;
		}
		
		// Only indexes below the default move, so j+1 reaches the default's old slot at most and
		// nothing past it changes.
		for(int j = 0 ; j < dialogOptions.length; j++){
			if(j < defaultStringIndex){
				dialogOptions[j+1] = tempDialogOptions[j];
			}
		}
		selectedItemPos = 0;
	}
	/**
	 * Clears the quote for the new market and colours the name bar; any name other than the HK
	 * string gets the red bar.
	 */
	private void setDisplayQuoteAndBackground(int position) {
		String stockName = dialogOptions[position];
		quoteButton.setText(stockName);
		
		clear_item();
		graph.setVisibility(View.INVISIBLE);
		listView.setVisibility(View.VISIBLE);
		listView2.setVisibility(View.VISIBLE);
		graph_dynamic.setVisibility(View.INVISIBLE);
		if(stockName.equals(getString(R.string.hk_stock))){
			name_bar.setBackgroundColor(getResources().getColor(R.color.hk_blue));
		}else{
			name_bar.setBackgroundColor(getResources().getColor(R.color.sh_red));
		}
	}
	
	/**
	 * Re-applies the layout for the current mode and market: indicator rows are shown, depth lists
	 * only in real-time mode, and the two indicator titles read RSI and fluctuation for HK or rise
	 * and fall stop for CN.
	 */
	private void updateAndResetUIForDelayQuote() {
		
		if(stockinput.getText()!=null) {
			
			rsi_layout.setVisibility(View.VISIBLE);
			flutuation_layout.setVisibility(View.VISIBLE);
			ma10_layout.setVisibility(View.VISIBLE);
	        
			if (isRealTime) {
				listView.setVisibility(View.VISIBLE);
				listView2.setVisibility(View.VISIBLE);
				
				if (selectedStockTitle.equals(getString(R.string.hk_stock))){
					rsi_t.setText(R.string.rsi);
					flutuation_t.setText(R.string.flutuation);
					
					if(!streamingIsEnable){
						realTimeButton.setText(getString(R.string.real_time_quote_string));
					}else{
						realTimeButton.setText(getString(R.string.streaming_quote_string));
					}
				}else{
					rsi_t.setText(R.string.rise_stop);
					flutuation_t.setText(R.string.fall_stop);
					// The CN branch stops the streaming page loading and shows the plain real-time
					// label, as the streaming label is set only for HK.
					streamingView.stopLoading();
					realTimeButton.setText(getString(R.string.real_time_quote_string));
				}
				
			} else {
				listView.setVisibility(View.INVISIBLE);
				listView2.setVisibility(View.INVISIBLE);
				
				if (selectedStockTitle.equals(getString(R.string.hk_stock))){
					rsi_t.setText(R.string.rsi);
					flutuation_t.setText(R.string.flutuation);
				}else{
					rsi_t.setText(R.string.rise_stop);
					flutuation_t.setText(R.string.fall_stop);
				}
			}
			
		}
		
	}
	
	/**
	 * Restores the normal labels, then pads and routes by market: HK codes shorter than six are
	 * padded to five ("5" becomes "00005"), CN codes to six ("1" becomes "000001"). The padded
	 * code is written back to the box. HK with a code of six or more characters gets the invalid
	 * alert. The reply arrives later through actionSucceeded.
	 */
	private void requestForAMSData() {
		resetAllUIToVisible();
		if (selectedStockTitle.equals(getString(R.string.hk_stock)) && stock[0].length() < 6){
			while(stock[0].length() < 5){
				stock[0] = "0"+stock[0];
			}
			if (isRealTime) {
				if(streamingIsEnable) {
					WebserviceManager.sharedManager().getStreamingToken();
				}else {
					WebserviceManager.sharedManager().ws_quote_getAMS(stock[0], 0);
				}
			} else {
				WebserviceManager.sharedManager().ws_quote_getAMSDelay(stock[0], 0);
			}
			stockinput.setText(stock[0]);
		}else if(selectedStockTitle.equals(getString(R.string.cn_stock))){
			while(stock[0].length()<6){
				stock[0] ="0"+stock[0];
			}
			if (isRealTime) {
				WebserviceManager.sharedManager().ws_quote_getshAMS(stock[0], 0);
			} else {
				WebserviceManager.sharedManager().ws_quote_getAMSDelay(stock[0], 0);
			}
			stockinput.setText(stock[0]);
		}else {
			new AlertDialog.Builder(StockQuoteActivity.this).setMessage(R.string.ws_error_invalid_stock).setPositiveButton(android.R.string.ok, null).create().show();
		}
	}
	
	private void hideMiniChart() {
		if(showgraph) {
			listView.setVisibility(View.INVISIBLE);
			listView2.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			graph_dynamic.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Asks for one-minute intraday line data for the current code; the
	 * TAG_WS_QUOTE_GETNEWANALYSTCHART branch draws the reply.
	 */
	private void reloadMiniChart() {
		WebserviceManager.sharedManager().ws_quote_getNewAnalystChart(stock[0], "line", "INTRADAY", "intra_1_min", null, "json", 1,isRealTime);
	}
	
	/**
	 * Dispatches on the service tag. Each branch writes into the views in order and prints any
	 * JSONException, so a reply missing a key leaves the fields set before that key updated and
	 * the rest showing older values.
	 */
	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
		if(_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETAMS){
			Log.v("caller_tag","caller_tag : "+ _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			searched = true;
			try{
				JSONObject core_quote = _responseObject.getJSONObject("ams").getJSONObject("core_quote");
				// Tried in the order equity, warrant, CBBC; each block that exists overwrites the
				// one before, so the last present block supplies lot size and indicators.
				JSONObject equity_extra_data = null;
				try{
					equity_extra_data = _responseObject.getJSONObject("ams").getJSONObject("equity_extra_data");
				}catch(JSONException e){
				}
				try{
					equity_extra_data = _responseObject.getJSONObject("ams").getJSONObject("warrant_extra_data");
				}catch(JSONException e){
				}
				try{
					equity_extra_data = _responseObject.getJSONObject("ams").getJSONObject("cbbc_extra_data");
				}catch(JSONException e){
				}
				
				// The VCM button appears only when the reply marks VCM applicable; vcm2 wins over
				// vcm1 when both exist, and the active flag sets VCMisEnable.
				if (_responseObject.getJSONObject("ams").has("vcm_applicable")){
					if (_responseObject.getJSONObject("ams").getBoolean("vcm_applicable")){
						btn_vcm.setVisibility(View.VISIBLE);
						VCMIsApplicable= true;
						if (_responseObject.getJSONObject("ams").has("vcm2")){
							vcm = _responseObject.getJSONObject("ams").getJSONObject("vcm2");
						}else if (_responseObject.getJSONObject("ams").has("vcm1")){
							vcm = _responseObject.getJSONObject("ams").getJSONObject("vcm1");
						}
						if (vcm != null){
							if (vcm.getBoolean("active")){
								VCMisEnable = true;
							}else{
								VCMisEnable = false;
							}
						}
					}else{
						VCMIsApplicable=false;
					}
				}
			    // CAS works the same way, but has only one block and its applicable flag does not
			    // feed a field used elsewhere.
			    if (_responseObject.getJSONObject("ams").has("cas_applicable")){
                    if (_responseObject.getJSONObject("ams").getBoolean("cas_applicable")){
                    	btn_cas.setVisibility(View.VISIBLE);
                    	if (_responseObject.getJSONObject("ams").has("cas")){
                    		cas = _responseObject.getJSONObject("ams").getJSONObject("cas");
                        }
                    	if (cas != null){
                    		if (cas.getBoolean("active")){
	                        	CASisEnable = true;
	                        }else{
	                        	CASisEnable = false;
	                        }
						}
                    }
                }
				
				// The first character of change picks arrow and colours. With REDGREEN 0, "-" is
				// red with a down arrow and "+" green with an up arrow; 1 swaps the colours and
				// uses the alternate arrow drawables; any other first character, such as "0.000",
				// hides the arrow and uses white. Other REDGREEN values leave the colours as they
				// were.
				String ch = core_quote.getString("change");
                rise_drop.setVisibility(View.VISIBLE);
                SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
                int redgreen = _pref.getInt("REDGREEN",0);
                if (redgreen==0){
                	if (ch.substring(0, 1).equals("-")) {
                		rise_drop.setImageResource(R.drawable.dalnenor_norminal_down_arrow);
                		change.setTextColor(getResources().getColor(R.color.red));
                		change_per.setTextColor(getResources().getColor(R.color.red));
                	} else if (ch.substring(0, 1).equals("+")) {
                		rise_drop.setImageResource(R.drawable.dalnenor_norminal_up_arrow);
                		change.setTextColor(getResources().getColor(R.color.green));
                		change_per.setTextColor(getResources().getColor(R.color.green));
                	} else {
                		rise_drop.setVisibility(View.INVISIBLE);
                		change.setTextColor(getResources().getColor(R.color.white));
                		change_per.setTextColor(getResources().getColor(R.color.white));
                	}
                }else if (redgreen==1){
                	if (ch.substring(0, 1).equals("-")) {
                		rise_drop.setImageResource(R.drawable.dalnenor_android_norminal_up_arrow_red);
                		change.setTextColor(getResources().getColor(R.color.green));
                		change_per.setTextColor(getResources().getColor(R.color.green));
                	} else if (ch.substring(0, 1).equals("+")) {
                		rise_drop.setImageResource(R.drawable.dalnenor_android_norminal_down_arrow_green);
                		change.setTextColor(getResources().getColor(R.color.red));
                		change_per.setTextColor(getResources().getColor(R.color.red));
                	} else {
                		rise_drop.setVisibility(View.INVISIBLE);
                		change.setTextColor(getResources().getColor(R.color.white));
                		change_per.setTextColor(getResources().getColor(R.color.white));
                	}
                }
				
				// stock[0] takes the server's symbol, so later refreshes and the chart use the
				// server's form of the code.
				stock[0] = core_quote.getString("stock_symbol");
				quote_title.setText(core_quote.getString("stock_name"));
				nominal_value.setText(core_quote.getString("nominal"));
				change.setText(core_quote.getString("change"));
				try{
					change_per.setText(core_quote.getString("change_percent") + "%");
				}catch(JSONException e){
				}
				button_buy.setText(core_quote.getString("bid_price"));
				button_sell.setText(core_quote.getString("ask_price"));
				label_prev_close.setText(core_quote.getString("previous_close"));
				// Kept as text for the chart handler, which parses it as the previous-close line.
				previousCloseText = core_quote.getString("previous_close");
				label_open.setText(core_quote.getString("open"));
				label_high.setText(core_quote.getString("day_high"));
				label_low.setText(core_quote.getString("day_low"));
				label_volume.setText(StringHelper.addUnit(core_quote.getString("volume")));
				label_turnover.setText(StringHelper.addUnit(core_quote.getString("turnover")));
				label_52w_high.setText(core_quote.getString("year_high"));
				label_52w_low.setText(core_quote.getString("year_low"));
				label_lot_size.setText(equity_extra_data.getString("lot_size"));

				// A missing indicator key ends this block quietly; sp_pos 0 takes RSI and
				// fluctuation from extra data, 1 takes rise and fall stop from core_quote.
				try{
					ma_10.setText(equity_extra_data.getString("ma10"));
					if (sp_pos==0){
						rsi.setText(equity_extra_data.getString("rsi9"));
						flutuation.setText(equity_extra_data.getString("fluc_percent"));
					}else{
						rsi.setText(core_quote.getString("rise_stop"));
						flutuation.setText(core_quote.getString("fall_stop"));
					}
				}catch(JSONException e){
				}
					
				
				
				// Relative chart paths for CN are prefixed with the CN quote host; URLs starting
				// with "http" are kept as they are.
				url = _responseObject.getJSONObject("ams").getString("mini_chart_url");
				if (!url.startsWith("http")&&selectedStockTitle.equals(getString(R.string.cn_stock))){
					url = "https://cnquote.quotes.example/shhk-quote"+url;
				}
				
				String time = _responseObject.getJSONObject("ams").getString("last_updated");
				// Expects a compact time after "T".
				// "…T093512+0800" shows "09:35:12". Without a "T", substring throws and
				// the handler exits.
				last_updated.setText(getString(R.string.last_updated) +" " + time.substring(time.indexOf("T") + 1, time.indexOf("T") + 3) + ":" + time.substring(time.indexOf("T") + 3, time.indexOf("T") + 5) + ":" + time.substring(time.indexOf("T") + 5, time.indexOf("T") + 7));

				// Each depth row shows the volume and the order count in brackets, for example 3
				// orders shows "(3)"; the adapter flag is false for bids and true for asks.
				JSONArray jArray = _responseObject.getJSONObject("ams").getJSONArray("bid_orders");
				String[] volume = new String[jArray.length()];
				String[] order = new String[jArray.length()];
				for(int i = 0; i < jArray.length(); i++){
					JSONObject json_data= jArray.getJSONObject(i);
					volume[i] = json_data.getString("volume");
					order[i] = "(" + json_data.getString("no_of_order") + ")" ;
				}
				listView.setAdapter(new StockQuoteAdapter(this,volume,order,false));

				JSONArray jArray2 = _responseObject.getJSONObject("ams").getJSONArray("ask_orders");
				String[] volume2 = new String[jArray2.length()];
				String[] order2 = new String[jArray2.length()];
				for(int i = 0; i < jArray2.length(); i++){
					JSONObject json_data= jArray2.getJSONObject(i);
					volume2[i] = json_data.getString("volume") ; 
					order2[i] = "(" + json_data.getString("no_of_order") + ")" ;
				}
				listView2.setAdapter(new StockQuoteAdapter(this,volume2,order2,true));

				// Completes a pending watchlist add with the code now in the box.
				if(watch_add) {
					WatchListManager.sharedManager().addStockCode(stockinput.getText().toString());
					watch_add = false;
				}
				
				// Requests fresh chart data only while the chart view is selected.
				if(showgraph)  reloadMiniChart();

				// If both are active, CAS runs second and its labels win; fromBack holds back both
				// for this one reply.
				if (VCMisEnable && !fromBack){
					changeToVCM();
				}
				if(CASisEnable && !fromBack){
					changeToCAS();
				}
				fromBack=false;
				
				
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		else if(_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETANALYSTCHART){
			Log.v("caller_tag","caller_tag : "+ _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				// Same prefix rule as the mini-chart URL for relative CN paths.
				String full_url = _responseObject.getString("chart_url");
				if(!full_url.startsWith("http")&&selectedStockTitle.equals(getString(R.string.cn_stock))){
					full_url = "https://cnquote.quotes.example/shhk-quote"+full_url;
				}
				// Caller tag 1 sends the image bytes to responseReceiveSucceeded, which puts them
				// in the rotated full-size chart.
				WebserviceManager.sharedManager().rawDataGet(full_url, 1);
				bundle = new Bundle();
				bundle.putString("chart", stockinput.getText().toString());
				Intent intent = new Intent();
				intent.putExtras(bundle);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				getSupportFragmentManager().findFragmentByTag("dialog");
				// Create and show the dialog.
				DialogFragment newFragment = new StockQuoteChartFragment();
				// The fragment gets the typed code under "chart".
				newFragment.setArguments(intent.getExtras());
				newFragment.show(ft, "dialog");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETDELAYQUOTE2){
			// This reply is used only to confirm a watchlist add; without a pending add it is
			// ignored.
			if (watch_add)
			{
				WatchListManager.sharedManager().addStockCode(stockinput.getText().toString());
				watch_add = false;
				new AlertDialog.Builder(StockQuoteActivity.this).setMessage(R.string.added_to_watchlist).setPositiveButton(R.string.dialog_ok, null).create().show();
			}
		}
		else if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETAMSDELAYQUOTE){
			// Same layout as the AMS branch, but lot size comes from core_quote, equity_extra_data
			// is required, and order depth, VCM and CAS are not read.
			searched = true;
			try {
				JSONObject core_quote = _responseObject.getJSONObject("ams").getJSONObject("core_quote");
				JSONObject equity_extra_data = _responseObject.getJSONObject("ams").getJSONObject("equity_extra_data");
              
                String ch = core_quote.getString("change");
                rise_drop.setVisibility(View.VISIBLE);
                SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
                int redgreen = _pref.getInt("REDGREEN",0);
                if (redgreen==0){
                	if (ch.substring(0, 1).equals("-")) {
                		rise_drop.setImageResource(R.drawable.dalnenor_norminal_down_arrow);
                		change.setTextColor(getResources().getColor(R.color.red));
                		change_per.setTextColor(getResources().getColor(R.color.red));
                	} else if (ch.substring(0, 1).equals("+")) {
                		rise_drop.setImageResource(R.drawable.dalnenor_norminal_up_arrow);
                		change.setTextColor(getResources().getColor(R.color.green));
                		change_per.setTextColor(getResources().getColor(R.color.green));
                	} else {
                		rise_drop.setVisibility(View.INVISIBLE);
                		change.setTextColor(getResources().getColor(R.color.white));
                		change_per.setTextColor(getResources().getColor(R.color.white));
                	}
                }else if (redgreen==1){
                	if (ch.substring(0, 1).equals("-")) {
                		rise_drop.setImageResource(R.drawable.dalnenor_android_norminal_up_arrow_red);
                		change.setTextColor(getResources().getColor(R.color.green));
                		change_per.setTextColor(getResources().getColor(R.color.green));
                	} else if (ch.substring(0, 1).equals("+")) {
                		rise_drop.setImageResource(R.drawable.dalnenor_android_norminal_down_arrow_green);
                		change.setTextColor(getResources().getColor(R.color.red));
                		change_per.setTextColor(getResources().getColor(R.color.red));
                	} else {
                		rise_drop.setVisibility(View.INVISIBLE);
                		change.setTextColor(getResources().getColor(R.color.white));
                		change_per.setTextColor(getResources().getColor(R.color.white));
                	}
                }
                
				stock[0] = core_quote.getString("stock_symbol");
				quote_title.setText(core_quote.getString("stock_name"));
				nominal_value.setText(core_quote.getString("nominal"));
				change.setText(core_quote.getString("change"));
				try{
					change_per.setText(core_quote.getString("change_percent") + "%");
				}catch(JSONException e){
				}
				button_buy.setText(core_quote.getString("bid_price"));
				button_sell.setText(core_quote.getString("ask_price"));
				label_prev_close.setText(core_quote.getString("previous_close"));
				previousCloseText = core_quote.getString("previous_close");
				label_open.setText(core_quote.getString("open"));
				label_high.setText(core_quote.getString("day_high"));
				label_low.setText(core_quote.getString("day_low"));
				label_volume.setText(StringHelper.addUnit(core_quote.getString("volume")));
				label_turnover.setText(StringHelper.addUnit(core_quote.getString("turnover")));
				label_52w_high.setText(core_quote.getString("year_high"));
				label_52w_low.setText(core_quote.getString("year_low"));
				label_lot_size.setText(core_quote.getString("lot_size"));
				ma_10.setText(equity_extra_data.getString("ma10"));
				rsi.setText(equity_extra_data.getString("rsi9"));
				flutuation.setText(equity_extra_data.getString("fluc_percent"));
				
				String time = _responseObject.getJSONObject("ams").getString("last_updated");
				// Same compact-time slicing as the real-time branch.
				last_updated.setText(getString(R.string.last_updated) +" " + time.substring(time.indexOf("T") + 1, time.indexOf("T") + 3) + ":" + time.substring(time.indexOf("T") + 3, time.indexOf("T") + 5) + ":" + time.substring(time.indexOf("T") + 5, time.indexOf("T") + 7));				
				
				// Delayed mode shows the chart by default, so it reloads even when showgraph is
				// false.
				if(showgraph || !isRealTime) reloadMiniChart();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		else if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETNEWANALYSTCHART){
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			
			try {
				// Draws the chart for today's trading window on the device date: the start is the
				// date followed by 093000, and the end is 160000 for HK or 150000 for CN, both
				// parsed into epoch milliseconds.
				AnalystChartData analystChartData = new AnalystChartData(_responseObject);
				DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				Date date = new Date();
				String strDate = dateFormat.format(date);
				String startStrDate = strDate + "093000"; 
				String endStrDate;
				
				if(selectedStockTitle.equals(getString(R.string.hk_stock))){
					endStrDate = strDate + "160000";
				} else {
					endStrDate = strDate + "150000";
				}
				
				DateFormat dateFormat1 = new SimpleDateFormat("yyyyMMddHHmmss");
				Date startTime = dateFormat1.parse(startStrDate);
				Date endTime = dateFormat1.parse(endStrDate);
				// The previous close that an earlier quote reply stored. Text that is not numeric
				// throws and is caught below, so no chart is drawn.
				double prevClose = Double.parseDouble(previousCloseText);
				
				String javascript;
				if(!isHoliday){
					// Script arguments are the line series, the volume series, the previous close,
					// and start and end in epoch milliseconds; both branches pass the same shape,
					// and isHoliday only changes what AnalystChartData returns.
					javascript = "drawIntradayOHLC('" + analystChartData.getLine(isHoliday, prevClose) + "','" + analystChartData.getVolume(isHoliday) + "'," + (isRealTime? prevClose + "," : prevClose+ ",") + startTime.getTime() + "," + endTime.getTime() + ");";
				} else {
					javascript = "drawIntradayOHLC('" + analystChartData.getLine(isHoliday, prevClose) + "','" + analystChartData.getVolume(isHoliday) + "'," + prevClose + "," + startTime.getTime() + "," + endTime.getTime() + ");";
					
				}
				
				// The callback swaps the spinner for the chart once the script has run; if
				// anything above throws, the catch prints it and the spinner stays visible.
				graph_dynamic.evaluateJavascript(javascript, new ValueCallback<String>() {
				    @Override
				    public void onReceiveValue(String s) {
				    	progressBar.setVisibility(View.INVISIBLE);
						graph_dynamic.setVisibility(View.VISIBLE);
				    }
				});
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if (_tag_service == WebserviceConstant.TAG_WS_HOLDIDAY_CHECK){
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				// Stored for the next chart draw; a reply without the key leaves the earlier
				// value.
				isHoliday = _responseObject.getBoolean("is_holiday");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (_tag_service == WebserviceConstant.TAG_WS_GET_STREAMING_TOKEN){
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			// Stays empty if the reply lacks result.token, and the script is still built.
			String token = ""; 
			try {
				token = _responseObject.getJSONObject("result").getString("token");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Reloads the streaming page and stores the script in the javascript field;
			// ResourceClient.onLoadFinished evaluates it after that load, passing token, code and
			// the cometd endpoint.
			String url = "file:///android_asset/in2.html";
			streamingView.load(url, null);
			
			javascript = "receiveStreamingData(\""+token+"\"," 
						+ "\"" + stock[0] +"\","
						+ "\"" + WebserviceManager.sharedManager().streamingURL() +"/cometd\");";
			Log.v("javasript = ", javascript);
			
		}
	}
	
	
	/**
	 * Failures are ignored here: no alert is shown and a chart spinner already showing stays
	 * visible.
	 */
	@Override
	public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {
	}

	/**
	 * Array form of the delayed quote; only element 0 is read.
	 */
	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {
		if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETAMSDELAYQUOTE) {
			Log.d("StockQuote Test", "get delayed quote");
			WebserviceManager.jsonArrayPrettyPrint(_responseArray);
			
			try {
				label_52w_low.setText(_responseArray.getJSONObject(0).getString("yearLow"));
				label_lot_size.setText(_responseArray.getJSONObject(0).getString("lotSize"));
				label_prev_close.setText(_responseArray.getJSONObject(0).getString("pvClose"));		
				previousCloseText = _responseArray.getJSONObject(0).getString("pvClose");
				// Turnover and volume are read as numbers and turned back to strings so
				// StringHelper.addUnit can format them.
				String turn_over = Long.toString(_responseArray.getJSONObject(0).getLong("turnOver"));
				label_turnover.setText(StringHelper.addUnit(turn_over));			
				label_52w_high.setText(_responseArray.getJSONObject(0).getString("yearHigh"));
				String volume = Integer.toString(_responseArray.getJSONObject(0).getInt("volume"));
				label_volume.setText(StringHelper.addUnit(volume));
				label_high.setText(_responseArray.getJSONObject(0).getString("high"));
				label_low.setText(_responseArray.getJSONObject(0).getString("low"));
				button_sell.setText(_responseArray.getJSONObject(0).getString("ask"));
				button_buy.setText(_responseArray.getJSONObject(0).getString("bid"));
				label_open.setText(_responseArray.getJSONObject(0).getString("open"));
				nominal_value.setText(_responseArray.getJSONObject(0).getString("lastPrice"));
				
				String getTime = _responseArray.getJSONObject(0).getString("updateTime");
				// updateTime is read as epoch milliseconds and only logged; last_updated is not
				// changed by this branch.
				long getTimeLong = Long.parseLong(getTime);
				Date currentDate = new Date(getTimeLong);
				DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
				Log.d("StockQuote Test", "testing parse time = " + dateFormat.format(currentDate));
				
				rise_drop.setVisibility(View.VISIBLE);
				String changeValue = _responseArray.getJSONObject(0).getString("change");
				change.setText(changeValue);
				
				// The sign is taken from Double.toString, so a change of 1.25 shows "+1.250%" in
				// green with "+" also added to the change text, while -0.4 shows "-0.400%" in red.
				// Zero counts as a rise. These colours do not use the REDGREEN setting.
				double changePercent = _responseArray.getJSONObject(0).getDouble("changePercentage");
				change_per.setText(String.format("%.3f",changePercent)+"%");
				if (Double.toString(changePercent).substring(0, 1).equals("-")) {
					rise_drop.setImageResource(R.drawable.dalnenor_norminal_down_arrow);
					change.setTextColor(getResources().getColor(R.color.red));
					change_per.setTextColor(getResources().getColor(R.color.red));
				} else {
					rise_drop.setImageResource(R.drawable.dalnenor_norminal_up_arrow);
					change.setTextColor(getResources().getColor(R.color.green));
					change.setText( "+" + change.getText());
					change_per.setTextColor(getResources().getColor(R.color.green));
					change_per.setText( "+" + change_per.getText());
				}
				
				if(selectedStockTitle.equals(getString(R.string.hk_stock))) {
					ma_10.setText(_responseArray.getJSONObject(0).getString("ma10"));
				}
				
				// The name follows the web-service locale, zh_CN or zh_TW, and falls back to en_US
				// for any other locale.
				String getCurrentLanguage = LanguageManager.sharedManager().getWebserviceLocale();
				
				if(getCurrentLanguage.equals("zh_CN")){
					quote_title.setText(_responseArray.getJSONObject(0).getJSONObject("name").getString("zh_CN"));
				}else if(getCurrentLanguage.equals("zh_TW")){
					quote_title.setText(_responseArray.getJSONObject(0).getJSONObject("name").getString("zh_TW"));
				}else{
					quote_title.setText(_responseArray.getJSONObject(0).getJSONObject("name").getString("en_US"));
				}
				
				// CN shows the limit-up and limit-down prices in the two indicator slots; other
				// markets get ma10.
				if(selectedStockTitle.equals(getString(R.string.cn_stock))) {
					rsi.setText(_responseArray.getJSONObject(0).getString("limitUp"));
					flutuation.setText(_responseArray.getJSONObject(0).getString("limitDown"));
				}else{
					ma_10.setText(_responseArray.getJSONObject(0).getString("ma10"));
				}
				
				
				if(showgraph) reloadMiniChart();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag, JSONArray _responseArray) {
		
	}

	/**
	 * Caller tag 0 decodes into the small chart image and tag 1 into the full chart; other tags
	 * are ignored.
	 */
	@Override
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {
		if (_caller_tag == 0) //graph small
		{
			Bitmap bMap = BitmapFactory.decodeByteArray(_response_bytes, 0, _response_bytes.length);
		    graph.setImageBitmap(bMap);
		}
		else if (_caller_tag ==1)//graph full
		{
			Bitmap bMap = BitmapFactory.decodeByteArray(_response_bytes, 0, _response_bytes.length);
			// The full chart is shown turned 90 degrees and enlarged 1.5 times on both axes.
			graph_full.setRotation(90);
			graph_full.setScaleX((float) 1.5);
			graph_full.setScaleY((float) 1.5);
		    graph_full.setImageBitmap(bMap);
		}
	}
	
	@Override
	public void responseReceiveFailed(String error_code, int _caller_tag) {
	}
		
	/**
	 * Uses the inherited footer builder with index 4, then colours this screen's tab orange.
	 */
	private void footer(){
		footer(this, 4);
		ImageView quote = (ImageView) findViewById(R.id.tabbtnquote);
		TextView text = (TextView) findViewById(R.id.tab_stock_quote);
		text.setTextColor(getResources().getColor(R.color.orange));
		quote.setImageResource(R.drawable.tabbtnquoteselected);
	}
	
	
	/**
	 * Resets stock[0] to "-1", which the mode toggles and the chart check in onRefresh treat as no
	 * stock; it also clears previousCloseText and watch_add, hides VCM and CAS, and ends by
	 * applying the mode layout again.
	 */
	private void clear_item(){
		stockinput.setText("");
		last_updated.setText("" + getString(R.string.last_updated2));
		quote_title.setText("");
		nominal_value.setText("");
		change.setText("");
		change_per.setText("");
		button_buy.setText("");
		button_sell.setText("");
		label_prev_close.setText("");
		previousCloseText = "";
		label_open.setText("");
		label_high.setText("");
		label_low.setText("");
		label_volume.setText("");
		label_turnover.setText("");
		label_lot_size.setText("");
		label_52w_high.setText("");
		label_52w_low.setText("");
		ma_10.setText("");
		rsi.setText("");
		flutuation.setText("");
		graph.setImageDrawable(null);
		rise_drop.setImageDrawable(null);
		listView.setAdapter(null);
		listView2.setAdapter(null);
		stock[0] = "-1";
		watch_add = false;
		searched = false;
		btn_cas.setVisibility(View.INVISIBLE);
		btn_vcm.setVisibility(View.INVISIBLE);
		updateAndResetUIForDelayQuote();
	}
	
	/**
	 * Highlights the VCM button in orange when VCM is active, shows the back button, turns the
	 * first five rows into start time, end time, upper, reference and lower price, and hides the
	 * rest. It does not reset the CAS labels first.
	 */
	public void changeToVCM(){
		if (VCMisEnable){
			btn_vcm.setBackgroundColor(getResources().getColor(R.color.new_orange));
			btn_vcm.setTextColor(getResources().getColor(R.color.black));
		}else{
			btn_vcm.setBackgroundResource( R.drawable.dalnenor_border_btn_cancel );
			btn_vcm.setTextColor(getResources().getColor(R.color.orange));
		}
		btn_back.setVisibility(View.VISIBLE);

		titlePrevClose.setText(R.string.start_time);
		titleOpen.setText(R.string.end_time);
		titleHigh.setText(R.string.upper_price);
		titleLow.setText(R.string.ref_price);
		titleVolume.setText(R.string.lower_price);

		titleTurnover.setVisibility(View.INVISIBLE);
		titleLotSize.setVisibility(View.INVISIBLE);
		title52wHigh.setVisibility(View.INVISIBLE);
		title52wLow.setVisibility(View.INVISIBLE);
		titleMA10.setVisibility(View.INVISIBLE);
		rsi_t.setVisibility(View.INVISIBLE);
		flutuation_t.setVisibility(View.INVISIBLE);

		label_turnover.setVisibility(View.INVISIBLE);
		label_lot_size.setVisibility(View.INVISIBLE);
		label_52w_high.setVisibility(View.INVISIBLE);
		label_52w_low.setVisibility(View.INVISIBLE);
		ma_10.setVisibility(View.INVISIBLE);
		rsi.setVisibility(View.INVISIBLE);
		flutuation.setVisibility(View.INVISIBLE);

		// Fills the five rows from the stored VCM block, or with "N/A" when no block was received.
		try{
			if(vcm != null) {
				label_prev_close.setText(vcm.getString("start_time"));
				label_open.setText(vcm.getString("end_time"));
				label_high.setText(vcm.getString("ref_upper_price"));
				label_low.setText(vcm.getString("ref_price"));
				label_volume.setText(vcm.getString("ref_lower_price"));
			}else{
				label_prev_close.setText("N/A");
				label_open.setText("N/A");
				label_high.setText("N/A");
				label_low.setText("N/A");
				label_volume.setText("N/A");

			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	/**
	 * Starts from resetAllUIToVisible, which hides the VCM button, so it is shown again when
	 * VCMIsApplicable is set.
	 */
	public void changeToCAS(){
		resetAllUIToVisible();
		if (VCMIsApplicable){
			btn_vcm.setVisibility(View.VISIBLE);
		}
		if(CASisEnable){
			btn_cas.setBackgroundColor(getResources().getColor(R.color.new_orange));
			btn_cas.setTextColor(getResources().getColor(R.color.black));
		}else{
			btn_cas.setBackgroundResource(R.drawable.dalnenor_border_btn_cancel);
			btn_cas.setTextColor(getResources().getColor(R.color.orange));
		}
		btn_back.setVisibility(View.VISIBLE);
		btn_cas.setVisibility(View.VISIBLE);

		// CAS uses seven rows: upper, reference and lower price, indicative price and volume,
		// imbalance direction and quantity.
		titlePrevClose.setText(R.string.upper_price);
		titleOpen.setText(R.string.ref_price);
		titleHigh.setText(R.string.lower_price);
		titleLow.setText(R.string.iep);
		titleVolume.setText(R.string.iev);
		titleTurnover.setText(R.string.imbal_direction);
		titleLotSize.setText(R.string.imbal_qty);
		title52wHigh.setVisibility(View.INVISIBLE);
		title52wLow.setVisibility(View.INVISIBLE);
		titleMA10.setVisibility(View.INVISIBLE);
		rsi_t.setVisibility(View.INVISIBLE);
		flutuation_t.setVisibility(View.INVISIBLE);

		label_52w_high.setVisibility(View.INVISIBLE);
		label_52w_low.setVisibility(View.INVISIBLE);
		ma_10.setVisibility(View.INVISIBLE);
		rsi.setVisibility(View.INVISIBLE);
		flutuation.setVisibility(View.INVISIBLE);

		if(cas != null) {
			try{
				label_prev_close.setText(cas.getString("ref_upper_price"));
				label_open.setText(cas.getString("ref_price"));
				label_high.setText(cas.getString("ref_lower_price"));
				label_low.setText(cas.getString("iep"));
				label_volume.setText(cas.getString("iev"));
				label_turnover.setText(cas.getString("imbalance_direction"));
				label_lot_size.setText(cas.getString("imbalance_qty"));
			}catch (JSONException e){
				e.printStackTrace();
			}
		}else{
			label_prev_close.setText("N/A");
			label_open.setText("N/A");
			label_high.setText("N/A");
			label_low.setText("N/A");
			label_volume.setText("N/A");
			label_volume.setText("N/A");
			label_turnover.setText("N/A");
			label_lot_size.setText("N/A");
		}
	}
	
	/**
	 * Restores every title to its normal string and makes every row visible; the VCM, CAS and back
	 * buttons are hidden until a reply or a panel switch shows them again.
	 */
	public void resetAllUIToVisible(){
		titlePrevClose.setText(R.string.label_prev_close);
		titleOpen.setText(R.string.label_open);
		titleHigh.setText(R.string.label_high);
		titleLow.setText(R.string.label_low);
		titleVolume.setText(R.string.label_volume);
		titleTurnover.setText(R.string.label_turnover);
		titleLotSize.setText(R.string.label_lot_size);
		title52wHigh.setText(R.string.label_52w_high);
		title52wLow.setText(R.string.label_52w_low);
		titleMA10.setText(R.string.ma_10);
		rsi_t.setText(R.string.rsi);
		flutuation_t.setText(R.string.flutuation);
		
		titlePrevClose.setVisibility(View.VISIBLE);
		titleOpen.setVisibility(View.VISIBLE);
		titleHigh.setVisibility(View.VISIBLE);
		titleLow.setVisibility(View.VISIBLE);
		titleVolume.setVisibility(View.VISIBLE);
		titleTurnover.setVisibility(View.VISIBLE);
		titleLotSize.setVisibility(View.VISIBLE);
		title52wHigh.setVisibility(View.VISIBLE);
		title52wLow.setVisibility(View.VISIBLE);
		titleMA10.setVisibility(View.VISIBLE);
		rsi_t.setVisibility(View.VISIBLE);
		flutuation_t.setVisibility(View.VISIBLE);

		label_prev_close.setVisibility(View.VISIBLE);
		label_open.setVisibility(View.VISIBLE);
		label_high.setVisibility(View.VISIBLE);
		label_low.setVisibility(View.VISIBLE);
		label_volume.setVisibility(View.VISIBLE);
		label_turnover.setVisibility(View.VISIBLE);
		label_lot_size.setVisibility(View.VISIBLE);
		label_52w_high.setVisibility(View.VISIBLE);
		label_52w_low.setVisibility(View.VISIBLE);
		ma_10.setVisibility(View.VISIBLE);
		rsi.setVisibility(View.VISIBLE);
		flutuation.setVisibility(View.VISIBLE);

		btn_vcm.setVisibility(View.INVISIBLE);
		btn_cas.setVisibility(View.INVISIBLE);

		btn_back.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Real-time without showgraph shows the depth lists and labels the button "chart"; real-time
	 * with showgraph hides the lists, labels it "order depth" and requests chart data behind the
	 * spinner. Delayed mode shows the chart and hides the button.
	 */
	public void showChart() {
		if(isRealTime){
			if (!showgraph)
			{
				listView.setVisibility(View.VISIBLE);
				listView2.setVisibility(View.VISIBLE);
				graph_dynamic.setVisibility(View.INVISIBLE);
				
				depth_button.setVisibility(View.VISIBLE);
				depth_button.setText(getString(R.string.chart));
			}
			else
			{
				listView.setVisibility(View.INVISIBLE);
				listView2.setVisibility(View.INVISIBLE);
				graph_dynamic.setVisibility(View.VISIBLE);
				
				depth_button.setVisibility(View.VISIBLE);
				depth_button.setText(getString(R.string.order_depth));
				if (stock[0]!=null||stock[0]!="0") {
					progressBar.setVisibility(View.VISIBLE);
					graph_dynamic.setVisibility(View.INVISIBLE);
					WebserviceManager.sharedManager().ws_quote_getNewAnalystChart(stock[0], "line", "INTRADAY", "intra_1_min", null, "json", 1,isRealTime);
				}
				
			}
		}
		else{
			listView.setVisibility(View.INVISIBLE);
			listView2.setVisibility(View.INVISIBLE);
			graph_dynamic.setVisibility(View.VISIBLE);
			depth_button.setText(getString(R.string.order_depth));
			depth_button.setVisibility(View.INVISIBLE);

			if (stock[0]!=null||stock[0]!="0") {
				progressBar.setVisibility(View.VISIBLE);
				graph_dynamic.setVisibility(View.INVISIBLE);
				WebserviceManager.sharedManager().ws_quote_getNewAnalystChart(stock[0], "line", "INTRADAY", "intra_1_min", null, "json", 1,isRealTime);
			}
		}
	}

	/**
	 * Reached from the page's script through NativeInterface and posts its updates with
	 * runOnUiThread. The year high and low are divided by 1000 (405200 shows "405.200"), while
	 * ma10 and rsi9 are formatted as sent.
	 */
	public void configUIFromGetBase(final JSONObject _responseObject){
		final DecimalFormat df = new DecimalFormat("0.000");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				try {
					JSONObject content = _responseObject.getJSONObject("content");
					JSONObject histStats = content.getJSONObject("histStats");
					JSONObject stockInfo = content.getJSONObject("stockInfo");

					String getCurrentLanguage = LanguageManager.sharedManager().getWebserviceLocale();

					// The name field follows the web-service locale, as in the delayed handler.
					if(getCurrentLanguage.equals("zh_CN")){
						quote_title.setText(stockInfo.getString("chsName"));
					}else if(getCurrentLanguage.equals("zh_TW")){
						quote_title.setText(stockInfo.getString("chtName"));
					}else{
						quote_title.setText(stockInfo.getString("engName"));
					}
					stockinput.setText(content.getString("code"));
					label_52w_high.setText(df.format(histStats.getJSONObject("yrHighLow").getDouble("high")/1000.0));
					label_52w_low.setText(df.format(histStats.getJSONObject("yrHighLow").getDouble("low")/1000.0));
					label_lot_size.setText(String.valueOf(stockInfo.getInt("lotSize")));
					ma_10.setText(df.format(histStats.getDouble("ma10")));
					rsi.setText(df.format(histStats.getDouble("rsi9")));
		
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Fills the quote from a page payload on the UI thread. Prices arrive scaled by 1000 and are
	 * divided back, and order-depth quantities are shortened. Each inner block has its own catch,
	 * so a bad depth list does not stop the header fields.
	 */
	public void configUIfromGetQuote(final JSONObject _responseObject, Boolean fromStreaming){
		final DecimalFormat df = new DecimalFormat("0.000");
		
		final Boolean Streaming = fromStreaming ;
		final StockQuoteActivity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject content ;
					
					// Streaming payloads nest content under "data"; direct quote replies do not.
					if(Streaming ==false) {
						content = _responseObject.getJSONObject("content");
					}else{
						content = _responseObject.getJSONObject("data").getJSONObject("content");
					}
					
					// Example: nominal 12340 and pvClose 12000 become 12.340 and 12.000, so
					// changes is 0.340.
					Double nominal = content.getDouble("nominal")/1000.0;
					Double pvClose = content.getDouble("pvClose")/1000.0;
					Double changes = nominal - pvClose;
					// The percentage uses the raw values, since the scale cancels: (12340 - 12000)
					// / 12000 * 100 gives 2.833.
					Double changePercent = (content.getDouble("nominal") - content.getDouble("pvClose")) / content.getDouble("pvClose") * 100.0;
					String ch ;
					String ch_per ;
					
					// Non-negative changes get a "+" prefix, so zero shows "+0.000"; negatives
					// keep the minus from DecimalFormat, so the colour logic below sees a sign
					// either way.
					if(changes >=0) {
						ch = "+" + df.format(changes);
						ch_per = "+" + df.format(changePercent) + "%";
					}else{
						ch = df.format(changes);
						ch_per = df.format(changePercent) + "%";						
					}
					
		            rise_drop.setVisibility(View.VISIBLE);
		            SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		            int redgreen = _pref.getInt("REDGREEN",0);
		            if (redgreen==0){
		            	if (ch.substring(0, 1).equals("-")) {
		            		rise_drop.setImageResource(R.drawable.dalnenor_norminal_down_arrow);
		            		change.setTextColor(getResources().getColor(R.color.red));
		            		change_per.setTextColor(getResources().getColor(R.color.red));
		            	} else if (ch.substring(0, 1).equals("+")) {
		            		rise_drop.setImageResource(R.drawable.dalnenor_norminal_up_arrow);
		            		change.setTextColor(getResources().getColor(R.color.green));
		            		change_per.setTextColor(getResources().getColor(R.color.green));
		            	} else {
		            		rise_drop.setVisibility(View.INVISIBLE);
		            		change.setTextColor(getResources().getColor(R.color.white));
		            		change_per.setTextColor(getResources().getColor(R.color.white));
		            	}
		            }else if (redgreen==1){
		            	if (ch.substring(0, 1).equals("-")) {
		            		rise_drop.setImageResource(R.drawable.dalnenor_android_norminal_up_arrow_red);
		            		change.setTextColor(getResources().getColor(R.color.green));
		            		change_per.setTextColor(getResources().getColor(R.color.green));
		            	} else if (ch.substring(0, 1).equals("+")) {
		            		rise_drop.setImageResource(R.drawable.dalnenor_android_norminal_down_arrow_green);
		            		change.setTextColor(getResources().getColor(R.color.red));
		            		change_per.setTextColor(getResources().getColor(R.color.red));
		            	} else {
		            		rise_drop.setVisibility(View.INVISIBLE);
		            		change.setTextColor(getResources().getColor(R.color.white));
		            		change_per.setTextColor(getResources().getColor(R.color.white));
		            	}
		            }
					
					
					nominal_value.setText(df.format(content.getDouble("nominal")/1000.0));
					change.setText(ch);
					change_per.setText(ch_per);
					button_buy.setText(df.format(content.getDouble("bid")/1000.0));
					button_sell.setText(df.format(content.getDouble("ask")/1000.0));
					label_prev_close.setText(df.format(pvClose));
					// Stored in the same three-decimal form that the chart handler later parses.
					previousCloseText = df.format(pvClose);
					label_open.setText(df.format(content.getDouble("open")/1000.0));
					label_high.setText(df.format(content.getDouble("high")/1000.0));
					label_low.setText(df.format(content.getDouble("low")/1000.0));
					label_volume.setText(StringHelper.addUnit(Integer.toString(content.getInt("vol"))));
					label_turnover.setText(StringHelper.addUnit(Long.toString(content.getLong("turnover"))));

					// Day range as a percentage of the low: high 12500 and low 12000 give
					// "4.167%".
					flutuation.setText(df.format((content.getDouble("high") - content.getDouble("low"))/content.getDouble("low") * 100.0)+"%");

					DecimalFormat df2 = new DecimalFormat("#.##");

					try {
						JSONArray jArray = content.getJSONArray("bidQ");
						String[] volume = new String[jArray.length()];
						String[] order = new String[jArray.length()];
						for(int i = 0; i < jArray.length(); i++){
							JSONObject json_data= jArray.getJSONObject(i) ;
							// A level with null quantity or order count shows "0" and "(0)"
							// instead of failing the list.
							if((json_data.isNull("qty") == true) || (json_data.isNull("orders") == true)){
								volume[i] =  "0";
								order[i] = "(0)";
							}else{
								// Quantities of 1000 and above are shown in thousands with up to
								// two decimals, so 12500 shows "12.5k"; smaller ones keep the
								// double form, so 800 shows "800.0".
								if (json_data.getDouble("qty")>=1000) volume[i] = df2.format((json_data.getDouble("qty")/1000.0))+"k"; else volume[i] = String.valueOf(json_data.getDouble("qty")) ;
									order[i] = "(" + json_data.getInt("orders") + ")" ;
							}
						}
						listView.setAdapter(new StockQuoteAdapter(activity, volume, order,false));        
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e){
						e.printStackTrace();
					}

					// Ask
					try {
						JSONArray jArray2 = content.getJSONArray("askQ");
						String[] volume2 = new String[jArray2.length()];
						String[] order2 = new String[jArray2.length()];

						for(int i = 0; i < jArray2.length(); i++){
							JSONObject json_data= jArray2.getJSONObject(i) ;
							if((json_data.isNull("qty") == true) || (json_data.isNull("orders") == true)){
								volume2[i] =  "0";
								order2[i] = "(0)";
							}else{
								if (json_data.getDouble("qty")>=1000) volume2[i] = df2.format((json_data.getDouble("qty")/1000.0))+"k" ;else volume2[i] = String.valueOf(json_data.getDouble("qty"));
								order2[i] = "(" + json_data.getInt("orders") + ")";							
							}
						}
						listView2.setAdapter(new StockQuoteAdapter(activity, volume2, order2, true));	
						
						// Takes the text between "T" and "." as HH:mm:ss.
						String time = content.getString("dateTime");
						int st = time.indexOf("T");
						int ed = time.indexOf(".");
						time = time.substring(st+1, ed);
						
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
						Date date = sdf.parse(time);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						// Adds eight hours to the parsed time, so 01:35:12 shows 09:35:12; the
						// date is not shown, so times past 16:00 wrap round, for example 17:00
						// shows 01:00.
						cal.add(Calendar.HOUR_OF_DAY, +8);
						
						Date updateTime	= cal.getTime();
						time = sdf.format(updateTime).toString();
						
						last_updated.setText("" + getString(R.string.last_updated) + " " + time);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e){
						e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (Exception e){
					e.printStackTrace();
				}
			}

		});
	}
	
	/**
	 * Stops the spinner at once, because the results arrive later through the callbacks. The
	 * request is chosen by the current mode and the selected market.
	 */
	@Override
	public void onRefresh() {
		       swipeLayout.setRefreshing(false);
		       if (!isRealTime){
		    	   WebserviceManager.sharedManager().ws_quote_getAMSDelay(stock[0], 0);
		       }
		       else if (selectedStockTitle.equals(getString(R.string.hk_stock))){
		    	   if(streamingIsEnable){
		    		   streamingView.stopLoading();
		    		   Log.v("stopLoading", "webView");
		    		   WebserviceManager.sharedManager().getStreamingToken();
		    	   }else{
			    	   WebserviceManager.sharedManager().ws_quote_getAMS(stock[0], 0);
		    	   }
		       }
		       else
		    	   WebserviceManager.sharedManager().ws_quote_getshAMS(stock[0], 0);
		       
		// The chart reload runs only when a stock is loaded, that is stock[0] is not "-1".
		if(showgraph&&stock[0]!=null&&!stock[0].equals("-1")) {
		       	listView.setVisibility(View.INVISIBLE);
		       	listView2.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				graph_dynamic.setVisibility(View.INVISIBLE);
				WebserviceManager.sharedManager().ws_quote_getNewAnalystChart(stock[0], "line", "INTRADAY", "intra_1_min", null, "json", 1,isRealTime);
		     }
	}

	/**
	 * Called by the streaming page with a JSON string; only real-time HK mode applies it, and the
	 * payload takes the nested "data" path.
	 */
	@Override
	@JavascriptInterface
	public void callBackForStreaming(final String data){
		String s = "javascript:"+data+"();";
		
		Boolean fromStreaming = true;
		Log.v("  streaming at :", new Date().toString());
		try {
			JSONObject obj = new JSONObject(data);
			if(isRealTime && selectedStockTitle.equals(getString(R.string.hk_stock))) {
				configUIfromGetQuote(obj,fromStreaming);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies base data such as name, lot size and statistics only in real-time mode; JSON that
	 * fails to parse is printed and dropped.
	 */
	@Override
	@JavascriptInterface
	public void callBackForGetBase(final String data){
		String s = "javascript:"+data+"();";
		Log.v("callback getbase  at :", new Date().toString());
		try {
			JSONObject obj = new JSONObject(data);
			if(isRealTime) {
				configUIFromGetBase(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies a direct quote payload only in real-time mode, using the flat "content" path.
	 */
	@Override
	@JavascriptInterface
	public void callBackForGetQuote(final String data){
		String s = "javascript:"+data+"();";
		Boolean fromStreaming = false;
		Log.v("getquote  at :", new Date().toString());
		try {
			JSONObject obj = new JSONObject(data);
			if(isRealTime) {
				configUIfromGetQuote(obj,fromStreaming);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * The only writer of isRealTime; it also sets the two buttons' selected flags that the toggle
	 * listeners test to ignore repeat taps.
	 */
	private void swapUIToRealTime(Boolean realtime){
		if(realtime){
			realTimeButton.setBackgroundResource( R.drawable.real_time_is_select );
			realTimeButton.setTextColor(getResources().getColor(R.color.black));
			delayQuoteButton.setBackgroundResource( R.drawable.delay_no_select );
			delayQuoteButton.setTextColor(getResources().getColor(R.color.orange));
			isRealTime = true;
			realTimeButton.setSelected(true);
			delayQuoteButton.setSelected(false);
		}else{
			realTimeButton.setBackgroundResource( R.drawable.real_time_no_select );
			realTimeButton.setTextColor(getResources().getColor(R.color.orange));
			delayQuoteButton.setBackgroundResource( R.drawable.delay_is_select );
			delayQuoteButton.setTextColor(getResources().getColor(R.color.black));
			isRealTime = false;
			realTimeButton.setSelected(false);
			delayQuoteButton.setSelected(true);
		}
	}
	
	/**
	 * Hidden page that exchanges data with the streaming service through the NativeInterface
	 * callbacks.
	 */
	private XWalkView streamingView;
	
	
	/**
	 * Script that ResourceClient evaluates each time the streaming page finishes loading; the
	 * streaming-token reply overwrites it just after starting a reload.
	 */
	String javascript = "";
	/**
	 * Holds the value returned by the last evaluated streaming script.
	 */
	private String _objReturned = "";
	private boolean isStreaming = false;
	
	/**
	 * Runs the pending streaming script once the streaming page has loaded.
	 */
	class ResourceClient 
	extends XWalkResourceClient
	{
		public ResourceClient(XWalkView xwalkView) {
			super(xwalkView);
		}

		@Override
		public void onLoadStarted(XWalkView view, String url) 
		{
			super.onLoadStarted(view, url);
			Log.d(TAG, "Load Started:" + url);
		}

		/**
		 * Evaluates whatever the javascript field holds at the moment the load finishes, so the
		 * token reply must set the field before this runs; exceptions are printed and dropped.
		 */
		@Override
		public void onLoadFinished(XWalkView view, String url) 
		{
			super.onLoadFinished(view, url);
		
			try{
				Log.v("evaulateJS  at :", new Date().toString());
				final CountDownLatch jsLatch = new CountDownLatch(1);
				// The callback stores the script's result in _objReturned and counts the one-shot
				// latch down.
				streamingView.evaluateJavascript(javascript, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String o) {
						_objReturned = o;
						jsLatch.countDown();
					}
				});
				jsLatch.wait(2000);

			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
