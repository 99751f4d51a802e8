/*
 * Shows the user's stock watch list for the HK, SH and SZ markets and keeps its prices current.
 * Each load runs as a chain: upDateQuoteMeterAndGetQuote asks the shared WebserviceManager for
 * quote-meter balances, and the meter callback stores the remaining quota. It then calls getQuote,
 * which sends one real-time or delayed quote request per market, using the GetQuote value as the
 * caller tag. Quote callbacks build six-column rows and hand them to WatchListHandler; once it
 * reports ready, the combined rows fill a new WatchListAdapter. For HK streaming, a token response
 * becomes a JavaScript call that the embedded XWalkView runs after its local page loads. The page
 * then calls back through NativeInterface, and those callbacks patch streaming_stock_data and the
 * visible rows in place.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.AccountManager;
import hk.com.dalnenor.imobility.manager.MessageManager;
import hk.com.dalnenor.imobility.manager.StreamingInterface;
import hk.com.dalnenor.imobility.manager.WatchListHandler;
import hk.com.dalnenor.imobility.manager.WatchListManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Acts as the callback target for three sources: the web service manager's responses, the swipe
 * layout's pull-to-refresh, and the streaming page's JavaScript callbacks.
 */
public class WatchListActivity extends ExtendedActivity implements WebserviceManagerInterface, SwipeRefreshLayout.OnRefreshListener, StreamingInterface{

    /**
     * Values are sent as caller tags on quote requests, so actionSucceeded can tell which market a
     * response belongs to. The value 2 is not used here because caller tag 2 marks the add-stock
     * lookup; the quote branch excludes tag 2, so a market sent with tag 2 would be treated as an
     * add-stock lookup instead.
     */
    public enum GetQuote {
        fromHK (0),
        fromSH (1),
        fromSZ (3);

        /**
         * Read directly as `GetQuote.x.value` by getQuote when tagging requests and by
         * actionSucceeded when routing them.
         */
        private int value;

        private GetQuote(int value) {
            this.value = value;
        }
    }

