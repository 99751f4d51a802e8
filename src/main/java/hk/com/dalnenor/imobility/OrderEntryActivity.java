/*
 * Runs the stock order entry screen, from choosing a market and looking up a stock to sending a
 * buy or sell order for validation. A typed or passed-in stock code is normalised and sent to the
 * shared webservice manager as a symbol lookup. Results come back through actionSucceeded, keyed
 * by service tag. A symbol reply fills the static data, lot list and order types, then may request
 * a quote. A quote reply fills prices and the tick list. A validation reply packs the order into
 * _data and opens the confirmation screen. Shared state includes stock[0] as the current code,
 * textlock as the field the list feeds, and _refresh once a stock has loaded.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.manager.AccountManager;
import hk.com.dalnenor.imobility.manager.LanguageManager;
import hk.com.dalnenor.imobility.manager.MessageManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderEntryActivity extends ExtendedActivity implements WebserviceManagerInterface {
	
	/**
	 * Chooses what the shared list shows and which field a tap on it fills: 0 is prices, 1 is lots
	 * and 2 is order types.
	 */
	private int 			textlock = 0;
	/**
	 * Set only by a successful symbol lookup and null before then. Once set, it allows the
	 * order-type list to be built and is sent with each validation.
	 */
	private String 			_last_market_id = null;
	/**
	 * Exchange reported for the loaded stock. Its value picks which market branch of the symbol
	 * reply runs.
	 */
	private String 			_last_exchange_id = null;
	/**
	 * Bid price from the latest quote. Once it is non-null, the spread and price-list block at the
	 * end of actionSucceeded runs after every later reply.
	 */
	private String 			_last_price = null;
	/**
	 * Tick-table code passed to getPriceList and getSpread. It is replaced by each symbol lookup.
	 */
	private String 			_spread_code = "01";
	private String 			currency = null;
	/**
	 * Currency code shown in brackets before the total, such as "(X)$12,340", taken from the
	 * symbol reply and then from the quote.
	 */
	private String 			price_type = " ";
	/**
	 * Order type codes. The entry at each index pairs with the display name at the same index of
	 * ordertypefull, and getOrderTypeName relies on that pairing.
	 */
	private String[] 		ordertype = {" "};
	private String[] 		ordertypefull = {" "};
	private String[] 		pricelist = {" "};
	/**
	 * Twenty quantity choices, one to twenty lots. For a lot of 500 it holds 500, 1000, and so on
	 * up to 10000.
	 */
	private String[] 		lotlist =  new String[20];
	/**
	 * A one-element array because the webservice lookups take an array. "-1" marks that no stock
	 * is chosen, and the intent check skips any code containing "-".
	 */
	private String[] 		stock = {"-1"};
	private String 			stock_name;
	/**
	 * True after a symbol lookup succeeds. It enables the refresh button and the quantity-limit
	 * warning, and clear_item resets it to false.
	 */
	private boolean			_refresh = false;
	
	private EditText		price_edit;
	private EditText 		quantily_edit;
	private EditText 		ordertype_edit;
	private EditText 		stockinput;
	private TextView 		last_updated;
	private TextView 		stocktitle;
	private TextView 		nominal1;
	private TextView 		change;
	private TextView 		change_per;
	private TextView 		bid;
	private TextView 		ask;
	private TextView 		bid_text2;
	private TextView 		ask_text2;
	private TextView 		total_text2;
	private RelativeLayout	name_bar;
	private ImageView       risedrop;
	private Button 			stockButton;
	private DialogListAdapter dialogListAdapter;
	private ImageButton 	refresh;
	private ListView 		listView;
	private ImageView 		button_up;
	private ImageView 		button_down;
	/**
	 * The three list adapters are rebuilt from each reply and set to null by clear_item, which
	 * also empties the list.
	 */
	private OrderEntryAdapter 		listprice;
	private OrderEntryAdapter 		listlot;
	private OrderTypeAdapter 		listorder;
	private Bundle 			bundle;
	/**
	 * Holds the order fields handed to the confirmation screen. Slots 20 to 29 carry transaction
	 * charges.
	 */
	private String[] 		_data;
	
	private String selectedStockTitle;
	/**
	 * Dialog choice before OK is pressed, so Cancel leaves selectedItemPos unchanged.
	 */
	private int tempItemPos;
	private int selectedItemPos;
	/**
	 * Enabled markets in the fixed order built by getAvailableStock. Dialog positions index into
	 * this list and into dialogOptions alike.
	 */
	private ArrayList<String> stockOptions;
	
	private String[] dialogOptions;
	
    private HashMap<String, String> stockTypeMap;
    
    /**
     * Two alternative header and body layouts. displayContent shows one pair and hides the other
     * depending on the market.
     */
    private LinearLayout title_update, title_update_2;
	private RelativeLayout main_layout, main_layout_2;
	private TextView stock_company_title;
	private TextView prv_close;
	private String prv_price;
	
	private int sp_pos = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Plays the slide-in animation when this screen opens.
	    overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
		setContentView(R.layout.ui_activity_order_entry);
	
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);	
		
		// 31 slots cover indexes 0 to 30, which is enough for the fixed fields and up to eleven
		// fee entries starting at slot 20.
		_data = new String[31];
		
		stock_name = "";
		
		//	Webservice is a Singleton
		WebserviceManager.sharedManager().setCallback(this,this);
		//	Widget.
		stockinput = (EditText) findViewById(R.id.stock);
		price_edit = (EditText) findViewById(R.id.price_edit);
		quantily_edit = (EditText) findViewById(R.id.quantily_edit);
		ordertype_edit = (EditText) findViewById(R.id.ordertype_edit);
		last_updated = (TextView) findViewById(R.id.last_updated);
		stocktitle = (TextView) findViewById(R.id.stocktitle);
		nominal1 = (TextView) findViewById(R.id.nominal1);
		change = (TextView) findViewById(R.id.change);
		change_per = (TextView) findViewById(R.id.change_per);
		bid = (TextView) findViewById(R.id.bid);
		ask = (TextView) findViewById(R.id.ask);
		bid_text2 = (TextView) findViewById(R.id.bid_text2);
		ask_text2 = (TextView) findViewById(R.id.ask_text2);
		total_text2 = (TextView) findViewById(R.id.total_text2);
		name_bar  = (RelativeLayout)findViewById(R.id.name_bar);
	    risedrop = (ImageView) findViewById(R.id.risedrop);
		stockButton = (Button) findViewById(R.id.stock_button);
		listView = (ListView) findViewById(R.id.listView1);
		button_up = (ImageView) findViewById(R.id.button_up);
		button_down = (ImageView) findViewById(R.id.button_down);
		
		button_up.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scrolls the list one row up, and button_down below scrolls it one row down, by
				// moving the first visible position.
				listView.setSelection(listView.getFirstVisiblePosition()-1);
			}
		});
		button_down.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.setSelection(listView.getFirstVisiblePosition()+1);
			}
		});
						
		// Get default stock
		dialogOptions = getAvailableStock();
		// Preference values 1 to 4 pick HK, CN, TW or US, but only when that market is offered.
		// Any other case uses HK's position, and getIndexOfOption gives 0 when HK is absent.
		int getDefaultStock = AccountManager.sharedManager().getCurrentDefaultStock();
		
		if(getDefaultStock == 1 && stockOptions.contains(getString(R.string.hk_stock))){
			selectedItemPos = getIndexOfOption(getString(R.string.hk_stock));
			name_bar.setBackgroundColor(getResources().getColor(R.color.hk_blue) );
	   	}else if (getDefaultStock == 2 && stockOptions.contains(getString(R.string.cn_stock))){
	   		selectedItemPos = getIndexOfOption(getString(R.string.cn_stock));
	   		name_bar.setBackgroundColor(getResources().getColor(R.color.sh_red) );
	   	}else if (getDefaultStock == 3 && stockOptions.contains(getString(R.string.tw_stock))) {
		   	selectedItemPos = getIndexOfOption(getString(R.string.tw_stock));
		   	name_bar.setBackgroundColor(getResources().getColor(R.color.tw_green) );
	   	}else if (getDefaultStock == 4 && stockOptions.contains(getString(R.string.us_stock))){
	   		selectedItemPos = getIndexOfOption(getString(R.string.us_stock));
	   		name_bar.setBackgroundColor(getResources().getColor(R.color.us_blue) );
	   	}else{
	   		selectedItemPos = getIndexOfOption(getString(R.string.hk_stock));
	   		name_bar.setBackgroundColor(getResources().getColor(R.color.hk_blue) );
	   	}
		
		selectedStockTitle = dialogOptions[selectedItemPos];
		
		// US codes are letters, so they get a capitalising text keyboard. Every other market gets
		// a numeric keyboard.
		if(selectedStockTitle.equals(getString(R.string.us_stock))){
			stockinput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		}else{
			stockinput.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		
		// For US, any inserted chunk that is not only letters and spaces is replaced with "" and
		// so dropped entirely. Other markets pass through unchanged and rely on the numeric input
		// type.
		stockinput.setFilters(new InputFilter[] {
	    		new InputFilter() {
					@Override
					public CharSequence filter(CharSequence cs, int start, int end, Spanned spanned, int dStart, int dEnd) {
						if(selectedStockTitle.equals(getString(R.string.us_stock)) && !cs.equals("")){
							if(!cs.toString().matches( "[a-zA-Z ]+" )){
								return "";
							}
						}
						return cs;
					}
				}
		});

		stockButton.setText(dialogOptions[selectedItemPos]);  // Default setting
		stockButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Builds the market picker each time the button is tapped.
				final Dialog dialog = new Dialog(OrderEntryActivity.this);
				//the dialog needs to request the no title feature
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				dialog.setContentView(R.layout.custom_dialog);
				// Not cancellable by back or an outside tap, so only OK or Cancel closes it.
				dialog.setCancelable(false);
				
				tempItemPos = selectedItemPos; // Use a temporary index to control the list displayed
				
				ListView dialogChoices = (ListView)dialog.findViewById(R.id.choice_list);
				dialogListAdapter = new DialogListAdapter(OrderEntryActivity.this, dialogOptions);
				// Highlights the current market. Taps below only move tempItemPos until OK commits
				// it.
				dialogListAdapter.selectItem(tempItemPos);
				dialogChoices.setAdapter(dialogListAdapter);
				dialogChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				dialogChoices.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
							int position, long id) {
						dialogListAdapter.selectItem(position);
						tempItemPos = position; //Change the finally selected position.
					}
				});
				
				// Finally change the stock selection
				TextView dialogOKBtn = (TextView)dialog.findViewById(R.id.dialog_ok_btn);
				dialogOKBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Commits the choice, repaints the header and wipes the previous stock,
						// because its code belongs to the old market. It then resets the keyboard
						// type to match the new market.
						selectedItemPos = tempItemPos;
						setDisplayStockAndBackground(selectedItemPos);
						clear_item();
						selectedStockTitle = dialogOptions[selectedItemPos];
						if(selectedStockTitle.equals(getString(R.string.us_stock))){
							stockinput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
						}else{
							stockinput.setInputType(InputType.TYPE_CLASS_NUMBER);
						}
						dialog.dismiss();
					}
				});
				
				TextView dialogCancelBtn = (TextView)dialog.findViewById(R.id.dialog_cancel_btn);
				dialogCancelBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});	

				dialog.show();
			}
		});

							
		// Rows take no focus, so a tap reaches onItemClick and does not move focus away from the
		// field being filled.
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	
		//	Receive bundle from intent
		bundle = getIntent().getExtras();
		// A caller may pass an "entry" code array and an "exchange_id" to load a stock at once.
		// Without extras the lookup throws, the exception is logged, and the screen starts empty.
		try {
			stock = bundle.getStringArray("entry");
			String get_exchange_id = bundle.getString("exchange_id");
			Log.v("entry check", stock[0]);
			// Codes containing "-", such as the "-1" placeholder, are not looked up.
			if (stock[0].indexOf("-")==-1) {
				stockinput.setText(stock[0]);
				
				// The reply arrives in actionSucceeded under the symbol-lookup tag. The exchange
				// used is the one passed in, not the selected market.
				WebserviceManager.sharedManager().ws_trade_getSymbols(stock, 0, get_exchange_id);
			}
		} 
		catch (Exception e) {
			Log.d("TEST", "testing get exception in intent = "+e);
		}
	
		footer();

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override 
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Fills whichever field last took focus. For order types, the code or the full
				// name is shown depending on the webservice locale.
				switch (textlock) {
				case 0:
					price_edit.setText(listprice.getItem(position));
					break;
				case 1:
					quantily_edit.setText(listlot.getItem(position));
					break;
				case 2:
					if (LanguageManager.sharedManager().getWebserviceLocale().equals("en_US")) {
						ordertype_edit.setText(ordertype[position]);
					}
					else { 
						ordertype_edit.setText(ordertypefull[position]);
					}
					
					// AMO orders lock the price field, and any other type unlocks it.
					if (isAMO()) {
						price_edit.setEnabled(false);
					}
					else {
						price_edit.setEnabled(true);
					}
					break;
				default:
					break;
				}
				// Recalculates the total after every pick.
				total_text2.setText(gettotal());
			}
		});
	
		TextView data_source_disclaimer_button = (TextView) findViewById(R.id.data_source_disclaimer_button);
		data_source_disclaimer_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the disclaimer as a small HTML page built from the localised title and
				// text.
				PopupUIHelper.showPopupWebWindow(OrderEntryActivity.this, "<!DOCTYPE html><html><body><h1>" + getString(R.string.title_disclaimer) + "</h1><p>" + getString(R.string.data_source_disclaimer_details) + "</p></body></html> ", true);
			}
		});
		
		//	Order entry buy/sell button.
		Button buy_button = (Button) findViewById(R.id.buy_button);
		buy_button.setOnClickListener(new OnClickListener() {
			@Override 
			public void onClick(View v) {
				// Each Blank_ check must return false, one per field, before the order is sent.
				// The shown type is turned back into its code by getOrderTypeName, and the reply
				// comes to actionSucceeded under the validate-order tag.
				if(!MessageManager.sharedManager(OrderEntryActivity.this).Blank_stock(stock[0]) && 
					!MessageManager.sharedManager(OrderEntryActivity.this).Blank_price(price_edit.getText().toString())  && 
					!MessageManager.sharedManager(OrderEntryActivity.this).Blank_qty(quantily_edit.getText().toString())  &&
					!MessageManager.sharedManager(OrderEntryActivity.this).Blank_type(ordertype_edit.getText().toString())) {
						//	Webservice call
						WebserviceManager.sharedManager().ws_trade_validateOrder(
												stock[0],
												price_edit.getText().toString(), 
												quantily_edit.getText().toString(), 
												getOrderTypeName(ordertype_edit.getText().toString()),				//	Order type
												"BUY", 
												_last_market_id, 
												currency, 
												_last_exchange_id,			//	exchange_id
												0);
					} 
			}
		});
		Button sell_button = (Button) findViewById(R.id.sell_button);
		// Same checks and call as the buy button, with "SELL" as the side.
		sell_button.setOnClickListener(new OnClickListener() {
			@Override 
			public void onClick(View v) {
				if(!MessageManager.sharedManager(OrderEntryActivity.this).Blank_stock(stock[0]) && 
					!MessageManager.sharedManager(OrderEntryActivity.this).Blank_price(price_edit.getText().toString())  && 
					!MessageManager.sharedManager(OrderEntryActivity.this).Blank_qty(quantily_edit.getText().toString())  &&
					!MessageManager.sharedManager(OrderEntryActivity.this).Blank_type(ordertype_edit.getText().toString())) {
				 
						//	Webservice call
						WebserviceManager.sharedManager().ws_trade_validateOrder(
												stock[0], 
												price_edit.getText().toString(), 
												quantily_edit.getText().toString(), 
												getOrderTypeName(ordertype_edit.getText().toString()), 
												"SELL", 
												_last_market_id, 
												currency, 
												_last_exchange_id,
												0);
					} 
			}
		});
	
	  	// Price focus change.
	  	price_edit.setOnFocusChangeListener(new OnFocusChangeListener() {
	  		// Runs on both gaining and losing focus and switches the list to prices if it shows
	  		// anything else.
	  		public void onFocusChange(View v, boolean hasFocus) {
	  			if(textlock != 0){
	  				textlock = 0;
	  				listView.setAdapter(listprice);
				}
			}
	  	});
	  	
	  	price_edit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
	  		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	  			// Done, next, unspecified or an Enter key-down all recalculate the total and
	  			// toggle the soft keyboard. Returning true consumes the action.
	  			if (actionId == EditorInfo.IME_ACTION_DONE
	  					|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED
	  					|| actionId == EditorInfo.IME_ACTION_NEXT
	  					|| ((event != null && event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
	  				total_text2.setText(gettotal());
	  				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	  				return true;
	  			}
	  			else {
	  				return false;
	  			}
	  		}
	  	});
	  	
	  	// Quantity focus change.
	  	quantily_edit.setOnFocusChangeListener(new OnFocusChangeListener() {
	  		// Switches the list to lot multiples, and on losing focus also refreshes the total.
	  		public void onFocusChange(View v, boolean hasFocus) {
	  			if(textlock != 1){
	  				textlock = 1;
	  				listView.setAdapter(listlot);
				}
	  			if (!hasFocus) {
	  				total_text2.setText(gettotal());
					try {
						// Warns when a loaded stock's quantity exceeds 3000 lots. With a lot of
						// 500, anything above 1500000 warns. Before any lookup lotlist[0] is null,
						// so parseInt throws NumberFormatException, which is swallowed, and
						// overlong quantities fail the same way.
						if(!(quantily_edit.getText().toString()).equals("") && Integer.parseInt(quantily_edit.getText().toString()) > (Integer.parseInt(lotlist[0])*3000) && _refresh){					
							new AlertDialog.Builder(OrderEntryActivity.this).setMessage(R.string.qty_limit).setPositiveButton(android.R.string.ok, null).create().show();
						}
					} catch (NumberFormatException e) { }
				}
	  		}
	  	});
	  	
	  	quantily_edit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
	  		public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
	  			// Same actions as the price field, plus the 3000-lot warning.
	  			if (actionId == EditorInfo.IME_ACTION_DONE
	  					|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED
	  					|| actionId == EditorInfo.IME_ACTION_NEXT
	  					|| ((event != null && event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
	  				total_text2.setText(gettotal());
	  				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
					try {
						if(!quantily_edit.getText().toString().equals("") && Integer.parseInt(quantily_edit.getText().toString()) > (Integer.parseInt(lotlist[0])*3000) && _refresh){	
							new AlertDialog.Builder(OrderEntryActivity.this).setMessage(R.string.qty_limit).setPositiveButton(android.R.string.ok, null).create().show();						}
					} catch (NumberFormatException e) { }
					return true;
				} 
	  			else {
					return false;
				}
			}
	  	});
	  	// Not focusable, so tapping opens the order-type list in the shared list and no keyboard
	  	// appears.
	  	ordertype_edit.setFocusable(false);
	  	ordertype_edit.setOnClickListener(new OnClickListener() {
			@Override 
			public void onClick(View v) {
				textlock = 2;
				listView.setAdapter(listorder);
			}
	  	});
	  	
		refresh = (ImageButton) findViewById(R.id.refresh);
		refresh.setOnClickListener(new OnClickListener() {
			@Override 
			public void onClick(View v) {
				// Does nothing until a stock is loaded. It reloads stock[0] using the exchange id
				// derived from the selected market.
				if (_refresh) {
					WebserviceManager.sharedManager().ws_trade_getSymbols(stock, 0, outputExchangeID(selectedStockTitle));
				}
			}
		});
		//	Change color
		Drawable src_refresh = getResources().getDrawable(R.drawable.dalnenor_btn_refresh);
		// Grey tint marks refresh as idle. A successful symbol lookup and onPause both remove the
		// filter.
		src_refresh.setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SCREEN);
		refresh.setImageDrawable(src_refresh);
		
		ImageButton home_button = (ImageButton) findViewById(R.id.home);
		home_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(OrderEntryActivity.this, MainScreenActivity.class);
				startActivity(intent);
			}
		});
		
	  	// Intercept QUOTE input.
		stockinput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the code field clears it ready for a new entry.
				stockinput.setText("");
			}
		});
		stockinput.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus empties the field. Left empty, it keeps the stock already loaded.
				if (hasFocus) {
					stockinput.setText("");
				}
				else if(stockinput.length() > 0 && !(stock[0].equals(stockinput.getText().toString()))){
					stock[0] = stockinput.getText().toString();
					if (selectedStockTitle == getString(R.string.hk_stock)){
						while(stock[0].length()<5){
							stock[0]="0"+stock[0];
						}
					}
					if (stockinput.getText()!=null) {
						// Writing the padded code back fires the uppercase watcher, which leaves
						// digits unchanged.
						stockinput.setText(stock[0]);
					
						WebserviceManager.sharedManager().ws_trade_getSymbols(stock, 0, outputExchangeID(selectedStockTitle));
					}
				}
			}
		});
		//	Convert to upper case.
		stockinput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after){
			}
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count){
			}
			@Override
			public void afterTextChanged(Editable editable){
				String mString = editable.toString();
				// Rewrites the text in upper case and moves the cursor to the end. The rewrite
				// calls this watcher again, but the text then already matches, so it stops.
				if (!mString.equals(mString.toUpperCase())) {
					mString = mString.toUpperCase();
					stockinput.setText(mString);
					stockinput.setSelection(mString.length());
				}
			}
		});
		stockinput.setImeActionLabel(getString(R.string.quote_keyboard_label), EditorInfo.IME_NULL);
		stockinput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
	  		public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
	  			if (actionId == EditorInfo.IME_ACTION_DONE
	  					|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED
	  					|| actionId == EditorInfo.IME_ACTION_NEXT
	  					|| ((event != null && event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
	  				// Normalises the typed code before lookup. HK is padded to five digits, CN to
	  				// six (so "600" becomes "000600"), and US is upper-cased.
	  				stock[0] = stockinput.getText().toString();
	  				if (selectedStockTitle == getString(R.string.hk_stock)){
						while(stock[0].length()<5){
							stock[0]="0"+stock[0];
						}
					}
	  				if(selectedStockTitle == getString(R.string.us_stock)){
	  					stock[0] = stock[0].toUpperCase();
					}
	  				if(selectedStockTitle == getString(R.string.cn_stock)){
						while(stock[0].length()<6){
							stock[0]="0"+stock[0];
						}
					}
					if (stockinput.getText()!=null) {
						stockinput.setText(stock[0]);
						
						WebserviceManager.sharedManager().ws_trade_getSymbols(stock, 0, outputExchangeID(selectedStockTitle));
					}
	  				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	  				return true;
	  			} else {
	  				return false;
	  			}
	  		}
	  	});
	  	// Looked up at the end of onCreate. displayContent and the TW and US reply branches need
	  	// these views.
	  	title_update = (LinearLayout) findViewById(R.id.title_update);
	  	title_update_2 = (LinearLayout) findViewById(R.id.title_update_2);
		main_layout = (RelativeLayout) findViewById(R.id.main_layout);
		main_layout_2 = (RelativeLayout) findViewById(R.id.main_layout_2);
		stock_company_title = (TextView) findViewById(R.id.stock_company_title);
		prv_close = (TextView) findViewById(R.id.prv_close);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sets the callback again on every resume, so replies from the shared manager reach this
		// screen after returning from another one.
		WebserviceManager.sharedManager().setCallback(this, this);	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Tells the application that this activity has paused.
		CustomApplication.getAppContext().activityPaused();	
		
		Drawable src_refresh = getResources().getDrawable(R.drawable.dalnenor_btn_refresh);
		// Drops the grey tint on the refresh icon when leaving the screen.
		src_refresh.setColorFilter(null);
		refresh.setImageDrawable(src_refresh);
	}
	
	//	"Total" calculation
	public String gettotal() {	
		// Only when both fields are non-blank: price times quantity is truncated to an int, so
		// 12.5 times 3 gives 37. A blank field yields "".
		if (MessageManager.sharedManager(this).Blank_price(""+price_edit.getText())==false && MessageManager.sharedManager(this).Blank_qty(""+quantily_edit.getText())==false){
			
			int total = (int)(Float.parseFloat(""+price_edit.getText())*Float.parseFloat(""+quantily_edit.getText()));
			
			String total_str = ""+total;
			int order = 3;
			
			// Insert thousands separators
			while (total_str.length()> order){
				// order counts the digits already grouped plus any commas placed to their right.
				// "1234567" becomes "1234,567" with order 7, then "1,234,567" with order 11, where
				// the loop stops.
				total_str = total_str.substring(0, total_str.length() - order) + "," + total_str.substring(total_str.length() - order, total_str.length());
				order = order + 3 + 1;
			}
			
			return ("(" + price_type + ")"+"$" + total_str);

		}else 
			return "";
	}
	
	public String setqty(String qty){
		
		// Groups a numeric string in thousands with the same loop as gettotal, so "10000" becomes
		// "10,000".
		String total_str = qty;
		int order = 3;
		while (total_str.length()> order){
			total_str = total_str.substring(0, total_str.length() - order) + "," + total_str.substring(total_str.length() - order, total_str.length());
			order = order + 3 + 1;
		}
		
		return total_str;
	}
	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
		// Symbol-lookup reply: marks the stock loaded, fills its static data by market, then
		// builds the order-type list.
		if (_tag_service==WebserviceConstant.TAG_WS_TRADE_GETSYMBOLS) {
			Log.v("caller_tag", "caller_tag : "+_caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			
			//	Webservice return result of GetSymbols
			stockinput.setText(stock[0]);
			
			// From here on, refresh and the quantity-limit warning are active.
			_refresh = true;
			Drawable src_refresh = getResources().getDrawable(R.drawable.dalnenor_btn_refresh);
			src_refresh.setColorFilter(null);
			refresh.setImageDrawable(src_refresh);
		

			try { 
				// All fields are read from stock_static_data under the key stock[0]. If that key
				// is missing, a JSONException skips the rest of this block, but the order-type
				// step below still runs.
				_last_exchange_id = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("exchange_id");
				
				price_type = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("currency_code");
				
				// HK branch: quantity is pre-filled with one lot, and a quote request follows if
				// the HK quote service is enabled. The price list waits for that quote.
				if(_last_exchange_id.equals("SEHK")){
					displayContent(getString(R.string.hk_stock));
					
					_last_market_id = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("market_id");
					quantily_edit.setText(_responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("lot_size"));
					currency = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("currency_code");
					stock_name = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("stock_name");
		        	stocktitle.setText(""+stock_name);
		        	//	Change FontSize when stock_name too long.
		        	if (stocktitle.getLineCount()>= 2 ) {
		        		stocktitle.setTextAppearance(this, android.R.style.TextAppearance_Small);
		        	}
		        	else {
		        		stocktitle.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		        	}
		        	stocktitle.setTextColor(getResources().getColor(R.color.white));

		        	// Builds one to twenty lots. A lot size of 2000 gives 2000, 4000, and so on up
		        	// to 40000.
		        	lotlist[0] = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("lot_size");
		        	for (int i=1;i<lotlist.length;i++){
		        		lotlist[i] = ""+Integer.parseInt(lotlist[0])*(i+1);
		        	}
		        	listlot = new OrderEntryAdapter(this,lotlist);
		        	_spread_code = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("spread_code");
	        		
		        	// Submit quote query.
		        	if(WebserviceManager.sharedManager().quote_hk()){
						WebserviceManager.sharedManager().ws_quote_getQuote(stock,0);
					}else{
						WebserviceManager.sharedManager().showMessagePrompt(CustomApplication.getAppContext().getString(R.string.quote_service_not_available));
					}
	    		
				}else if(_last_exchange_id.equals("MAMK") || _last_exchange_id.equals("SZMK")){
					// Both CN exchange ids share this branch and its layout.
					displayContent(getString(R.string.cn_stock));
					
					
	    			_last_market_id = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("market_id");
					quantily_edit.setText(_responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("lot_size"));
					currency = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("currency_code");
					stock_name = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("stock_name");
		        	stocktitle.setText(""+stock_name);
		        	//	Change FontSize when stock_name too long.
		        	if (stocktitle.getLineCount()>= 2 ) {
		        		stocktitle.setTextAppearance(this, android.R.style.TextAppearance_Small);
		        	}
		        	else {
		        		stocktitle.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		        	}
		        	stocktitle.setTextColor(getResources().getColor(R.color.white));

		        	lotlist[0] = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("lot_size");
		        	for (int i=1;i<lotlist.length;i++){
		        		lotlist[i] = ""+Integer.parseInt(lotlist[0])*(i+1);
		        	}
		        	listlot = new OrderEntryAdapter(this,lotlist);
		        	_spread_code = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("spread_code");
		        	// Submit quote query.
		        	if(stock[0].indexOf("6")==0 && WebserviceManager.sharedManager().quote_sh()){
		        		WebserviceManager.sharedManager().ws_quote_getshQuote(stock,0);
		        	}else if(stock[0].indexOf("6")!=0 && WebserviceManager.sharedManager().quote_sh()){
		        		WebserviceManager.sharedManager().ws_quote_getszQuote(stock,0);
		        	}else{
		        		WebserviceManager.sharedManager().showMessagePrompt(CustomApplication.getAppContext().getString(R.string.quote_service_not_available));
		        	}
	    			
				}else if(_last_exchange_id.equals("TWSE")){
					// TW branch: no live quote is requested. The previous close becomes the price,
					// and the price list is built from it.
					displayContent(getString(R.string.tw_stock));
					
					_last_market_id = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("market_id");
					quantily_edit.setText(_responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("lot_size"));
					currency = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("currency_code");
			    	// One-line company name after the localised label in the alternate layout.
			    	stock_company_title.setMaxLines(1);
					stock_name = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("stock_name");
					stock_company_title.setText(getString(R.string.order_entry_us_name)+" "+stock_name);
					prv_price = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("prvclose");
					prv_close.setText(prv_price);
					
					stocktitle.setText(stock_name);
		        	//	Change FontSize when stock_name too long.
		        	if (stocktitle.getLineCount()>= 2 ) {
		        		stocktitle.setTextAppearance(this, android.R.style.TextAppearance_Small);
		        	}
		        	else {
		        		stocktitle.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		        	}
		        	stocktitle.setTextColor(getResources().getColor(R.color.white));
			    	
		        	lotlist[0] = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("lot_size");
		        	for (int i=1;i<lotlist.length;i++){
		        		lotlist[i] = ""+Integer.parseInt(lotlist[0])*(i+1);
		        	}
		        	listlot = new OrderEntryAdapter(this,lotlist);
	    			
		        	price_edit.setText(prv_price);
		        	
		        	_spread_code = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("spread_code");
		        	
		        	if (prv_price!=null) {
		        		// Builds price choices around the previous close with the market's tick
		        		// code, and switches the list to prices.
		        		pricelist = WebserviceManager.sharedManager().getPriceList(prv_price, _last_market_id, _spread_code);
			        	listprice = new OrderEntryAdapter(this,pricelist);
			        	listView.setAdapter(listprice);
			        	textlock = 0;
		        	}
				}else if(_last_exchange_id.equals("US")) {	
					// US branch: same flow as TW, with the previous close also setting the price
					// field.
					displayContent(getString(R.string.us_stock));
	    			
					_last_market_id = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("market_id");
					quantily_edit.setText(_responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("lot_size"));
					currency = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("currency_code");
			    	stock_company_title.setMaxLines(1);
					stock_name = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("stock_name");
					stock_company_title.setText(getString(R.string.order_entry_us_name)+" "+stock_name);
					prv_price = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("prvclose");
					price_edit.setText(prv_price);
					// Closes longer than nine characters use 18 and others 28. setTextSize with no
					// unit is in scaled pixels.
					if(prv_price.length()>9){
						prv_close.setTextSize(18); 
					}else{
						prv_close.setTextSize(28);
					}
					prv_close.setText(prv_price);
					
					
					stocktitle.setText(stock_name);
		        	//	Change FontSize when stock_name too long.
		        	if (stocktitle.getLineCount()>= 2 ) {
		        		stocktitle.setTextAppearance(this, android.R.style.TextAppearance_Small);
		        	}
		        	else {
		        		stocktitle.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		        	}
		        	stocktitle.setTextColor(getResources().getColor(R.color.white));
			    	
		        	lotlist[0] = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("lot_size");
		        	for (int i=1;i<lotlist.length;i++){
		        		lotlist[i] = ""+Integer.parseInt(lotlist[0])*(i+1);
		        	}
		        	listlot = new OrderEntryAdapter(this,lotlist);
	    			
		        	_spread_code = _responseObject.getJSONObject("stock_static_data").getJSONObject(stock[0]).getString("spread_code");
		        	
		        	if (prv_price!=null) {
		        		pricelist = WebserviceManager.sharedManager().getPriceList(prv_price, _last_market_id, _spread_code);
			        	listprice = new OrderEntryAdapter(this,pricelist);
			        	listView.setAdapter(listprice);
			        	textlock = 0;
		        	}
				}else {
					// Pop up a pop up message to show stock no found 
					new AlertDialog.Builder(this)
					.setMessage(R.string.ws_error_invalid_stock)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}	
			
			// Display ordertype list if available
			if (_last_market_id!=null) {
				try {
					Log.d("TEST", "testing check last_market_id is "+_last_market_id +" and last_exchange_id = "+_last_exchange_id);
					// Order codes come from the manager for this market and exchange. Their
					// display names are then looked up in the same order, keeping the two arrays
					// parallel.
					ordertype = WebserviceManager.sharedManager().getOrderType(_last_market_id,_last_exchange_id);
					
					for (int i=0; i<ordertype.length; i++) {
						Log.d("TEST", "testing get ordertype[ "+i +" ] =  "+ordertype[i]);
					}
					
					if (ordertype_edit.getText().toString().equals("")) {
					}
					
					// Display ordertypefull list if available
					ordertypefull = new String[ordertype.length];
					for (int i=0; i<ordertypefull.length; i++) {
						ordertypefull[i] = WebserviceManager.sharedManager().getOrderTypeName(ordertype[i],_last_market_id,_last_exchange_id);
					}
					listorder = new OrderTypeAdapter(this,ordertypefull);
					
					// Generate list of ordertype and assign as default order type to the first order type in the list
					if(ordertype.length>0) {
						if (LanguageManager.sharedManager().getWebserviceLocale().equals("en_US")) {
							ordertype_edit.setText(ordertype[0]);
						}
						else {
							ordertype_edit.setText(ordertypefull[0]);
						}
					}	
					// Assign special order type
					for (int i=0; i<ordertype.length; i++) {
						// ALO is set and stops the search. ELO is set without stopping, so a later
						// ALO still wins. ["LO","ELO","ALO"] gives ALO, and ["ELO","SLO"] gives
						// ELO.
						if(ordertype[i].equals("ALO")){
							// If order type ALO available, set ALO as default order type
							if (LanguageManager.sharedManager().getWebserviceLocale().equals("en_US")) {
								ordertype_edit.setText(ordertype[i]);
							}
							else {
								ordertype_edit.setText(ordertypefull[i]);
							}
							break;
						}
						if(ordertype[i].equals("ELO")){
							// If order type ELO available and ALO not available, set ELO as default order type
							if (LanguageManager.sharedManager().getWebserviceLocale().equals("en_US")) {
								ordertype_edit.setText(ordertype[i]);
							}
							else {
								ordertype_edit.setText(ordertypefull[i]);
							}
						}
					}
					
					// If current order type is AMO, disable change price
					if (isAMO()) {
						price_edit.setEnabled(false);
					}
					else {
						price_edit.setEnabled(true);
					}
				} catch (Exception eee) {
					Log.d("TEST", "testing show exception : "+eee);
					eee.printStackTrace();
				}
			}
		} else if(_tag_service==WebserviceConstant.TAG_WS_QUOTE_GETQUOTE || _tag_service==WebserviceConstant.TAG_WS_QUOTE_GETAMSDELAYQUOTE) { 
			Log.v("caller_tag", "caller_tag : "+_caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			
			// Query quote protocol.
			JSONObject half_quotes = null;
			String time = null;
			
			try {
				if(_tag_service==WebserviceConstant.TAG_WS_QUOTE_GETQUOTE){
					half_quotes = _responseObject.getJSONArray("half_quotes").getJSONObject(0).getJSONObject("core_quote");
					time = _responseObject.getString("last_updated");
				}
				
				if(_tag_service==WebserviceConstant.TAG_WS_QUOTE_GETAMSDELAYQUOTE){
					half_quotes = _responseObject.getJSONObject("ams").getJSONObject("core_quote");
					time = _responseObject.getJSONObject("ams").getString("last_updated");
				}
				
				
				Log.v("JSONObject half_quotes", half_quotes.toString());
				Log.v("tttime", ""+time +"");
				// Two characters after 'T' give hours, the next two give minutes and the two after
				// those give seconds, e.g. "…T093015+0800" shows 09:30:15.
				last_updated.setText(getString(R.string.last_updated) + " "
						+ time.substring(time.indexOf("T") + 1, time.indexOf("T") + 3) + ":"
						+ time.substring(time.indexOf("T") + 3, time.indexOf("T") + 5) + ":"
						+ time.substring(time.indexOf("T")+5, time.indexOf("T")+7));
				
				String ch = half_quotes.getString("change");
				SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), MODE_PRIVATE);
		        int redgreen = _pref.getInt("REDGREEN", 0);
		        // green rise, red drop
				if(redgreen == 0){
					// The first character of change sets the colour. "-" is a fall, "+" is a rise,
					// and anything else shows white with no arrow. REDGREEN 0 paints rises green,
					// and 1 paints them red.
					if(ch.substring(0, 1).equals("-")){
						change.setTextColor(getResources().getColor(R.color.red));
						change_per.setTextColor(getResources().getColor(R.color.red));
						risedrop.setImageResource(R.drawable.dalnenor_norminal_down_arrow);
					}else if(ch.substring(0, 1).equals("+")){
						change.setTextColor(getResources().getColor(R.color.green));
						change_per.setTextColor(getResources().getColor(R.color.green));
						risedrop.setImageResource(R.drawable.dalnenor_norminal_up_arrow);
					}else{
						change.setTextColor(getResources().getColor(R.color.white));
						change_per.setTextColor(getResources().getColor(R.color.white));
						risedrop.setImageDrawable(null);
					}
				//	red rise, green drop
				}else if(redgreen == 1){
					if(ch.substring(0, 1).equals("-")){
						change.setTextColor(getResources().getColor(R.color.green));
						change_per.setTextColor(getResources().getColor(R.color.green));
						risedrop.setImageResource(R.drawable.dalnenor_android_norminal_up_arrow_red);
					}else if(ch.substring(0, 1).equals("+")){
						change.setTextColor(getResources().getColor(R.color.red));
						change_per.setTextColor(getResources().getColor(R.color.red));
						risedrop.setImageResource(R.drawable.dalnenor_android_norminal_down_arrow_green);
					}else{
						change.setTextColor(getResources().getColor(R.color.white));
						change_per.setTextColor(getResources().getColor(R.color.white));
						risedrop.setImageDrawable(null);
					}
				}
				
				// The quote renews the currency prefix, title and prices. The price field is
				// pre-filled with the bid and the total is recalculated.
				price_type = half_quotes.getString("currency_code");
				stocktitle.setText(""+half_quotes.getString("stock_name"));
				nominal1.setText(""+half_quotes.getString("nominal"));
				change.setText(""+half_quotes.getString("change"));
				change_per.setText("("+half_quotes.getString("change_percent")+"%)");
				bid.setText(""+half_quotes.getString("bid_price"));
				ask.setText(""+half_quotes.getString("ask_price"));
				price_edit.setText(""+half_quotes.getString("bid_price"));
				total_text2.setText(gettotal());
				
				
				
				// Storing the bid turns on the spread and price-list refresh at the end of this
				// method.
				_last_price = half_quotes.getString("bid_price");
				
				Log.v("JSONObj half_quotes end", half_quotes.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(_tag_service==WebserviceConstant.TAG_WS_TRADE_VALIDATEORDER){
			// Validation reply: packs the confirmed order into _data and opens the confirmation
			// screen.
			Log.v("caller_tag", "caller_tag : "+_caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			// Slot 19 is set to "1". Fee slots 20 to 29 start as "-1", so any slot without a
			// charge keeps that value.
			_data[19]="1";
			
			for (int i=0;i<10;i++){
				_data[20+i]="-1";
			}
			try {
				JSONArray warningsarray = _responseObject.getJSONArray("order_warnings");
				JSONArray orderarray = _responseObject.getJSONArray("transaction_charges");
				JSONObject order = _responseObject.getJSONObject("order");
				
				 // US and TW take the name from the static data. Other markets use the title text,
				 // which the quote may have replaced.
				 if(selectedStockTitle == getString(R.string.us_stock) || selectedStockTitle == getString(R.string.tw_stock)){
					 if(stock_name!=null){
						 _data[0] = stock_name;
					 } 
				 }else{
					 _data[0] = stocktitle.getText().toString();
				 }
				 
				 // Slots 1 to 3, 7, 12, 16 and 18 are not set here and are passed on as they
				 // stand.
				 _data[4] = order.getString("order_price");
				 _data[5] = order.getString("order_type_id");
				 _data[6] = quantily_edit.getText().toString();
				 _data[8] = order.getString("order_side_show");
				 _data[9] = order.getString("filled_quantity");
				 _data[10] = order.getString("stock_symbol");
				 _data[11] = order.getString("market_id");
				 _data[17] = _last_exchange_id;
				 
					// Warnings are joined with blank lines. With no warnings the slot is "".
					if(warningsarray.length()<=0){
						_data[15] = "";
					}else{
						_data[15] = warningsarray.getJSONObject(0).getString("description");
						for (int i=1;i<warningsarray.length();i++){
							_data[15] += "\n\n"+warningsarray.getJSONObject(i).getString("description");
						}
					}
					_data[13] = order.getString("order_side");
					_data[14] = order.getString("currency_code");
				
					for (int i=0; i<orderarray.length(); i++) {
						// Charge i goes to slot 20+i as "fee_id,value", so the first charge fills
						// _data[20].
						_data[20+i] = orderarray.getJSONObject(i).getString("fee_id")+","+orderarray.getJSONObject(i).getString("value");
					}
					
					// The extras bundle received in onCreate is reused. The confirmation screen
					// gets the original extras plus "data".
					bundle.putStringArray("data",_data);
					
						Intent intent = new Intent();
						intent.setClass(OrderEntryActivity.this, OrderConfirmationActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Runs after every successful reply once a quote has set _last_price. A reply without the
		// quote structure throws JSONException here, which is caught, and the spreads stay
		// unchanged.
		try {
			// Update bid and ask accordingly
			if (_last_price!=null) {
				
				JSONObject half_quotes = null;
				
				if(_tag_service==WebserviceConstant.TAG_WS_QUOTE_GETAMSDELAYQUOTE){
					half_quotes = _responseObject.getJSONObject("ams").getJSONObject("core_quote");
				}else{
					half_quotes = _responseObject.getJSONArray("half_quotes").getJSONObject(0).getJSONObject("core_quote");
				}	
				
				// Ask and bid tick prices come from the manager with the flag false for ask and
				// true for bid. parseFloat normalises the text, so "10.50" shows as "10.5".
				String askspread = WebserviceManager.sharedManager().getSpread(half_quotes.getString("ask_price"), _last_market_id, _spread_code, false);
				ask_text2.setText(""+Float.parseFloat(askspread));
							
				String bidspread = WebserviceManager.sharedManager().getSpread(half_quotes.getString("bid_price"), _last_market_id, _spread_code, true);
				bid_text2.setText(""+Float.parseFloat(bidspread));
				
				// Rebuilds price choices around the last bid and returns the list to price mode.
				pricelist = WebserviceManager.sharedManager().getPriceList(_last_price, _last_market_id, _spread_code);
				listprice = new OrderEntryAdapter(this,pricelist);
				listView.setAdapter(listprice);
				textlock = 0;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {
		// When the live quote fails with NO_REMAIN_QUOTE, it asks for the delayed AMS quote, which
		// returns through the quote branch above. Other failures are ignored here.
		if("NO_REMAIN_QUOTE".equals(error_code)){
			WebserviceManager.sharedManager().ws_quote_getAMSDelay(stock[0], 0);
		}
	}

	/**
	 * This screen takes no action on array or raw-byte replies or their failures, so these
	 * callbacks are empty.
	 */
	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {
	}

	@Override
	public void actionFailedForReceiveJSONArray(
			int _tag_service, 
			String error_code, 
			int _caller_tag,
			JSONArray _responseArray) 
	{
	}
	@Override
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {
	}
	@Override
	public void responseReceiveFailed(
			String error_code, 
			int _caller_tag) 
	{
	}
	private void footer() {
		// Draws the shared tab footer, then marks the order-entry tab as current with an orange
		// label and the selected icon.
		footer(this,1);
		ImageView orderentry = (ImageView)findViewById(R.id.tabbtnorderentry);
		TextView orderentrytxt = (TextView)findViewById(R.id.tab_order_entry); 
		orderentrytxt.setTextColor(getResources().getColor(R.color.orange));
		orderentry.setImageResource(R.drawable.tabbtnorderentryselected);
	}
	
	private void clear_item(){
		// Resets every display field to its placeholder.
		last_updated.setText(""+getString(R.string.last_updated2));
		stockinput.setText("");
		price_edit.setText("");
		quantily_edit.setText("");
		ordertype_edit.setText("");
		stocktitle.setText("");
		nominal1.setText("--");
		change.setText("--");
		change_per.setText("--");
		bid.setText("--");
		ask.setText("--");
		total_text2.setText(" ");
		bid_text2.setText("--");
		ask_text2.setText("--");
		risedrop.setImageDrawable(null);
		
		// Nulls the adapters and empties the list. stock[0] returns to "-1", and _refresh false
		// disables refresh and the quantity warning. Market, exchange, last price and order-type
		// arrays are kept as they were.
		listlot = null;
		listprice = null;
		listorder = null;
		stock[0] = "-1";
		listView.setAdapter(null);
		_refresh = false;
		
		// Returns the alternate header to its bare label.
		stock_company_title.setText(getString(R.string.order_entry_us_name));
		prv_close.setText("--");
	}
	
	private void setDisplayStockAndBackground(int position) {
		// Maps a dialog position to its market title and shows that market's layout.
		String stockName = dialogOptions[position];
		
	    displayContent(stockName);
	}
	
	private void displayContent(String stockName){
		stockButton.setText(stockName);
		
		// HK and CN use the first header and body pair, with a blue or red bar. Every other title,
		// TW or US, uses the second pair, with green for TW and blue otherwise.
		if(stockName == getString(R.string.hk_stock) || stockName == getString(R.string.cn_stock)){
			title_update.setVisibility(View.VISIBLE);
			title_update_2.setVisibility(View.GONE);
			main_layout.setVisibility(View.VISIBLE);
			main_layout_2.setVisibility(View.GONE);
			
			if(stockName == getString(R.string.hk_stock)){
				name_bar.setBackgroundColor(getResources().getColor(R.color.hk_blue) );
			}else{
				name_bar.setBackgroundColor(getResources().getColor(R.color.sh_red) );
			}
			
		}else{
			title_update.setVisibility(View.GONE);
			title_update_2.setVisibility(View.VISIBLE);
			main_layout.setVisibility(View.GONE);
			main_layout_2.setVisibility(View.VISIBLE);
			
			if(stockName == getString(R.string.tw_stock)){
				name_bar.setBackgroundColor(getResources().getColor(R.color.tw_green) );
			}else{
				name_bar.setBackgroundColor(getResources().getColor(R.color.us_blue) );
			}
		}
	}
		
	private String outputExchangeID(String stockTitle){
		// Market title to exchange id. CN always maps to "MAMK", and any title other than HK, CN
		// or US maps to "TWSE".
		return (stockTitle == getString(R.string.hk_stock))? "SEHK" : 
			   ((stockTitle == getString(R.string.cn_stock))? "MAMK" : 
			   ((stockTitle == getString(R.string.us_stock))? "US" : "TWSE"));
	}
	
	/*
	* Call this method when need to get available stock option
	*/
	private String[] getAvailableStock(){
		// Adds markets in the fixed order HK, CN, TW, US, each only if the manager allows trading
		// there. With HK and US enabled the result is [HK, US], and US sits at index 1.
		stockOptions = new ArrayList<String>();
		if(WebserviceManager.sharedManager().trading_hk()){
			stockOptions.add(getString(R.string.hk_stock));
		}
		if(WebserviceManager.sharedManager().trading_sh()){
			stockOptions.add(getString(R.string.cn_stock));
		}
		if(WebserviceManager.sharedManager().trading_tw()){
			stockOptions.add(getString(R.string.tw_stock));
		}
		if(WebserviceManager.sharedManager().trading_us()){
			stockOptions.add(getString(R.string.us_stock));
		}
		
		// Copies the list into the array the dialog adapter takes.
		String [] convertStringArray = new String[stockOptions.size()];
		for (int i= 0; i<convertStringArray.length; i++){
			convertStringArray[i] = stockOptions.get(i);
		}
		
		return convertStringArray;
	}
	
	private int getIndexOfOption(String optionString){
		// Position of the title in stockOptions, or 0 when it is not present.
		for (int i = 0; i< stockOptions.size(); i++){
			if(optionString.equals(stockOptions.get(i))){
				return i;
			}
		}
		return 0;
	}
	
	private String getOrderTypeName(String name){
		// Finds the shown name in ordertypefull and returns the code at the same index. A value
		// that matches no name, such as a code shown under en_US, is returned unchanged.
		int num = 0;
		for (String temp: ordertypefull){
			if(temp.equals(name)){
				return ordertype[num];
			}
			num = num + 1;
		}
		return name;
	}
	
	private boolean isAMO() {
		// True when the current order type, shown as a code or a full name, resolves to the code
		// "AMO".
		return "AMO".equals(getOrderTypeName(ordertype_edit.getText().toString()));
	}
}
