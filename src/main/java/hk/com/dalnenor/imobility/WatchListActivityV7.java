/*
 * Shows the user's saved stock codes with quotes, using the shared WebserviceManager for requests
 * and WatchListHandler to merge results per market (HK, SH, SZ). A load first asks for quote
 * meters (remaining quota). The meter response calls getQuote, which picks real-time or delayed
 * requests per market from the toggle buttons and the quota. Each quote response is stored in the
 * handler under its caller tag, and the list is rebuilt once the handler reports it is ready. With
 * HK streaming on, the HK response fetches a token, and a local WebView page runs a script that
 * streams ticks back through JavaScriptInterface, which patches rows of streaming_stock_data in
 * place.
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
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchListActivityV7 extends ExtendedActivity implements
		WebserviceManagerInterface, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Quote rows have six columns: symbol, name, nominal, change, change percent and currency
	 * code. stock_data is rebuilt on each quote response, and streaming_stock_data points at the
	 * merged array on display, so streaming ticks edit the same rows the list shows.
	 */
	private String[][] stock_data, stock_data1 = null,
			stock_data2 = null, stock_data3 = null, streaming_stock_data = null;
	/**
	 * title is 0 while the header shows the HK section and 1 for the CN section. spin and spincny
	 * are the adapter's per-section toggle flags. listcny is a row threshold taken from the
	 * adapter on scroll-state changes; -2 means not yet computed, and while it stays there the
	 * scroll handler leaves the header alone.
	 */
	private int title = 0, spin = 0, spincny = 0, listcny = -2,
			watchListSelectIndex = 0;
	private ListView listView;
	private WatchListAdapter watchListAdapter;
	private DialogListAdapter dialogListAdapter;

	/**
	 * javascript is built from the streaming token and run each time the local page finishes
	 * loading. prevUpdateTime keeps the latest streaming time shown as HH:mm:ss text, so a late
	 * tick never moves the displayed time backwards.
	 */
	private String javascript = "", prevUpdateTime = "";
	private Button watchListButton, realTimeButton, delayQuoteButton;
	private TextView last_updated, hcu, addicon_head;
	private RelativeLayout wlhead;
	private String[] dialogWatchListOption;
	private String selectedWatchListTitle;
	private EditText stockinput;
	/**
	 * isRealTime follows the toggle buttons; the JavaScript callbacks apply updates only while it
	 * is true. streamingIsEnable is read from stream_hk once in onCreate.
	 */
	private Boolean isRealTime, streamingIsEnable = false;

	private WebView streamingView;
	private WatchListHandler watchListHandler = null;
	private SwipeRefreshLayout swipeLayout;
	private final static String TAG = "Streaming Start";
	/**
	 * Stays true until the first merged list is shown. While true, SH and SZ quotes are always
	 * requested delayed, and the quota alert after a delayed response is suppressed.
	 */
	private Boolean firstTime = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		// A user who is not logged in is sent to the login screen in a fresh task. The return
		// comes before setContentView, so none of the setup below runs.
		if (AccountManager.sharedManager().getAccountID() == "does_not_login") {

			Intent i = new Intent();
			i.putExtra("fromGCM", R.integer.fromWatchList);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setClass(WatchListActivityV7.this, MainLoginActivity.class);
			WatchListActivityV7.this.startActivity(i);
			return;
		}

		setContentView(R.layout.ui_activity_watch_listv7);
		// The three allowNegative flags (SEHK, S, Z) are kept by the handler and read back in
		// getQuote as isAllowNegativeHK/SH/SZ, to decide whether real-time quotes may be fetched
		// beyond the remaining quota.
		watchListHandler = new WatchListHandler(WebserviceManager
				.sharedManager().allowNegative("SEHK"),
				WebserviceManager.sharedManager().allowNegative("S"),
				WebserviceManager.sharedManager().allowNegative("Z"));

		// Declared final because the editor-action listener below captures it to toggle the soft
		// keyboard after an add.
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		

		last_updated = (TextView) this.findViewById(R.id.last_updated);
		stockinput = (EditText) findViewById(R.id.stock);

		listView = (ListView) findViewById(R.id.listView1);

		streamingView = (WebView) findViewById(R.id.xwalk_streaming_view);

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.background_light,
				android.R.color.background_dark,
				android.R.color.background_light,
				android.R.color.background_dark);

		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		wlhead = (RelativeLayout) findViewById(R.id.wlhead);
		hcu = (TextView) findViewById(R.id.hcu);
		addicon_head = (TextView) findViewById(R.id.addicon_head);
		realTimeButton = (Button) findViewById(R.id.toggle_button_1);

		// A header tap flips the toggle flag of whichever section the header now stands for (title
		// 0 for HK, 1 for CN). It first reads both flags back from the adapter so the local copies
		// match it. Example: title 0 and adapter spin 0 gives spin 1, spinchange pushes it to the
		// adapter, and title_refresh(0) shows "+".
		wlhead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				spin = ((WatchListAdapter) listView.getAdapter()).getspin();
				spincny = ((WatchListAdapter) listView.getAdapter())
						.getspincny();
				if (title == 0) {
					if (spin == 0) {
						spin = 1;
					} else {
						spin = 0;
					}
					spinchange(spin, spincny);
					title_refresh(0);
				} else if (title == 1) {
					if (spincny == 0) {
						spincny = 1;
					} else {
						spincny = 0;
					}
					spinchange(spin, spincny);
					title_refresh(1);
				}
			}
		});

		title_refresh(0);
		// The floating header starts hidden; the scroll listener decides when to show it.
		wlhead.setVisibility(View.INVISIBLE);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				int topRowVerticalPosition;

				// Pull-to-refresh is enabled only when the first visible child's top is at or
				// below the list top. A downward swipe in the middle of the list therefore scrolls
				// instead of refreshing.
				if ((listView == null) || (listView.getChildCount() == 0))
					topRowVerticalPosition = 0;
				else
					topRowVerticalPosition = listView.getChildAt(0).getTop();

				swipeLayout.setEnabled((topRowVerticalPosition >= 0));
				// Header rules: with a single child it is hidden. With no adapter or an unset
				// listcny it is left as is. Otherwise it shows the CN header once the first
				// visible item passes listcny, hides when listcny is 0 and the list is at the top,
				// and shows the HK header in other cases.
				if (listView.getChildCount() == 1) {
					wlhead.setVisibility(View.INVISIBLE);
				} else if (listView.getAdapter() == null) {
				} else if (listcny <= -2) {
				} else {
					wlhead.setVisibility(View.VISIBLE);
					if (listcny < firstVisibleItem) {
						title_refresh(1);
					} else if (listcny == 0 && firstVisibleItem == 0) {
						wlhead.setVisibility(View.INVISIBLE);
					} else {
						title_refresh(0);
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Turns the adapter's getlistcny into the threshold used by onScroll: 1 becomes 0,
				// zero or negative stays as is, and anything larger loses 2. Example: getlistcny 5
				// gives listcny 3, so the CN header appears once firstVisibleItem reaches 4. This
				// runs only when the scroll state changes, so listcny stays -2 until the first
				// scroll gesture.
				int listc = ((WatchListAdapter) listView.getAdapter())
						.getlistcny();
				if (listc == 1) {
					listcny = listc - 1;
				} else if (listc <= 0) {
					listcny = listc;
				} else {
					listcny = listc - 2;
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opening a stock needs HK or SH quote permission. getpos maps the clicked list
				// position to a stock_data row, and only that row's symbol (column 0) is passed,
				// as a one-element "quote" array.
				if (WebserviceManager.sharedManager().quote_hk()
						|| WebserviceManager.sharedManager().quote_sh()) {
					Log.v("click", "" + position);
					Bundle bundle = new Bundle();
					String[] str = new String[] { stock_data[((WatchListAdapter) listView
							.getAdapter()).getpos(position)][0] };
					bundle.putStringArray("quote", str);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(WatchListActivityV7.this,
							StockQuoteActivityV7.class);
					WatchListActivityV7.this.startActivity(intent);
				} else {
					new AlertDialog.Builder(WatchListActivityV7.this)
							.setMessage(R.string.no_permission)
							.setPositiveButton(android.R.string.ok, null)
							.create().show();
				}
			}
		});

		// Registering as the callback before initData and the meter request makes sure their
		// responses reach actionSucceeded and actionFailed here.
		WebserviceManager.sharedManager().setCallback(this, this);
		watchListHandler.initData();
		upDateQuoteMeterAndGetQuote();
		footer();
		// Set after the first upDateQuoteMeterAndGetQuote call, so that call still sees the
		// default false and always starts from the quote-meter request.
		streamingIsEnable = WebserviceManager.sharedManager().stream_hk();
		// Both a tap and gaining focus clear the field, so each add starts from empty input.
		stockinput.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				stockinput.setText("");
			}
		});
		stockinput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					stockinput.setText("");
				}
			}
		});
		stockinput.setImeActionLabel(getString(R.string.add_keyboard_label),
				EditorInfo.IME_NULL);
		// An add fires on the IME_NULL, NEXT or DONE actions, or on a hardware Enter key-down. It
		// then toggles the soft keyboard and consumes the event.
		stockinput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_NULL
						|| actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					getTheStock4WatchList();
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
							0);
					handled = true;
				}
				return handled;
			}
		});
		// Manual refresh resets the handler and requests everything again. The local clock time
		// ("%k:%M:%S", hour space-padded) is shown right away and replaced by the server time when
		// quotes arrive.
		ImageButton refresh = (ImageButton) findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				watchListHandler.initData();
				upDateQuoteMeterAndGetQuote();
				Time today = new Time(Time.getCurrentTimezone());
				today.setToNow();
				last_updated.setText(getString(R.string.last_updated)
						+ today.format("%k:%M:%S"));
			}
		});
		ImageButton home_button = (ImageButton) this.findViewById(R.id.home);
		home_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(WatchListActivityV7.this,
						MainScreenActivity.class);
				WatchListActivityV7.this.startActivity(intent);
			}
		});
		ImageView plus_button = (ImageView) this
				.findViewById(R.id.plus_button_1);
		plus_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getTheStock4WatchList();
			}
		});

		Button button_delete = (Button) this.findViewById(R.id.button_delete);
		button_delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any exception from the adapter's delete is caught and ignored. This includes the
				// null adapter before the first list is displayed, in which case the button does
				// nothing.
				try {
					watchListAdapter.delete();
				} catch (Exception e) {
				}

			}
		});

		TextView data_source_disclaimer_button = (TextView) this
				.findViewById(R.id.data_source_disclaimer_button);
		data_source_disclaimer_button
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The disclaimer page is built inline as HTML from the title and details
						// string resources.
						PopupUIHelper
								.showPopupWebWindow(
										WatchListActivityV7.this,
										"<!DOCTYPE html><html><body><h1>"
												+ getString(R.string.title_disclaimer)
												+ "</h1><p>"
												+ getString(R.string.data_source_disclaimer_details)
												+ "</p></body></html> ", true);
					}
				});

		// The CN option is offered only with SH or SZ quote permission; otherwise the selector
		// holds only the HK entry.
		if (WebserviceManager.sharedManager().quote_sh()
				|| WebserviceManager.sharedManager().quote_sz()) {

			dialogWatchListOption = new String[] { getString(R.string.hk_stock),
					getString(R.string.cn_stock) };

		} else {
			dialogWatchListOption = new String[] { getString(R.string.hk_stock) };
		}
		selectedWatchListTitle = dialogWatchListOption[watchListSelectIndex];
		watchListButton = (Button) findViewById(R.id.watch_list_button);
		watchListButton.setText(dialogWatchListOption[watchListSelectIndex]);
		// In the selector dialog, tapping an item only records its index; OK applies it, and
		// Cancel resets the index to 0. The dialog always highlights item 0 on opening, which
		// matches reorderOptionArray putting the current choice first.
		watchListButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final Dialog dialog = new Dialog(WatchListActivityV7.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.custom_dialog);
				dialog.setCancelable(false);

				ListView dialogChoices = (ListView) dialog
						.findViewById(R.id.choice_list);
				dialogListAdapter = new DialogListAdapter(
						WatchListActivityV7.this, dialogWatchListOption);
				dialogListAdapter.selectItem(0);

				dialogChoices.setAdapter(dialogListAdapter);
				dialogChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				dialogChoices
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView,
									View view, int position, long id) {
								dialogListAdapter.selectItem(position);
								watchListSelectIndex = position;
							}
						});

				android.widget.TextView dialogOKBtn = (android.widget.TextView) dialog
						.findViewById(R.id.dialog_ok_btn);
				dialogOKBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						watchListButton
								.setText(dialogWatchListOption[watchListSelectIndex]);
						selectedWatchListTitle = dialogWatchListOption[watchListSelectIndex];
						reorderOptionArray(dialogWatchListOption[watchListSelectIndex]);
						dialog.dismiss();
					}
				});

				android.widget.TextView dialogCancelBtn = (android.widget.TextView) dialog
						.findViewById(R.id.dialog_cancel_btn);
				dialogCancelBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						watchListSelectIndex = 0;
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		// The page is loaded now with an empty script. Streaming starts only after the token
		// response fills javascript and reloads the page, which runs the script in onPageFinished.
		String url = "file:///android_asset/in2.html";
		streamingView.setWebViewClient(new ResourceClient(streamingView));
		streamingView.loadUrl(url);
		streamingView.addJavascriptInterface(new JavaScriptInterface(this), "NativeInterface");
		isRealTime = false;

		// The real-time button is labelled as streaming when HK streaming is enabled, and as
		// real-time otherwise.
		if (!streamingIsEnable) {
			realTimeButton
					.setText(getString(R.string.real_time_quote_string));
		}else{
			realTimeButton
			.setText(getString(R.string.streaming_quote_string));	
		}

		delayQuoteButton = (Button) findViewById(R.id.toggle_button_2);
		delayQuoteButton
				.setText(getString(R.string.delayed_quote_string));
		
		// The screen starts in delayed mode: the delayed button is selected and styled as active.
		delayQuoteButton.setSelected(true);
		realTimeButton.setSelected(false);
		realTimeButton
				.setBackgroundResource(R.drawable.real_time_no_select);
		realTimeButton.setTextColor(getResources().getColor(R.color.orange));
		delayQuoteButton
				.setBackgroundResource(R.drawable.delay_is_select);
		delayQuoteButton.setTextColor(getResources().getColor(R.color.black));

		realTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// getQuote picks real-time requests from realTimeButton.isSelected(). The
				// selection must therefore change before upDateQuoteMeterAndGetQuote, or the
				// reload would still fetch delayed quotes.
				if (!realTimeButton.isSelected()) {
					realTimeButton
							.setBackgroundResource(R.drawable.real_time_is_select);
					realTimeButton.setTextColor(getResources().getColor(
							R.color.black));
					delayQuoteButton
							.setBackgroundResource(R.drawable.delay_no_select);
					delayQuoteButton.setTextColor(getResources().getColor(
								R.color.orange));
					isRealTime = true;
					
					realTimeButton.setSelected(true);
					delayQuoteButton.setSelected(false);
					watchListHandler.initData();
					upDateQuoteMeterAndGetQuote();
					
				}
			}
		});
		delayQuoteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Switching to delayed stops the streaming WebView before reloading, and
				// isRealTime false makes the JavaScript callbacks ignore any further ticks.
				if (!delayQuoteButton.isSelected()) {
					realTimeButton
							.setBackgroundResource(R.drawable.real_time_no_select);
					realTimeButton.setTextColor(getResources().getColor(
							R.color.orange));
					delayQuoteButton
							.setBackgroundResource(R.drawable.delay_is_select);
					delayQuoteButton.setTextColor(getResources().getColor(
							R.color.black));
					isRealTime = false;
				
					
					realTimeButton.setSelected(false);
					delayQuoteButton.setSelected(true);
					
					streamingView.stopLoading();
					Log.v("stopLoading", "webView");
					watchListHandler.initData();
					upDateQuoteMeterAndGetQuote();
					

				}
			}
		});
	}

	/**
	 * Left-pads the typed code with zeros, to 5 digits for HK or 6 for CN; empty input stays
	 * empty. Example: "5" becomes "00005" for HK, and "1" becomes "000001" for CN. If any of the
	 * three MessageManager checks returns true, nothing is requested. Otherwise the code is looked
	 * up with caller tag 2, and actionSucceeded adds it on success.
	 */
	private void getTheStock4WatchList() {
		if (selectedWatchListTitle.equals(getString(R.string.hk_stock))) {
			while (stockinput.getText().toString().length() < 5
					&& stockinput.getText().toString().length() > 0) {
				stockinput.setText("0" + stockinput.getText());
			}
		}

		if (selectedWatchListTitle.equals(getString(R.string.cn_stock))) {
			while (stockinput.getText().toString().length() < 6
					&& stockinput.getText().toString().length() > 0) {
				stockinput.setText("0" + stockinput.getText());
			}
		}

		ArrayList<String> stock_list = WatchListManager.sharedManager()
				.getStockCodeListArray();

		if (MessageManager.sharedManager(this).Watchlist_size(
				stock_list.size())
				|| MessageManager.sharedManager(this).watchlist_stock(
						stockinput.getText().toString())
				|| MessageManager.sharedManager(this).watchlist_same(
						stockinput.getText().toString())) {
		} else {
			String[] str = new String[] { stockinput.getText().toString() };
			if (WebserviceManager.sharedManager().quote_sh()
					|| WebserviceManager.sharedManager().quote_hk()) {
				if (selectedWatchListTitle.equals(getString(R.string.hk_stock))) {
					WebserviceManager.sharedManager().ws_quote_getQuote(str, 2);
				} else {
					// A CN code starting with "6" is looked up on SH and any other on SZ. Example:
					// "600519" goes to SH and "000001" to SZ.
					if (str[0].indexOf("6") == 0) {
						WebserviceManager.sharedManager().ws_quote_getshQuote(
								str, 2);
					} else {
						WebserviceManager.sharedManager().ws_quote_getszQuote(
								str, 2);
					}
				}
			} else {
				new AlertDialog.Builder(this)
						.setMessage(R.string.ws_error_invalid_stock)
						.setPositiveButton(android.R.string.ok, null).create()
						.show();
			}

		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		WebserviceManager.sharedManager().setCallback(this, this);
	}


	/**
	 * Shows an empty list at once through a zero-row, six-column array, removes the code from
	 * storage, then reloads all quotes.
	 */
	public void ondelete(String stock) {
		int[] is = {0,6};
		stock_data = (String[][])Array.newInstance(String.class, is);
			watchListAdapter = new WatchListAdapter(this, stock_data);
			listView.setAdapter(watchListAdapter);

			WatchListManager.sharedManager().deleteStockCode(stock);

			watchListHandler.initData();
			upDateQuoteMeterAndGetQuote();
	}

	/**
	 * value is used as the caller tag of quote-list requests, so each response can be routed to
	 * its market. SZ uses 3, not 2, because tag 2 marks add-stock lookups.
	 */
	public enum GetQuote {
		fromHK(0), fromSH(1), fromSZ(3);

		private GetQuote(int value) {
			this.value = value;
		}

		private int value;
	}

	/**
	 * Remaining quota is base + extra - used, each parsed from a string. Example: base 500, extra
	 * 100, used 550 gives 50. The result goes to the handler slot for dataFrom. A non-numeric
	 * value throws NumberFormatException, which is not caught here but by the callers' catch of
	 * Exception.
	 */
	private void handleReceiveQuoteMater(JSONObject responseObject,
			GetQuote dataFrom) {

		try {
			int remainingCode = Integer.valueOf(responseObject.getString("base"))
					+ Integer.valueOf(responseObject.getString("extra"))
					- Integer.valueOf(responseObject.getString("used"));

			if (dataFrom == GetQuote.fromHK) {
				watchListHandler.setRemainingQuoteHK(remainingCode);
			}
			if (dataFrom == GetQuote.fromSH) {
				watchListHandler.setRemainingQuoteSH(remainingCode);
			}
			if (dataFrom == GetQuote.fromSZ) {
				watchListHandler.setRemainingQuoteSZ(remainingCode);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject,
			int _caller_tag) {
		// Caller tag 2 marks a lookup made when adding a stock to the list
		if ((_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETQUOTE || _tag_service == WebserviceConstant.TAG_WS_QUOTE_GETDELAYQUOTE) && _caller_tag != 2) {
			Log.v("caller_tag", "caller_tag : " + _caller_tag);
			addicon_head.setText("-");
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {

				JSONArray orderarray;
				orderarray = _responseObject.getJSONArray("half_quotes");
				JSONObject stockQuoteJSON;
				String time = _responseObject.getString("last_updated");
				// The time text must have HHmmss right after the first "T". For example,
				// "...T093015+0800" shows as 09:30:15.
				last_updated.setText(getString(R.string.last_updated)
						+ " "
						+ time.substring(time.indexOf("T") + 1,
								time.indexOf("T") + 3)
						+ ":"
						+ time.substring(time.indexOf("T") + 3,
								time.indexOf("T") + 5)
						+ ":"
						+ time.substring(time.indexOf("T") + 5,
								time.indexOf("T") + 7));
				// One row per half_quotes entry, six columns each. A missing field becomes "-"
				// through getStockJSONString.
				int[] is = new int[2];
				is[0] = orderarray.length();
				is[1] = 6;
				stock_data = (String[][]) Array.newInstance(String.class,is);
				for (int i = 0; i < orderarray.length(); i++) {

					stockQuoteJSON = orderarray.getJSONObject(i)
							.getJSONObject("core_quote");
					stock_data[i][0] = getStockJSONString(stockQuoteJSON,
							"stock_symbol");
					stock_data[i][1] = getStockJSONString(stockQuoteJSON,
							"stock_name");
					stock_data[i][2] = getStockJSONString(stockQuoteJSON,
							"nominal");
					stock_data[i][3] = getStockJSONString(stockQuoteJSON,
							"change");
					stock_data[i][4] = getStockJSONString(stockQuoteJSON,
							"change_percent");
					stock_data[i][5] = getStockJSONString(stockQuoteJSON,
							"currency_code");

					// A five-character symbol is treated as HK, and its currency is set to HKD
					// whatever the response said.
					if (stock_data[i][0].length() == 5) {
						stock_data[i][5] = "HKD";
					}
				}
				// Each list response pops one entry from the handler's progress trace, then is
				// stored under the market given by its caller tag. An HK response also requests a
				// streaming token when streaming is enabled.
				watchListHandler.getProgressTrace().pop();
				if (_caller_tag == GetQuote.fromHK.value) {
					watchListHandler.setStocksDataHK(stock_data);
					if (streamingIsEnable) {
						WebserviceManager.sharedManager()
								.getStreamingToken();
					}
				} else if (_caller_tag == GetQuote.fromSH.value) {
					watchListHandler.setStocksDataSH(stock_data);
				} else if (_caller_tag == GetQuote.fromSZ.value) {
					watchListHandler.setStocksDataSZ(stock_data);
				}

				// Nothing is drawn until the handler reports all requested markets are in.
				// streaming_stock_data is then pointed at the merged array, so later streaming
				// ticks edit the rows of this adapter.
				if (watchListHandler.readyForDisplay()) {
					stock_data = watchListHandler.getStockData();
					if (stock_data != null) {
						streaming_stock_data = stock_data;
						watchListAdapter = new WatchListAdapter(this,
								stock_data);
						listView.setAdapter(watchListAdapter);

						// A delayed response after the first load, while real-time is selected and
						// streaming is off, means getQuote fell back to delayed because the quota
						// was short. The toggle is switched back to delayed and the user is told.
						if ((_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETDELAYQUOTE) && !firstTime
								&& realTimeButton.isSelected()
								&& !streamingIsEnable) {

							realTimeButton
									.setBackgroundResource(R.drawable.real_time_no_select);
							realTimeButton.setTextColor(getResources()
									.getColor(R.color.orange));
							delayQuoteButton
									.setBackgroundResource(R.drawable.delay_is_select);
							delayQuoteButton.setTextColor(getResources()
									.getColor(R.color.black));
							isRealTime = false;
							realTimeButton.setSelected(false);
							delayQuoteButton.setSelected(true);
							new AlertDialog.Builder(this)
									.setMessage(
											R.string.no_remain_quote_hk)
									.setPositiveButton(
											android.R.string.ok, null)
									.create().show();
						}
						// Clearing this after the first display lets later getQuote calls request
						// real-time SH and SZ quotes.
						firstTime = false;
						
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (_tag_service == WebserviceConstant.TAG_WS_GET_STREAMING_TOKEN) {
			// A token response builds the streaming script. The HK codes are written as an array
			// with escaped quotes, because the array is itself inside a JavaScript string.
			// Example: codes 00005 and 00700 give
			// receiveStreamingDatas("tok","[\"00005\",\"00700\"]","<streamingURL>cometd"), and an
			// empty list gives "[]". Reloading the page makes onPageFinished run it.
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			String token = "";
			try {
				token = _responseObject.getJSONObject("result").getString(
						"token");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			String url = "file:///android_asset/in2.html";
			String[] tmpList = new String[watchListHandler.getSavedStocks("SEHK").size()];
			watchListHandler.getSavedStocks("SEHK").toArray(tmpList);
			String temp;
			String x;
			temp = "[";
			for (int i = 0; i < tmpList.length; i++) {
				if (i == tmpList.length - 1) {
					x = "\\\"" + tmpList[i] + "\\\"]";
				} else {
					x = "\\\"" + tmpList[i] + "\\\",";
				}
				temp = temp + x;
			}
			if (tmpList.length == 0) {
				temp = temp + "]";
			}
			javascript = "receiveStreamingDatas(\"" + token + "\",\"" + temp
					+ "\",\"" + WebserviceManager.sharedManager().streamingURL()
					+ "cometd\");";
			Log.v("javasript = ", javascript);
			streamingView.loadUrl(url);

		} else if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETQUOTEMETER && _caller_tag == 0) {
			try {
				JSONObject quotemeters = _responseObject
						.getJSONObject("quote_meters");
				handleReceiveQuoteMater(quotemeters, GetQuote.fromHK);
				getQuote();

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETQUOTEMETER && _caller_tag == 1) {
			try {
				JSONObject quotemeters = _responseObject
						.getJSONObject("quote_meters");
				if (WebserviceManager.sharedManager().quote_sh()
						&& quotemeters.has("S")) {
					handleReceiveQuoteMater(
							quotemeters.getJSONObject("S"),
							GetQuote.fromSH);
				}
				if (WebserviceManager.sharedManager().quote_hk()
						&& quotemeters.has("SEHK")) {
					handleReceiveQuoteMater(
							quotemeters.getJSONObject("SEHK"),
							GetQuote.fromHK);
				}

				if (WebserviceManager.sharedManager().quote_sz()
						&& quotemeters.has("Z")) {
					handleReceiveQuoteMater(
							quotemeters.getJSONObject("Z"),
							GetQuote.fromSZ);

				}
				getQuote();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETQUOTE) {
			if (_caller_tag == 2) {
				String stockCode = stockinput.getText().toString();
				if (!stockCode.equals("")) {
					if (!selectedWatchListTitle
							.equals(getString(R.string.hk_stock))) {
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
	}

	@Override
	public void actionFailed(int _tag_service, String error_code,
			int _caller_tag, JSONObject _responseObject) {
		// A failed meter request still fetches quotes, using whatever remaining quota the handler
		// already holds, so the list still loads.
		if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETQUOTEMETER) {

			try {
				getQuote();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Array and raw-byte responses are not used by this screen, so these callbacks are empty.
	 */
	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service,
			JSONArray _responseArray, int _caller_tag) {
	}

	@Override
	public void actionFailedForReceiveJSONArray(int _tag_service,
			String error_code, int _caller_tag, JSONArray _responseArray) {
	}

	@Override
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {
	}

	@Override
	public void responseReceiveFailed(String error_code, int _caller_tag) {
	}

	/**
	 * Draws the shared footer with tab index 5 and highlights the watch-list tab icon and label.
	 */
	private void footer() {

		this.footer(WatchListActivityV7.this, 5);
		ImageView watchlist = (ImageView) findViewById(R.id.tabbtnwatchlist);
		android.widget.TextView watch_list = (android.widget.TextView) findViewById(R.id.tab_watchlist);

		watch_list.setTextColor(getResources().getColor(R.color.orange));

		watchlist.setImageResource(R.drawable.tabbtnwatchlistselected);
	}

	@SuppressWarnings({ "static-access", "deprecation" })
	@Override
	public void onRefresh() {
		// The spinner is hidden at once. With streaming, the page is stopped and a new token
		// requested, so streaming restarts with the current list; then quotes are reloaded as with
		// the refresh button.
		swipeLayout.setRefreshing(false);
		if (streamingIsEnable) {
			streamingView.stopLoading();
			Log.v("stopLoading", "webView");
			WebserviceManager.sharedManager().getStreamingToken();
		}

		watchListHandler.initData();
		upDateQuoteMeterAndGetQuote();
		Time today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		last_updated.setText(getString(R.string.last_updated)
				+ today.format("%k:%M:%S"));

	}

	/**
	 * Pushes both flags to the current adapter and invalidates the visible rows so they redraw; it
	 * assumes an adapter is set.
	 */
	public void spinchange(int spin, int spincny) {
		((WatchListAdapter) listView.getAdapter()).setspin(spin, spincny);
		listView.invalidateViews();
	}

	/**
	 * title is set at once, on the calling thread, so the header click sees the new section right
	 * away; the views change on the UI thread. The sign is "+" when that section's adapter flag is
	 * 1 and "-" otherwise, and it is left unchanged when no adapter is set yet.
	 */
	private void title_refresh(final int tab) {

		title = tab;
		runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				if (tab == 0) {

					hcu.setText(R.string.h_shares);
					wlhead.setBackgroundResource(R.color.hk_blue);
					if (listView.getAdapter() == null) {
					} else if (((WatchListAdapter) listView.getAdapter())
							.getspin() == 1) {
						addicon_head.setText("+");
					} else {
						addicon_head.setText("-");
					}
				} else if (tab == 1) {
					hcu.setText(R.string.sh_shares);
					wlhead.setBackgroundResource(R.color.sh_red);
					if (listView.getAdapter() == null) {
					} else if (((WatchListAdapter) listView.getAdapter())
							.getspincny() == 1) {
						addicon_head.setText("+");
					} else {
						addicon_head.setText("-");
					}
				}
			}
		});
	}

	/**
	 * Returns "-" when the field is missing or cannot be read as a string, so every row cell is
	 * non-null.
	 */
	private String getStockJSONString(JSONObject stockJsonObject, String name) {
		String s = "-";
		try {
			s = stockJsonObject.getString(name);
		} catch (JSONException e) {
		}
		return s;
	}

	/**
	 * Three start paths. With SH or SZ permission, one combined meter request (handled as caller
	 * tag 1). With HK streaming only, meters are skipped and quotes fetched directly. Otherwise,
	 * the HK meter request. The meter paths reach getQuote from actionSucceeded or actionFailed.
	 */
	private void upDateQuoteMeterAndGetQuote() {
		
		if (WebserviceManager.sharedManager().quote_sh()
				|| WebserviceManager.sharedManager().quote_sz()) {
			WebserviceManager.sharedManager().ws_quote_getQuoteMetersh();
		} else if (streamingIsEnable) {
			getQuote();
		} else {
			WebserviceManager.sharedManager().ws_quote_getQuoteMeter();
		}
	}

	/**
	 * Requests each market that has saved codes, using its GetQuote value as caller tag. HK is
	 * delayed when real-time is off. When it is on, HK is also delayed if the remaining quota is
	 * below the number of codes and negatives are not allowed. Example: remaining 3 with 5 codes
	 * and no negatives gives delayed. SH and SZ follow the same rule, and are also delayed while
	 * firstTime holds.
	 */
	private void getQuote() {
		String[] tmpList;
		if (watchListHandler.isHaveHK()) {
			tmpList = new String[watchListHandler.getSavedStocks("SEHK")
					.size()];
			watchListHandler.getSavedStocks("SEHK").toArray(tmpList);

			if (!realTimeButton.isSelected()) {
				WebserviceManager.sharedManager().ws_quote_getDelayQuoteList(
						tmpList, GetQuote.fromHK.value);
			} else {
				if (watchListHandler.getRemainingQuoteHK() < tmpList.length
						&& !watchListHandler.isAllowNegativeHK()) {

					WebserviceManager.sharedManager().ws_quote_getDelayQuoteList(
							tmpList, GetQuote.fromHK.value);

				} else {
					WebserviceManager.sharedManager().ws_quote_getQuote(tmpList,
							GetQuote.fromHK.value);
				}
			}

		}

		if (watchListHandler.isHaveSH()) {
			tmpList = new String[watchListHandler.getSavedStocks(
					"MAMK").size()];
			watchListHandler.getSavedStocks("MAMK")
					.toArray(tmpList);
			if ((watchListHandler.getRemainingQuoteSH() < tmpList.length && !watchListHandler
					.isAllowNegativeSH()) || firstTime || !realTimeButton.isSelected()) {
				WebserviceManager.sharedManager().ws_quote_getDelayQuoteList(
						tmpList, GetQuote.fromSH.value);

			} else {
				WebserviceManager.sharedManager().ws_quote_getshQuote(tmpList,
						GetQuote.fromSH.value);
			}
		}
		if (watchListHandler.isHaveSZ()) {
			tmpList = new String[watchListHandler.getSavedStocks("SZMK")
					.size()];
			watchListHandler.getSavedStocks("SZMK").toArray(tmpList);

			if ((watchListHandler.getRemainingQuoteSZ() < tmpList.length
					&& !watchListHandler.isAllowNegativeSZ()) || firstTime || !realTimeButton.isSelected()) {
				WebserviceManager.sharedManager().ws_quote_getDelayQuoteList(
						tmpList, GetQuote.fromSZ.value);

			} else {
				WebserviceManager.sharedManager().ws_quote_getszQuote(tmpList,
						GetQuote.fromSZ.value);
			}
		}
	}

	/**
	 * Sorts the options, then puts defaultString first and shifts the entries sorted before it
	 * down by one. Example: sorted [A, B] with default B (index 1) gives [B, A]. If the default is
	 * already first or not found, the plain sorted order stays. The index is then reset to 0 to
	 * match the new order.
	 */
	private void reorderOptionArray(String defaultString) {

		Arrays.sort(dialogWatchListOption);

		int i = 0;
		int defaultStringIndex = -1;
		String[] tempDialogOptions = new String[dialogWatchListOption.length];

		for (i = 0; i < dialogWatchListOption.length; i++) {
			tempDialogOptions[i] = dialogWatchListOption[i];
			if (dialogWatchListOption[i].equals(defaultString)) {
				defaultStringIndex = i;
			}
		}

		if (defaultStringIndex != -1) {
			String temp = tempDialogOptions[defaultStringIndex];
			dialogWatchListOption[0] = temp;
		}

		for (i = 0; i < dialogWatchListOption.length; i++) {
			if (i < defaultStringIndex) {
				dialogWatchListOption[i + 1] = tempDialogOptions[i];
			}
		}

		watchListSelectIndex = 0;
	}

	/**
	 * Posts to the UI thread because the JavaScript bridge calls in on another thread. Streaming
	 * payloads carry the content under data.content and direct quotes under content. The last five
	 * characters of channel are taken as the stock code and matched against column 0, the last
	 * match winning. An unmatched code leaves the index at -1, the array access throws, and the
	 * catch drops the update.
	 */
	public void configUIfromGetQuote(final JSONObject _responseObject, final Boolean fromStreaming) {

		final Boolean streaming = fromStreaming;
		
		final DecimalFormat df = new DecimalFormat("0.000");
		
		final WatchListActivityV7 activity = this; 
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				try {
					JSONObject content;
					
					
					if (!streaming) {
						content = _responseObject.getJSONObject("content");
					} else {
						content = _responseObject.getJSONObject("data")
								.getJSONObject("content");
					}

					String channel = _responseObject.getString("channel");

					String rereceiveQuote = channel.substring(
							channel.length() - 5, channel.length());

					int indexOfReceivequote = -1;
					for (int x = 0; x < streaming_stock_data.length; x++) {
						if (rereceiveQuote.equals(streaming_stock_data[x][0])) {
							indexOfReceivequote = x;
						}
					}

					// Prices arrive scaled by 1000 and are shown with three decimals. Example:
					// nominal 352400 and pvClose 350000 give 352.400, change +2.400 and percent
					// (2400 / 350000) * 100 = "+0.686". Non-negative changes get an explicit "+".
					Double nominal = content.getDouble("nominal") / 1000;
					Double pvClose = content.getDouble("pvClose") / 1000;
					Double changes = nominal - pvClose;
					Double changePercent = ((content.getDouble("nominal") - content
							.getDouble("pvClose")) / content
							.getDouble("pvClose")) * 100;
					String ch, ch_per;
					if (changes >= 0) {
						ch = "+" + df.format(changes);
						ch_per = "+" + df.format(changePercent);

					} else {
						ch = df.format(changes);
						ch_per = df.format(changePercent);
					}
					// A tick whose formatted nominal, change and percent all match the row is
					// skipped, so unchanged ticks touch neither the time nor the row.
					if (streaming_stock_data[indexOfReceivequote][2]
							.equals(df.format(content.getDouble("nominal") / 1000))
							&& streaming_stock_data[indexOfReceivequote][3]
									.equals(ch)
							&& streaming_stock_data[indexOfReceivequote][4]
									.equals(ch_per)) {
					} else {

						// The text between "T" and the first "." is parsed as HH:mm:ss and shifted
						// by 8 hours, wrapping within the day. Example: "...T01:30:15.000..."
						// shows 09:30:15. The strings are compared as text, and an earlier time
						// keeps prevUpdateTime on display.
						String time = content.getString("dateTime");
						int start = time.indexOf("T");
						int end = time.indexOf(".");
						time = time.substring(start + 1, end);
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
								"HH:mm:ss");
						Date date = simpleDateFormat.parse(time);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						cal.add(Calendar.HOUR_OF_DAY, 8);
						Date updateTime = cal.getTime();
						time = simpleDateFormat.format(updateTime);

						if (prevUpdateTime.equals("")) {
							prevUpdateTime = time;
						}
						if ((prevUpdateTime.compareTo(time) <= 0)) {
							last_updated.setText("" + getString(R.string.last_updated)
									+ " " + time);
							prevUpdateTime = time;
						} else {
							last_updated.setText(getString(R.string.last_updated)
									+ " " + prevUpdateTime);
						}
						// The changed row is patched directly in the visible list item through
						// updateView, so the list adapter is not reset for a tick.
						streaming_stock_data[indexOfReceivequote][2] = df
								.format(content.getDouble("nominal") / 1000);
						streaming_stock_data[indexOfReceivequote][3] = ch;
						streaming_stock_data[indexOfReceivequote][4] = ch_per;
						watchListAdapter = new WatchListAdapter(activity,
								streaming_stock_data);
						updateView(indexOfReceivequote);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Each time a page finishes loading, the current javascript text is run in streamingView. It
	 * is empty on the first load and becomes the receiveStreamingDatas call after a token
	 * response.
	 */
	class ResourceClient extends WebViewClient {

		public ResourceClient(WebView WebView) {
		}

		public void onPageStarted(WebView view, String url) {
			super.onPageStarted(view, url, null);
			Log.d(TAG, "Load Started:" + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);
			try {

				Log.v("evaulateJS  at :", new Date().toString());
				final CountDownLatch jsLatch = new CountDownLatch(1);
				streamingView.evaluateJavascript(javascript,
						new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String s) {
								jsLatch.countDown();
							}
						});
				

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Turns a data row index into a child view by subtracting the first visible position. Rows
	 * that are off screen return null and are skipped.
	 */
	private void updateView(int index) {
		View v = listView.getChildAt(index - listView.getFirstVisiblePosition());

		if (v != null) {
			TextView nominal = (TextView) v.findViewById(R.id.nominal);
			TextView change = (TextView) v.findViewById(R.id.change);
			TextView change_per = (TextView) v.findViewById(R.id.change_per);

			nominal.setText(streaming_stock_data[index][2]);
			change.setText(streaming_stock_data[index][3]);
			change_per.setText(streaming_stock_data[index][4]);
		}
	}

	/**
	 * Exposed to the page as NativeInterface. Its methods run on a WebView bridge thread, not the
	 * UI thread.
	 */
	public class JavaScriptInterface {
		Context mContext;

		JavaScriptInterface(Context c) {
			mContext = c;
		}

		/**
		 * Streaming payloads are parsed and applied only in real-time mode, using the data.content
		 * layout.
		 */
		@JavascriptInterface
		public void callBackForStreaming(String data) {
			String s = "javascript:" + data + "();";
			Boolean fromStreaming = true;
			Log.v("  streaming at :", new Date().toString());

			try {
				JSONObject obj = new JSONObject(data);
				if (isRealTime) {

					configUIfromGetQuote(obj, fromStreaming);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * The payload is only parsed to check that it is valid JSON; the result is not used.
		 */
		@JavascriptInterface
		public void callBackForGetBase(String data) {
			String s = "javascript:" + data + "();";
			Log.v("callback getbase  at :", new Date().toString());
			try {
				new JSONObject(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Quote payloads use the top-level content layout and, like streaming ticks, are applied
		 * only in real-time mode.
		 */
		@JavascriptInterface
		public void callBackForGetQuote(String data) {
			String s = "javascript:" + data + "();";
			Boolean fromStreaming = false;
			Log.v("getquote  at :", new Date().toString());
			try {
				JSONObject obj = new JSONObject(data);
				if (isRealTime) {
					configUIfromGetQuote(obj, fromStreaming);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