    /**
     * Used only for the log lines in ResourceClient.onLoadStarted.
     */
    private final static String TAG = "Streaming Start";
    private XWalkView streamingView;
    private SwipeRefreshLayout swipeLayout;
    private ListView listView;
    private TextView last_updated;
    private EditText stockinput;
    private RelativeLayout wlhead;
    private WatchListAdapter watchListAdapter;
    /**
     * Rows of six strings: symbol, name, nominal, change, change percent and currency. Each quote
     * response first rebuilds it for one market, and once the handler is ready it is replaced by
     * the combined list. The item click handler indexes it through the adapter's getpos mapping.
     */
    private String[][] stock_data;
    private String[][] stock_data1 = null;
    private String[][] stock_data2 = null;
    private String[][] stock_data3 = null;
    /**
     * After a display it refers to the same array as stock_data. Streaming updates therefore write
     * into the rows that the current adapter was built from.
     */
    private String[][] streaming_stock_data = null;
    /**
     * Which section the floating header shows: 0 for the first section and 1 for the second. It is
     * set by title_refresh and read by the header tap handler.
     */
    private int title=0;
    private TextView hcu,addicon_head;
    /**
     * Local copies of the adapter's two 0/1 flags, refreshed from the adapter before each header
     * tap flips one of them.
     */
    private int spin=0,spincny=0;
    /**
     * Stays at -2 until the first scroll-state change. Until then onScroll never shows the header.
     */
    private int listcny=-2;
    private String[] dialogWatchListOption;
    private DialogListAdapter dialogListAdapter;
    /**
     * Index into dialogWatchListOption. It is only tentative while the dialog is open; OK and
     * reorderOptionArray reset it to 0.
     */
    private int watchListSelectIndex = 0;
    private Button watchListButton;
    /**
     * Decides how many leading zeros an entered code gets and which quote service validates it
     * when adding a stock.
     */
    private String selectedWatchListTitle;
    /**
     * Empty until a streaming token arrives. ResourceClient evaluates whatever it holds after
     * every page load.
     */
    private String javascript = "";
    /**
     * Latest HH:mm:ss shown from streaming data. Because the format is zero-padded and fixed
     * width, comparing the strings orders times within a day.
     */
    private String  prevUpdateTime = "";
    /**
     * Filled from stream_hk in onCreate; that happens only after the first
     * upDateQuoteMeterAndGetQuote call, so that first call sees false.
     */
    private Boolean streamingIsEnable = false;
    private Boolean isRealTime;
    private WatchListHandler watchListHandler = null;
    /**
     * True until the first list is displayed. While it is true, SH and SZ always get delayed
     * quotes, and the real-time fallback alert in actionSucceeded is suppressed.
     */
    private Boolean firstTime = true;
    private Button realTimeButton;
    private Button delayQuoteButton;

    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the enter animation for this screen; the two resources are the incoming and
        // outgoing transitions.
        overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);

        // When the account ID equals the not-logged-in marker, the login screen starts in a
        // cleared task. onCreate does not return here, so the rest of the setup still runs.
        if (AccountManager.sharedManager().getAccountID() == "does_not_login"){
            Intent i = new Intent();
            i.putExtra("fromGCM", R.integer.fromWatchList);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.setClass(WatchListActivity.this, MainLoginActivity.class);
            startActivity(i);
        }

        setContentView(R.layout.ui_activity_watch_list);
        // Passes the negative-quota permission for the SEHK, S and Z keys, in that order. getQuote
        // later reads these back as isAllowNegativeHK, SH and SZ.
        watchListHandler = new WatchListHandler(
                WebserviceManager.sharedManager().allowNegative("SEHK"),
                WebserviceManager.sharedManager().allowNegative("S"),
                WebserviceManager.sharedManager().allowNegative("Z"));
        // Kept final so the editor-action listener below can hide the keyboard after an add.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);        
        last_updated=(TextView)findViewById(R.id.last_updated);
		stockinput=(EditText)findViewById(R.id.stock);
        listView=(ListView)findViewById(R.id.listView1);
        streamingView = (XWalkView) findViewById(R.id.xwalk_streaming_view);
        swipeLayout= (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        // A pull on the list ends up in onRefresh.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.background_light,
                android.R.color.background_dark,
                android.R.color.background_light,
                android.R.color.background_dark);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		wlhead=(RelativeLayout)findViewById(R.id.wlhead);
        hcu=(TextView)findViewById(R.id.hcu);
        addicon_head=(TextView)findViewById(R.id.addicon_head);
        realTimeButton = (Button) findViewById(R.id.toggle_button_1);

		// Header tap: takes the adapter's current flags and flips the one for the section now
		// shown in the header (spin when title is 0, spincny when title is 1). It pushes both
		// flags back and redraws the header. For example, with title 1 and spincny 0, spincny
		// becomes 1 and the header sign becomes "+".
		wlhead.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				spin=((WatchListAdapter)listView.getAdapter()).getspin();
				spincny=((WatchListAdapter)listView.getAdapter()).getspincny();
				if(title==0){
					if(spin==0){
						spin=1;
					}else{
						spin=0;
					}
					spinchange(spin,spincny);
					title_refresh(0);
				}else if(title==1){
					if(spincny==0){
						spincny=1;
					}else{
						spincny=0;
					}
					spinchange(spin,spincny);
					title_refresh(1);
				}
			}
		});
		
		// The header starts on the first section and stays hidden until the scroll logic decides
		// to show it.
		title_refresh(0);
		wlhead.setVisibility(View.INVISIBLE);
		
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
          
		  @Override
		  public void onScrollStateChanged(AbsListView view, int scrollState) {	  
		   
		   // Derives the boundary row from the adapter's count: 1 gives 0, 0 or less is kept as
		   // is, and anything larger has 2 subtracted. For example, 5 gives 3. It is only
		   // recalculated when the scroll state changes.
		   int listc=((WatchListAdapter)listView.getAdapter()).getlistcny();
		   
		   if(listc==1){
				listcny=listc-1;		
		   }else if(listc<=0){
				listcny=listc;
		   }else{
				listcny=listc-2;
		   }        	
	        
		  }
          
          @Override
          public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
              // Pull-to-refresh is enabled only while the first child's top is at or below the
              // list top. A pull in the middle of the list then scrolls instead of refreshing.
              int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
                      0 : listView.getChildAt(0).getTop();
              swipeLayout.setEnabled(topRowVerticalPosition >= 0);
	
	          // With a single child on screen there is nothing to label, so the header is hidden.
	          if (listView.getChildCount()==1){
	        	  wlhead.setVisibility(View.INVISIBLE);          	  
	          }else if(listView.getAdapter()!=null && listcny>-2){

	        	  wlhead.setVisibility(View.VISIBLE);

	        	        	  
	        	  // Once the first visible row has passed the boundary row, the header switches to
	        	  // the second section; otherwise it shows the first. It is hidden entirely when
	        	  // the boundary is 0 and the list is at the top.
	        	  if(listcny<firstVisibleItem){
	        		  title_refresh(1);
	        	  }else{
		        	  
		        	  if(listcny==0 && firstVisibleItem==0){
		        		  wlhead.setVisibility(View.INVISIBLE);      	  
		        	  }else{
		        		  title_refresh(0);
		        	  }

	        	  }
	        	  
	          }	        	

		  }
          
	     });
      
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
	       public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opening a quote requires HK or SH quote permission; otherwise the user gets the
            // no-permission alert.
            if (WebserviceManager.sharedManager().quote_hk() || WebserviceManager.sharedManager().quote_sh()){
                Log.v("click", "" + position);
                Bundle bundle = new Bundle();
                // Maps the list position to a stock_data row through the adapter, then passes that
                // row's symbol (column 0) under the "quote" key.
                String[] str = {stock_data[((WatchListAdapter)listView.getAdapter()).getpos(position)][0]};

                // pass the stock code under the "quote" key
                bundle.putStringArray("quote", str);

                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(WatchListActivity.this, StockQuoteActivity.class);
                startActivity(intent);
            } else {
                new AlertDialog.Builder(WatchListActivity.this).setMessage(R.string.no_permission).setPositiveButton(android.R.string.ok, null).create().show(); }
	       }
	      });

	  	// set web service manager call back
	  	WebserviceManager.sharedManager().setCallback(this, this);

        // initialize data for the watch list
        watchListHandler.initData();
        // Starts the meter-then-quote chain that fills the list.
        upDateQuoteMeterAndGetQuote();
        footer();

        // Set only after the first request above, so that request takes the non-streaming path
        // when neither SH nor SZ quotes are allowed.
        streamingIsEnable = WebserviceManager.sharedManager().stream_hk();

        // Tapping the input, or giving it focus, clears the old code so a new one can be typed.
        stockinput.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                stockinput.setText("");
            }
        });

        stockinput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    stockinput.setText("");
            }
        });


        stockinput.setImeActionLabel(getString(R.string.add_keyboard_label), 0 );
        stockinput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Accepts IME_NULL, DONE, NEXT or an Enter key-down. event is null for plain IME
                // actions, hence the null check.
                if ((actionId == EditorInfo.IME_NULL)
                        || (actionId == EditorInfo.IME_ACTION_DONE)
                        || (actionId == EditorInfo.IME_ACTION_NEXT)
                        || ((event != null && event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) )
                {
                    getTheStock4WatchList();
                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    return true;
                }
                else
                    return false;
            }
        });

		ImageButton refresh = (ImageButton) findViewById(R.id.refresh);        
		// Reloads the whole list and stamps a local time. That stamp is replaced by the server's
		// last_updated time once a quote response arrives.
		refresh.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
                watchListHandler.initData();
                upDateQuoteMeterAndGetQuote();
                Time today = new Time(Time.getCurrentTimezone());
                today.setToNow();
                last_updated.setText(getString(R.string.last_updated)+today.format("%k:%M:%S"));     
			}
		});

        ImageButton home_button = (ImageButton) findViewById(R.id.home);
        home_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(WatchListActivity.this, MainScreenActivity.class);
                startActivity(intent);
            }
        });

		ImageView plus_button = (ImageView) findViewById(R.id.plus_button_1);
		plus_button.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				getTheStock4WatchList();
			}
		});

        // Any exception from delete is ignored, including the null adapter before the first list
        // is built.
        Button button_delete = (Button)findViewById(R.id.button_delete);
        button_delete.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    watchListAdapter.delete();
                }catch (Exception e){

                }

            }
        });

        TextView data_source_disclaimer_button = (TextView) findViewById(R.id.data_source_disclaimer_button);

        data_source_disclaimer_button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a small HTML page from the disclaimer title and text for the popup.
                PopupUIHelper.showPopupWebWindow(WatchListActivity.this, "<!DOCTYPE html><html><body><h1>" + getString(R.string.title_disclaimer) + "</h1><p>" + getString(R.string.data_source_disclaimer_details) + "</p></body></html> ", true);

            }
        });

        // For WatchList selection
        if (WebserviceManager.sharedManager().quote_sh() || WebserviceManager.sharedManager().quote_sz()) {
            dialogWatchListOption = new String[] {
                    getString(R.string.hk_stock), getString(R.string.cn_stock) };
        } else {
            dialogWatchListOption = new String[] {
                    getString(R.string.hk_stock) };
        }
        // The initial title is the first option, matching the button label set below.
        selectedWatchListTitle = dialogWatchListOption[watchListSelectIndex];

        // Event handling for watch list select button
        watchListButton = (Button) findViewById(R.id.watch_list_button);
        watchListButton.setText(dialogWatchListOption[watchListSelectIndex]);
        // The dialog always highlights item 0. reorderOptionArray keeps the current choice at
        // index 0, so the highlight matches it.
        watchListButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // custom dialog
                final Dialog dialog = new Dialog(WatchListActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog);
                dialog.setCancelable(false);

                ListView dialogChoices = (ListView) dialog.findViewById(R.id.choice_list);

                dialogListAdapter = new DialogListAdapter(WatchListActivity.this, dialogWatchListOption);
                dialogListAdapter.selectItem(0);
                dialogChoices.setAdapter(dialogListAdapter);

                dialogChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                dialogChoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        dialogListAdapter.selectItem(position);
                        // Only records the choice; the button label and title change when OK is
                        // pressed.
                        watchListSelectIndex = position;
                    }
                });

                TextView dialogOKBtn = (TextView) dialog.findViewById(R.id.dialog_ok_btn);
                dialogOKBtn.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        watchListButton.setText(dialogWatchListOption[watchListSelectIndex]);
                        selectedWatchListTitle = dialogWatchListOption[watchListSelectIndex];
                        // Moves the confirmed choice to the front of the options and resets the
                        // index to 0.
                        reorderOptionArray(dialogWatchListOption[watchListSelectIndex]);
                        dialog.dismiss();
                    }
                });

                TextView dialogCancelBtn = (TextView) dialog.findViewById(R.id.dialog_cancel_btn);
                dialogCancelBtn.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Resets to 0, which after any earlier OK is still the current choice at
                        // the front.
                        watchListSelectIndex = 0;
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

        });

        // First load of the streaming page. javascript is still empty here, so onLoadFinished
        // evaluates an empty script.
        String url = "file:///android_asset/in2.html";
        streamingView.setResourceClient(new ResourceClient(streamingView));
        streamingView.load(url, null);
        // Exposes this activity to the page as NativeInterface. The page can reach the callBackFor
        // methods marked @JavascriptInterface.
        streamingView.addJavascriptInterface(this, "NativeInterface");

        // The screen starts in delayed mode. The real-time button's label depends on whether HK
        // streaming is enabled.
        isRealTime = false;
            if (!streamingIsEnable) {
                realTimeButton.setText(getString(R.string.real_time_quote_string));
            } else {
                realTimeButton.setText(getString(R.string.streaming_quote_string));
            }
        delayQuoteButton = (Button) findViewById(R.id.toggle_button_2);
        delayQuoteButton.setText(getString(R.string.delayed_quote_string));
        delayQuoteButton.setSelected(true);
        realTimeButton.setSelected(false);
        realTimeButton.setBackgroundResource(R.drawable.real_time_no_select);
        realTimeButton.setTextColor(getResources().getColor(R.color.orange));
        delayQuoteButton.setBackgroundResource(R.drawable.delay_is_select);
        delayQuoteButton.setTextColor(getResources().getColor(R.color.black));

        // Acts only when real-time mode is not already selected. It swaps the button styles and
        // reloads; getQuote then chooses real-time or delayed per market from the remaining quota.
        realTimeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!realTimeButton.isSelected()) {
                    realTimeButton.setBackgroundResource(R.drawable.real_time_is_select);
                    realTimeButton.setTextColor(getResources().getColor(R.color.black));
                    delayQuoteButton.setBackgroundResource(R.drawable.delay_no_select);
                    delayQuoteButton.setTextColor(getResources().getColor(R.color.orange));
                    isRealTime = true;
                    realTimeButton.setSelected(true);
                    delayQuoteButton.setSelected(false);
                    watchListHandler.initData();
                    upDateQuoteMeterAndGetQuote();
                }
            }
        });

        // Switching back to delayed also stops the streaming page's loading before reloading the
        // list with delayed quotes.
        delayQuoteButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!delayQuoteButton.isSelected()) {
                    realTimeButton.setBackgroundResource(R.drawable.real_time_no_select);
                    realTimeButton.setTextColor(getResources().getColor(R.color.orange));
                    delayQuoteButton.setBackgroundResource(R.drawable.delay_is_select);
                    delayQuoteButton.setTextColor(getResources().getColor(R.color.black));
                    isRealTime = false;
                    realTimeButton.setSelected(false);
                    delayQuoteButton.setSelected(true);
                    streamingView.stopLoading();
                    Log.v("stopLoading","webView");
                    watchListHandler.initData();
                    upDateQuoteMeterAndGetQuote();
                }
            }
        });
	}
    /**
     * Pads the typed code with leading zeros, one per loop pass: up to five digits for the HK list
     * and six for the CN list, so "5" becomes "00005" on HK. Empty input stays empty. The code is
     * not saved here: a quote lookup is sent with caller tag 2, and only its success in
     * actionSucceeded adds the code.
     */
    private void getTheStock4WatchList() {
        ArrayList<String> stock_list;

        while (selectedWatchListTitle.equals(getString(R.string.hk_stock))) {
            if (stockinput.getText().toString().length() < 5 && stockinput.getText().toString().length() > 0) {
                stockinput.setText("0" + stockinput.getText());
            }
            else
                break;
        }
        while (selectedWatchListTitle.equals(getString(R.string.cn_stock))) {
            if (stockinput.getText().toString().length() < 6 && stockinput.getText().toString().length() > 0) {
                stockinput.setText("0" + stockinput.getText());
            }
            else
                break;
        }
        // The current saved codes; only their count is passed to the size check.
        stock_list = WatchListManager.sharedManager().getStockCodeListArray();
        // Continues only when Watchlist_size returns false for the list size and watchlist_stock
        // returns false for the code, and then only when watchlist_same also returns false.
        if (!MessageManager.sharedManager(WatchListActivity.this).Watchlist_size(stock_list.size()) && !MessageManager.sharedManager(WatchListActivity.this).watchlist_stock(stockinput.getText().toString())) {
            if (!MessageManager.sharedManager(WatchListActivity.this).watchlist_same(stockinput.getText().toString())) {
                String[] str = {stockinput.getText().toString()};
                // Handle two types of watch list
                if (WebserviceManager.sharedManager().quote_sh() || WebserviceManager.sharedManager().quote_hk() ) {
                    // The HK list validates through the HK quote call. For the CN list, a code
                    // starting with "6" goes to the SH call and any other code to the SZ call.
                    if (selectedWatchListTitle.equals(getString(R.string.hk_stock)))
                        WebserviceManager.sharedManager().ws_quote_getQuote(str,2);
                    else if ((str[0].indexOf("6")) == 0)
                        WebserviceManager.sharedManager().ws_quote_getshQuote(str,2);
                    else
                        WebserviceManager.sharedManager().ws_quote_getszQuote(str, 2);
                }else {
                    new AlertDialog.Builder(WatchListActivity.this).setMessage(R.string.ws_error_invalid_stock).setPositiveButton(android.R.string.ok, null).create().show(); }
            }
        }
    }

    /**
     * Points the shared manager's callbacks back at this activity on return, and restarts the
     * streaming page's timers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // set delegate to the manager
        WebserviceManager.sharedManager().setCallback(this, this);
        streamingView.resumeTimers();
        streamingView.onShow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the streaming page's timers and hides it while the activity is in the background.
        streamingView.pauseTimers();
        streamingView.onHide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        streamingView.onDestroy();
    }

	/**
	 * Replaces the list with an empty adapter first, so the old rows disappear while the reload
	 * runs. It then removes the code and restarts the meter-then-quote chain.
	 */
	public void ondelete(String stock){
		final int[] is={0,6};
		// The {0, 6} dimensions create a String[0][6], an empty table with the usual six columns.
		stock_data= (String[][]) Array.newInstance(String.class,is);
        watchListAdapter = new WatchListAdapter(this, stock_data);
        listView.setAdapter(watchListAdapter);
		WatchListManager.sharedManager().deleteStockCode(stock);
        watchListHandler.initData();
        upDateQuoteMeterAndGetQuote();
	}

    /**
     * Remaining quota is base plus extra minus used, each parsed from a string; for example 100 +
     * 20 - 115 gives 5. Only JSONException is caught here, so a non-numeric value throws
     * NumberFormatException to the caller's catch.
     */
    private void handleReceiveQuoteMater(JSONObject responseObject, GetQuote dataFrom) {
        try{
            int remainingCode = Integer.valueOf(responseObject.getString("base"))+Integer.valueOf(responseObject.getString("extra"))-Integer.valueOf(responseObject.getString("used"));
            if(dataFrom==GetQuote.fromHK)
                watchListHandler.setRemainingQuoteHK(remainingCode);
            if(dataFrom==GetQuote.fromSH)
                watchListHandler.setRemainingQuoteSH(remainingCode);
            if(dataFrom==GetQuote.fromSZ)
               watchListHandler.setRemainingQuoteSZ(remainingCode);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
    Web Service Manager Interface Methods
    @discussion All the call back methods in from the web service
    */
    public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
        // Handles quote and delayed-quote responses for the market lists; caller tag 2 is left to
        // the add-stock branch below.
        if ((_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETQUOTE || _tag_service == WebserviceConstant.TAG_WS_QUOTE_GETDELAYQUOTE) && _caller_tag != 2) {

                Log.v("caller_tag","caller_tag : "+_caller_tag);
                // Resets the header sign, since a fresh adapter is about to be built.
                addicon_head.setText("-");
                JSONArray orderarray;
                WebserviceManager.jsonObjectPrettyPrint(_responseObject);
                try {
                    orderarray = _responseObject.getJSONArray("half_quotes");

                    String time = _responseObject.getString("last_updated");
                    // This keeps HH:MM:SS from a timestamp such as "...T140530+0800". It
                    // expects a "T" followed by hours, minutes and seconds.
                    last_updated.setText(getString(R.string.last_updated) + " " + time.substring(time.indexOf("T") + 1, time.indexOf("T") + 3) + ":" + time.substring(time.indexOf("T") + 3, time.indexOf("T") + 5) + ":" + time.substring(time.indexOf("T") + 5, time.indexOf("T") + 7));
                    // One row per entry in half_quotes, with six columns.
                    final int[] is = {orderarray.length(), 6};
                    stock_data = (String[][]) Array.newInstance(String.class, is);
                    for (int i = 0; i < orderarray.length(); i++) {
                        // Each entry's fields come from its core_quote object; any missing field
                        // becomes "-".
                        JSONObject stockQuoteJSON = orderarray.getJSONObject(i).getJSONObject("core_quote");
                        stock_data[i][0] = getStockJSONString(stockQuoteJSON, "stock_symbol");
                        stock_data[i][1] = getStockJSONString(stockQuoteJSON, "stock_name");
                        stock_data[i][2] = getStockJSONString(stockQuoteJSON, "nominal");
                        stock_data[i][3] = getStockJSONString(stockQuoteJSON, "change");
                        stock_data[i][4] = getStockJSONString(stockQuoteJSON, "change_percent");
                        stock_data[i][5] = getStockJSONString(stockQuoteJSON, "currency_code");
                        // Five-character symbols always get HKD as their currency, whatever the
                        // response says.
                        if (stock_data[i][0].length() == 5) {
                            stock_data[i][5] = "HKD";
                        }
                    }
                    // Pops one entry from the handler's progress trace for this response before
                    // its rows are stored.
                    watchListHandler.getProgressTrace().pop();
                    // Routes the rows by caller tag. Fresh HK rows also trigger a streaming token
                    // request when streaming is on.
                    if (_caller_tag == GetQuote.fromHK.value) {
                        watchListHandler.setStocksDataHK(stock_data);
                        if (streamingIsEnable)
                            WebserviceManager.sharedManager().getStreamingToken();
                    } else if (_caller_tag == GetQuote.fromSH.value)
                        watchListHandler.setStocksDataSH(stock_data);
                    else if (_caller_tag == GetQuote.fromSZ.value)
                        watchListHandler.setStocksDataSZ(stock_data);

                    // The list is rebuilt only when the handler reports it is ready, not after
                    // every single market's response.
                    if (watchListHandler.readyForDisplay()) {
                        // Both fields now refer to the same combined array.
                        streaming_stock_data = stock_data = watchListHandler.getStockData();

                        if (stock_data != null) {
                            watchListAdapter = new WatchListAdapter(this, stock_data);
                            listView.setAdapter(watchListAdapter);

                            // A delayed-quote response while real-time is selected, after the
                            // first load and without streaming, switches the toggles back to
                            // delayed mode and shows the no-remaining-quota alert.
                            if ((_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETDELAYQUOTE) && (!firstTime) && (realTimeButton.isSelected()) && (!streamingIsEnable)) {
                                    realTimeButton.setBackgroundResource(R.drawable.real_time_no_select);
                                    realTimeButton.setTextColor(getResources().getColor(R.color.orange));
                                    delayQuoteButton.setBackgroundResource(R.drawable.delay_is_select);
                                    delayQuoteButton.setTextColor(getResources().getColor(R.color.black));
                                    isRealTime = false;
                                    realTimeButton.setSelected(false);
                                    delayQuoteButton.setSelected(true);
                                    new AlertDialog.Builder(WatchListActivity.this).setMessage(R.string.no_remain_quote_hk).setPositiveButton(android.R.string.ok, null).create().show();
                            }
                            // Cleared after the first list is displayed, which also lets SH and SZ
                            // use real-time quotes from the next getQuote on.
                            firstTime = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }else if(_tag_service == WebserviceConstant.TAG_WS_GET_STREAMING_TOKEN) {
            WebserviceManager.jsonObjectPrettyPrint(_responseObject);
            String token = "";
            try {
                // Without a token the method returns, and neither the script nor the page changes.
                token = _responseObject.getJSONObject("result").getString("token");
            }catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            String url = "file:///android_asset/in2.html";
            // This builds a JavaScript array with escaped quotes so it can sit inside the string
            // literal below. For example, codes 00001 and 00005 give [\"00001\",\"00005\"]. With
            // no saved HK stocks the loop adds nothing and stocks becomes "[]".
            String[] tmpList = new String[watchListHandler.getSavedStocks("SEHK").size()];
            watchListHandler.getSavedStocks("SEHK").toArray(tmpList);
            String stocks = "[";
            for(int x = 0; x<tmpList.length; x++) {
                String temp;
                if(x == tmpList.length-1)
                    temp = "\\\""+tmpList[x]+"\\\"]";
                else
                    temp = "\\\""+tmpList[x]+"\\\",";
                stocks = stocks+temp;
            }
            // Needed because the loop adds the closing bracket only with the last element; with no
            // elements, stocks would otherwise stay "[".
            if (tmpList.length == 0)
                stocks = "[]";
            // Produces a call such as
            // receiveStreamingDatas("tok","[\"00001\"]","<streamingURL>cometd"). The escaped
            // quotes keep the list inside the second string argument.
            javascript = "receiveStreamingDatas(\""+token+"\",\""+stocks+"\",\""+ WebserviceManager.sharedManager().streamingURL() +"cometd\");";
            Log.v("javasript = ",javascript);
            // Reloading the page fires onLoadFinished, which runs the new script.
            streamingView.load(url, null);
        } else if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETQUOTEMETER && _caller_tag == 0) {
            try{
                JSONObject quotemeters = _responseObject.getJSONObject("quote_meters");
                handleReceiveQuoteMater(quotemeters, GetQuote.fromHK);
                getQuote();
            }catch (Exception e) {
                e.printStackTrace();
            }
        } else if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETQUOTEMETER && _caller_tag == 1) {
          try{
              JSONObject quotemeters = _responseObject.getJSONObject("quote_meters");
              if (WebserviceManager.sharedManager().quote_sh() && quotemeters.has("S"))
                   handleReceiveQuoteMater(quotemeters.getJSONObject("S"), GetQuote.fromSH);

              if (WebserviceManager.sharedManager().quote_hk() && quotemeters.has("SEHK"))
                   handleReceiveQuoteMater(quotemeters.getJSONObject("SEHK"), GetQuote.fromHK);

              if (WebserviceManager.sharedManager().quote_sz() && quotemeters.has("Z"))
                   handleReceiveQuoteMater(quotemeters.getJSONObject("Z"), GetQuote.fromSZ);

              getQuote();
          } catch (Exception e) {
                e.printStackTrace();
          }
        } else if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETQUOTE && _caller_tag == 2) {
            String stockCode = stockinput.getText().toString();
            if (!stockCode.equals("")) {
                if (!selectedWatchListTitle.equals(getString(R.string.hk_stock))) {
                    while (stockCode.length() < 6) {
                        stockCode = "0" + stockCode;
                    }
                }
                WatchListManager.sharedManager().addStockCode(stockCode);
                watchListHandler.initData();
                upDateQuoteMeterAndGetQuote();
            }
        }
	}

	/**
	 * A failed meter request still goes on to getQuote with whatever counts the handler holds.
	 * Other failures are ignored.
	 */
	public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {

        if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETQUOTEMETER) {
            try{
                getQuote();
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
	}

	/**
	 * This screen does not use the remaining interface callbacks; they do nothing.
	 */
	public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {
		
	}
	
	public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag, JSONArray _responseArray) {
		
	}

	
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {
		
	}
	
	public void responseReceiveFailed(String _error, int _caller_tag) {
		
		
	}
	
	/**
	 * After the shared footer setup, highlights the watch-list tab's icon and label.
	 */
	private void footer() {
		footer(this, 5);
        ImageView watchlist = (ImageView)findViewById(R.id.tabbtnwatchlist);
        TextView tab_watchlist=(TextView)findViewById(R.id.tab_watchlist);
        tab_watchlist.setTextColor(getResources().getColor(R.color.orange));
		watchlist.setImageResource(R.drawable.tabbtnwatchlistselected);
	}
	
	/**
	 * Stops the spinner at once. With streaming on, it stops the page and requests a new token,
	 * which rebuilds the script and reloads the page. Then the list itself is reloaded and stamped
	 * with the local time.
	 */
	@Override
    public void onRefresh() {
 
        swipeLayout.setRefreshing(false);
        if (streamingIsEnable) {
            streamingView.stopLoading();
            Log.v("stopLoading","webView");
            WebserviceManager.sharedManager().getStreamingToken();
        }
        watchListHandler.initData();
        upDateQuoteMeterAndGetQuote();
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        last_updated.setText(getString(R.string.last_updated)+today.format("%k:%M:%S"));
    }
	
	/**
	 * Pushes both flags into the adapter; invalidateViews redraws the rows so the change shows at
	 * once.
	 */
	public void spinchange(int spin,int spincny){	
		((WatchListAdapter)listView.getAdapter()).setspin(spin,spincny);
		listView.invalidateViews();
	}
	
	/**
	 * title is stored right away on the calling thread, while the header views are changed on the
	 * UI thread. Tab 0 shows h_shares on hk_blue and tab 1 shows sh_shares on sh_red. The sign is
	 * "+" when the adapter's flag for that section is 1. Any other tab value only updates title.
	 */
	private void title_refresh(final int tab){
		title=tab;
		final int change=tab;
		   
		runOnUiThread(new Runnable() {
		     public void run() {

					if(change==0){
						hcu.setText(R.string.h_shares);
						wlhead.setBackgroundResource(R.color.hk_blue);
						if(listView.getAdapter()!=null){
							if(((WatchListAdapter)listView.getAdapter()).getspin()==1){
								addicon_head.setText("+");			
							}else{
								addicon_head.setText("-");
							}
						}
					}else if(change==1){
						hcu.setText(R.string.sh_shares);			
						wlhead.setBackgroundResource(R.color.sh_red);	
						if(listView.getAdapter()!=null){
							if(((WatchListAdapter)listView.getAdapter()).getspincny()==1){						
								addicon_head.setText("+");
							}else{
								addicon_head.setText("-");
							}
						}
					}			  
		     }
		     
		 });
		
	}
	
	/**
	 * Returns the field as a string, or "-" when getString throws, for example when the field is
	 * missing.
	 */
	private String getStockJSONString(JSONObject stockJsonObject, String name) {
		String s = "-";
		
		try {
			s = stockJsonObject.getString (name);
		} catch (JSONException e) {
			s = "-";
		}
		
		return s;
	}

    /**
     * When SH or SZ quotes are permitted, a single combined meter request is sent. Otherwise HK
     * gets a meter request, unless streaming is on, in which case quotes are requested at once. On
     * the meter paths, getQuote runs only from the meter callback or from actionFailed.
     */
    private void upDateQuoteMeterAndGetQuote() {
        if (WebserviceManager.sharedManager().quote_sh() || WebserviceManager.sharedManager().quote_sz())
            WebserviceManager.sharedManager().ws_quote_getQuoteMetersh();
        else {
            if (!streamingIsEnable)
                WebserviceManager.sharedManager().ws_quote_getQuoteMeter();
            else
                getQuote();
        }
    }

    /**
     * Sends one request per market holding saved codes, tagged with that market's GetQuote value.
     * HK gets real-time quotes only when real-time is selected and the remaining quota covers
     * every code, or negative quota is allowed. For example, 3 remaining for 5 codes without
     * negative quota gives a delayed request.
     */
    private void getQuote() {
        String[] tmpList;

        if (watchListHandler.isHaveHK()) {
            tmpList = new String[watchListHandler.getSavedStocks("SEHK").size()];
            watchListHandler.getSavedStocks("SEHK").toArray(tmpList);
            if (realTimeButton.isSelected()) {
                if (watchListHandler.getRemainingQuoteHK() < tmpList.length && ! watchListHandler.isAllowNegativeHK()) {
                    WebserviceManager.sharedManager().ws_quote_getDelayQuoteList(tmpList, GetQuote.fromHK.value);
                } else {
                    WebserviceManager.sharedManager().ws_quote_getQuote(tmpList, GetQuote.fromHK.value);
                }
            } else
                WebserviceManager.sharedManager().ws_quote_getDelayQuoteList(tmpList, GetQuote.fromHK.value);
        }

        // SH and SZ also fall back to delayed quotes on the first load or in delayed mode, besides
        // the quota check.
        if (watchListHandler.isHaveSH()) {
            tmpList = new String[watchListHandler.getSavedStocks("MAMK").size()];
            watchListHandler.getSavedStocks("MAMK").toArray(tmpList);
            if ((watchListHandler.getRemainingQuoteSH() < tmpList.length && ! watchListHandler.isAllowNegativeSH()) || (firstTime ||
                    !realTimeButton.isSelected()))
                WebserviceManager.sharedManager().ws_quote_getDelayQuoteList(tmpList, GetQuote.fromSH.value);
            else
                WebserviceManager.sharedManager().ws_quote_getshQuote(tmpList, GetQuote.fromSH.value);

        }

        if (watchListHandler.isHaveSZ()) {
            tmpList = new String[watchListHandler.getSavedStocks("SZMK").size()];
            watchListHandler.getSavedStocks("SZMK").toArray(tmpList);
            // delayed quotes on the first load, in delayed mode, or when the quota is used up
            if ((watchListHandler.getRemainingQuoteSZ() < tmpList.length && (!watchListHandler.isAllowNegativeSZ())) || (firstTime ||
                    !realTimeButton.isSelected()))
                WebserviceManager.sharedManager().ws_quote_getDelayQuoteList(tmpList, GetQuote.fromSZ.value);
            else
                WebserviceManager.sharedManager().ws_quote_getszQuote(tmpList, GetQuote.fromSZ.value);
        }
    }

    /**
     * Sorts the options, then moves the chosen one to the front, shifting the entries before it
     * down by one. Entries after it keep their sorted places. For example, sorted [A, B] with B
     * chosen becomes [B, A]; with A chosen it stays [A, B]. An unmatched choice leaves the sorted
     * order.
     */
    private void reorderOptionArray(String defaultString) {
        int defaultStringIndex = -1;
        String[] tempDialogOptions;
        String temp;

        Arrays.sort(dialogWatchListOption);
        tempDialogOptions = new String[dialogWatchListOption.length];
        for (int i=0; i < dialogWatchListOption.length; i++) {
            tempDialogOptions[i] = dialogWatchListOption[i];
            if (dialogWatchListOption[i].equals(defaultString))
                defaultStringIndex = i;
        }
        if (defaultStringIndex != -1) {
            temp = tempDialogOptions[defaultStringIndex];
            dialogWatchListOption[0] = temp;
        }
        for (int j=0; j < dialogWatchListOption.length; j++) {
            if (j < defaultStringIndex)
                dialogWatchListOption[j+1] = tempDialogOptions[j];
        }
        watchListSelectIndex = 0;
    }

    /**
     * Applies one quote message to a row, running on the UI thread because it touches views.
     * Streaming messages hold content under data.content; get-quote messages hold it directly
     * under content.
     */
    public void configUIfromGetQuote(final JSONObject _responseObject,Boolean fromStreaming){
        final DecimalFormat df = new DecimalFormat("0.000");
        final Boolean Streaming = fromStreaming;
        final WatchListActivity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                try{
                    JSONObject content;
                    if(!Streaming){
                             content = _responseObject.getJSONObject("content");
                    }else{
                             JSONObject data = _responseObject.getJSONObject("data");
                             content = data.getJSONObject("content");
                    }
                    String channel = _responseObject.getString("channel");
                    // The row is found by matching the channel's last five characters against
                    // column 0; the last match wins. With no match the index stays -1, and the
                    // array access throws into the generic catch, which logs it.
                    String receiveQuote = channel.substring(channel.length()-5,channel.length());
                    int indexOfReceivequote=-1;
                    for(int x = 0;x < streaming_stock_data.length;x++)
                    {
                        if (receiveQuote.equals(streaming_stock_data[x][0])){
                            indexOfReceivequote = x;
                        }
                    }
                    // Prices arrive scaled by 1000. For example, nominal 12345 and pvClose 12000
                    // give 12.345 and a change of "+0.345", and (345 / 12000) * 100 gives
                    // "+2.875".
                    Double nominal = content.getDouble("nominal")/1000;
                    Double pvClose = content.getDouble("pvClose")/1000;
                    Double changes = nominal - pvClose;
                    Double changePercent = ((content.getDouble("nominal") - content.getDouble("pvClose"))/content.getDouble("pvClose")*100.0);
                    String ch;
                    String ch_per;
                    if(changes >= 0){
                        ch = "+"+df.format(changes);
                        ch_per = "+"+df.format(changePercent);
                    }else{
                        ch = df.format(changes);
                        ch_per = df.format(changePercent);
                    }
                    // The row is rewritten only when the formatted nominal, change or percent
                    // differs from what is already shown.
                    if(!streaming_stock_data[indexOfReceivequote][2].equals(df.format(content.getDouble("nominal")/1000))||!streaming_stock_data[indexOfReceivequote][3].equals(ch)||!streaming_stock_data[indexOfReceivequote][4].equals(ch_per)){
                        // Takes the HH:mm:ss text between "T" and "." and adds eight hours,
                        // wrapping within the day; for example "T06:30:15.123" shows 14:30:15.
                        String time = content.getString("dateTime");
                        int start = time.indexOf("T");
                        int end = time.indexOf(".");
                        time = time.substring(start+1,end);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                        Date date = simpleDateFormat.parse(time);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        cal.add(Calendar.HOUR_OF_DAY, 8);
                        Date updateTime = cal.getTime();
                        time = simpleDateFormat.format(updateTime);
                        // The first time seeds prevUpdateTime. After that the shown time only
                        // moves forward; an earlier time leaves the previous one displayed.
                        if (prevUpdateTime.equals("")) {
                            prevUpdateTime = time;
                        }
                        if (prevUpdateTime.compareTo(time) <= 0) {
                            last_updated.setText("" + getString(R.string.last_updated) + " " + time);
                            prevUpdateTime = time;
                        } else
                            last_updated.setText(getString(R.string.last_updated) + " " + prevUpdateTime);
                        // Stores the new strings so the next message compares against them, then
                        // updates only the affected row on screen.
                        streaming_stock_data[indexOfReceivequote][2] = df.format(content.getDouble("nominal")/1000);
                        streaming_stock_data[indexOfReceivequote][3] = ch;
                        streaming_stock_data[indexOfReceivequote][4] = ch_per;
                        watchListAdapter = (WatchListAdapter) listView.getAdapter();
                        updateView(indexOfReceivequote);

                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });}
    /**
     * Called by the page with a JSON string for each streaming update, which is parsed and applied
     * as streaming data.
     */
    @Override
    @JavascriptInterface
    public void callBackForStreaming(final String data) {
        final String s = "javascript:" + data + "();";
        final Boolean fromStreaming = true;
        Log.v("  streaming at :",new Date().toString());
        try {
            JSONObject obj = new JSONObject(data);
            configUIfromGetQuote(obj,fromStreaming);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the call time and parses the data; nothing uses the parsed object, and a parse
     * error is just logged.
     */
    @Override
    @JavascriptInterface
    public void callBackForGetBase(final String data) {
        final String s = "javascript:" + data + "();";
        Log.v("callback getbase  at :",new Date().toString());
        try {
            JSONObject obj = new JSONObject(data);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the page with a get-quote JSON string, applied with content read at the top level.
     */
    @Override
    @JavascriptInterface
    public void callBackForGetQuote(final String data) {
        final String s = "javascript:" + data + "();";
        final Boolean fromStreaming = false;
        Log.v("getquote  at :",new Date().toString());
        try {
            JSONObject obj = new JSONObject(data);
            configUIfromGetQuote(obj,fromStreaming);

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs each page load start. After each load finishes, it evaluates the current javascript
     * string and ignores the result, so every reload re-runs the latest token and stock list.
     */
    class ResourceClient extends XWalkResourceClient {

        public ResourceClient(XWalkView xwalkView) {
            super(xwalkView);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
            Log.d(TAG, "Load Started:" + url);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            try {
                Log.v("evaulateJS  at :", new Date().toString());
                streamingView.evaluateJavascript(javascript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Converts the row index to a child index using the first visible position; for example, row 7
     * with first visible row 4 is child 3. Rows off screen give a null child and are skipped.
     */
    private void updateView(int index) {
        View v = listView.getChildAt(index - listView.getFirstVisiblePosition());

        if(v == null)
            return;

        TextView nominal = (TextView) v.findViewById(R.id.nominal);
        TextView change = (TextView) v.findViewById(R.id.change);
        TextView change_per = (TextView) v.findViewById(R.id.change_per);
        nominal.setText(streaming_stock_data[index][2]);
        change.setText(streaming_stock_data[index][3]);
        change_per.setText(streaming_stock_data[index][4]);
    }
}
