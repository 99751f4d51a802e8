/*
 * Shows a buy or sell order for the user to confirm and sends it through the shared
 * WebserviceManager, which calls back into this activity. onCreate reads the order fields from the
 * "data" string array in the launch extras. It fills the fee rows, which sums total_fee, before
 * computing the total, and styles the screen green for a buy or red for a sell. Accepting sends a
 * new order when _data[19] is "1" and a modify request otherwise. A successful reply opens
 * OrderCompletedFragment over the screen with the same array. A failure restores the accept button
 * and, for a wrong password, shows a message.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirmationActivity extends ExtendedFragmentActivity implements
		WebserviceManagerInterface {
	/**
	 * Order fields by position from the launch extras. create_ct reads positions 20 to 29, and the
	 * modify path needs _data[1] to be at least 8 characters long.
	 */
	private String[] _data;
	/**
	 * Kept so the success handler can put the updated array back and hand it on to
	 * OrderCompletedFragment.
	 */
	private Bundle bundle;
	private TextView label_buy_order;
	private TextView label_enter_password;
	private TextView stock_name;
	private TextView stock_code;
	private TextView price;
	private TextView order_type;
	private TextView total;
	private TextView qty;
	private EditText password;
	private Button accept_button;
	private LinearLayout[] ct;
	private TextView[] ct_t;
	private TextView[] ct_n;

	/**
	 * Sum of the fee amounts found by create_ct. gettotal adds or subtracts it, so create_ct must
	 * run first.
	 */
	private Float total_fee = 0.0f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_order_confirmation);

		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Registers this activity as the manager's callback, which actionSucceeded and
		// actionFailed implement. onResume registers it again.
		WebserviceManager.sharedManager().setCallback(this,
				OrderConfirmationActivity.this);

		bundle = getIntent().getExtras();
		_data = bundle.getStringArray("data");
		label_buy_order = (TextView) findViewById(R.id.label_buy_order);
		label_enter_password = (TextView) findViewById(R.id.label_enter_password);
		stock_name = (TextView) findViewById(R.id.stock_name);
		stock_code = (TextView) findViewById(R.id.stock_code);
		price = (TextView) findViewById(R.id.price);
		order_type = (TextView) findViewById(R.id.order_type);
		total = (TextView) findViewById(R.id.total);
		qty = (TextView) findViewById(R.id.qty);
		password = (EditText) findViewById(R.id.password);
		accept_button = (Button) findViewById(R.id.button_accept);
		// Runs before gettotal, so total_fee already holds the fees.
		create_ct();

		stock_name.setText(_data[0]);
		stock_code.setText(_data[10]);

		/* 加上幣別 */
		price.setText("(" + _data[14] + ")$" + _data[4]);

		order_type.setText(WebserviceManager.sharedManager().getOrderTypeName(
				_data[5], _data[11], _data[17]));

		qty.setText(setqty(_data[6]));

		Log.v("data 8 :", _data[13]);
		// Any "B" in _data[13] makes this a buy: buy title, fees added, and green field and label.
		// Anything else is a sell, with fees subtracted and red styling.
		if (_data[13].indexOf("B") != -1) {

			label_buy_order.setText(getString(R.string.label_buy_order));
			// 1.(l_e[2] * quantity)+factor_price

			total.setText(gettotal(_data[4], _data[6], 0));

			password.setBackgroundResource(R.drawable.default_edit_text_background_g);
			label_enter_password.setText(getString(R.string.buy));
			label_enter_password.setTextColor(getResources().getColor(
					R.color.buy_green));

		} else {

			label_buy_order.setText(getString(R.string.title_sell_order));
			// 1.(l_e[2] * quantity)-factor_price

			total.setText(gettotal(_data[4], _data[6], 1));
			password.setBackgroundResource(R.drawable.default_edit_text_background_r);
			label_enter_password.setText(getString(R.string.sell));
			label_enter_password.setTextColor(getResources().getColor(
					R.color.sell_red));
		}

		footer();

		// A non-empty _data[15] is shown once as a plain message whose OK button only closes it.
		if (!_data[15].equals("")) {
			new AlertDialog.Builder(this)
					.setMessage(_data[15])
					.setPositiveButton(android.R.string.ok, null).create()
					.show();
		}

		// The password field is hidden and the accept button shown, so the entry pass held by the
		// manager is what gets sent. The field still receives that value below for the
		// editor-action path.
		password.setVisibility(View.GONE);
		accept_button.setVisibility(View.VISIBLE);

		password.setText(WebserviceManager.sharedManager().getEntryPass());
		password.setFocusable(true);
		// Submits from the keyboard on the IME search or done action, or on an Enter key-down. For
		// IME actions event can be null, hence the null check before reading it.
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int id, KeyEvent event) {
				if (id == EditorInfo.IME_ACTION_SEARCH
						|| id == EditorInfo.IME_ACTION_DONE
						|| event != null && event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					// A value of "1" in _data[19] submits a new order. Any other value modifies
					// the order identified by _data[2] and the first eight characters of _data[1].
					// Both calls pass caller tag 0.
					if (_data[19].equals("1"))
						WebserviceManager
								.sharedManager()
								.ws_trade_submitOrder(
										_data[10],
										_data[4],
										_data[6],
										_data[5],
										_data[13],
										_data[11],
										password.getText().toString(), _data[14],
										_data[17], 0);
					else
						WebserviceManager
								.sharedManager()
								.ws_trade_submitModifyOrder(
										_data[2],
										_data[1].substring(0,8),
										password.getText().toString(),
										_data[4],
										_data[6],
										0);

					// Hides the soft keyboard once the request is sent. Returning true marks the
					// action as handled.
					imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,
							0);
					return true;
				}
				return false;
			}
		});

		accept_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Hidden at once so a second tap cannot send the same request again. It is shown
				// again when the request fails.
				accept_button.setVisibility(View.INVISIBLE);

				// Same choice as the editor path, but the password comes straight from
				// getEntryPass rather than from the hidden field.
				if (_data[19].equals("1"))
				{
					WebserviceManager
							.sharedManager()
							.ws_trade_submitOrder(
									_data[10],
									_data[4],
									_data[6],
									_data[5],
									_data[13],
									_data[11],
									WebserviceManager.sharedManager()
											.getEntryPass(), _data[14], _data[17], 0);
				}
				else
					WebserviceManager
							.sharedManager()
							.ws_trade_submitModifyOrder(
									_data[2],
									_data[1].substring(0,8),
									WebserviceManager.sharedManager()
											.getEntryPass(),
									_data[4],
									_data[6],
									0);
			}
		});

		Button back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Back and cancel both just close this screen without sending anything.
				finish();
			}
		});

		Button cancel_button = (Button) findViewById(R.id.cancel);

		cancel_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

	}

	/**
	 * Removes every comma from price and quantity. It then computes price times quantity plus
	 * total_fee (orderSide 0) or minus total_fee (otherwise) to three decimals, and groups the
	 * integer part by thousands. Trace: price "2.5", quantity "10,000", total_fee 12.25 and side 1
	 * give 25000 − 12.25 = "24987.750". That is 9 characters, more than 7, so one comma goes 7
	 * from the end, giving "24,987.750" and a result of "(currency)$24,987.750".
	 */
	private String gettotal(String price, String quantity, int orderSide) {
		while (price.indexOf(",") != -1) {
			price = price.substring(0, price.indexOf(","))
					+ price.substring(price.indexOf(",") + 1, price.length());
		}
		while (quantity.indexOf(",") != -1) {
			quantity = quantity.substring(0, quantity.indexOf(","))
					+ quantity.substring(quantity.indexOf(",") + 1,
							quantity.length());
		}

		Log.v("float", "" + price);
		Log.v("float", "" + quantity);
		Log.v("float", "" + total_fee);
		String total_str = "";
		if (orderSide == 0) {
			total_str = String.format(
					"%.03f",
					Double.parseDouble(price) * Double.parseDouble(quantity)
							+ total_fee);
		} else {
			total_str = String.format(
					"%.03f",
					Double.parseDouble(price) * Double.parseDouble(quantity)
							- total_fee);
		}
		// The value 7 spans three digits, the point and three decimals. After each comma the mark
		// moves 4, past three digits and that comma.
		int total = 7;
		Log.v("float", total_str);

		while (total_str.length() > total) {
			total_str = total_str.substring(0, total_str.length() - total)
					+ ","
					+ total_str.substring(total_str.length() - total,
							total_str.length());
			total += 3;
			total++;
		}

		return "(" + _data[14] + ")$" + total_str;
	}

	/**
	 * Drops every comma so Float.parseFloat can read a fee amount; for example, "1,234.50" becomes
	 * "1234.50".
	 */
	private String nopoint(String text) {
		while(text.indexOf(",") != -1)
		{
			text = text.substring(0, text.indexOf(","))
					+ text.substring(text.indexOf(",") + 1,text.length());
		}
		return text;
	}

	/**
	 * Groups a digit string by thousands, counting 3 from the end and then 4 more per comma, so
	 * "25000" becomes "25,000". Strings of 3 characters or fewer come back unchanged.
	 */
	public String setqty(String value) {
		String total_str = value;
		int total = 3;
		while (total_str.length() > total) {
			total_str = total_str.substring(0, total_str.length() - total)
					+ ","
					+ total_str.substring(total_str.length() - total,
							total_str.length());
			total += 3;
			total++;
		}
		return total_str;
	}

	/**
	 * Binds the ten fee rows, pairing slot i of ct, ct_t and ct_n with _data[20 + i]. Entries
	 * containing "-" are skipped. Others must hold a comma and a "$". The part before the first
	 * comma becomes a fee name, and the part from "$" on is shown after the currency prefix. The
	 * part after "$", with commas removed, is added to total_fee. An amount that does not parse as
	 * a float throws NumberFormatException out of onCreate.
	 */
	private void create_ct() {
		ct = new LinearLayout[10];
		ct_t = new TextView[10];
		ct_n = new TextView[10];
		ct[0] = (LinearLayout) findViewById(R.id.ct001);
		ct[1] = (LinearLayout) findViewById(R.id.ct002);
		ct[2] = (LinearLayout) findViewById(R.id.ct003);
		ct[3] = (LinearLayout) findViewById(R.id.ct004);
		ct[4] = (LinearLayout) findViewById(R.id.ct005);
		ct[5] = (LinearLayout) findViewById(R.id.ct006);
		ct[6] = (LinearLayout) findViewById(R.id.ct007);
		ct[7] = (LinearLayout) findViewById(R.id.ct008);
		ct[8] = (LinearLayout) findViewById(R.id.ct009);
		ct[9] = (LinearLayout) findViewById(R.id.ct0010);

		ct_t[0] = (TextView) findViewById(R.id.ct1);
		ct_t[1] = (TextView) findViewById(R.id.ct2);
		ct_t[2] = (TextView) findViewById(R.id.ct3);
		ct_t[3] = (TextView) findViewById(R.id.ct4);
		ct_t[4] = (TextView) findViewById(R.id.ct5);
		ct_t[5] = (TextView) findViewById(R.id.ct6);
		ct_t[6] = (TextView) findViewById(R.id.ct7);
		ct_t[7] = (TextView) findViewById(R.id.ct8);
		ct_t[8] = (TextView) findViewById(R.id.ct9);
		ct_t[9] = (TextView) findViewById(R.id.ct10);

		ct_n[0] = (TextView) findViewById(R.id.ct01);
		ct_n[1] = (TextView) findViewById(R.id.ct02);
		ct_n[2] = (TextView) findViewById(R.id.ct03);
		ct_n[3] = (TextView) findViewById(R.id.ct04);
		ct_n[4] = (TextView) findViewById(R.id.ct05);
		ct_n[5] = (TextView) findViewById(R.id.ct06);
		ct_n[6] = (TextView) findViewById(R.id.ct07);
		ct_n[7] = (TextView) findViewById(R.id.ct08);
		ct_n[8] = (TextView) findViewById(R.id.ct09);
		ct_n[9] = (TextView) findViewById(R.id.ct010);

		for (int i = 0; i < 10; i++) {
			if (_data[i + 20].indexOf("-") == -1) {
				ct_n[i].setText(WebserviceManager.sharedManager()
						.getTransactionFeeName(
								_data[i + 20].substring(0, _data[i + 20].indexOf(","))));
				ct_t[i].setText("("+_data[14]+")"+_data[i + 20].substring(_data[i + 20].indexOf("$"),
						_data[i + 20].length()));
				ct[i].setVisibility(View.VISIBLE);
				total_fee += Float.parseFloat(nopoint(_data[i + 20].substring(_data[i + 20].indexOf("$")+1, _data[i + 20].length())));
				Log.v("t_fee", "ok" + total_fee);
			}
		}

	}

	/**
	 * Takes back the manager's callback each time this screen returns to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		WebserviceManager.sharedManager().setCallback(this,
				OrderConfirmationActivity.this);
	}

	/**
	 * Reacts only to the submit-order and modify-order services and ignores replies for other
	 * tags. Each success opens OrderCompletedFragment as a dialog tagged "dialog" that the back
	 * key cannot cancel, so the user leaves only through the dialog's own button.
	 */
	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject,
			int _caller_tag) {

		if (_tag_service == WebserviceConstant.TAG_WS_TRADE_SUBMITMODIFYORDER)
		{
			Log.v("caller_tag", "caller_tag : " + _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);

			// The fragment's arguments come from the launch extras, which carry "data" as the
			// string array the fragment reads.
			bundle.putStringArray("data", _data);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			getSupportFragmentManager().findFragmentByTag("dialog");
			DialogFragment newFragment = new OrderCompletedFragment();
			newFragment.setArguments(getIntent().getExtras());
			newFragment.setCancelable(false);
			newFragment.show(ft, "dialog");
		}
		else if (_tag_service == WebserviceConstant.TAG_WS_TRADE_SUBMITORDER)
		{
			Log.v("caller_tag", "caller_tag : " + _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);

			// Copies the server's order_reference_no into _data[2] so the completed dialog shows
			// it. If the reply lacks it, the stack trace is printed and the old _data[2] stays.
			try {
				_data[2] = _responseObject.getJSONObject("order").getString(
						"order_reference_no");
				Log.v("ref", "refno : " + _data[2]);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The updated array goes back into the kept bundle, which reaches the fragment as the
			// new intent's extras.
			bundle.putStringArray("data", _data);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			getSupportFragmentManager().findFragmentByTag("dialog");
			DialogFragment newFragment = new OrderCompletedFragment();
			newFragment.setArguments(intent.getExtras());
			newFragment.setCancelable(false);
			newFragment.show(ft, "dialog");
		}
	}

	@Override
	public void actionFailed(int _tag_service, String _result,
			int _caller_tag, JSONObject _responseObject) {
		// The accept button comes back, so the user can retry. The WRONG_PASSWORD error code gets a
		// message, and closing that message finishes this screen.
		accept_button.setVisibility(View.VISIBLE);
		// Only an error_code of WRONG_PASSWORD under "result" gets a dialog. Other codes just
		// leave the accept button restored, and a reply without those keys prints a stack trace.
		try {
			if (_responseObject.getJSONObject("result").getString("error_code")
					.equals("WRONG_PASSWORD")) {
				new AlertDialog.Builder(this)
						.setCancelable(false)
						.setTitle(R.string.ws_error_WRONG_PASSWORD)
						.setMessage(R.string.enter_valid_password)
						.setNegativeButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								}).create().show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This screen does not use array or raw-byte replies, so these callbacks do nothing.
	 */
	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service,
			JSONArray _responseArray, int _caller_tag) {

	}

	@Override
	public void actionFailedForReceiveJSONArray(int _tag_service,
			String _result, int _caller_tag, JSONArray _responseArray) {

	}

	@Override
	public void responseReceiveSucceeded(byte[] _responseData, int _caller_tag) {

	}

	@Override
	public void responseReceiveFailed(String _error, int _caller_tag) {

	}

	/**
	 * Sets up the shared footer through the inherited footer method, then marks the order status
	 * tab as current with an orange label and its selected icon.
	 */
	private void footer() {
		footer(OrderConfirmationActivity.this, 2);

		ImageView orderstatus = (ImageView) findViewById(R.id.tabbtnorderstatus);
		TextView txtorderstatus = (TextView) findViewById(R.id.order_status);

		txtorderstatus.setTextColor(getResources().getColor(R.color.orange));
		orderstatus.setImageResource(R.drawable.tabbtnorderstatusselected);
	}

}
