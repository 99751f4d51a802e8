package hk.com.dalnenor.imobility;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalnenor.mobile.gcmappserver.sharedlib.msg.RefIdMappingResponse;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.manager.AccountManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatusActivity extends ExtendedTabActivity implements
		WebserviceManagerInterface {
	private TabHost tabHost;
	private int sp_pos = 0;
	private int spin_pos = 0;

	private String tab_pos = "0";
	private TextView last_updated;
	private int fromGCM;
	private RefIdMappingResponse refIdMappingResponse;
	private int numberOfUnreadNoti = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		if (intent.hasExtra("category"))
			WebserviceManager.sharedManager().pNserverIsReady = true;

		WebserviceManager.sharedManager().setCallback(this, this);
		WebserviceManager.sharedManager().ws_trade_getOrderBook(0);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

		if (AccountManager.sharedManager().getAccountID() == "does_not_login") {
			Intent i = new Intent();
			i.putExtra("fromGCM", R.integer.fromOrderStatus);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.setClass(this, MainLoginActivity.class);
			startActivity(i);
			
		}else{

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			fromGCM = extras.getInt("fromGCM");

		setContentView(R.layout.ui_activity_order_status);
		last_updated = (TextView) findViewById(R.id.last_updated);

		tabHost = getTabHost();

		// tabhost listener
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				tab_pos = tabId;
			}
		});

		footer();

		ImageButton refresh = (ImageButton) findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebserviceManager.sharedManager().ws_trade_getOrderBook(0);
			}
		});

		ImageButton home_button = (ImageButton) findViewById(R.id.home);
		home_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(OrderStatusActivity.this,
						MainScreenActivity.class);
				startActivity(intent);
			}
		});

		}

	}

	public View settabtitle(String input) {
		View v = getLayoutInflater().inflate(R.layout.tab_title, null);
		TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(input);
		TextView msg = (TextView) v.findViewById(R.id.unreadNoti);
		msg.setVisibility(View.INVISIBLE);

		// show the unread count on the completed tab, text size shrinking
		// with the number of digits
		if (getString(R.string.completed).equals(input)
				&& numberOfUnreadNoti != 0) {

			Log.v("size of the msg: ", Float.toString(msg.getTextSize()));
			msg.setVisibility(View.VISIBLE);
			msg.setText(Integer.toString(numberOfUnreadNoti));
			msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, resizeTheTextOfNoti());
			Log.v("size of adjusted msg : ", Float.toString(msg.getTextSize()));
		}
		return v;
	}

	public void lastupdate(String time) {

		last_updated.setText(getString(R.string.last_updated)
				+ " "
				+ time.substring(time.indexOf("T") + 1,
						time.indexOf("T") + 3)
				+ ":"
				+ time.substring(time.indexOf("T") + 3, time.indexOf("T") + 5)
				+ ":"
				+ time.substring(time.indexOf("T") + 5, time.indexOf("T") + 7));

	}

	@Override
	protected void onResume() {
		super.onResume();

		NotificationManager manager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}

	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject,
			int _caller_tag) {

		if (_tag_service == WebserviceConstant.TAG_WS_TRADE_GETORDERBOOK) {

			try {

				String time = _responseObject.getString("last_updated");
				Log.v("time", time);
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

				Intent intent = new Intent().setClass(this,
						TabStatusAll.class);
				TabHost.TabSpec spec = tabHost
						.newTabSpec("1")
						.setIndicator(settabtitle(getString(R.string.all)))
						.setContent(intent);

				tabHost.addTab(spec);
				intent = new Intent().setClass(this, TabStatusPending.class);

				spec = tabHost
						.newTabSpec("2")
						.setIndicator(
								settabtitle(getString(R.string.pending)))
						.setContent(intent);
				tabHost.addTab(spec);

				intent = new Intent().setClass(this, TabStatusCompleted.class);
				spec = tabHost
						.newTabSpec("3")
						.setIndicator(
								settabtitle(getString(R.string.completed)))
						.setContent(intent);

				tabHost.addTab(spec);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// handle refid mapping
		if (_tag_service == WebserviceConstant.TAG_WS_GET_ALL_TRADE) {
			try {
				Object obj = WebserviceManager.sharedManager()
						.parseGenericDalnenorJson(_responseObject);
				Date myDate = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				String today = dateFormat.format(myDate);

				if (obj != null && obj instanceof RefIdMappingResponse) {
					RefIdMappingResponse refIdMappingResponse = (RefIdMappingResponse) obj;
					if (!refIdMappingResponse.getMsgDatas().isEmpty()) {
						SharedPreferences _pref = CustomApplication
								.getAppContext().getSharedPreferences(
										"RefIdMapping", MODE_PRIVATE);
						for (int x = 0; x < refIdMappingResponse.getMsgDatas()
								.size(); x++) {
							SharedPreferences.Editor editor = _pref.edit();

							editor.putInt(refIdMappingResponse.getMsgDatas()
									.get(x).refNo, refIdMappingResponse
									.getMsgDatas().get(x).id);

									editor.putString("UpdateDate",today);


							editor.commit();

							Log.v("id from all trade = ",
									Integer.toString(refIdMappingResponse
											.getMsgDatas().get(x).id));

							// count the orders whose stored id is newer than
							// the one the user has seen
							if (_pref.getInt(
									"UserRecord"
											+ refIdMappingResponse.getMsgDatas()
													.get(x).refNo, 0) < _pref
									.getInt(refIdMappingResponse.getMsgDatas()
											.get(x).refNo, 0)) {
								numberOfUnreadNoti++;
							}

						}

					}
				}

				WebserviceManager.sharedManager().ws_trade_getOrderBook(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void actionFailed(int _tag_service, String error_code,
			int _caller_tag, JSONObject _responseObject) {
		if (_tag_service == WebserviceConstant.TAG_WS_GET_ALL_TRADE) {
			WebserviceManager.sharedManager().pNserverIsReady = false;
			WebserviceManager.sharedManager().ws_trade_getOrderBook(0);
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

	private void footer() {
		footer(this, 2);
		ImageView orderstatus = (ImageView) findViewById(R.id.tabbtnorderstatus);
		TextView orderstatus_text = (TextView) findViewById(R.id.order_status);
		orderstatus_text.setTextColor(getResources().getColor(R.color.orange));
		orderstatus.setImageResource(R.drawable.tabbtnorderstatusselected);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(this, MainScreenActivity.class);
		startActivity(intent);
	}

	public int getspin() {
		return sp_pos;
	}

	public float resizeTheTextOfNoti() {
		float size = 21;
		int copyOfNumber = numberOfUnreadNoti;
		while (copyOfNumber / 10 > 0) {
			int firstDigit = copyOfNumber / 10;
			copyOfNumber = firstDigit;
			size = (float) (size * 0.8);
		}
		Log.v("adjusted size reutrn", Float.toString(size));

		return size;
	}

	public void setspin(int id) {
		sp_pos = id;
	}

}
