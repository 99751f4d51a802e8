/*
 * Shows one order's details from the string array passed under "data" and lets the user cancel it.
 * The cancel button sends the order's reference, the date part of its timestamp and the stored
 * entry password through the shared WebserviceManager, which reports back to this activity. A
 * NO_ERROR reply shows a dialog whose button restarts the task at the order status screen. A
 * WRONG_PASSWORD failure shows a dialog that closes this screen, and other outcomes show nothing.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;
import hk.com.dalnenor.imobility.utils.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCancellationActivity extends ExtendedActivity implements WebserviceManagerInterface {

	private TextView stock_name, date_and_time, ref_code, status, price, average_filled_price, order_type, total, qty, out_standing;
	private EditText password;
	/**
	 * Order fields by position: 0 name, 1 timestamp, 2 reference, 3 status, 4 price, 5, 11 and 17
	 * order type, 6 quantity, 7 outstanding, 9 filled quantity, 14 bracketed currency, 29 average
	 * filled price.
	 */
	private String[] _data;
	private Bundle bundle;
	private View layoutPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.ui_order_cancellation);

		WebserviceManager.sharedManager().setCallback(this, this);

		bundle = getIntent().getExtras();

		_data = bundle.getStringArray("data");

		stock_name = (TextView) findViewById(R.id.stock_name);
		date_and_time = (TextView) findViewById(R.id.date_and_time);
		ref_code = (TextView) findViewById(R.id.ref_code);
		status = (TextView) findViewById(R.id.status);
		price = (TextView) findViewById(R.id.price);
		order_type = (TextView) findViewById(R.id.order_type);
		total = (TextView) findViewById(R.id.total);
		qty = (TextView) findViewById(R.id.qty);
		out_standing = (TextView) findViewById(R.id.out_standing);
		average_filled_price = (TextView) findViewById(R.id.average_filled_price);
		password = (EditText) findViewById(R.id.password);
		
		layoutPassword = (View) findViewById(R.id.layout_enter_password);
		
		layoutPassword.setVisibility(View.GONE);
		
		// The password row is GONE, so the user never sees or edits this stored entry password,
		// and the cancel request sends it as is.
		password.setText(WebserviceManager.sharedManager().getEntryPass());

		stock_name.setText(_data[0]);
		date_and_time.setText(gettime(_data[1]));
		ref_code.setText(_data[2]);
		status.setText(_data[3]);
		price.setText("(" + _data[14] + ")" + _data[4]);
		order_type.setText(WebserviceManager.sharedManager().getOrderTypeName(_data[5], _data[11], _data[17]));
		qty.setText(_data[6]);
		out_standing.setText(_data[7]);
		total.setText(gettotal(_data[4], _data[6], 0));
		long fillQty = 0;
		try{
			// A parse failure leaves fillQty at 0, which shows "NA" instead of the average price.
			fillQty = Long.parseLong(StringHelper.takepoint(_data[9]));
		}catch(Exception ex){
			
		}
		average_filled_price.setText((fillQty == 0  ? "NA" : "(" + _data[14] + ")" + _data[29]));

		footer();

		Button back_button = (Button) findViewById(R.id.back_button);

		back_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				finish();
			}
		});

		Button cancel = (Button) findViewById(R.id.cancel);

		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Hiding the button blocks repeat requests; nothing here shows it again, even
				// after an error reply.
				cancel.setVisibility(View.INVISIBLE);
				// The first 8 characters, the YYYYMMDD part that gettime also reads, go out as the
				// order date.
				String date = _data[1].substring(0, 8);
				WebserviceManager.sharedManager().ws_trade_cancelOrder(_data[2], date, password.getText().toString(), 0);

			}
		});
	}

	/**
	 * Expects YYYYMMDD...ThhmmSS+... and returns "YYYY/MM/DD  hh:mm:SS", with seconds taken just
	 * after the minutes. A missing "T" makes substring throw.
	 */
	private String gettime(String t) {
		String time = "";

		time = t.substring(0, 4) + "/" + t.substring(4, 6) + "/" + t.substring(6, 8) + "  " + t.substring(t.indexOf("T") + 1, t.indexOf("T") + 3) + ":" + t.substring(t.indexOf("T") + 3, t.indexOf("T") + 5) + ":" + t.substring(t.indexOf("T") + 5, t.indexOf("T") + 7);

		return time;
	}

	/**
	 * Strips every comma from price p and quantity q and drops p's first character, so "$1,250.5"
	 * becomes "1250.5". id 0 returns "(" + _data[14] + ")$" + the formatted total, id 1 the
	 * cleaned price, and any other id the cleaned quantity.
	 */
	private String gettotal(String p, String q, int id) {

		while (p.indexOf(",") != -1) {

			p = p.substring(0, p.indexOf(",")) + p.substring(p.indexOf(",") + 1, p.length());

		}
		while (q.indexOf(",") != -1) {

			q = q.substring(0, q.indexOf(",")) + q.substring(q.indexOf(",") + 1, q.length());

		}

		p = p.substring(1);

		// The float product is cast to int, dropping the fraction: 10.5 times 3 gives 31.5, shown
		// as 31.
		int total_num = (int) (Float.parseFloat(p) * Float.parseFloat(q));

		// Insert thousands separators
		String total_str = "" + total_num;
		int k = 3;

		while (k < total_str.length()) {

			total_str = total_str.substring(0, total_str.length() - k) + "," + total_str.substring(total_str.length() - k, total_str.length());

			// Each comma lengthens the string by one, so k grows by 4 to pass three digits and the
			// comma. "2501000" becomes "2501,000" at k 3, then "2,501,000" at k 7, and k 11
			// exceeds the length of 9.
			k = k + 3 + 1;
		}

		if (id == 0)
			p = "(" + _data[14] + ")" + "$" + total_str;
		else if (id != 1)
			p = q;

		return p;
	}

	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
		if (_tag_service == WebserviceConstant.TAG_WS_TRADE_CANCELORDER) {
			Log.v("caller_tag", "caller_tag : " + _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				JSONObject settings = _responseObject.getJSONObject("result");
				if (settings.getString("error_code").equals("NO_ERROR")) {
					new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.button_cancel_order).setMessage(R.string.order_cancelled).setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							Intent intent = new Intent();
							// NEW_TASK with CLEAR_TASK empties the task, so order status becomes
							// its root and this screen and those before it are removed.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.setClass(OrderCancellationActivity.this, OrderStatusActivity.class);
							startActivity(intent);
						}
					}).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.v("caller_tag", "sus cancel");
		}

	}

	@Override
	public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {
		JSONObject settings;
		try {
			settings = _responseObject.getJSONObject("result");
			// Only WRONG_PASSWORD gets a dialog; it cannot be dismissed without its button, which
			// finishes this screen.
			if (settings.getString("error_code").equals("WRONG_PASSWORD")) {
				new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.ws_error_WRONG_PASSWORD).setMessage(R.string.enter_valid_password).setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create().show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {

	}

	@Override
	public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag, JSONArray _responseArray) {

	}

	@Override
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {

	}

	@Override
	public void responseReceiveFailed(String error_code, int _caller_tag) {

	}

	private void footer() {
		// Passes 2 to the inherited footer setup, then marks the order status tab selected.
		footer(this, 2);

		ImageView orderstatus = (ImageView) findViewById(R.id.tabbtnorderstatus);
		TextView info = (TextView) findViewById(R.id.order_status);
		info.setTextColor(getResources().getColor(R.color.orange));

		orderstatus.setImageResource(R.drawable.tabbtnorderstatusselected);

	}

}
