/*
 * Shows an account's balances as a consolidated total and per currency (HKD, USD, CNY, TWD),
 * filled in by two chained web-service replies. A refresh resets five holders to a
 * Double.MIN_VALUE marker and asks for the account portfolio. That reply stores each currency's
 * portfolio figure in its holder and then requests the balance, whether or not parsing succeeded.
 * The balance reply fills the cash, buying-power and portfolio texts and adds the stored figures
 * to the cash amounts. The refreshing flag allows one cycle at a time; the balance reply or
 * actionFailed clears it. Tapping a section header collapses or expands its rows, and a pull
 * gesture or the refresh button starts another cycle.
 */
package hk.com.dalnenor.imobility;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.AccountManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;
import hk.com.dalnenor.imobility.utils.ObjectHolder;
import hk.com.dalnenor.imobility.utils.StringHelper;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountBalanceActivity extends ExtendedActivity implements WebserviceManagerInterface,SwipeRefreshLayout.OnRefreshListener{
	
	/**
	 * Each holder pairs with one section below. Double.MIN_VALUE marks a holder not yet filled in
	 * the current cycle, and processPortfolioValue uses that mark to choose between storing a
	 * value and displaying one.
	 */
	private ObjectHolder<Double> pvCon;
	private ObjectHolder<Double> pvHKD;
	private ObjectHolder<Double> pvUSD;
	private ObjectHolder<Double> pvCNY;
	private ObjectHolder<Double> pvTWD;
	
	private TextView last_updated;
	private TextView available_value;
	private TextView portfolio_value2;
	private TextView purchasing_power_value;
	private TextView avail_margin_value;
	private TextView cash_value;
	private TextView purchasing_power_valuehkd;
	private TextView portfolio_value2hkd;
	private TextView purchasing_power_valueusd;
	private TextView portfolio_value2usd;
	private TextView available_valuehkd;
	private TextView available_valueusd;
	private TextView purchasing_power_valuecny;
	private TextView portfolio_value2cny;
	private TextView available_valuecny;
	private TextView purchasing_power_valuetwd;
	private TextView portfolio_value2twd;
	private TextView available_valuetwd;
	private TextView linear0_expand_mark;
	private TextView linearhkd_expand_mark;
	private TextView linearusd_expand_mark;
	private TextView linearcny_expand_mark;
	private TextView lineartwd_expand_mark;
	private LinearLayout linear4;
	private LinearLayout linear5;
	
	/**
	 * True means the section is collapsed and its mark shows "+". False, the starting state, means
	 * expanded with "-".
	 */
	private boolean b_linear0 = false;
	private boolean b_linear0hkd = false;
	private boolean b_linear0usd = false;
	private boolean b_linear0cny = false;
	private boolean b_linear0twd = false;
	
	/**
	 * Only ever set to true, and only from the balance reply. The consolidated header's click
	 * handler toggles linear4 only when magin is set and linear5 only when cash is set.
	 */
	private boolean magin;
	private boolean cash;
	
	private ImageButton refresh;
	
	private SwipeRefreshLayout swipeLayout;
	
	/**
	 * Guard for one refresh cycle at a time: set in refreshWebservice, cleared in the balance
	 * reply's finally block and in actionFailed.
	 */
	private boolean refreshing= false;
	
	private RelativeLayout linear0;
	private RelativeLayout linear0hkd;
	private RelativeLayout linear0usd;
	private RelativeLayout linear0cny;
	private RelativeLayout linear0twd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.ui_activity_account_balance);
		WebserviceManager.sharedManager().setCallback(this, this);
		
		// The request goes out before the views below are looked up. The reply handlers write to
		// those fields, so a reply must arrive after onCreate returns.
		refreshWebservice ();
		
		last_updated = (TextView)findViewById(R.id.last_updated);
		
		available_value = (TextView)findViewById(R.id.available_value);
		portfolio_value2 = (TextView)findViewById(R.id.portfolio_value2);
		purchasing_power_value = (TextView)findViewById(R.id.purchasing_power_value);
		avail_margin_value = (TextView)findViewById(R.id.avail_margin_value);
		cash_value = (TextView)findViewById(R.id.cash_value);
		
		available_valuehkd = (TextView)findViewById(R.id.available_valuehkd);
		portfolio_value2hkd = (TextView)findViewById(R.id.portfolio_value2hkd);
		purchasing_power_valuehkd = (TextView)findViewById(R.id.purchasing_power_valuehkd);
		
		available_valueusd = (TextView)findViewById(R.id.available_valueusd);
		portfolio_value2usd = (TextView)findViewById(R.id.portfolio_value2usd);
		purchasing_power_valueusd = (TextView)findViewById(R.id.purchasing_power_valueusd);
		
		available_valuecny = (TextView)findViewById(R.id.available_valuecny);
		portfolio_value2cny = (TextView)findViewById(R.id.portfolio_value2cny);
		purchasing_power_valuecny = (TextView)findViewById(R.id.purchasing_power_valuecny);
		
		available_valuetwd = (TextView)findViewById(R.id.available_valuetwd);
		portfolio_value2twd = (TextView)findViewById(R.id.portfolio_value2twd);
		purchasing_power_valuetwd = (TextView)findViewById(R.id.purchasing_power_valuetwd);
		
		linear4 = (LinearLayout)findViewById(R.id.linear4);
		linear5 = (LinearLayout)findViewById(R.id.linear5);
		
		linear0 = (RelativeLayout)findViewById(R.id.linear0);
		linear0hkd = (RelativeLayout)findViewById(R.id.linear0hkd);
		linear0usd = (RelativeLayout)findViewById(R.id.linear0usd);
		linear0cny = (RelativeLayout)findViewById(R.id.linear0cny);
		linear0twd = (RelativeLayout)findViewById(R.id.linear0twd);
		
		linear0_expand_mark = (TextView)findViewById(R.id.linear0_expand_mark);
		// Every section starts expanded, marked "-".
		linear0_expand_mark.setText("-");
		
		linearhkd_expand_mark = (TextView)findViewById(R.id.linearhkd_expand_mark);
		linearhkd_expand_mark.setText("-");
		
		linearusd_expand_mark = (TextView)findViewById(R.id.linearusd_expand_mark);
		linearusd_expand_mark.setText("-");
		
		linearcny_expand_mark = (TextView)findViewById(R.id.linearcny_expand_mark);
		linearcny_expand_mark.setText("-");
		
		lineartwd_expand_mark = (TextView)findViewById(R.id.lineartwd_expand_mark);
		lineartwd_expand_mark.setText("-");
		
		// The first tap collapses the consolidated rows and shows "+"; the next tap restores them.
		// linear4 and linear5 are only touched once the balance reply has set magin or cash, so
		// before that a tap leaves those rows as they are.
		linear0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!b_linear0)
				{
					b_linear0 = true;
					linear0_expand_mark.setText("+");
					findViewById(R.id.linear).setVisibility(View.GONE);
					findViewById(R.id.linear2).setVisibility(View.GONE);
					findViewById(R.id.linear3).setVisibility(View.GONE);
					if(magin)
					{
						findViewById(R.id.linear4).setVisibility(View.GONE);
					}
					if(cash)
					{
						findViewById(R.id.linear5).setVisibility(View.GONE);
					}				
				}
				else 
				{
					b_linear0 = false;
					linear0_expand_mark.setText("-");
					findViewById(R.id.linear).setVisibility(View.VISIBLE);
					findViewById(R.id.linear2).setVisibility(View.VISIBLE);
					findViewById(R.id.linear3).setVisibility(View.VISIBLE);
					if(magin)
					{
						findViewById(R.id.linear4).setVisibility(View.VISIBLE);
					}
					if(cash)
					{
						findViewById(R.id.linear5).setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
		// The four currency sections use the same toggle, each with its own three rows, flag and
		// mark.
		linear0hkd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(!b_linear0hkd)
				{
					b_linear0hkd = true;
					linearhkd_expand_mark.setText("+");
					findViewById(R.id.linearhkd).setVisibility(View.GONE);
					findViewById(R.id.linear2hkd).setVisibility(View.GONE);
					findViewById(R.id.linear3hkd).setVisibility(View.GONE);					
				}
				else 
				{
					b_linear0hkd = false;
					linearhkd_expand_mark.setText("-");
					findViewById(R.id.linearhkd).setVisibility(View.VISIBLE);
					findViewById(R.id.linear2hkd).setVisibility(View.VISIBLE);
					findViewById(R.id.linear3hkd).setVisibility(View.VISIBLE);
				}
			}
		});
		
		linear0usd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(!b_linear0usd)
				{
					b_linear0usd = true;
					linearusd_expand_mark.setText("+");
					findViewById(R.id.linearusd).setVisibility(View.GONE);
					findViewById(R.id.linear2usd).setVisibility(View.GONE);
					findViewById(R.id.linear3usd).setVisibility(View.GONE);					
				}
				else 
				{
					b_linear0usd = false;
					linearusd_expand_mark.setText("-");
					findViewById(R.id.linearusd).setVisibility(View.VISIBLE);
					findViewById(R.id.linear2usd).setVisibility(View.VISIBLE);
					findViewById(R.id.linear3usd).setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		linear0cny.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(!b_linear0cny)
				{
					b_linear0cny = true;
					linearcny_expand_mark.setText("+");
					findViewById(R.id.linearcny).setVisibility(View.GONE);
					findViewById(R.id.linear2cny).setVisibility(View.GONE);
					findViewById(R.id.linear3cny).setVisibility(View.GONE);					
				}
				else 
				{
					b_linear0cny = false;
					linearcny_expand_mark.setText("-");
					findViewById(R.id.linearcny).setVisibility(View.VISIBLE);
					findViewById(R.id.linear2cny).setVisibility(View.VISIBLE);
					findViewById(R.id.linear3cny).setVisibility(View.VISIBLE);
				}
			}
		});
		
		linear0twd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(!b_linear0twd)
				{
					b_linear0twd = true;
					lineartwd_expand_mark.setText("+");
					findViewById(R.id.lineartwd).setVisibility(View.GONE);
					findViewById(R.id.linear2twd).setVisibility(View.GONE);
					findViewById(R.id.linear3twd).setVisibility(View.GONE);					
				}
				else 
				{
					b_linear0twd = false;
					lineartwd_expand_mark.setText("-");
					findViewById(R.id.lineartwd).setVisibility(View.VISIBLE);
					findViewById(R.id.linear2twd).setVisibility(View.VISIBLE);
					findViewById(R.id.linear3twd).setVisibility(View.VISIBLE);
				}
			}
		});
		
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.background_light, android.R.color.background_dark, 
				android.R.color.background_light, android.R.color.background_dark);
		
		footer();
		
		refresh = (ImageButton)findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hidden until the balance reply's finally block or actionFailed shows it again.
				refresh.setVisibility(View.GONE);
				refreshWebservice ();
			}
		});
		
		ImageButton home_button = (ImageButton) findViewById(R.id.home);
		// Opens the main screen with a new intent; this activity is not finished here.
		home_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AccountBalanceActivity.this, MainScreenActivity.class);
				startActivity(intent);              	
			}
		});
		
	}
	
	/**
	 * Does nothing while a cycle is running. Otherwise it resets every holder to the marker, so
	 * the portfolio reply's first processPortfolioValue call per holder stores rather than
	 * displays. It then asks for the portfolio; the balance request follows from that reply.
	 */
	private void refreshWebservice ()
	{
		if (!refreshing)
		{
			refreshing = true;
			pvCon = new ObjectHolder<Double>(Double.MIN_VALUE);
			pvHKD = new ObjectHolder<Double>(Double.MIN_VALUE);
			pvUSD = new ObjectHolder<Double>(Double.MIN_VALUE);
			pvCNY = new ObjectHolder<Double>(Double.MIN_VALUE);
			pvTWD = new ObjectHolder<Double>(Double.MIN_VALUE);
			
			WebserviceManager.sharedManager().ws_trade_getAccountPortfolio(0);
		}
	}
	
	
	/**
	 * Sets a currency's three views to black "$0.00" texts before its data is read. The
	 * processPortfolioValue call with zero stores 0 if the holder is still at the marker;
	 * otherwise it passes the stored value unchanged to setDisplayValue. The setText calls after
	 * it then leave the portfolio text at zero.
	 */
	private void configureDefaultUI(ObjectHolder<Double>pv, TextView portfolio_value, TextView available_value, TextView purchasing_power_value,String countryName)
	{
		processPortfolioValue(pv, getCashBalace("0.00"), countryName, portfolio_value, getResources());
		available_value.setTextColor(getResources().getColor(R.color.black));
		purchasing_power_value.setTextColor(getResources().getColor(R.color.black));
		available_value.setText("(" + countryName + ")$0.00");
		purchasing_power_value.setText("(" + countryName + ")$0.00");
		portfolio_value.setText("(" + countryName + ")$0.00");
	}
	/**
	 * Resets the currency's views, then acts only if the balances object has a key equal to the
	 * currency code. Cash and buying power turn red when their text holds "(" and black otherwise.
	 * The portfolio text ends as cash plus stock market value from addString, after
	 * processPortfolioValue has passed setDisplayValue the stored portfolio figure plus the cash.
	 * A missing field throws a JSONException, which is printed, and the views keep whatever was
	 * set before it. accounts_ttl is not read.
	 */
	private void updateUIByCountry (JSONObject accounts,JSONObject accounts_ttl,ObjectHolder<Double>pv, TextView portfolio_value, TextView available_value, TextView purchasing_power_value,String countryName)
	{
		configureDefaultUI(pv, portfolio_value, available_value, purchasing_power_value,countryName);
		
		try {
			if(accounts.has(countryName))
			{
				processPortfolioValue(pv, getCashBalace(accounts.getJSONObject(countryName).getString("available_cash_balance")), countryName, portfolio_value, getResources());
				
				if(!(accounts.getJSONObject(countryName).getString("available_cash_balance").indexOf("(") == -1))
				{
					available_value.setTextColor(getResources().getColor(R.color.red));
				}
				else
				{
					available_value.setTextColor(getResources().getColor(R.color.black));
				}
				
				if(!(accounts.getJSONObject(countryName).getString("buying_power").indexOf("(") == -1))
				{
					purchasing_power_value.setTextColor(getResources().getColor(R.color.red));
				}
				else
				{
					purchasing_power_value.setTextColor(getResources().getColor(R.color.black));
				}
				
				//add available_balance with stockmarket value ;
				String av = accounts.getJSONObject(countryName).getString("available_cash_balance");
				String sm = accounts.getJSONObject(countryName).getString("stock_market_value");
				String real_portfolio_value = addString(av, sm);
				
				available_value.setText("(" + countryName + ")" + accounts.getJSONObject(countryName).getString("available_cash_balance"));
				purchasing_power_value.setText("(" + countryName + ")" + accounts.getJSONObject(countryName).getString("buying_power"));
				portfolio_value.setText("(" + countryName + ")" + real_portfolio_value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Adds two formatted amounts: the cash as getCashBalace reads it (parentheses are negative),
	 * the stock value skipping its first character (the currency symbol). Example: "($1,234.50)"
	 * and "$2,000.00" give "$765.50".
	 */
	private String addString ( String Ava, String Sm )
	{	
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		Number SmN, AvaN;
		SmN = 0;
		AvaN = 0;
		// Output keeps exactly two decimals with US grouping, e.g. 765.5 formats as "765.50".
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);
		
		// If Sm fails to parse, SmN stays 0 and the result is the cash alone. getCashBalace
		// handles its own parse errors and returns 0 for them.
		try {
			AvaN = getCashBalace(Ava);
			SmN = format.parse(Sm.substring(1));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	
		double result = AvaN.doubleValue()+SmN.doubleValue();
		
		return "$" + format.format(result);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers the callback again, as in onCreate, each time this activity comes back to the
		// foreground.
		WebserviceManager.sharedManager().setCallback(this, this);
	}
	
	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
		// The portfolio array is read from the "portfolios" object under the current account ID.
		// The parse result gives a consolidated base value and one value per currency code.
		if(_tag_service==WebserviceConstant.TAG_WS_TRADE_GETACCOUNTPORTFOLIO){
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
		    
			try {
				JSONArray orderarray = _responseObject.getJSONObject("portfolios").getJSONArray(AccountManager.sharedManager().getAccountID());
			    
			    // The value is discarded. If the key is missing, the JSONException skips the
			    // portfolio figures, and the finally block still asks for the balance.
			    _responseObject.getString("last_updated");
					
				if(orderarray.length() > 0)
				{
					ClientPortfolioStockData.ParseResult parseResult = ClientPortfolioStockData.parsePortfolio(orderarray);
					// With each holder still at the marker, these calls only store values. Display
					// happens when the balance reply calls processPortfolioValue again with the
					// cash amounts.
					processPortfolioValue(pvCon,parseResult.getConsolidateBaseVal(),"HKD",portfolio_value2,getResources());
					processPortfolioValue(pvHKD,parseResult.getCurVal("HKD"),"HKD",portfolio_value2hkd,getResources());
					processPortfolioValue(pvUSD,parseResult.getCurVal("USD"),"USD",portfolio_value2usd,getResources());
					processPortfolioValue(pvCNY,parseResult.getCurVal("CNY"),"CNY",portfolio_value2cny,getResources());
					processPortfolioValue(pvTWD,parseResult.getCurVal("TWD"),"TWD",portfolio_value2twd,getResources());
				}
				else
				{
					// An empty portfolio stores zero in four holders. pvTWD is left at the marker,
					// so during the balance reply the zero call in configureDefaultUI stores 0 in
					// it.
					processPortfolioValue(pvCon,0.0,"HKD",portfolio_value2,getResources());
					processPortfolioValue(pvHKD,0.0,"HKD",portfolio_value2hkd,getResources());
					processPortfolioValue(pvUSD,0.0,"USD",portfolio_value2usd,getResources());
					processPortfolioValue(pvCNY,0.0,"CNY",portfolio_value2cny,getResources());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}finally
			{
				// Runs after success or a JSONException, so the balance is requested after every
				// portfolio reply. The balance reply is what clears refreshing.
				WebserviceManager.sharedManager().ws_trade_getAccountBalance(0);
			}
		}
		else if(_tag_service==WebserviceConstant.TAG_WS_TRADE_GETACCOUNTBALANCE){
			Log.v("caller_tag","caller_tag : " + _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try{
				// Only the first entry in "accounts" is read. Its "consolidated" object gives the
				// currency code used as the text prefix, e.g. "(HKD)".
				JSONObject accounts_ttl = _responseObject.getJSONArray("accounts").getJSONObject(0).getJSONObject("consolidated");
				String lang = accounts_ttl.getString("currency");
				
				available_value.setText("(" + lang + ")" + accounts_ttl.getString("available_cash_balance"));
				portfolio_value2.setText("(" + lang + ")" + accounts_ttl.getString("stock_market_value"));
				purchasing_power_value.setText("(" + lang + ")" + accounts_ttl.getString("buying_power"));
				
				JSONObject accounts = _responseObject.getJSONArray("accounts").getJSONObject(0).getJSONObject("balances");
				
				// By now pvCon normally holds the consolidated portfolio figure, so
				// setDisplayValue gets that figure plus the consolidated cash. For example,
				// 50000.0 stored and cash parsing to -1000.0 give 49000.0. If the portfolio step
				// left pvCon at the marker, this call only stores the cash.
				processPortfolioValue(pvCon, getCashBalace(accounts_ttl.getString("available_cash_balance")), "HKD", portfolio_value2, getResources());
				
				// Each currency goes through the same update, using the per-currency "balances"
				// object.
				updateUIByCountry(accounts, accounts_ttl, pvHKD, portfolio_value2hkd, available_valuehkd, purchasing_power_valuehkd, "HKD");
				updateUIByCountry(accounts, accounts_ttl, pvUSD, portfolio_value2usd, available_valueusd, purchasing_power_valueusd, "USD");
				updateUIByCountry(accounts, accounts_ttl, pvCNY, portfolio_value2cny, available_valuecny, purchasing_power_valuecny, "CNY");
				updateUIByCountry(accounts, accounts_ttl, pvTWD, portfolio_value2twd, available_valuetwd, purchasing_power_valuetwd, "TWD");
				
				String pt = _responseObject.getString("last_updated");
				// Needs a compact time after 'T', e.g. "T093015+0800" gives "09:30:15". The offset
				// that follows, whatever its form, is not read.
				pt = getString(R.string.last_updated) + " " + pt.substring(pt.indexOf("T")+1, pt.indexOf("T")+3) + ":" +  pt.substring(pt.indexOf("T")+3, pt.indexOf("T")+5) + ":" + pt.substring(pt.indexOf("T")+5, pt.indexOf("T")+7);
				last_updated.setText(pt);
				
				// magin is set when margin_account is true. cash is set only when margin_account
				// is false and default_account is true. The matching row is shown unless the
				// consolidated section is collapsed; nothing here hides a row.
				if(_responseObject.getJSONArray("accounts").getJSONObject(0).getBoolean("margin_account"))
				{
					magin =
							_responseObject.getJSONArray("accounts").getJSONObject(0).getBoolean("margin_account");
					if(!b_linear0)
					{
						linear4.setVisibility(View.VISIBLE);
					}
				}
				else if(_responseObject.getJSONArray("accounts").getJSONObject(0).getBoolean("default_account"))
				{
					cash = _responseObject.getJSONArray("accounts").getJSONObject(0).getBoolean("default_account");
					if(!b_linear0)
					{
						linear5.setVisibility(View.VISIBLE);
					}
				}
				
				
				
				// A "(" anywhere in the text marks a negative amount, which is shown in red.
				if(!(accounts_ttl.getString("available_cash_balance").indexOf("(") == -1))
				{
					available_value.setTextColor(getResources().getColor(R.color.red));
				}
				else
				{
					available_value.setTextColor(getResources().getColor(R.color.black));
				}
				
				if(!(accounts_ttl.getString("buying_power").indexOf("(") == -1))
				{
					purchasing_power_value.setTextColor(getResources().getColor(R.color.red));
				}
				else
				{
					purchasing_power_value.setTextColor(getResources().getColor(R.color.black));
				}
				
				// Has its own try block, so a missing withdrawal margin only skips this field; the
				// credit limit and the finally block still run.
				try{
					avail_margin_value.setText("("+lang+")"+accounts_ttl.getString("available_withdrawal_margin"));
					if(!(accounts_ttl.getString("available_withdrawal_margin").indexOf("(") == -1))
					{
						avail_margin_value.setTextColor(getResources().getColor(R.color.red));
					}
					else
					{
						avail_margin_value.setTextColor(getResources().getColor(R.color.black));
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
				
				// Likewise isolated, so a missing credit limit leaves the fields above as set.
				try{
					cash_value.setText("("+lang+")" + accounts_ttl.getString("credit_limit"));
					if(!(accounts_ttl.getString("credit_limit").indexOf("(") == -1))
					{
						cash_value.setTextColor(getResources().getColor(R.color.red));
					}
					else
					{
						cash_value.setTextColor(getResources().getColor(R.color.black));
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}catch(JSONException e){
				e.printStackTrace();	
			}finally{
				// Runs after success or a JSONException, so another refresh can start and the
				// button hidden on click comes back.
				refreshing = false;
				refresh.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * After a reset, the first call stores updateValue in the holder and displays nothing. Later
	 * calls leave the holder unchanged and pass the stored value plus updateValue to
	 * setDisplayValue, e.g. 8000.0 stored and 1500.0 passed give 9500.0. A real value equal to
	 * Double.MIN_VALUE would be read as unset.
	 */
	private void processPortfolioValue(ObjectHolder<Double> cashCon, double updateValue,
			String curcode, TextView portfolio_value2, Resources resources) {
		if (cashCon.getValue().doubleValue() == Double.MIN_VALUE)
		{
			cashCon.setValue(updateValue);
		}
		else 
		{
			Log.v("updateValue = ", String.valueOf(updateValue));
			Log.v("cashCon.value = ", String.valueOf(cashCon.getValue()));
			
			ClientPortfolioStockData.setDisplayValue(curcode, cashCon.getValue() + updateValue, portfolio_value2, resources);
		}
	}

	// Amounts in parentheses are negative; a leading currency symbol is skipped
	private double getCashBalace(String amount)
	{
		String amount2 = amount.trim();
		boolean neg = false;
		double ret = 0.00;
		if(amount2.isEmpty())
		{
			ret = 0.00;
		}
		else
		{
			// Example "($1,234.50)": the leading "(" is kept here. The next step marks the value
			// negative and cuts the outer pair, leaving "$1,234.50". The second check then drops
			// "$", and the rest goes through StringHelper.takepoint before parseDouble.
			if(!Character.isDigit(amount2.charAt(0)))
			{
				if(amount2.charAt(0)!='(')
				amount2 = amount2.substring(1);
			}
			
			if(amount2.startsWith("("))
			{
				neg = true;
				// Drops the first and last characters, taking the last one to be the closing ")".
				amount2 = amount2.substring(1,amount2.length()-1);
			}
			// At least one character must remain after the steps above; on an empty string, charAt
			// throws outside the try.
			if(!Character.isDigit(amount2.charAt(0)))
			{
				if(amount2.charAt(0)!='(')
				amount2= amount2.substring(1);
			}
			
			// Any exception from takepoint or parseDouble is swallowed, and the method returns
			// 0.0.
			try
			{
				amount2 = StringHelper.takepoint(amount2);
				ret = Double.parseDouble((amount2));
				
				if (neg)
				{
					ret = -ret ;
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		return ret;
	}

	/**
	 * Left empty: this screen reads only JSON-object replies.
	 */
	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray,
			int _caller_tag) {
	}

	/**
	 * Runs for either request without checking the tag. A failed portfolio request means the
	 * balance request is never sent, so this is the only place the cycle ends on that path.
	 */
	@Override
	public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {
		// Clears the guard so another refresh can start, and brings back the refresh button.
		refreshing = false;
		refresh.setVisibility(View.VISIBLE);
	}

	@Override
	public void actionFailedForReceiveJSONArray(int _tag_service, String error_code,
			int _caller_tag, JSONArray _responseArray) {
	}

	/**
	 * Raw-byte replies are ignored here as well.
	 */
	@Override
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {
		
	}

	@Override
	public void responseReceiveFailed(String error_code, int _caller_tag) {
		
	}
	
	/**
	 * Builds the shared tab footer with the inherited footer(Activity, int), then marks the
	 * account balance tab as selected with an orange label and the selected icon.
	 */
	private void footer(){
		footer(this, 6);
		ImageView accbalance = (ImageView)findViewById(R.id.tabbtnaccbalance);
    	TextView accbalancetxt = (TextView)findViewById(R.id.tab_account_balance);
    	
    	accbalancetxt.setTextColor(getResources().getColor(R.color.orange));
    	accbalance.setImageResource(R.drawable.tabbtnaccbalanceselected);
	}

	@Override
	public void onRefresh() {
		swipeLayout.setRefreshing(false);
		refreshWebservice ();
	}
}
