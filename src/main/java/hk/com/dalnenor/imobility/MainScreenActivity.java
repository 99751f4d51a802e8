/*
 * Main menu screen that shows a live index quote panel and sends the user to each feature screen.
 * onCreate binds the panel's text views, restores their text and the delay-label state from a
 * saved bundle, then wires the buttons; most feature buttons first check permission flags on the
 * shared WebserviceManager and show a no-permission dialog instead when they are all false. Each
 * onResume registers this activity as the callback, requests indices when subscribed and checks
 * the session. The indices response arrives in actionSucceeded, which fills the panel and colours
 * it through setHsiTextColor. onSaveInstanceState writes the same keys that onCreate reads back.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;
import hk.com.dalnenor.imobility.utils.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainScreenActivity extends ExtendedActivity implements WebserviceManagerInterface
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);

		setContentView(R.layout.ui_activity_main_screen);
		
		hsi_value = (TextView)findViewById(R.id.hsivalue);
		change = (TextView)findViewById(R.id.change);
		pct_change = (TextView)findViewById(R.id.pct_change);

		turnover = (TextView)findViewById(R.id.turnover);
		
		last_updated_value = (TextView)findViewById(R.id.last_updated_value);
		timestamp_delay_15_min_label = (TextView)findViewById(R.id.timestamp_delay_15_min_label);
		
		// The bundle is non-null only when the activity is being recreated, and its keys are the
		// ones written by onSaveInstanceState. The delay label is hidden only when the saved flag
		// is false; otherwise it keeps the visibility set by the layout.
		if(savedInstanceState != null)
		{
			hsi_value.setText(savedInstanceState.getString(hsiValueName));
			change.setText(savedInstanceState.getString(changeName));
			pct_change.setText(savedInstanceState.getString(pctChangeName));
			turnover.setText(savedInstanceState.getString(turnoverName));
			last_updated_value.setText(savedInstanceState.getString(lastUpdatedValueName));
			
			if(!savedInstanceState.getBoolean(timestampDelay15MinLabelOnName))
			{
				timestamp_delay_15_min_label.setVisibility(View.GONE);
			}
			
			// Text colours are not saved, so they are recomputed from the restored change text;
			// for example "-120.5" starts with '-' and gives the "down" colour.
			setHsiTextColor(change.getText().toString());
			
		}

		Button logout_button = (Button) findViewById(R.id.button_logout);
		logout_button.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{

				// The "no" label sits on the positive button and only dismisses the dialog; logout
				// runs only from the negative button labelled "yes".
				new AlertDialog.Builder(MainScreenActivity.this)
				.setTitle(R.string.button_logout)
				.setMessage(R.string.are_you_sure)
				.setPositiveButton(android.R.string.no, null)
				.setNegativeButton(android.R.string.yes, new AlertDialog.OnClickListener()
				{
			        public void onClick(DialogInterface dialog, int which)
			        {
			        	WebserviceManager.sharedManager().logout(null);
			        }
			    })
				.create().show();
				
			}
		});

		ImageButton order_entry_button = (ImageButton) findViewById(R.id.mm_orderentry);
		order_entry_button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{

				// Order entry needs at least one of the two trading flags; when both are false the
				// dialog is shown and nothing is started.
				if(WebserviceManager.sharedManager().trading_hk() == false && 
						WebserviceManager.sharedManager().trading_sh() == false
						)
				{
					new AlertDialog.Builder(MainScreenActivity.this)
					.setMessage(R.string.no_permission)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
					return;
				}


				// OrderEntryActivity receives a one-element string array holding "-1" under the
				// key "entry".
				Bundle b = new Bundle();
				String array[] = {"-1"};
				b.putStringArray("entry",array);

				Intent intent = new Intent();
				intent.putExtras(b);
				intent.setClass(MainScreenActivity.this, OrderEntryActivity.class);
				startActivity(intent);
			}
		});
		ImageButton watch_list_button = (ImageButton) findViewById(R.id.mm_watchlist1);
		watch_list_button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// The watch list needs at least one of the two quote flags.
				if(WebserviceManager.sharedManager().quote_hk() == false &&
						WebserviceManager.sharedManager().quote_sh() == false
						)
				{
					new AlertDialog.Builder(MainScreenActivity.this)
					.setMessage(R.string.no_permission)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
					return;
				}
				
				Intent intent = new Intent();

				// API level 22 and below open WatchListActivity; API 23 and above open the V7
				// variant.
				if (Build.VERSION.SDK_INT <=22) {
					intent.setClass(MainScreenActivity.this, WatchListActivity.class);
				} else {
					intent.setClass(MainScreenActivity.this, WatchListActivityV7.class);
				}

				startActivity(intent);
			}
		});
		ImageButton market_info_button = (ImageButton) findViewById(R.id.mm_marketinfo1);
		market_info_button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				
				// Market info has no permission check.
				Intent intent = new Intent();
				intent.setClass(MainScreenActivity.this, MarketInfoActivity.class);
				startActivity(intent);
			}
		});
		ImageButton stock_quote_button = (ImageButton) findViewById(R.id.mm_stockquote1);
		stock_quote_button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// This checks the quote flags, the same check as the watch list, not the trading
				// flags used by order entry.
				if(WebserviceManager.sharedManager().quote_hk() == false && 
						WebserviceManager.sharedManager().quote_sh() == false
						)
				{
					new AlertDialog.Builder(MainScreenActivity.this)
					.setMessage(R.string.no_permission)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
					return;
				}
				
				Intent intent = new Intent();

				if (Build.VERSION.SDK_INT <=22) {
					intent.setClass(MainScreenActivity.this, StockQuoteActivity.class);
				} else {
					intent.setClass(MainScreenActivity.this, StockQuoteActivityV7.class);
				}

				startActivity(intent);
			}
		});
		ImageButton order_status_button = (ImageButton) findViewById(R.id.mm_orderstatus1);
		order_status_button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// Order status is gated by a single flag rather than a pair.
				if(WebserviceManager.sharedManager().orderstatus() == false)
				{
					new AlertDialog.Builder(MainScreenActivity.this)
					.setMessage(R.string.no_permission)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
					return;
				}
				
				Intent intent = new Intent();
				intent.setClass(MainScreenActivity.this, OrderStatusActivity.class);
				startActivity(intent);
			}
		});
		ImageButton portfolio_button = (ImageButton) findViewById(R.id.mm_portfolio1);
		portfolio_button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				if(WebserviceManager.sharedManager().porfolio() == false)
				{
					new AlertDialog.Builder(MainScreenActivity.this)
					.setMessage(R.string.no_permission)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
					return;
				}
				
				
				Intent intent = new Intent();
				intent.setClass(MainScreenActivity.this, ClientPortfolioActivity.class);
				startActivity(intent);
			}
		});
		ImageButton account_balance_button = (ImageButton) findViewById(R.id.mm_accountbalance1);
		account_balance_button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				if(WebserviceManager.sharedManager().accountbalance() == false)
				{
					new AlertDialog.Builder(MainScreenActivity.this)
					.setMessage(R.string.no_permission)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
					return;
				}
				
				
				
				Intent intent = new Intent();
				intent.setClass(MainScreenActivity.this, AccountBalanceActivity.class);
				startActivity(intent);
			}
		});
		ImageButton promotion_button = (ImageButton) findViewById(R.id.mm_promotion);
		promotion_button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// The company website string resource is opened with ACTION_VIEW; startActivity
				// throws ActivityNotFoundException if no installed app can handle the URI.
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.comp_website)));
                startActivity(intent);
			}
		});
		
		ImageButton setting_button = (ImageButton) findViewById(R.id.setting_icon);

		setting_button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(MainScreenActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		Log.v("MainLoginActivity", "MainLoginActivity onResume");
		
		// The callback is registered on every resume so that the responses to the two requests
		// below come back to this screen; it must be set before they are sent.
		WebserviceManager.sharedManager().setCallback(this, this);
		
		if(WebserviceManager.sharedManager().subscribe_hsi())
		{
			WebserviceManager.sharedManager().ws_financial_getIndices(0);
		}
		
		// The session check runs on every resume, whether or not indices are subscribed.
		WebserviceManager.sharedManager().ws_check_valid_session();

	}
	
	
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; renaming one side alone makes the
	 * restored value null.
	 */
	public static final String hsiValueName = "hsiValue";
	public static final String changeName = "change";
	public static final String pctChangeName = "pct_change";
	public static final String turnoverName = "turnover";
	public static final String lastUpdatedValueName = "last_updated";
	public static final String timestampDelay15MinLabelOnName = "timestamp_delay_15_min_label_On";
	

	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject,
			int _caller_tag)
	{


		// Only the indices response is handled; responses for any other service tag are ignored.
		if(_tag_service == WebserviceConstant.TAG_WS_FINANCIAL_GETINDICES)
		{	
			Log.v("caller_tag", "caller_tag : "+_caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try
			{

				// The subscription flag is checked again when the response arrives; if it is now
				// false, the panel is reset to placeholders.
				if(WebserviceManager.sharedManager().subscribe_hsi())
				{
					// Only the first entry of "indices" is used; an empty array or missing key
					// throws JSONException, which leaves the panel's earlier values in place.
					JSONObject obj = _responseObject.getJSONArray("indices").getJSONObject(0);
					hsi_value.setText(obj.getString("value"));
					change.setText(obj.getString("change"));
					// The server value gets "%" appended; for example "1.25" is shown as "1.25%".
					pct_change.setText(obj.getString("pct_change") + "%");

					String sTurnover = obj.getString("turnover");
					
					// The raw turnover string is passed through StringHelper.forceDP with an
					// argument of 1 before display.
					turnover.setText(StringHelper.forceDP(sTurnover, 1));

					// hour, minute and seconds follow the 'T'
					last_updated_value.setText(" "+obj.getString("last_updated").substring(obj.getString("last_updated").indexOf("T")+1,obj.getString("last_updated").indexOf("T")+3)
						+ ":"
						+obj.getString("last_updated").substring(obj.getString("last_updated").indexOf("T")+3,obj.getString("last_updated").indexOf("T")+5)
    					+ ":"
    					+obj.getString("last_updated").substring(obj.getString("last_updated").indexOf("T")+5,obj.getString("last_updated").indexOf("T")+7)
						);
					// This line runs only if the timestamp parsed. For example, a last_updated
					// ending in T093015+0800 shows " 09:30:15". A value without 'T' makes
					// substring throw StringIndexOutOfBoundsException, which the JSONException
					// catch does not handle.
					timestamp_delay_15_min_label.setVisibility(View.VISIBLE);

					// The change string is read again to choose the panel colour, so the text and
					// its colour come from the same value.
					String ch = obj.getString("change");
					setHsiTextColor(ch);

				}
				else
				{
					// The placeholders are set in white and the delay label is hidden, so a later
					// save and restore also brings the label back hidden.
					hsi_value.setText("--");
					change.setText("--");
					pct_change.setText("--");
					turnover.setText("--");

					hsi_value.setTextColor(getResources().getColor(R.color.white));
					change.setTextColor(getResources().getColor(R.color.white));
					pct_change.setTextColor(getResources().getColor(R.color.white));
					turnover.setTextColor(getResources().getColor(R.color.white));



					last_updated_value.setText(" "+"--");
					timestamp_delay_15_min_label.setVisibility(View.GONE);


				}

			}
			catch (JSONException e)
			{
				// JSON errors are only printed. Fields set before the failing key keep their new
				// text, and the fields after it keep their old text.
				e.printStackTrace();
			}


		}
	}

	/**
	 * The colour scheme comes from the "REDGREEN" int in the app's package-named preferences; 0
	 * gives red for '+' and green for '-', and 1 gives the reverse. Any other first character
	 * gives white. Preference values other than 0 and 1 change no colours. For example, with
	 * redgreen 1, "+85" turns all four views red.
	 */
	private void setHsiTextColor(String ch) {
		SharedPreferences prefs = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), 0);
		// An unset preference defaults to scheme 0.
		int redgreen = prefs.getInt("REDGREEN", 0);

		// A null or empty value is replaced by a space, so substring(0,1) cannot throw and the
		// text falls through to white.
		if (ch == null || ch.length() < 1)
		{
			ch = " ";
		}
		//0: red + green -
		if (redgreen == 0) {

			if (ch.substring(0,1).equals("-")) {
				hsi_value.setTextColor(getResources().getColor(R.color.red));
				change.setTextColor(getResources().getColor(R.color.red));
				pct_change.setTextColor(getResources().getColor(R.color.red));
				turnover.setTextColor(getResources().getColor(R.color.red));
			} else if (ch.substring(0,1).equals("+")) {
				hsi_value.setTextColor(getResources().getColor(R.color.green));
				change.setTextColor(getResources().getColor(R.color.green));
				pct_change.setTextColor(getResources().getColor(R.color.green));
				turnover.setTextColor(getResources().getColor(R.color.green));
			} else {
				hsi_value.setTextColor(getResources().getColor(R.color.white));
				change.setTextColor(getResources().getColor(R.color.white));
				pct_change.setTextColor(getResources().getColor(R.color.white));
				turnover.setTextColor(getResources().getColor(R.color.white));

			}

		//1: green - red +
		} else if (redgreen == 1) {


			if (ch.substring(0,1).equals("-")) {
				hsi_value.setTextColor(getResources().getColor(R.color.green));
				change.setTextColor(getResources().getColor(R.color.green));
				pct_change.setTextColor(getResources().getColor(R.color.green));
				turnover.setTextColor(getResources().getColor(R.color.green));
			} else if (ch.substring(0,1).equals("+")) {
				hsi_value.setTextColor(getResources().getColor(R.color.red));
				change.setTextColor(getResources().getColor(R.color.red));
				pct_change.setTextColor(getResources().getColor(R.color.red));
				turnover.setTextColor(getResources().getColor(R.color.red));
			} else {
				hsi_value.setTextColor(getResources().getColor(R.color.white));
				change.setTextColor(getResources().getColor(R.color.white));
				pct_change.setTextColor(getResources().getColor(R.color.white));
				turnover.setTextColor(getResources().getColor(R.color.white));

			}

		}


	}
	
	/**
	 * Failures are only logged, so the panel keeps whatever values it last showed.
	 */
	@Override
	public void actionFailed(int _tag_service, String error_code,
			int _caller_tag, JSONObject _responseObject)
	{


		Log.v("caller_tag", "caller_tag failed : "+_caller_tag);


	}

	/**
	 * The JSON-array and raw-byte callbacks are required by the interface, but this screen handles
	 * none of them.
	 */
	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service,
			JSONArray _responseArray, int _caller_tag)
	{

	}

	@Override
	public void actionFailedForReceiveJSONArray(int _tag_service,
			String error_code, int _caller_tag, JSONArray _responseArray)
	{

	}


	@Override
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag)
	{

	}

	@Override
	public void responseReceiveFailed(String error_code, int _caller_tag)
	{

	}




	/**
	 * Back does not close the screen; it shows the same logout confirmation as the logout button,
	 * and "no" keeps the user here.
	 */
	@Override
	public void onBackPressed()
	{

		new AlertDialog.Builder(this)
		.setTitle(R.string.button_logout)
		.setMessage(R.string.are_you_sure)
		.setPositiveButton(android.R.string.no, null)
		.setNegativeButton(android.R.string.yes, new AlertDialog.OnClickListener()
		{
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	WebserviceManager.sharedManager().logout(null);
	        }
	    })
		.create().show();



	}
	


	/**
	 * Only the text and the label visibility are saved; colours are recomputed from the change
	 * text in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putString(hsiValueName, hsi_value.getText().toString());
		outState.putString(changeName, change.getText().toString());
		outState.putString(pctChangeName, pct_change.getText().toString());
		outState.putString(turnoverName, turnover.getText().toString());
		outState.putString(lastUpdatedValueName, last_updated_value.getText().toString());
		// The flag is true only for VISIBLE, so a label that is INVISIBLE or GONE is restored as
		// GONE.
		outState.putBoolean(timestampDelay15MinLabelOnName, timestamp_delay_15_min_label.getVisibility() == View.VISIBLE);
	}

	/**
	 * These views are bound in onCreate and updated later by the web service callbacks and by
	 * setHsiTextColor.
	 */
	private TextView hsi_value;
	private TextView change;
	private TextView pct_change;

	private TextView turnover;

	private TextView last_updated_value;
	private TextView timestamp_delay_15_min_label;

	@Override
	protected void onNewIntent(Intent intent)
	{

		super.onNewIntent(intent);


		// A "changeLanguage" extra rebuilds the activity with the current resources; recreate goes
		// through onSaveInstanceState, so the panel values carry over.
		if (intent.getBooleanExtra("changeLanguage", false)) {

			recreate();

		}

	}


}
