/*
 * Lets the user change the price and quantity of an existing order and then go on to a
 * confirmation screen. onCreate reads a positional string array "data" from the intent extras,
 * fills the labels and edit fields from it, and asks the web service for the stock's static data.
 * When that reply arrives, actionSucceeded builds a price-step list and a list of lot multiples.
 * Whichever edit field last changed focus (textlock) decides which list is shown and which field a
 * tapped row fills. The modify button sends a validation request, and its reply forwards the
 * updated array to OrderConfirmationActivity.
 */
package hk.com.dalnenor.imobility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.MessageManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives web service replies through the callback registered in onResume; of the interface
 * methods, only actionSucceeded does any work.
 */
public class OrderModifyActivity extends ExtendedActivity implements
		WebserviceManagerInterface {
	private ListView listView;
	private OrderEntryAdapter listAdapter = null;
	private OrderEntryAdapter listAdapter2 = null;
	private TextView stock_name;
	private TextView ref_code;
	private TextView filled;
	private TextView price;
	private TextView total;
	private TextView qty;
	private TextView out_standing;
	private EditText price_edit;
	private EditText quantily_edit;
	private ImageView button_down;
	private ImageView button_up;
	/**
	 * 0 routes list taps to the price field and shows listAdapter; 1 routes them to the quantity
	 * field and shows listAdapter2.
	 */
	private int textlock = 0;
	/**
	 * Twenty quantity choices, each a multiple of the lot size; entries stay null until the symbol
	 * reply fills them.
	 */
	private String[] lotlist = new String[20];
	private String _spread_code = "01";
	/**
	 * One-element array holding the stock code from _data[10]; it is both the request argument and
	 * the key into the reply's stock_static_data.
	 */
	private String[] stock = { "0" };
	private TextView stock_code;
	private Bundle bundle;
	private String[] _data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.ui_order_modify);
		final InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		bundle = getIntent().getExtras();
		_data = bundle.getStringArray("data");
		stock[0] = _data[10];
		// The reply arrives asynchronously in actionSucceeded, which is the only place listAdapter
		// is created.
		WebserviceManager.sharedManager().ws_trade_getSymbols(stock, 0, null);

		stock_name = (TextView) findViewById(R.id.stock_name);
		ref_code = (TextView) findViewById(R.id.ref_code);
		stock_code = (TextView) findViewById(R.id.stock_code);
		price = (TextView) findViewById(R.id.price);
		filled = (TextView) findViewById(R.id.filled);
		total = (TextView) findViewById(R.id.total);
		qty = (TextView) findViewById(R.id.qty);
		out_standing = (TextView) findViewById(R.id.out_standing);
		price_edit = (EditText) findViewById(R.id.price_edit);
		quantily_edit = (EditText) findViewById(R.id.quantily_edit);

		// For AMO orders only the quantity can be edited; the symbol reply also shows the lot list
		// first for them.
		if (_data[5].equals("AMO"))
			price_edit.setEnabled(false);

		stock_name.setText(_data[0]);
		stock_code.setText(_data[10]);
		ref_code.setText(_data[2]);
		filled.setText(_data[9]);
		price.setText("(" + _data[16] + ")" + _data[4]);
		qty.setText(_data[6]);
		out_standing.setText(_data[7]);
		// The three gettotal modes give the formatted order value, the bare price and the bare
		// quantity from the same strings.
		total.setText(gettotal(_data[4], _data[6], 0));
		price_edit.setText(gettotal(_data[4], _data[6], 1));
		quantily_edit.setText(gettotal(_data[4], _data[6], 2));
		listAdapter2 = new OrderEntryAdapter(this, lotlist);

		listView = (ListView) findViewById(R.id.listView1);
		button_up = (ImageView) findViewById(R.id.button_up);
		button_down = (ImageView) findViewById(R.id.button_down);

		button_up = (ImageView) findViewById(R.id.button_up);
		button_down = (ImageView) findViewById(R.id.button_down);
		button_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves the list one row by reselecting relative to the first visible row; the
				// down button does the same in the other direction.
				listView.setSelection(listView.getFirstVisiblePosition() - 1);
			}
		});

		button_down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.setSelection(listView.getFirstVisiblePosition() + 1);
			}
		});

		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		footer();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tapped row is copied into whichever field textlock marks as active.
				switch (textlock) {
				case 0:
					price_edit.setText((String) (listAdapter.getItem(position)));
					break;
				case 1:
					quantily_edit
							.setText((String) (listAdapter2.getItem(position)));
					break;

				}
			}

		});

		price_edit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						// hasFocus is not checked, so any focus change on this field makes the
						// price list current; the adapter is only reset when the lock actually
						// changes.
						if (textlock != 0) {
							textlock = 0;
							listView.setAdapter(listAdapter);
						}
					}
				});
		price_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_NULL
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_NEXT
						|| (event != null
								&& event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					// Toggles the soft keyboard and consumes the action, so Done, Next or Enter
					// does not move on by default.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
							0);
					handled = true;
				}
				return handled;
			}
		});
		quantily_edit
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (textlock != 1) {
							textlock = 1;
							listView.setAdapter(listAdapter2);
						}
					}
				});
		quantily_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Unlike the price field, this accepts Search, Done or Enter, but not IME_NULL or
				// Next.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null
								&& event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
							0);
					handled = true;
				}
				return handled;
			}
		});

		Button modify = (Button) findViewById(R.id.modify);
		modify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The validation date is the first eight characters of _data[1]; a shorter string
				// would throw here.
				String date = _data[1].substring(0, 8);
				Log.v("datetttt", date);
				// The request is sent only when both Blank checks return false for the current
				// field text.
				if (!MessageManager.sharedManager(OrderModifyActivity.this)
						.Blank_price(price_edit.getText().toString())
						&& !MessageManager.sharedManager(
								OrderModifyActivity.this).Blank_qty(
								quantily_edit.getText().toString()))

					WebserviceManager
							.sharedManager()
							.ws_trade_validateModifyOrder(_data[2],
									date,
									price_edit.getText() + "",
									quantily_edit.getText().toString(), 0);
			}
		});

		Button back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OrderModifyActivity.this.finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity for web service replies each time it comes to the front.
		WebserviceManager.sharedManager().setCallback(this, this);
	}

	// id 0: formatted total of price * qty, id 1: price without separators
	// and leading symbol, otherwise: qty without separators
	private String gettotal(String price_1, String qty_1, int id) {
		// Commas are removed from both strings and the price loses its first character. The
		// product is cut to an int and grouped in thousands. For example, "$1,234.5" and "2,000"
		// become 1234.5 and 2000, giving 2469000 and then "2,469,000".
		int total = 3;
		String t = "";

		while (price_1.indexOf(",") != -1) {
			price_1 = price_1.substring(0, price_1.indexOf(","))
					+ price_1.substring(price_1.indexOf(",") + 1,
							price_1.length());
		}
		while (qty_1.indexOf(",") != -1) {
			qty_1 = qty_1.substring(0, qty_1.indexOf(","))
					+ qty_1.substring(qty_1.indexOf(",") + 1, qty_1.length());
		}
		price_1 = price_1.substring(1);

		t = "" + (int) (Float.parseFloat(price_1) * Float.parseFloat(qty_1));

		while (t.length() > total) {
			t = t.substring(0, t.length() - total)
					+ ","
					+ t.substring(t.length() - total, t.length());
			// Each inserted comma plus three digits moves the next group boundary four characters
			// from the end: "2469000" becomes "2469,000" (limit 7), then "2,469,000" (limit 11).
			total += 4;
		}

		if (id == 0) {
			t = "(" + _data[16] + ")$" + t;
		} else if (id == 1) {
			t = price_1;
		} else {
			t = qty_1;

		}

		return t;
	}

	/**
	 * Works like gettotal mode 0 but reads the current edit fields; non-numeric text makes
	 * parseFloat throw.
	 */
	public String gettotal2() {
		int total = 3;
		String t = "";

		t = ""
				+ (int) (Float.parseFloat("" + price_edit.getText())
						* Float.parseFloat("" + quantily_edit.getText()));

		while (t.length() > total) {
			t = t.substring(0, t.length() - total)
					+ ","
					+ t.substring(t.length() - total, t.length());
			total += 4;

		}

		t = "(" + _data[16] + ")$" + t;
		return t;
	}

	/**
	 * Only groups digits in thousands, for example "1234567" to "1,234,567".
	 */
	public String addp(String t) {

		int total = 3;
		while (t.length() > total) {
			t = t.substring(0, t.length() - total)
					+ ","
					+ t.substring(t.length() - total, t.length());
			total += 4;

		}
		return t;

	}

	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject,
			int _caller_tag) {

		if (_tag_service == WebserviceConstant.TAG_WS_TRADE_VALIDATEMODIFYORDER) {
			Log.v("caller_tag", "caller_tag : " + _caller_tag);

			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			// Resets the fields the confirmation screen reads: _data[15] holds warning text,
			// _data[19] is set to "2", and slots 20 to 29 are set to "-1" until charges fill them.
			_data[15] = "";
			_data[19] = "2";
			for (int i = 0; i < 10; i++)
				_data[20 + i] = "-1";
			
			try {

				JSONArray arrayObjects2 = _responseObject
						.getJSONArray("order_warnings");
				// All warning descriptions are joined into one string, separated by blank lines.
				if (arrayObjects2.length() > 0) {
					_data[15] = arrayObjects2.getJSONObject(0).getString(
							"description");
					for (int i = 1; i < arrayObjects2.length(); i++)
						_data[15] += "\n\n"
								+ arrayObjects2.getJSONObject(i).getString(
										"description");
				}

				// The edited price and quantity replace the original ones, so the confirmation
				// screen sees the new values.
				_data[4] = price_edit.getText().toString();
				_data[6] = quantily_edit.getText().toString();

				JSONArray arrayObjects = _responseObject
						.getJSONArray("transaction_charges");
				Log.v("caller_ttttttt", "" + arrayObjects.length());
				// Each transaction charge is stored as "fee_id,value" in consecutive slots
				// starting at index 20.
				for (int i = 0; i < arrayObjects.length(); i++)
					_data[20 + i] = arrayObjects.getJSONObject(i).getString(
							"fee_id")
							+ ","
							+ arrayObjects.getJSONObject(i).getString("value");

				// The bundle that came with the launching intent is reused with the updated array
				// and passed on.
				bundle.putStringArray("data", _data);
				Intent intent = new Intent();
				intent.setClass(this, OrderConfirmationActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}

			catch (JSONException e) {
				// A malformed reply is only logged, and no confirmation screen opens.
				e.printStackTrace();
			}

		} else if (_tag_service == WebserviceConstant.TAG_WS_TRADE_GETSYMBOLS) {
			Log.v("caller_tag", "caller_tag : " + _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				// spread_code and lot_size are read from stock_static_data under the requested
				// stock code.
				_spread_code = _responseObject
						.getJSONObject("stock_static_data")
						.getJSONObject(stock[0]).getString("spread_code");
				lotlist[0] = _responseObject.getJSONObject("stock_static_data")
						.getJSONObject(stock[0]).getString("lot_size");
				for (int i = 1; i < lotlist.length; i++) {
					// Entry i is the lot size times (i+1): a lot of 500 gives 500, 1000, up to
					// 10000; a non-integer lot_size throws NumberFormatException, which this catch
					// does not handle.
					lotlist[i] = Integer.parseInt(lotlist[0]) * (i + 1) + "";
				}
				// The price steps come from getPriceList, using the original price without its
				// symbol, _data[11] and the spread code.
				listAdapter = new OrderEntryAdapter(this, WebserviceManager
						.sharedManager().getPriceList(
								gettotal(_data[4], _data[6], 1),
								_data[11],
								_spread_code));
				if (_data[5].equals("AMO"))
					listView.setAdapter(listAdapter2);
				else
					listView.setAdapter(listAdapter);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Failed requests are ignored, and the screen stays as it was.
	 */
	@Override
	public void actionFailed(int _tag_service, String error_code,
			int _caller_tag, JSONObject _responseObject) {

	}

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

	private void footer() {
		// Draws the shared footer with index 2, then shows the order-status tab as selected with
		// an orange label.
		footer(this, 2);
		ImageView orderstatus = (ImageView) findViewById(R.id.tabbtnorderstatus);
		TextView orderstatus_text = (TextView) findViewById(R.id.order_status);
		orderstatus_text.setTextColor(getResources().getColor(R.color.orange));
		orderstatus.setImageResource(R.drawable.tabbtnorderstatusselected);
	}

}
