/*
 * Shows a swipeable set of detail pages for orders handed over in the intent extras, one page per
 * order, and lets the user go on to modify or cancel the order on the current page. In onCreate
 * the extras are copied into order_data, and each row fills one inflated page. From each row's
 * status, market and flag columns, onCreate also works out whether modify and cancel are allowed
 * and keeps the result in mc_button. The pager's scroll listener tracks the visible page and turns
 * the modify and cancel gates and their overlay images on or off. The click handlers forward that
 * page's row. The activity also registers as the web service callback and stores ref-id mapping
 * replies in the "RefIdMapping" preferences under "UserRecord" plus the reference number.
 */
package hk.com.dalnenor.imobility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnenor.mobile.gcmappserver.sharedlib.msg.RefIdMappingResponse;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;
import hk.com.dalnenor.imobility.utils.StringHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailActivity extends ExtendedActivity implements
		WebserviceManagerInterface {
	private Button button_modify_order, button_cancel_order;
	private ImageView button_modify_order_o, button_cancel_order_o;
	private Bundle bundle;
	private List<View> viewList;
	private ViewPager viewPager;
	private OrderStatusStockData orderStatusStockData;
	/**
	 * One inflated page per order, indexed like order_data, and also added to viewList for the
	 * adapter.
	 */
	private View[] view_list;
	private TextView num;
	/**
	 * Gates for the modify and cancel clicks, set by the scroll listener for the visible page;
	 * when a gate is false its overlay image is shown.
	 */
	private boolean m_button = true, c_button = true;
	/**
	 * position is the zero-based page asked for by the caller; position_now is the page last
	 * reported by the pager and stays -1 until the first scroll callback.
	 */
	private int order_length = 0, position = 0, position_now = -1;
	private String[][] order_data;
	/**
	 * Per order, index 0 allows cancel and index 1 allows modify.
	 */
	private boolean[][] mc_button;
	/**
	 * Initialised with the application context at construction, so it is ready before onCreate and
	 * shared with the callbacks.
	 */
	SharedPreferences _pref = CustomApplication
			.getAppContext()
			.getSharedPreferences("RefIdMapping", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = _pref.edit();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.ui_order_detail_viewpager);
		// Routes web service replies for this screen to the callback methods at the end of the
		// class.
		WebserviceManager.sharedManager().setCallback(this, this);

		bundle = getIntent().getExtras();
		order_length = bundle.getInt("order_length");
		position = bundle.getInt("order_pos");
		// Each row is then replaced by the array from the extras, so rows take whatever length the
		// sender used; columns up to 29 are read below.
		order_data = new String[order_length][31];
		mc_button = new boolean[order_length][2];
		for (int i = 0; i < order_length; i++) {
			order_data[i] = bundle.getStringArray("order_data" + i);
		}

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewList = new ArrayList<View>();

		// Copies the value stored under the bare reference number (column 2) to the "UserRecord"
		// key for the same reference, using 0 when it is absent.
		editor.putInt(
				"UserRecord" + order_data[position][2],
				_pref.getInt(order_data[position][2],
						0));
		editor.commit();

		LayoutInflater mInflater = getLayoutInflater();
		mInflater = LayoutInflater.from(this);
		view_list = new View[order_length];
		for (int i = 0; i < order_length; i++) {
			view_list[i] = mInflater.inflate(
					R.layout.ui_activity_order_detail, null);
			TextView stock_name = (TextView) view_list[i].findViewById(R.id.stock_name);
			TextView date_and_time = (TextView) view_list[i].findViewById(R.id.date_and_time);
			TextView ref_code = (TextView) view_list[i].findViewById(R.id.ref_code);
			TextView status = (TextView) view_list[i].findViewById(R.id.status);
			TextView price = (TextView) view_list[i].findViewById(R.id.price);
			TextView order_type = (TextView) view_list[i].findViewById(R.id.order_type);
			TextView total = (TextView) view_list[i].findViewById(R.id.label_order_entry_total);
			TextView qty = (TextView) view_list[i].findViewById(R.id.qty);
			TextView out_standing = (TextView) view_list[i].findViewById(R.id.out_standing);
			TextView average_filled_price = (TextView) view_list[i].findViewById(R.id.average_filled_price);
			
			stock_name.setText(order_data[i][0]);
			date_and_time.setText(gettime(order_data[i][1]));
			ref_code.setText(order_data[i][2]);
			status.setText(order_data[i][3]);
			price.setText("(" + order_data[i][16] + ")" + order_data[i][4]);			
			
			// Column 9 is the filled quantity; if it cannot be parsed, fillQty stays 0 and the
			// page treats the order as unfilled.
			long fillQty=0;
			try {
				fillQty	= Long.parseLong(StringHelper.takepoint(order_data[i][9]));			
			} catch (Exception e) {				
			}
			
			average_filled_price.setText(fillQty==0?"N/A":("(" + order_data[i][16] + ")" + order_data[i][29]));
			order_type.setText(WebserviceManager.sharedManager().getOrderTypeName(order_data[i][5], order_data[i][11], order_data[i][17]));

			qty.setText(order_data[i][6]);
			out_standing.setText(order_data[i][7]);

			String totalText;

			// With nothing filled, AMO orders show N/A. Other types fall back to limit price
			// (column 4) times quantity (column 6), while filled orders use average price (column
			// 29) times filled quantity.
			if (order_data[i][5]
					.equals("AMO")) {
				totalText = fillQty != 0 ? ("("
						+ order_data[i][16] + ")$" + gettotal(
						order_data[i][29], order_data[i][9]))
						: "N/A";
			} else {
				totalText = fillQty != 0 ? ("("
						+ order_data[i][16] + ")$" + gettotal(
						order_data[i][29], order_data[i][9]))
						: ("("
								+ order_data[i][16] + ")$" + gettotal(
								order_data[i][4], order_data[i][6]));
			}
			total.setText(totalText);
			// Column 12 holds the raw status text: any text containing CANCEL or REJECT is red,
			// everything else blue.
			if (order_data[i][12].indexOf("CANCEL") == -1
					&& order_data[i][12].indexOf("REJECT") == -1) {
				status.setTextColor(getResources().getColor(R.color.blue));
			} else {
				status.setTextColor(getResources().getColor(R.color.red));
			}
			// An order stays actionable only if its status has none of CANCEL, REJECT or
			// EXCEPTION, and either lacks FILLE or also contains UN. So "UNFILLED" passes and
			// "FILLED" does not.
			if (order_data[i][12].indexOf("CANCEL") == -1
					&& (order_data[i][12].indexOf("FILLE") == -1 || order_data[i][12]
							.indexOf("UN") != -1)
					&& order_data[i][12].indexOf("REJECT") == -1
					&& order_data[i][12].indexOf("EXCEPTION") == -1) {
				
                // Further check for limit of markets traded
                if ((WebserviceManager.sharedManager().trading_sh() && order_data[i][17].equals("MAMK")) ||
                    (WebserviceManager.sharedManager().trading_hk() && order_data[i][17].equals("SEHK")) ||
                    (WebserviceManager.sharedManager().trading_us() && order_data[i][17].equals("US")))
                {
					// A null flag counts as allowed; only a value containing "false" disables
					// cancel (column 18), and the same rule applies to modify with column 19.
					if (order_data[i][18] != null && order_data[i][18].indexOf("false") >= 0 ) {
	                    mc_button[i][0] = false;
	                } else {
	                	mc_button[i][0] = true;
	                }

					if (order_data[i][19] != null && order_data[i][19].indexOf("false") >= 0) {
	                    mc_button[i][1] = false;
	                } else {
	                	mc_button[i][1] = true;
	                }
                } else {
                	mc_button[i][0] = false;
                	mc_button[i][1] = false;
                }
			} else {
				mc_button[i][0] = false;
				mc_button[i][1] = false;
			}
			viewList.add(view_list[i]);
		}

		num = (TextView) findViewById(R.id.num);
		// position is zero-based, so page 0 of 5 shows "1 / 5".
		num.setText(position + 1 + " / " + order_length);

		viewPager.setAdapter(new OrderDetailAdapter(viewList));
		viewPager.setCurrentItem(position, true);
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int arg0) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
						// onPageScrolled fires many times during one swipe; the check makes the
						// work run once per change of the leftmost visible page.
						if (arg0 != position_now) {
							position_now = arg0;
							num.setText(position_now + 1 + " / " + order_length);
							editor.putInt("UserRecord"
									+ order_data[position_now][2],
									_pref.getInt(order_data[position_now][2], 0));
							editor.commit();
							// Modify needs its per-order flag and is always off for MAMK orders,
							// even when the flag allows it.
							if (mc_button[arg0][1]
									&& !order_data[arg0][17]
											.equals("MAMK")) {
								m_button = true;
								button_modify_order_o.setVisibility(View.GONE);
							} else {
								m_button = false;
								button_modify_order_o
										.setVisibility(View.VISIBLE);

							}
							if (!mc_button[arg0][0]) {
								c_button = false;
								button_cancel_order_o
										.setVisibility(View.VISIBLE);
							} else {
								c_button = true;
								button_cancel_order_o.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void onPageSelected(int arg0) {
					}
				});
		footer();
		// The overlays are looked up after the listener is attached; the listener only uses them
		// once the pager reports a scroll.
		button_modify_order_o = (ImageView) findViewById(R.id.button_modify_order_o);
		button_cancel_order_o = (ImageView) findViewById(R.id.button_cancel_order_o);
		button_modify_order = (Button) findViewById(R.id.button_modify_order);
		button_modify_order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_button) {
					Intent intent = new Intent();
					intent.setClass(OrderDetailActivity.this,
							OrderModifyActivity.class);
					// The extras bundle is reused, so the next screen gets every order row plus
					// the current one under "data". The row comes from position_now, which the
					// scroll listener sets.
					String[] send_data = order_data[position_now];
					bundle.putStringArray("data", send_data);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		button_cancel_order = (Button) findViewById(R.id.button_cancel_order);
		button_cancel_order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (c_button) {
					Intent intent = new Intent();
					intent.setClass(OrderDetailActivity.this,
							OrderCancellationActivity.class);
					String[] send_data = order_data[position_now];
					bundle.putStringArray("data", send_data);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		Button back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(OrderDetailActivity.this,
						OrderStatusActivity.class);
				startActivity(intent);
				finish();
			}
		});
		Log.v("id from user b4 = ", Integer.toString(_pref.getInt(
				"UserRecord"
						+ order_data[position][2],
				0)));
		Log.v("id from all b4 = ", Integer.toString(_pref.getInt(
				order_data[position][2],
				0)));
	}

	/**
	 * Multiplies price by quantity and formats the result with three decimals and comma grouping.
	 * Either input is passed through StringHelper.takepoint only if it contains a comma, and price
	 * always loses its first character. Example: "$12.5" and "1000" give 12500.000, formatted
	 * "12500.000" (length 9, over 7). That becomes "12,500.000", and the limit rises to 11, which
	 * stops the loop.
	 */
	private String gettotal(String price, String quantity) {
		if (price.indexOf(",") != -1)
			price = StringHelper.takepoint(price);
		if (quantity.indexOf(",") != -1)
			quantity = StringHelper.takepoint(quantity);

		String s = quantity;
		// drop the leading currency symbol
		price = price.substring(1);
		String total_str = String.format("%.03f", Double.parseDouble(price)
				* Double.parseDouble(s));
		// insert thousands separators left of the decimal part
		int total = 7;
		// Each pass inserts a comma before the last three integer digits not yet grouped; the
		// limit grows by 4 because each group adds three digits and one comma.
		while (total_str.length() > total) {
			total_str = total_str.substring(0, total_str.length() - total)
					+ ","
					+ total_str.substring(total_str.length() - total,
							total_str.length());
			total += 3;
			total += 1;
		}
		return total_str;
	}

	private String gettime(String t) {
		// Expects eight date digits first, then hour, minute and seconds as the six digits after
		// 'T'. Without a 'T', indexOf returns -1 and substring throws.
		String time = t.substring(0, 4) + "/" + t.substring(4, 6) + "/"
				+ t.substring(6, 8) + "  " +
				// end of date
				t.substring(t.indexOf("T") + 1, t.indexOf("T") + 3) + ":"
				+ t.substring(t.indexOf("T") + 3, t.indexOf("T") + 5) + ":"
				+ t.substring(t.indexOf("T") + 5, t.indexOf("T") + 7);
		return time;
	}

	private void footer() {
		// Calls the base-class footer setup with 2, then recolours the order-status tab label and
		// swaps its icon to the selected image.
		footer(this, 2);
		ImageView orderstatus = (ImageView) findViewById(R.id.tabbtnorderstatus);
		TextView text_orderstatus = (TextView) findViewById(R.id.order_status);
		text_orderstatus.setTextColor(getResources().getColor(R.color.orange));
		orderstatus.setImageResource(R.drawable.tabbtnorderstatusselected);
	}

	// Web service handling area //

	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject,
			int _caller_tag) {
		// Only the first entry of a ref-id mapping reply is used; its id is stored under
		// "UserRecord" plus its refNo, the same key onCreate and the scroll listener write.
		if (_tag_service == WebserviceConstant.TAG_WS_REF_ID_MAPPING) {
			try {
				Object obj = WebserviceManager.sharedManager()
						.parseGenericDalnenorJson(_responseObject);
				if (obj != null && obj instanceof RefIdMappingResponse) {
					RefIdMappingResponse resp = (RefIdMappingResponse) obj;
					Log.v("id from ref_id = ", Integer.toString(((RefIdMappingResponse.MsgData) (resp
							.getMsgDatas().get(0))).id));
					if (!resp.getMsgDatas().isEmpty()) {
						editor.putInt(
								"UserRecord"
										+ ((RefIdMappingResponse.MsgData) (resp
												.getMsgDatas().get(0))).refNo,
								((RefIdMappingResponse.MsgData) (resp
										.getMsgDatas().get(0))).id);
						editor.commit();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void actionFailed(int _tag_service, String error_code,
			int _caller_tag, JSONObject _responseObject) {
		if (_tag_service == WebserviceConstant.TAG_WS_REF_ID_MAPPING) {
			// A failed ref-id mapping lookup clears the shared manager's pNserverIsReady flag;
			// other failures are ignored here.
			WebserviceManager.sharedManager().pNserverIsReady = false;
		}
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
}
