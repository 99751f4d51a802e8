/*
 * Holds one shared client session: it signs a user in through a ticket service, opens a JSESSIONID
 * session on each service host, and then issues market, quote, news, trade and push-token calls.
 * Each public ws_ method builds a URL or form list on a new worker thread and passes it to
 * webserviceRequest, which sends it with the host's session cookie, checks the status and parses
 * the JSON reply. Replies travel as Messages to msgHandler or msgArrayHandler, which hide the
 * loading indicator and call the callback registered by setCallback. Login fills the state every
 * later call reads: base URLs, session ids, accounts, feature flags, and the lazily loaded trade
 * static info and user principal.
 */
package hk.com.dalnenor.imobility.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import hk.com.dalnenor.imobility.ExtendedActivity;
import hk.com.dalnenor.imobility.ExtendedFragmentActivity;
import hk.com.dalnenor.imobility.ExtendedTabActivity;
import hk.com.dalnenor.imobility.MainLoginActivity;
import hk.com.dalnenor.imobility.MainScreenActivity;
import hk.com.dalnenor.imobility.R;
import hk.com.dalnenor.imobility.WatchListActivity;
import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.gcm.request.AppInstance;
import hk.com.dalnenor.imobility.gcm.request.AppInstanceRequest;
import hk.com.dalnenor.imobility.gcm.request.AppServerRequestCommonProperty;
import hk.com.dalnenor.imobility.gcm.request.RefIdMappingRequest;
import hk.com.dalnenor.imobility.utils.StringHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance, reached through sharedManager, is shared by every screen; its fields are
 * written by worker threads and by the UI thread, and callback and uiContext refer to the screen
 * that registered last.
 */
public class WebserviceManager {
	/**
	 * Created on the first sharedManager call and never replaced, so login state survives screen
	 * changes until the next ws_login resets it.
	 */
	private static WebserviceManager instance = null;

	/**
	 * Receiver of every reply; msgHandler and msgArrayHandler skip delivery while it is null,
	 * though the session check after a not-logged-in reply still runs.
	 */
	private WebserviceManagerInterface callback;	
	/**
	 * Screen used for dialogs, the loading indicator and runOnUiThread; while it is null, prompts,
	 * upgrade dialogs and logout navigation do nothing.
	 */
	private Activity uiContext;
	private String currentUsername = "";
	/**
	 * True from the start of ws_login until either handler processes a message or an upgrade
	 * dialog is prepared; volatile because worker threads and the UI thread both read and write
	 * it.
	 */
	private volatile boolean loginning = false;

	private boolean shouldSkipSSLError = false;

	/**
	 * Ticket-granting ticket from the last successful credential post; checkInvalidatedSession
	 * uses it later to ask for a fresh service ticket, so it must outlive the login thread.
	 */
	private String lastTgt = "";
	/**
	 * Service roots filled by updateBaseURL from the user-login reply and emptied at each
	 * ws_login; request methods append a path such as "/market.getCompanyProfile", and showLoading
	 * treats an empty trade root as signed out.
	 */
	private String financialWSBaseURL = "";
	private String appWSBaseURL = "";
	private String marketWSBaseURL = "";
	private String tradeWSBaseURL = "";
	private String newsWSBaseURL = "";
	private String quoteWSBaseURL = "";
	private String alertWSBaseURL = "";
	private String userWSBaseURL = "";
	private String app2WSBaseURL = "";
	private String streamingWSBaseURL = "";
	/**
	 * Optional root; stays empty when the login reply has no quote_sh entry, which
	 * update_sub_function_info uses to clear both SH flags.
	 */
	private String shquoteWSBaseURL = "";
	/**
	 * Null until updateAccountIds runs; afterwards an array, empty if the JSON array could not be
	 * read.
	 */
	private String[] account_ids = null;
	/**
	 * Password life in days; keeps 99 unless the login reply carries password_policys, and
	 * ws_login does not reset it.
	 */
	private int expire_day =99;
	/**
	 * Filled only when the login reply asks for a second factor and lists channels; null before
	 * that.
	 */
	private String[] otpChannelList;
	private static boolean _needMoreDebugLog = false;
	/**
	 * Both null after ws_login until the background loaders store them; every reader catches the
	 * resulting exception and falls back to built-in values.
	 */
	private JSONObject tradeStaticInfo = null;
	private JSONObject userPrincipal = null;
	/**
	 * Per-slot progress of redeeming service tickets: a slot starts at ST_INIT and requestST moves
	 * it to ST_FAILED or ST_SUCCEEDED.
	 */
	private int ST_INIT = 0;
	private int ST_FAILED = 1;
	private int ST_SUCCEEDED = 2;

	/**
	 * Dual use: chooses GET (WS_REQUEST) or POST (any other value) in webserviceRequest, and as
	 * Message.what tells msgHandler whether obj is a JSONObject or a byte array.
	 */
	private int WS_REQUEST = 1;
	private int RAW_REQUEST = 2;


	/**
	 * Session-check URL per ticket slot, ticket i of the login reply being redeemed at entry i;
	 * ws_login fills all five before anything reads them.
	 */
	private String[] SESSION_REQUEST_URL = {"", "", "", "", ""};
	/**
	 * Sized from the constant URL list, so ws_login rejects any reply whose stList length differs
	 * from it.
	 */
	private int[] _st_status = new int[WebserviceConstant.SESSION_REQUEST_URLS.length];
	/**
	 * Maps getHost(url), the host plus first path segment, to the JSESSIONID for that service; an
	 * empty value marks a slot whose redemption is in flight or did not succeed, and runGetRequest
	 * and runPostRequest send whatever value is present as a cookie.
	 */
	private HashMap<String, String> _session_ids = new HashMap<String, String>();

	/**
	 * Feature flags set to true by update_sub_function_info when their id appears in the login
	 * reply's sub_function_info_ids, reset to false by ws_login, and read through getters whose
	 * names drop the no_ prefix.
	 */
	private boolean no_Trading_SH = false;// "SH"=Trading
	private boolean no_Quote_SH = false; // "SH"=Quote

	private boolean no_Trading_HK = false;// "HK"=Trading
	private boolean no_Quote_HK= false; // "HK"=Quote
	private boolean no_Streaming_HK = false; //"HK"=Streaming
	private boolean no_Trading_TW= false; // "TW"=Trading
	private boolean no_Quote_TW = false; // "TW" =Quote
	private boolean no_Trading_US = false; // "US"=Trading
	private boolean no_Quote_US = false; // "US" =Quote
	private boolean no_Quote_SZ = false; // SZ =Quote
	
	private boolean no_OrderStatus = false; // "OrderStatus"
	private boolean no_Porfolio = false; // "Porfolio"
	private boolean no_AccountBalance = false; // "AccountBalance"
	private boolean no_watchlist = false;	

	/**
	 * Password given to the most recent ws_login; replaced by changed_pass once a password change
	 * replies without error. changed_pass is written before the change request is sent and simply
	 * stays unused if the change fails.
	 */
	private String entry_pass = "";
	private String changed_pass = "";
	public boolean pNserverIsReady = false;
	/**
	 * Raised by one for each BAD_TWO_FACTOR_AUTH_TOKEN login result; only setOTPFailCount lowers
	 * it.
	 */
	private int OTPFailCount = 0 ;
	/**
	 * Created lazily by getHttpContext and then kept for the life of the object.
	 */
	private HttpContext _httpCtx = null;

	public String getCurrentUsername() {
		return currentUsername;
	}

	public void setCurrentUsername(String userName) {
		this.currentUsername = userName;
	}

	public String getEntryPass() {
		return entry_pass;
	}

	public JSONObject getTradeStaticInfo() {
		return tradeStaticInfo;
	}

	public int getOTPFailCount() {
		return OTPFailCount;
	}

	public void setOTPFailCount(int count) {
		this.OTPFailCount = count;
	}

	/**
	 * Posted to the UI thread by ws_login when the installed version is older than
	 * supported_version. Both buttons call logout(null); the upgrade button then opens
	 * WebserviceConstant.upgrade_package_url. The login reply is never forwarded, so the callback
	 * sees no TAG_WS_USER_LOGIN result on this path; with no uiContext only loginning is cleared.
	 */
	private void proceedMandatoryUpdate(final JSONObject _loginObj) {
		loginning = false;
		try{
			if (uiContext != null) {
				AlertDialog.Builder adb = new AlertDialog.Builder(uiContext);
				adb.setMessage(CustomApplication.getAppContext().getText(R.string.notification_force_upgrade));
				adb.setPositiveButton(CustomApplication.getAppContext().getText(R.string.upgrade_button_upgrade), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Logging out first sends the user to the login screen in a cleared task,
						// then the view intent opens the upgrade link on top of it.
						logout(null);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse(WebserviceConstant.upgrade_package_url));
						uiContext.startActivity(intent);
					}
				});
				adb.setNegativeButton(CustomApplication.getAppContext().getText(R.string.upgrade_button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout(null);
					}
				});
				adb.show();
			}
		}catch(Exception eee){
			eee.printStackTrace();
		}
	}	

	/**
	 * Same dialog shape for a newer but not required version. Upgrade logs out and opens the link;
	 * "not now" completes the held-back login by starting the static-info load and delivering the
	 * stored login reply with the original caller tag, as the no-update path in ws_login does.
	 */
	private void proceedOptionalUpdate(final JSONObject _loginObj,final int _caller_tag) {
		loginning = false;
		try{
			if (uiContext != null) {
				AlertDialog.Builder adb = new AlertDialog.Builder(uiContext);
				adb.setMessage(CustomApplication.getAppContext().getText(R.string.notification_recommand_upgrade));
				adb.setPositiveButton(CustomApplication.getAppContext().getText(R.string.upgrade_button_upgrade), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout(null);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse(WebserviceConstant.upgrade_package_url));
						uiContext.startActivity(intent);
					}
				});
				adb.setNegativeButton(CustomApplication.getAppContext().getText(R.string.upgrade_button_not_now), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tryToReloadStaticInfo();
						notifyCaller(WebserviceConstant.TAG_WS_USER_LOGIN, _loginObj, _caller_tag);
					}
				});
				adb.show();
			}
		}catch(Exception eee){
			eee.printStackTrace();
		}
	}	
	
	/**
	 * Reads the installed versionName and treats a negative StringHelper.versionCompare result
	 * against most_updated_version as an available update. Both version keys are fetched, so a
	 * reply lacking either one, or a failed package lookup, lands in the catch and returns false,
	 * letting login continue normally.
	 */
	private boolean hasOptionalUpdate(final JSONObject _loginObj) {
		try{
			String _current_version = CustomApplication.getAppContext().getPackageManager().getPackageInfo(CustomApplication.getAppContext().getPackageName(), 0).versionName;
			String _supported_version = _loginObj.getString("supported_version");
			String _most_updated_version  = _loginObj.getString("most_updated_version");

			int versionCompareResult = StringHelper.versionCompare(_current_version, _most_updated_version);

			if(versionCompareResult < 0) {
				Log.v("hasOptionalUpdate",  "checkupdate hasOptionalUpdate true " + _current_version + " " + _supported_version + _current_version + " " + _most_updated_version);
				return true;
			}else{
				Log.v("hasOptionalUpdate",  "checkupdate hasOptionalUpdate false " + _current_version + " " + _supported_version + _current_version + " " + _most_updated_version);
				return false;
			}
		}catch(Exception eee){
			eee.printStackTrace();
		}
		return false;
	}
		
	/**
	 * Like hasOptionalUpdate but compares against supported_version; a negative result blocks
	 * login in ws_login. It logs the whole login reply first, and any exception yields false, so a
	 * reply without version fields never forces an upgrade.
	 */
	private boolean hasMandatoryUpdate(final JSONObject _loginObj) {
		jsonObjectPrettyPrint(_loginObj);
		try{
			String _current_version = CustomApplication.getAppContext().getPackageManager().getPackageInfo(CustomApplication.getAppContext().getPackageName(), 0).versionName;
			String _supported_version = _loginObj.getString("supported_version");
			String _most_updated_version  = _loginObj.getString("most_updated_version");

			int versionCompareResult = StringHelper.versionCompare(_current_version, _supported_version);
			if(versionCompareResult < 0) {
				Log.v("hasMandatoryUpdate",  "checkupdate hasMandatoryUpdate true " + _current_version + " " + _supported_version + _current_version + " " + _most_updated_version);
				return true;
			}else{
				Log.v("hasMandatoryUpdate",  "checkupdate hasMandatoryUpdate false " + _current_version + " " + _supported_version + _current_version + " " + _most_updated_version);
				return false;
			}
		}catch(Exception eee){
			eee.printStackTrace();
		}
		return false;
	}	
	
	//Get Transacation_fee Name
	public String getTransactionFeeName(String _fee_id){
		// Maps a fee id to its name in the static info's transaction_fee_maps. A null
		// tradeStaticInfo, a missing map or an unknown id throws here, and the catch substitutes a
		// built-in name for the listed ids; any other id is returned unchanged.
		try{
			_fee_id = tradeStaticInfo.getJSONObject("transaction_fee_maps").getString(_fee_id);
		}catch(Throwable eee){
			eee.printStackTrace();

			if(_fee_id.equals("C0000")){
				_fee_id = "佣金";
			}else if(_fee_id.equals("CT001")){
				_fee_id = "印花稅";
			}else if(_fee_id.equals("CT002")){
				_fee_id = "交易徵費";
			}else if(_fee_id.equals("CT003")){
				_fee_id = "香港結算清算費";
			}else if(_fee_id.equals("CT004")){
				_fee_id = "交易費";
			}else if(_fee_id.equals("CT005")){
				_fee_id = "投資者賠償徵費";
			}else if(_fee_id.equals("CT006")){
				_fee_id = "經手費";
			}else if(_fee_id.equals("CT007")){
				_fee_id = "證管費";
			}else if(_fee_id.equals("CT008")){
				_fee_id = "過戶費";
			}else if(_fee_id.equals("CT009")){
				_fee_id = "交印花易稅";
			}
		}
		return _fee_id;
	}

	/**
	 * Defaults to spread code "01" and the ask side.
	 */
	public String getSpread(String _currentPrice, String _market_id){
		return getSpread(_currentPrice, _market_id, "01",false);
	}

	public String getSpread(String _currentPrice, String _market_id, boolean isBid){
		return getSpread(_currentPrice, _market_id, "01",isBid);
	}

	/**
	 * Returns the price step for _currentPrice as a string. It scans the spread_table rows under
	 * _spread_code and returns minimum_spread of the first row whose range, from_price inclusive
	 * to to_price exclusive, holds the price, after stripping "$" and "," from each cell. If
	 * static info is missing, the code is absent, no row matches or a cell fails to parse, it
	 * falls back to the fixed ladder below.
	 */
	public String getSpread(String _currentPrice, String _market_id, String _spread_code, boolean isBid){
		try{
			float currentPrice = Float.parseFloat(_currentPrice);
			if(isBid){
				// Moving a bid just below itself makes a price exactly on a band edge use the
				// lower band: a bid at 10.00 is looked up as 9.99999, which the fallback ladder
				// maps to 0.010 rather than 0.020.
				currentPrice = (float)(currentPrice - 0.00001);
			}
			// This market id always gets 0.01 without consulting the table.
			if(_market_id.equals("MAMKMB")){
				return "0.01";
			}
			// Only exchanges[0] is consulted, whatever _market_id is, so every market shares that
			// exchange's table.
			JSONArray _jsonArray = tradeStaticInfo.getJSONArray("exchanges")
					.getJSONObject(0)
					.getJSONObject("spread_table")
					.getJSONArray(_spread_code);
			for(int i = 0 ; i < _jsonArray.length() ; i++){
				float from_price = Float.parseFloat(((JSONObject)_jsonArray.get(i)).getString("from_price").replace("$", "").replace(",", ""));
				float to_price = Float.parseFloat(((JSONObject)_jsonArray.get(i)).getString("to_price").replace("$", "").replace(",", ""));
				String minimum_spread = ((JSONObject)_jsonArray.get(i)).getString("minimum_spread").replace("$", "").replace(",", "");
				if(currentPrice >= from_price && currentPrice < to_price){
					return minimum_spread;
				}
			}
		}catch(Throwable eee){
			eee.printStackTrace();
		}

		// Fixed ladder used when the table gives no answer; it ignores isBid. Upper bounds are
		// exclusive, e.g. 0.3 gives 0.005, 0.5 gives 0.010 and 15.3 gives 0.020. A price that
		// cannot be parsed throws NumberFormatException from this line, since the first parse's
		// failure was only logged.
		float currentPrice = Float.parseFloat(_currentPrice);
		String returnString = "0.005";

		if(currentPrice < 0.25f) returnString = "0.001";
		else if(currentPrice < 0.5f) returnString = "0.005";
		else if(currentPrice < 10f) returnString = "0.010";
		else if(currentPrice < 20f) returnString = "0.020";
		else if(currentPrice < 100f) returnString = "0.050";
		else if(currentPrice < 200f) returnString = "0.100";
		else if(currentPrice < 500f) returnString = "0.200";
		else if(currentPrice < 1000f) returnString = "0.500";
		else if(currentPrice < 2000f) returnString = "1.000";
		else if(currentPrice < 5000f) returnString = "2.000";
		else returnString = "5.000";
		return returnString;
	}

	public  String[] getPriceList(String _currentPrice, String _market_id){
		return getPriceList(_currentPrice, _market_id, "01");
	}

	/**
	 * Builds a 21-entry ladder in ascending order: ten steps below the price, the price itself,
	 * and ten steps above, each step taken from getSpread at the current rung. Values of 1 or more
	 * get two decimals, smaller ones three. With the fallback ladder, 10.00 yields 9.90 up to
	 * 9.99, then 10.00, then 10.02 up to 10.20.
	 */
	public  String[] getPriceList(String _currentPrice, String _market_id, String _spread_code){
		float currentPrice = Float.parseFloat(_currentPrice);
		ArrayList<String> _output = new ArrayList<String>();
		float next_price_value = currentPrice;
		if(currentPrice >= 1f){
			_output.add(String.format("%.02f", currentPrice));
		}else{
			_output.add(String.format("%.03f", currentPrice));
		}
		for(int i =0 ; i < 10 ; i++){
			// The step comes from the rung being left, so a move up across a band boundary still
			// uses the lower band's step, e.g. 9.99 plus 0.010 gives 10.00 and only then do steps
			// become 0.020.
			next_price_value += Float.parseFloat(getSpread(""+next_price_value, _market_id,_spread_code,false));
			if(next_price_value >= 1f){
				_output.add(String.format("%.02f", next_price_value));
			}else{
				_output.add(String.format("%.03f", next_price_value));
			}
		}
		next_price_value = currentPrice;
		for(int i =0 ; i < 10 ; i++){
			// Looking up the step 0.00001 below the rung makes a move down from a band edge use
			// the lower band's step: from 10.00 the step is 0.010, not 0.020.
			next_price_value -= Float.parseFloat(getSpread(""+(next_price_value - 0.00001), _market_id,_spread_code,false));
			if(next_price_value >= 1f){
				// Inserting at index 0 keeps the list ascending, so the lowest rung ends up first.
				_output.add(0, String.format("%.02f", next_price_value));
			}else{
				_output.add(0, String.format("%.03f", next_price_value));
			}
		}
		return _output.toArray(new String[_output.size()]);
	}

	/**
	 * Lists the order_type_id values of _market_id within exchange _exchange_id whose schedules
	 * contain the current time. Each type is added at most once, at its first open schedule. A
	 * market that is found but has no open type yields an empty array; missing static info, an
	 * unknown exchange or market, or any JSON error yields the three built-in defaults instead.
	 */
	public String[] getOrderType(String _market_id, String _exchange_id){
		if(tradeStaticInfo != null){
			try{
				ArrayList<String> _returnOT = new ArrayList<String>();
				JSONArray _marketsArray =  null;

				// If several exchanges share the id, the markets of the last one are used.
				for(int i = 0 ; i < tradeStaticInfo.getJSONArray("exchanges").length(); i++){
					if (_exchange_id.equals(tradeStaticInfo.getJSONArray("exchanges")
								.getJSONObject(i)
								.getString("exchange_id"))) {
						_marketsArray = tradeStaticInfo.getJSONArray("exchanges")
									 .getJSONObject(i)
									 .getJSONArray("markets");
					}
				}
				// parse time here
				Date now = new Date();
				String pattern = "HHmmss";

				SimpleDateFormat formatter = new SimpleDateFormat(pattern);
				String timeString = formatter.format(now);

				for(int i = 0 ; i < _marketsArray.length() ; i++){
					if(_marketsArray.getJSONObject(i).getString("market_id").equals(_market_id)){
						JSONArray _order_types = _marketsArray.getJSONObject(i).getJSONArray("order_types");
						for(int j = 0 ; j < _order_types.length(); j++){
							String order_type_id = _order_types.getJSONObject(j).getString("order_type_id");
							for(int k = 0 ; k < _order_types.getJSONObject(j).getJSONArray("schedules").length() ; k++){

								String from = _order_types.getJSONObject(j).getJSONArray("schedules").getJSONObject(k).getString("from");
								String to =  _order_types.getJSONObject(j).getJSONArray("schedules").getJSONObject(k).getString("to");
								Log.v("tradeStaticInfo", "tradeStaticInfo : _order_types : "+from +"::"+to + "::" +timeString+"::");
								Date[] schudledDates = getDate(from, to, _market_id);
								// after and before are strict, so at exactly the start or end time
								// the schedule counts as closed.
								if(now.after(schudledDates[0]) && now.before(schudledDates[1])){
									_returnOT.add(order_type_id);
									break;
								}
							}
						}
						// The list is copied out as a String[] in the order of the order_types
						// array.
						Object[] returnObjectArray = _returnOT.toArray();
						return Arrays.asList(returnObjectArray).toArray(new String[returnObjectArray.length]);
					}
				}
			}catch(Exception eee){
				eee.printStackTrace();
			}
		}
		// Fallback used whenever the schedule cannot be evaluated.
		return new String[]{"ELO"
				, "LMT"
				, "SLO"
		};
	}
	// Builds today's schedule window from "HHmmss" strings
	private Date[] getDate(String fromDate, String toDate, String _market_id)
	{
	  // Both ends are set on one Calendar that starts at the current date and time; only hour,
	  // minute and second are replaced, so milliseconds carry over from now and the end inherits
	  // the start's date. Each string needs at least four characters, with everything after the
	  // fourth read as seconds.
	  Date[] schudeledDate =  new Date[2];
	  Calendar calendar = new GregorianCalendar();
	  calendar.set(Calendar.HOUR_OF_DAY,Integer.valueOf(fromDate.substring(0, 2)));
	  calendar.set(Calendar.MINUTE,Integer.valueOf(fromDate.substring(2, 4)));
	  calendar.set(Calendar.SECOND,Integer.valueOf(fromDate.substring(4)));
	  schudeledDate[0] = calendar.getTime();

	  calendar.set(Calendar.HOUR_OF_DAY,Integer.valueOf(toDate.substring(0, 2)));
	  calendar.set(Calendar.MINUTE,Integer.valueOf(toDate.substring(2, 4)));
	  calendar.set(Calendar.SECOND,Integer.valueOf(toDate.substring(4)));
	  // For market US the end moves one day forward, so a window such as 213000 to 040000 runs
	  // from 21:30:00 today to 04:00:00 tomorrow; the day is added for every US schedule.
	  if (_market_id.equals("US")) {
		  calendar.add(Calendar.DATE,1);
      }
	  schudeledDate[1] = calendar.getTime();

	  return schudeledDate;
	}
	/**
	 * Returns order_type_show for _order_type from the static info. Any failure, including null
	 * static info or an unknown exchange, is swallowed, as is a type not listed for the market,
	 * and the name then comes from string resources for the known codes; unknown codes get the
	 * fixed ELO label.
	 */
	public String getOrderTypeName(String _order_type, String _market_id, String _exchange_id){
		try{
			ArrayList<String> _returnOT = new ArrayList<String>();
			JSONArray _marketsArray =  null;

			for(int i = 0 ; i < tradeStaticInfo.getJSONArray("exchanges").length(); i++){
			   if(_exchange_id.equals(tradeStaticInfo.getJSONArray("exchanges").getJSONObject(i).getString("exchange_id"))){
				   _marketsArray = tradeStaticInfo.getJSONArray("exchanges").getJSONObject(i).getJSONArray("markets");
			   }
		    }

			Date now = new Date();
			String pattern = "HHmm00";

			SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			String timeString = formatter.format(now);

			for(int i = 0 ; i < _marketsArray.length() ; i++){
				if(_marketsArray.getJSONObject(i).getString("market_id").equals(_market_id)){
					JSONArray _order_types = _marketsArray.getJSONObject(i).getJSONArray("order_types");

					for(int j = 0 ; j < _order_types.length(); j++){

						String order_type_id = _order_types.getJSONObject(j).getString("order_type_id");

						if(order_type_id.equals(_order_type)){
							return _order_types.getJSONObject(j).getString("order_type_show");
						}
					}
				}
			}
		}catch(Exception eee){
		}
		LanguageManager.sharedManager().getCurrentAppLangauge();

		if (_order_type.equals("ELO")){
			return CustomApplication.getAppContext().getResources().getString(R.string.OrderTypeELO);
		}else if (_order_type.equals("LMT")){
			return CustomApplication.getAppContext().getResources().getString(R.string.OrderTypeLMT);
		}else if (_order_type.equals("SLO")){
			return CustomApplication.getAppContext().getResources().getString(R.string.OrderTypeSLO);
		}else if (_order_type.equals("TSO")){
			return CustomApplication.getAppContext().getResources().getString(R.string.OrderTypeTSO);
		}else if (_order_type.equals("TWL")){
			return CustomApplication.getAppContext().getResources().getString(R.string.OrderTypeTWL);
		}else if (_order_type.equals("SGO")){
			return CustomApplication.getAppContext().getResources().getString(R.string.OrderTypeSGO);
		}else if (_order_type.equals("SLS")){
			return CustomApplication.getAppContext().getResources().getString(R.string.OrderTypeSLS);
		}else if (_order_type.equals("TBS")){
			return CustomApplication.getAppContext().getResources().getString(R.string.OrderTypeTBS);
		}else if (_order_type.equals("MKT")){
			 return CustomApplication.getAppContext().getResources().getString(R.string.OrderTypeMKT);
		}else{ //增強限價盤(ELO)
			return "增強限價盤(ELO)";
		}
	}

	/**
	 * Lazily creates one BasicHttpContext that every later caller receives.
	 */
	HttpContext getHttpContext() {
		if (_httpCtx == null) {
			_httpCtx = new BasicHttpContext();
		}
		return _httpCtx;
	}

	/**
	 * Each call asks the CertificatePinnedHttpClient singleton for its client; runPostRequest and
	 * logout call its reset, so the client in use can change between calls.
	 */
	HttpClient getHttpClient() throws KeyStoreException, UnrecoverableKeyException, CertificateException, KeyManagementException, NoSuchAlgorithmException, IOException {
		CertificatePinnedHttpClient mHttpClient = CertificatePinnedHttpClient.getInstance();
		return mHttpClient.getHttpClient();
	}

	/**
	 * True only when every ticket slot ended in ST_SUCCEEDED; a zero-length array also gives true.
	 */
	boolean allSTSucceeded() {
		for (int i = 0; i < _st_status.length; i++) {
			if (_st_status[i] != this.ST_SUCCEEDED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True while any slot is still ST_INIT. ws_login polls it every 500 ms, and since ST_FAILED
	 * also counts as finished, the wait ends once each slot has an outcome, successful or not.
	 */
	boolean shouldWaitForST() {
		for (int i = 0; i < _st_status.length; i++) {
			if (_st_status[i] == this.ST_INIT) {
				return true;
			}
		}
		return false;
	}

	String[] getAccountIDs() {
		return this.account_ids;
	}

	public int getExpire_day() {
		return expire_day;
	}

	public  String[] getOtpChannelList() {
		return otpChannelList;
	}

	/**
	 * Sets the feature flag tied to each id in the array; several ids can set one flag and one id
	 * can set two. Flags are only set here, never cleared except the SH pair below, so ws_login
	 * must reset them first. Elements are compared through toString, so numeric and string ids
	 * match alike.
	 */
	void update_sub_function_info(JSONArray _array){
		for (int i = 0; i < _array.length(); i++) {
			try {
				if(_array.get(i).toString().equals("20060")){   //"SH"=Trading
					no_Trading_SH = true;
				}
				if(_array.get(i).toString().equals("230050")){  //"SH"=Quote
					no_Quote_SH = true;
				}
				if(_array.get(i).toString().equals("20050")){  //"HK"=Trading
					no_Trading_HK = true;
				}
				if(_array.get(i).toString().equals("230020")||_array.get(i).toString().equals("230010")){  //"HK"=Quote
					no_Quote_HK = true;
				}
				if(_array.get(i).toString().equals("20080")){  //"TW"=Trading
					no_Trading_TW = true;
				}
				if(_array.get(i).toString().equals("20070")){  //"US"=Trading
					no_Trading_US = true;
				}
				if(_array.get(i).toString().equals("10040")){  //"US"=Quote
					no_Quote_US = true;
				}
				if(_array.get(i).toString().equals("230010")){  //"HK"=Streaming
					no_Streaming_HK = true;
				}
				if(_array.get(i).toString().equals("20020")){  //"OrderStatus"
					no_OrderStatus = true;
				}
				if(_array.get(i).toString().equals("30020")){  //"Porfolio"
					no_Porfolio = true;
				}
				if(_array.get(i).toString().equals("30030")){  //"AccountBalance"
					no_AccountBalance = true;
				}
				if(_array.get(i).toString().equals("40010")||_array.get(i).toString().equals("40020")){  //public "watchlist"
					no_watchlist = true;
				}
				if(_array.get(i).toString().equals("230060")){  //SZ Quote
					no_Quote_SZ = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Reads shquoteWSBaseURL, so updateBaseURL must run before this; without a quote_sh
		// service both SH flags end false whatever ids arrived.
		if(shquoteWSBaseURL.equals("")){  // no SH quote service
			no_Trading_SH = false;
			no_Quote_SH = false;
		}
	}

	/**
	 * Copies the ids as strings; on any failure, including a null array, account_ids becomes an
	 * empty array rather than staying null.
	 */
	void updateAccountIds(JSONArray _array){
		try {
			account_ids = new String[_array.length()];
			for (int i = 0; i < _array.length(); i++) {
				account_ids[i] = _array.getString(i);
			}
		} catch (Throwable eee) {
			eee.printStackTrace();
			account_ids = new String[]{};
		}
	}

	/**
	 * Reads each service root from the user-login reply's services object. A missing required
	 * entry throws at that point, leaving later roots as they were (empty after ws_login) and the
	 * preferences unwritten. It then saves a session-check URL per key service under
	 * SESSION_REQUEST_URL01 to 04, which the next ws_login loads into slots 1 to 4; this login's
	 * slots were already taken from the previous save.
	 */
	void updateBaseURL(JSONObject _obj) {
		try {
			financialWSBaseURL = _obj.getJSONObject("financial").getString(
					"service");
			appWSBaseURL = _obj.getJSONObject("app").getString("service");
			marketWSBaseURL = _obj.getJSONObject("market").getString("service");
			tradeWSBaseURL = _obj.getJSONObject("trade").getString("service");
			newsWSBaseURL = _obj.getJSONObject("news").getString("service");
			quoteWSBaseURL = _obj.getJSONObject("quote").getString("service");
			alertWSBaseURL = _obj.getJSONObject("alert").getString("service");
			userWSBaseURL = _obj.getJSONObject("user").getString("service");
			app2WSBaseURL = _obj.getJSONObject("app2").getString("service");
			streamingWSBaseURL = _obj.getJSONObject("streaming").getString("service");
			try{
				// quote_sh is optional; without it the SH root keeps its earlier value.
				shquoteWSBaseURL = _obj.getJSONObject("quote_sh").getString("service");
			}catch(Exception eee){
			}
			SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(
					CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor _editor = _pref.edit();
			
			_editor.putString("SESSION_REQUEST_URL01", 
					"https://" + getHost(financialWSBaseURL) + "/j_spring_cas_security_check");
			
			_editor.putString("SESSION_REQUEST_URL02", 
					"https://" + getHost(quoteWSBaseURL) + "/j_spring_cas_security_check");
			
			_editor.putString("SESSION_REQUEST_URL03", 
					"https://" + getHost(shquoteWSBaseURL) + "/j_spring_cas_security_check");
			
			_editor.putString("SESSION_REQUEST_URL04", 
					"https://" + getHost(app2WSBaseURL) + "/j_spring_cas_security_check");
			
			// commit writes synchronously, so the URLs are stored before the login thread goes on.
			_editor.commit();
						
		} catch (Throwable eee) {
			eee.printStackTrace();
		}
	}
	
	void updateExpireDay(int day) {
		expire_day = day;
	}
	
	/**
	 * Same pattern as updateAccountIds: a failure leaves an empty array.
	 */
	void updateotpChannelList(JSONArray _array){
		try {
			otpChannelList = new String[_array.length()];
			for (int i = 0; i < _array.length(); i++) {
		 		otpChannelList[i] = _array.getString(i);
		 	}
		} catch (Throwable eee) {
			eee.printStackTrace();
			otpChannelList = new String[]{};
		}
	}
	
	public WebserviceManagerInterface getCallback() {
		return callback;
	}

	/**
	 * Callback and screen are replaced together; replies still in flight go to whichever screen
	 * registered last, and the loading indicator is shown and hidden on that screen.
	 */
	public void setCallback(WebserviceManagerInterface _callback, Activity _uiContext) {
		this.callback = _callback;
		this.uiContext = _uiContext;
	}

	/**
	 * Creates the instance on first use. msgHandler and msgArrayHandler are built with it and bind
	 * to the creating thread's Looper, so the first call must come from a thread that has one,
	 * normally the main thread.
	 */
	public static WebserviceManager sharedManager() {
		if (instance == null) {
			instance = new WebserviceManager();
		}

		return instance;
	}

	private WebserviceManager() {
	}

	/**
	 * Redeems service ticket _st for a session on the host of slot _index. Session ids are keyed
	 * by host, so when a slot shares a host with one already started, no request is made and the
	 * slot is marked succeeded at once. Otherwise an empty placeholder is stored synchronously,
	 * before the worker starts, so a later slot for the same host sees it and sends no duplicate;
	 * the worker then replaces it with the session id and sets the slot's status.
	 */
	private void requestST(final String _st, final int _index, final int _caller_tag) {
		if (_session_ids.get(getHost(SESSION_REQUEST_URL[_index])) == null) {
			_session_ids.put(getHost(SESSION_REQUEST_URL[_index]), "");
			new Thread() {
				@Override
				public void run() {
					try {
						Log.v("run Get with", SESSION_REQUEST_URL[_index]);
						// The ticket is URL-encoded into the query, and the three-argument
						// runGetRequest leaves out the referer header on this request.
						HttpResponse _returnResponse = runGetRequest(SESSION_REQUEST_URL[_index] + "?ticket=" + URLEncoder.encode(_st, "utf-8"), null, false);
						// A null response from runGetRequest throws here and, like every other
						// error, ends at the ST_FAILED assignment after the catch blocks.
						String response = EntityUtils.toString(_returnResponse.getEntity(), "utf-8");
						Log.v("run Get With response: " ,("length " + response.length()));
						JSONObject _obj = null;
						String jsessionId = null;
						JSONException jsonExcep = null;
						// A JSON reply carries success and jsessionid; if the body is not JSON,
						// the session id is taken from a JSESSIONID element of the Set-Cookie
						// headers instead.
						try {
							_obj = new JSONObject(response);
						} catch (JSONException je) {
							jsonExcep = je;
							CookieManager cm = CookieManager.getInstance();
							String cookie = cm.getCookie(SESSION_REQUEST_URL[_index]);
							// fall back to the JSESSIONID cookie of the response
							Header[] headers = _returnResponse.getHeaders("Set-Cookie");
							for (Header header: headers) {
								HeaderElement[] hes = header.getElements();
								for (HeaderElement he: hes) {
									if (he.getName().equals("JSESSIONID")) {
										jsessionId = he.getValue();
										break;
									}
								}
							}
						}

						// Neither JSON nor a cookie: rethrowing the parse error sends control to
						// the outer catch.
						if (_obj == null && jsessionId == null) {
							// This exception should be handled by
							// the outside catch which logs and
							// set the substatus to ST_FAILED
							throw jsonExcep;
						}

						Log.v("stliskfa", "wait:  SESSION_REQUEST_URL["+_index+"] "+ SESSION_REQUEST_URL[_index]);
						// When the cookie path supplied an id, the success flag is never read; for
						// a JSON body, success false marks the slot failed.
						if (jsessionId == null && !_obj.getBoolean("success")) {
							_st_status[_index] = ST_FAILED;
							return;
						} else {
							// The stored value is later sent as "JSESSIONID=<id>" on every request
							// whose URL has the same host key.
							_session_ids.put(getHost(SESSION_REQUEST_URL[_index]), _obj == null ? jsessionId : _obj.getString("jsessionid"));
							_st_status[_index] = ST_SUCCEEDED;
							return;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					Log.v("Exception for ", SESSION_REQUEST_URL[_index]);
					// Reached only after an exception; marking the slot failed still lets
					// shouldWaitForST finish.
					_st_status[_index] = ST_FAILED;
				}
			}.start();
		} else {
			_st_status[_index] = ST_SUCCEEDED;
		}
	}

	/**
	 * Sends both passwords as encoded query parameters of a GET. The new password is parked in
	 * changed_pass now; msgHandler copies it to entry_pass only when a TAG_WS_USER_CHANGEPASSWORD
	 * reply reports no error.
	 */
	public void ws_user_changePassword(String _old_password, final String _new_password, final int _caller_tag){
		final String old_password = _old_password;
		changed_pass = _new_password;
		 // The plain showLoading first logs the user out when no trade root is known, though the
		 // request thread still starts.
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_USER_CHANGEPASSWORD;
				final String _serviceURL = userWSBaseURL + "/" + "user.changePassword";
				String _serviceURLFinal = _serviceURL + "?" + URLEncodedUtils.format(Arrays.<NameValuePair>asList(
						new BasicNameValuePair("old_password", old_password),
						new BasicNameValuePair("new_password", _new_password)), "utf-8");
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}
	
	/**
	 * Like most ws_ methods, builds the URL on a new thread and returns at once; the reply reaches
	 * the callback with the service tag and _caller_tag. Values such as _stock_symbol are appended
	 * as given, without URL encoding.
	 */
	public void ws_market_getCompanyProfile(final String _stock_symbol, final int _caller_tag) {
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_MARKET_GETCOMPANYPROFILE;
				final String _serviceURL = marketWSBaseURL + "/" + "market.getCompanyProfile";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&stock_symbol=" + _stock_symbol;
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}
	
	public void ws_market_getDividendHistories(final String _stock_symbol, final int _caller_tag) {
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_MARKET_GETDIVIDENDHISTORIES;
				final String _serviceURL = marketWSBaseURL + "/" + "market.getDividendHistories";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&stock_symbol=" + _stock_symbol;
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}
	
	public void ws_market_getFinancialRatios(final String _stock_symbol, final int _caller_tag) {
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_MARKET_GETFINANCIALRATIOS;
				final String _serviceURL = marketWSBaseURL + "/" + "market.getFinancialRatios";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&stock_symbol=" + _stock_symbol;
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}
	
	public void ws_market_getIPODetails(final String _ipo_details_id, final int _caller_tag) {
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_MARKET_GETIPODETAILS;
				final String _serviceURL = marketWSBaseURL + "/" + "market.getIPODetails";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&ipo_details_id=" + _ipo_details_id;
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}
	
	public void ws_market_getNewListingIPOs(final int _caller_tag) {
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_MARKET_GETNEWLISTINGIPOS;
				final String _serviceURL = marketWSBaseURL + "/" + "market.getNewListingIPOs";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}
	
	public void ws_market_getUpcomingIPOs(final int _caller_tag) {
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_MARKET_GETUPCOMINGIPOS;
				final String _serviceURL = marketWSBaseURL + "/" + "market.getUpcomingIPOs";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}
	
	/**
	 * Pages through news with first and no_of_records; source_types is added only when non-null
	 * and is sent unencoded.
	 */
	public void ws_news_get(final int _first, final int _no_of_records, final String _soruce_types, final int _caller_tag) {
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_NEWS_GET;
				final String _serviceURL = newsWSBaseURL + "/" + "news.get";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&first=" + _first;
				_serviceURLFinal += "&no_of_records=" + _no_of_records;
				if (_soruce_types != null) {
					_serviceURLFinal += "&source_types=" + _soruce_types;
				}
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	
	
	public void ws_news_getCategories(final int _caller_tag) {
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_NEWS_GETCATEGORIES;
				final String _serviceURL = newsWSBaseURL + "/" + "news.getCategories";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&application_id=" + "YOUR_APPLICATION_ID";
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	
	
	/**
	 * The only news call here without a locale parameter.
	 */
	public void ws_news_getDetails(final int _news_id, final int _caller_tag) {
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_NEWS_GETDETAILS;
				final String _serviceURL = newsWSBaseURL + "/" + "news.getDetails";
				String _serviceURLFinal = _serviceURL + "?news_id=" + _news_id;
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}
	
	public void ws_news_getHottest(final int _first, final int _no_of_records, final int _caller_tag) {
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_NEWS_GETHOTTEST;
				final String _serviceURL = newsWSBaseURL + "/" + "news.getHottest";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&first=" + _first;
				_serviceURLFinal += "&no_of_records=" + _no_of_records;
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	
	
	public void ws_news_search(final int _first, final int _no_of_records, final String _key, final int _caller_tag) {
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_NEWS_SEARCH;
				final String _serviceURL = newsWSBaseURL + "/" + "news.search";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&first=" + _first;
				_serviceURLFinal += "&no_of_records=" + _no_of_records;
				// The free-text key goes through URLEncodedUtils, so spaces and non-ASCII text are
				// percent-encoded as UTF-8, unlike the numeric paging values.
				_serviceURLFinal += "&" + URLEncodedUtils.format(Arrays.<NameValuePair>asList(new BasicNameValuePair("key", _key)), "utf-8");
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	
	/**
	 * Fixed-region variant; it does not call showLoading, so no indicator appears and no
	 * empty-root logout check runs. The locale is joined with "&" because the path already carries
	 * a query.
	 */
	public void ws_financial_getIndices(final int _caller_tag){
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_FINANCIAL_GETINDICES;
				final String _serviceURL = financialWSBaseURL + "/" + "financial.getIndices/HONGKONG?index_symbols=HSI";
				String _serviceURLFinal = _serviceURL  + "&locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}
	/**
	 * Region is a path segment here, so the locale starts the query with "?".
	 */
	public void ws_financial_getIndices(final int _caller_tag , final String region){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_FINANCIAL_GETINDICES;
				final String _serviceURL = financialWSBaseURL + "/" + "financial.getIndices/" + region;
				String _serviceURLFinal = _serviceURL  + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}

	public void ws_financial_getActiveStock(final int _caller_tag, final String _type){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_FINANCIAL_GETACTIVESTOCK;
				final String _serviceURL = financialWSBaseURL + "/" + "financial.getActiveStock";
				String _serviceURLFinal = _serviceURL  + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale()+ "&type=" + _type;
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}
	
	/**
	 * Adds an exchange id derived from the code: "600000" gives "S", "000001" gives "Z", and a
	 * five-character code such as "00700" gives "SEHK".
	 */
	public void ws_quote_getAMS(String _stock_code, final int _caller_tag){
		final String stock_code = _stock_code;
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final String exchangeID = getExchangeIDFromStockCode(stock_code);
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETAMS;
				final String _serviceURL = quoteWSBaseURL + "/" +  "quote.getAMS";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&stock_symbol=" + stock_code;
				_serviceURLFinal += "&exchange_id=" + exchangeID;
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	

	/**
	 * Calls a path-style endpoint on the market root and expects a JSON array, so it goes through
	 * webserviceRequestForJSONArray and reaches actionSucceededForReceiveJSONArray; it shares its
	 * service tag with ws_quote_getAMSDelay.
	 */
	public void ws_quote_getQuoteList(String _stock_code, final int _caller_tag){
		final String stock_code = _stock_code;
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETAMSDELAYQUOTE;
				final String _serviceURL = marketWSBaseURL + "/" +  "quote/getQuoteList/";
				String _serviceURLFinal = _serviceURL + stock_code ;
				webserviceRequestForJSONArray(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	
	/**
	 * Delayed quote from the financial root; the codes go into stock_symbols as given.
	 */
	public void ws_quote_getAMSDelay(String _stock_code, final int _caller_tag){
		final String stock_code = _stock_code;
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETAMSDELAYQUOTE;
				final String _serviceURL = financialWSBaseURL + "/" +  "quote.getAMSDelay";
				
				String _serviceURLFinal = _serviceURL + "?stock_symbols=" ;
				_serviceURLFinal += stock_code ;
				_serviceURLFinal += "&locale=" + LanguageManager.sharedManager().getWebserviceLocale();

				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	
	
	public void ws_quote_getIndices(final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETINDICES;
				final String _serviceURL = quoteWSBaseURL + "/" + "quote.getIndices";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&index_symbols=" + "HSI";
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}
	
	/**
	 * Codes longer than five characters are left out here; the SH and SZ variants further down
	 * take six-character codes.
	 */
	public void ws_quote_getQuote(final String[] _stock_codes, final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETQUOTE;
				final String _serviceURL = quoteWSBaseURL + "/" +  "quote.getQuote";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&stock_symbols=";
				if(_stock_codes.length > 0){
					for(int i = 0 ; i < _stock_codes.length ; i++){
						if(_stock_codes[i].length() <=5){
							_serviceURLFinal += _stock_codes[i];
							if(i < _stock_codes.length -1) _serviceURLFinal += ",";
						}
					}
				}
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}

	/**
	 * The three quote-meter calls share one service tag and differ only in caller tag: 0 for this
	 * one, 1 for SH and 2 for SZ, so the receiver tells the replies apart by caller tag.
	 */
	public void ws_quote_getQuoteMeter(){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETQUOTEMETER;
				final String _serviceURL = quoteWSBaseURL + "/" +  "quote.getQuoteMeter?all_mkt=true";
				webserviceRequest(WS_REQUEST, _serviceURL, null, _tag_service, 0);
			}
		}.start();
	}	
	
	public void ws_quote_getQuoteMetersh(){  //SH-Quota
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETQUOTEMETER;
				final String _serviceURL = shquoteWSBaseURL + "/" +  "quote.getQuoteMeter?all_mkt=true";
				webserviceRequest(WS_REQUEST, _serviceURL, null, _tag_service, 1);
			}
		}.start();
	}
	
	/**
	 * Uses the same SH root and URL as the SH call; only caller tag 2 distinguishes its reply.
	 */
	public void ws_quote_getQuoteMetersz(){  //SZ-Quota
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETQUOTEMETER;
				final String _serviceURL = shquoteWSBaseURL + "/" +  "quote.getQuoteMeter?all_mkt=true";
				webserviceRequest(WS_REQUEST, _serviceURL, null, _tag_service, 2);
			}
		}.start();
	}	
	
	public void ws_quote_getUserPrincipal(final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETUSERPRINCIPAL;
				final String _serviceURL = quoteWSBaseURL + "/" +  "quote.getUserPrincipal";
				webserviceRequest(WS_REQUEST, _serviceURL, null, _tag_service, _caller_tag);
			}
		}.start();
	}	

	/**
	 * A five-character code is sent to the main quote root and any other length to the SH root,
	 * together with the exchange id from getExchangeIDFromStockCode.
	 */
	public void ws_quote_getAnalystChart(String _stock_code, final int _caller_tag){
		final String stock_code = _stock_code;
		showLoading();
		new Thread(){
			@Override
			public void run() {
				String preString = "";
				if(stock_code.length() == 5) {
					preString = quoteWSBaseURL;
				}else{
					preString = shquoteWSBaseURL;
				}
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETANALYSTCHART;
				final String _serviceURL = preString + "/" +  "quote.getAnalystChart";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&stock_symbol=" + stock_code;
				_serviceURLFinal += "&type=INTRADAY";
				String exchange_id = getExchangeIDFromStockCode(stock_code);
				_serviceURLFinal += "&exchange_id="+ exchange_id;
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}		
	
	/**
	 * Same root choice as ws_quote_getAnalystChart. ta_options is added only when non-null,
	 * realtime prints as "true" or "false", and all values are appended unencoded.
	 */
	public void ws_quote_getNewAnalystChart(String _stock_code, String _chart_type, String _type, String _interval, String _ta_options, String _response_type, final int _caller_tag, final boolean _isRealTime){
		final String stock_code = _stock_code;
		final String chart_type = _chart_type;
		final String type = _type;
		final String interval = _interval;
		final String ta_options = _ta_options;
		final String response_type = _response_type;
		final boolean isRealTime = _isRealTime;
		showLoading();
		new Thread(){
			@Override
			public void run() {
				String preString = "";
				if(stock_code.length() == 5) {
					preString = quoteWSBaseURL;
				}else{
					preString = shquoteWSBaseURL;
				}
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETNEWANALYSTCHART;
				final String _serviceURL = preString + "/" +  "quote.getAnalystChart";
				final String exchange_id = getExchangeIDFromStockCode(stock_code);
				String _serviceURLFinal = _serviceURL + "?stock_symbol=" + stock_code;
				_serviceURLFinal += "&locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&chart_type=" + chart_type;
				_serviceURLFinal += "&type=" + type;
				_serviceURLFinal += "&interval=" + interval;
				_serviceURLFinal += "&realtime=" + isRealTime;
				if (ta_options != null) {
					_serviceURLFinal += "&ta_options=" + ta_options;
				}
				_serviceURLFinal += "&response_type=" + response_type;				
				
				_serviceURLFinal += "&exchange_id="+ exchange_id;
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	
	
	/**
	 * The exchange_id query value comes from getMarketIDFromStockCode on the first code, which
	 * maps "AAPL" to US and "600000" to MAMK. At least one code is needed: an empty array throws
	 * on the worker thread and no reply is delivered.
	 */
	public void ws_trade_getSymbols(final String[] _stock_codes, final int _caller_tag , final String exchange_id){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_TRADE_GETSYMBOLS;
				final String _serviceURL = tradeWSBaseURL + "/" +  "trade.getSymbols";
				final String _exchange_id = getMarketIDFromStockCode(_stock_codes[0]);
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&stock_symbols=";
				_serviceURLFinal += _stock_codes[0];
				if(_stock_codes.length > 1){
					for(int i = 1 ; i < _stock_codes.length ; i++){
						_serviceURLFinal += "," + _stock_codes[i];
					}
				}
				if(_exchange_id != null){
					_serviceURLFinal += "&exchange_id=" + _exchange_id;
				}
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	

	/**
	 * The account id comes from AccountManager at send time, not from account_ids.
	 */
	public void ws_trade_getAccountPortfolio(final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_TRADE_GETACCOUNTPORTFOLIO;
				final String _serviceURL = tradeWSBaseURL + "/" +  "trade.getAccountPortfolio";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&account_ids=" + AccountManager.sharedManager().getAccountID();
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	
	
	public void ws_trade_getAccountBalance(final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_TRADE_GETACCOUNTBALANCE;
				final String _serviceURL = tradeWSBaseURL + "/" +  "trade.getAccountBalance";
				String _serviceURLFinal = _serviceURL + "?account_ids=" + AccountManager.sharedManager().getAccountID();
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	
	
	public void ws_trade_getOrderBook(final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_TRADE_GETORDERBOOK;
				final String _serviceURL = tradeWSBaseURL + "/" +  "trade.getOrderBook";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&account_ids=" + AccountManager.sharedManager().getAccountID();
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}		
	
	public void ws_trade_getOrderTradeDetails(final String _order_reference_no, final String _order_date, final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_TRADE_GETORDERTRADEDETAILS;
				final String _serviceURL = tradeWSBaseURL + "/" +  "trade.getOrderTradeDetails";
				String _serviceURLFinal = _serviceURL + "?order_reference_no=" + _order_reference_no;
				_serviceURLFinal += "&order_date=" + _order_date;
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();		
	}	
	
	/**
	 * Validation is a GET carrying the order in the query; order term DAY and all_or_none false
	 * are fixed.
	 */
	public void ws_trade_validateOrder(String _stock_symbol, final String order_price, final String order_quantity, final String order_type_id,
			final String order_side, final String market_id, final String currency, final String exchange_id, final int _caller_tag){
		final String _stock_symbol_local = _stock_symbol;
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_TRADE_VALIDATEORDER;
				final String _serviceURL = tradeWSBaseURL + "/" +  "trade.validateOrder";
				
				String _serviceURLFinal = _serviceURL  + "?stock_symbol=" + _stock_symbol_local;
				_serviceURLFinal += "&order_price=" + order_price;
				_serviceURLFinal += "&order_quantity=" + order_quantity;
				_serviceURLFinal += "&order_type_id=" + order_type_id;
				_serviceURLFinal += "&order_side=" + order_side;
				_serviceURLFinal += "&account_id=" + AccountManager.sharedManager().getAccountID();
				_serviceURLFinal += "&exchange_id=" + exchange_id;
				_serviceURLFinal += "&market_id=" + market_id;
				_serviceURLFinal += "&order_term_id=DAY";
				_serviceURLFinal += "&all_or_none=false";
				_serviceURLFinal += "&locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&currency=" + currency;
				
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	
	
	/**
	 * Submission is posted as a form body, since RAW_REQUEST selects POST, so the password travels
	 * in the body rather than the URL; the fixed terms match ws_trade_validateOrder.
	 */
	public void ws_trade_submitOrder(String _stock_symbol, final String order_price, final String order_quantity, final String order_type_id,
			final String order_side, final String market_id, final String password, final String currency, final String exchange_id, final int _caller_tag) {
		final String _stock_symbol_local = _stock_symbol;
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_TRADE_SUBMITORDER;
				final String _serviceURL = tradeWSBaseURL + "/" +  "trade.submitOrder";
				List<NameValuePair> quoteValueList = new ArrayList<NameValuePair>();
				quoteValueList.add(new BasicNameValuePair("stock_symbol", _stock_symbol_local));
				quoteValueList.add(new BasicNameValuePair("order_price", order_price));
				quoteValueList.add(new BasicNameValuePair("order_quantity", order_quantity));
				quoteValueList.add(new BasicNameValuePair("order_type_id", order_type_id));
				quoteValueList.add(new BasicNameValuePair("order_side", order_side));
				quoteValueList.add(new BasicNameValuePair("account_id", AccountManager.sharedManager().getAccountID()));
				quoteValueList.add(new BasicNameValuePair("password", password));
				quoteValueList.add(new BasicNameValuePair("exchange_id", exchange_id));
				quoteValueList.add(new BasicNameValuePair("market_id", market_id));
				quoteValueList.add(new BasicNameValuePair("order_term_id", "DAY"));
				quoteValueList.add(new BasicNameValuePair("all_or_none", "false"));
				quoteValueList.add(new BasicNameValuePair("locale", LanguageManager.sharedManager().getWebserviceLocale()));	
				quoteValueList.add(new BasicNameValuePair("currency", currency));
				webserviceRequest(RAW_REQUEST, _serviceURL, quoteValueList, _tag_service, _caller_tag);
			}
		}.start();
	}	

	
	/**
	 * Cancellation is also a form POST carrying the password.
	 */
	public void ws_trade_cancelOrder(final String _order_reference_no, final String _order_date, final String _password, final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_TRADE_CANCELORDER;
				final String _serviceURL = tradeWSBaseURL + "/" +  "trade.cancelOrder";
				
				List<NameValuePair> quoteValueList = new ArrayList<NameValuePair>();
				quoteValueList.add(new BasicNameValuePair("order_reference_no", _order_reference_no));
				quoteValueList.add(new BasicNameValuePair("order_date", _order_date));		
				quoteValueList.add(new BasicNameValuePair("password", _password));
				quoteValueList.add(new BasicNameValuePair("locale", LanguageManager.sharedManager().getWebserviceLocale()));
				webserviceRequest(RAW_REQUEST, _serviceURL, quoteValueList, _tag_service, _caller_tag);
			}
		}.start();
	}	

	/**
	 * Currency is fixed to HKD for modifications.
	 */
	public void ws_trade_validateModifyOrder(final String _order_reference_no, final String _order_date, final String _new_price, final String _new_quantity, final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_TRADE_VALIDATEMODIFYORDER;
				final String _serviceURL = tradeWSBaseURL + "/" +  "trade.validateModifyOrder";
				String _serviceURLFinal = _serviceURL + "?order_reference_no=" + _order_reference_no;
				_serviceURLFinal += "&order_date=" + _order_date;
				_serviceURLFinal += "&new_price=" + _new_price;
				_serviceURLFinal += "&new_quantity=" + _new_quantity;
				_serviceURLFinal += "&locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&currency=HKD";
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	

	/**
	 * POST counterpart of ws_trade_validateModifyOrder, adding the password.
	 */
	public void ws_trade_submitModifyOrder(final String _order_reference_no, final String _order_date, final String _password, final String _new_price, final String _new_quantity, final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_TRADE_SUBMITMODIFYORDER;
				final String _serviceURL = tradeWSBaseURL + "/" +  "trade.submitModifyOrder";
				List<NameValuePair> quoteValueList = new ArrayList<NameValuePair>();
				quoteValueList.add(new BasicNameValuePair("order_reference_no", _order_reference_no));
				quoteValueList.add(new BasicNameValuePair("order_date", _order_date));				
				quoteValueList.add(new BasicNameValuePair("new_price", _new_price));
				quoteValueList.add(new BasicNameValuePair("new_quantity", _new_quantity));
				quoteValueList.add(new BasicNameValuePair("password", _password));
				quoteValueList.add(new BasicNameValuePair("locale", LanguageManager.sharedManager().getWebserviceLocale()));
				quoteValueList.add(new BasicNameValuePair("currency", "HKD"));
				webserviceRequest(RAW_REQUEST, _serviceURL, quoteValueList, _tag_service, _caller_tag);
			}
		}.start();
	}	

	
	/**
	 * Reads user_principal.subscribe_hsi; false while the principal has not loaded or lacks the
	 * key.
	 */
	public boolean subscribe_hsi() {
		try{
			Log.v("tradeStaticInfo", "tradeStaticInfo userPrincipal not a default");
			return userPrincipal.getJSONObject("user_principal").getBoolean("subscribe_hsi");
		}catch(Exception eee){
			eee.printStackTrace();
			Log.v("tradeStaticInfo", "tradeStaticInfo userPrincipal use default");
			return false;
		}

	}
	
	/**
	 * True only when market is listed in user_principal.allow_over_quote_market; a missing list,
	 * an unloaded principal or any error gives false.
	 */
	public boolean allowNegative(String market) {
		try{
			if (userPrincipal.getJSONObject("user_principal").has("allow_over_quote_market")) {
				JSONArray markets = userPrincipal.getJSONObject("user_principal").getJSONArray("allow_over_quote_market");
				for (int i = 0; i < markets.length(); i++) {
					if (market.equals(markets.getString(i))) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		}catch(Exception eee){
			eee.printStackTrace();
			Log.v("tradeStaticInfo", "tradeStaticInfo userPrincipal use default");
			return false;
		}

	}

	/**
	 * Returns null while the principal is missing or has no quote_type.
	 */
	public String quote_type() {
		try{
			return userPrincipal.getJSONObject("user_principal").getString("quote_type");
		}catch(Exception eee){
		eee.printStackTrace();
			return null;
		}
	}
	
	/**
	 * These getters return the no_ flags under names without the prefix; true means the matching
	 * id was in sub_function_info_ids at login.
	 */
	public boolean trading_sh(){
		return no_Trading_SH;
	}
	
	public boolean quote_sh(){
		return no_Quote_SH;
	}
	
	public boolean trading_hk(){
		return no_Trading_HK;
	}
	
	public boolean quote_hk(){
		return no_Quote_HK;
	}	
	
	public boolean stream_hk(){
		return no_Streaming_HK;
	}	
	
	public boolean quote_sz(){
		return no_Quote_SZ;
	}		
	
	public boolean orderstatus(){
		return no_OrderStatus;
	}		
	
	public boolean porfolio(){
		return no_Porfolio;
	}	
	
	public boolean accountbalance(){
		return no_AccountBalance;
	}	
	
	public boolean watchlist(){
		return no_watchlist;
	}	
	
	public boolean quote_tw(){
		return no_Quote_TW;
	}	
	
	public boolean trading_tw(){
		return no_Trading_TW;
	}
	
	public boolean quote_us(){
		return no_Quote_US;
	}	
	
	public boolean trading_us(){
		return no_Trading_US;
	}	
	
	public String streamingURL(){
		return streamingWSBaseURL; 
	}
	
	/**
	 * Asks the ticket service for a new service ticket for slot 0 using lastTgt, as a probe of
	 * whether the sign-on is still valid. A success reply only hides the loading indicator; a
	 * failure reply passes its reason, and any exception passes null, to handleSessionInvalidatd,
	 * which logs the user out. showLoading(true) avoids the empty-root logout check.
	 */
	private void checkInvalidatedSession() {
		showLoading(true);
		new Thread() {
			@Override
			public void run() {
				List<NameValuePair> _arguments = new ArrayList<NameValuePair>();
				_arguments.add(new BasicNameValuePair("service", SESSION_REQUEST_URL[0]));
				try {
					String _urlWithTGT = String.format("https://service.example/cas/v1/tickets/%s/grantServiceTicket", lastTgt);
					HttpResponse _returnResponse = runPostRequest(_urlWithTGT, _arguments);
					JSONObject _obj = new JSONObject(EntityUtils.toString(_returnResponse.getEntity(), "utf-8"));
					jsonObjectPrettyPrint(_obj);
					// new Boolean(String) is true only for "true" in any case; a missing success
					// key throws and is handled as an invalid session.
					if (!new Boolean(_obj.get("success").toString())) {
						handleSessionInvalidatd(_obj.getString("reason"));
					} else if (uiContext != null) {
						uiContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								cancelLoading();
							}
						});
					}
				} catch (Throwable eee) {
					eee.printStackTrace();
					handleSessionInvalidatd(null);
				}
			}
		}.start();
	}

	/**
	 * Picks the logout message on the UI thread: TIME_OUT and KICKED_OUT get their own texts,
	 * while null, ERROR_EXTRA_NOT_LOGIN_STATUS or any other reason get the session-expired text.
	 * Without uiContext nothing happens.
	 */
	private void handleSessionInvalidatd(final String error_code) {
		try {
			if (uiContext != null) {
				uiContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							cancelLoading();
							if (error_code == null) {
								logout(CustomApplication.getAppContext().getResources().getString(R.string.ws_error_session_expired));
							} else if (error_code.equals("ERROR_EXTRA_NOT_LOGIN_STATUS")) {
								logout(CustomApplication.getAppContext().getResources().getString(R.string.ws_error_session_expired));
							} else if (error_code.equals("TIME_OUT")) {
								logout(CustomApplication.getAppContext().getResources().getString(R.string.ws_error_time_out));
							} else if (error_code.equals("KICKED_OUT")) {
								logout(CustomApplication.getAppContext().getResources().getString(R.string.ws_error_kicked_out));
							} else {
								logout(CustomApplication.getAppContext().getResources().getString(R.string.ws_error_session_expired));
							}
						} catch (Exception eee) {
							eee.printStackTrace();
						}
					}
				});
			}
		} catch (Exception eee) {
			eee.printStackTrace();
		}
	}

	/**
	 * Blocking check run on the login thread. A 200 or 201 for the maintenance file notifies
	 * TAG_WS_SERVER_MAINTAIN with the localized message as the error code and returns true, which
	 * stops ws_login. Any other status or any failure, SSL included, returns false and login goes
	 * on.
	 */
	private boolean serverIsMaintenance(){

		String _serviceURL = "https://service.example/maintenance.json";
		try {
			HttpGet httpget = new HttpGet(_serviceURL);
			HttpResponse _httpResponse = getHttpClient().execute(httpget);		
			// the maintenance file is only served while the server is under maintenance
			if (_httpResponse.getStatusLine().getStatusCode()  == 200 || _httpResponse.getStatusLine().getStatusCode()  == 201) {
				final int _tag_service = WebserviceConstant.TAG_WS_SERVER_MAINTAIN;
				final int _caller_tag = 0;
				notifyCaller(_tag_service, generateJSONResponse(CustomApplication.getAppContext().getText(R.string.serverMaintenance) + ""), _caller_tag);
				return true;
			}
			
 		} catch (SSLException e) {
 			e.printStackTrace();
 		} catch (IOException e) {
 			e.printStackTrace();
 		} catch (Throwable e) {
 			e.printStackTrace();
 		}
		return false;
	}		

	/**
	 * Runs the request on the calling thread, unlike the ws_ methods, and reports
	 * TAG_WS_HOLDIDAY_CHECK with caller tag 0.
	 */
	public void todayIsHoliday(){
		try {
    		final int _tag_service = WebserviceConstant.TAG_WS_HOLDIDAY_CHECK;
    		final int _caller_tag = 0;
    		final String _serviceURL =  financialWSBaseURL + "/" + "quote.todayIsHoliday";
    		webserviceRequest(WS_REQUEST, _serviceURL, null, _tag_service, _caller_tag);
    	}catch(Throwable eee){
    		eee.printStackTrace();
    	}
	}
	
	/**
	 * Fetches the raw body from the app2 root and wraps it as result.token with NO_ERROR, so
	 * msgHandler treats it as success whatever the body holds. Errors are only logged and no reply
	 * is delivered.
	 */
	public void getStreamingToken() {
		final String _serviceURL = app2WSBaseURL + "/" + "service/token/icsCoreToken";
		
		 new Thread(){
				@Override
				public void run() {
					try {
						HttpResponse _returnResponse = runGetRequest(_serviceURL, null);
						String token = EntityUtils.toString(_returnResponse.getEntity(), "utf-8");
						JSONObject result = new JSONObject();
						result.put("error_code", "NO_ERROR");
						result.put("token", token);
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("result", result);
						notifyCaller(WebserviceConstant.TAG_WS_GET_STREAMING_TOKEN, jsonObj, 0);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					
				}}.start();
	}	
	
	/**
	 * Posts the form to the password-reset endpoint and reports the raw reply text as
	 * result.remark with NO_ERROR, leaving the caller to interpret it. Any exception, including
	 * the one a null response causes, reports a connection error instead.
	 */
	public void ws_forgot_password(final String account, final String email, final int _caller_tag){	
		 new Thread(){
				@Override
				public void run() {
					final String _serviceURL = "https://service.example/iweb-admin/ajax/user/forgetPassword";
					List<NameValuePair> quoteValueList = new ArrayList<NameValuePair>();
					quoteValueList.add(new BasicNameValuePair("email", email));
					quoteValueList.add(new BasicNameValuePair("uid", account));
					quoteValueList.add(new BasicNameValuePair("cid", "1"));
					quoteValueList.add(new BasicNameValuePair("locale", LanguageManager.sharedManager().getWebserviceLocale()));
					try {
						HttpResponse updateResponse = runPostRequest(_serviceURL, quoteValueList);
						String sJon = EntityUtils.toString(updateResponse.getEntity(), "utf-8");			
						JSONObject result = new JSONObject();
						result.put("error_code", "NO_ERROR");
						result.put("remark", sJon);
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("result", result);
						notifyCaller(WebserviceConstant.TAG_WS_FORGOT_PASSWORD, jsonObj, _caller_tag);
					}catch (Exception e) {
						e.printStackTrace();
						notifyCaller(WebserviceConstant.TAG_WS_FORGOT_PASSWORD, generateJSONResponse(CustomApplication.getAppContext().getText(R.string.ws_error_connection_error) + ""), _caller_tag);
					} 		
					
				}}.start();
	}
		
	/**
	 * Base64-encodes the bytes of the string in the platform default charset, without line breaks;
	 * e.g. "abc" becomes "YWJj". The login form sends it together with encryptType 1.
	 */
	private String encryption(String password){
		String base64 = Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);
		return base64;
	}
	
	
	/**
	 * Signs a user in. On the calling thread it resets every per-user field and loads the
	 * session-check URLs; a worker then checks maintenance, posts the credentials and any OTP
	 * fields, branches on authResult, redeems each service ticket with requestST, waits for all of
	 * them, loads the user-login reply to fill roots, accounts and flags, checks for upgrades, and
	 * reports TAG_WS_USER_LOGIN. OTP prompts, failures and success all arrive through
	 * notifyCaller.
	 */
	public void ws_login(final String _username, final String _password, final String token,
			final String tokenType, final String objective, // add objective field here for
												// request OTP
			final int _caller_tag) {
		entry_pass = _password;
		loginning = true;
		SharedPreferences _pref = CustomApplication.getAppContext()
				.getSharedPreferences(
						CustomApplication.getAppContext().getPackageName(),
						Context.MODE_PRIVATE);
		// Slot 0 always uses the constant; slots 1 to 4 use the URLs updateBaseURL saved after the
		// previous login, or the constants when none were saved.
		SESSION_REQUEST_URL[0] = WebserviceConstant.SESSION_REQUEST_URLS[0];
		SESSION_REQUEST_URL[1] = _pref.getString(
				"SESSION_REQUEST_URL01",
				WebserviceConstant.SESSION_REQUEST_URLS[1]);
		SESSION_REQUEST_URL[2] = _pref.getString(
				"SESSION_REQUEST_URL02",
				WebserviceConstant.SESSION_REQUEST_URLS[2]);
		SESSION_REQUEST_URL[3] = _pref.getString(
				"SESSION_REQUEST_URL03",
				WebserviceConstant.SESSION_REQUEST_URLS[3]);
		SESSION_REQUEST_URL[4] = _pref.getString(
				"SESSION_REQUEST_URL04",
				WebserviceConstant.SESSION_REQUEST_URLS[4]);
		
		// Everything a previous user left behind is cleared before the worker starts, so the new
		// login never reads old roots, flags or static info.
		currentUsername = _username;
		lastTgt = "";
		financialWSBaseURL = "";
		appWSBaseURL = "";
		marketWSBaseURL = "";
		tradeWSBaseURL = "";
		newsWSBaseURL = "";
		quoteWSBaseURL = "";
		alertWSBaseURL = "";
		userWSBaseURL = "";
		app2WSBaseURL = "";
		streamingWSBaseURL = "";
		shquoteWSBaseURL = "";
		account_ids = null;
		tradeStaticInfo = null;
		userPrincipal = null;
		no_Trading_SH = false;
		no_Quote_SH = false;
		no_Trading_HK = false;
		no_Quote_HK= false;
		no_Trading_TW = false;
		no_Quote_TW = false;
		no_Trading_US = false;
		no_Quote_US= false;
		no_OrderStatus = false;
		no_Porfolio = false;
		no_AccountBalance = false;
		no_watchlist = false;
		no_Streaming_HK = false;
		no_Quote_SZ = false;
		for (int i = 0; i < _st_status.length; i++) {
			_st_status[i] = ST_INIT;
		}
		// A new map drops every stored session, so each host's ticket is redeemed again.
		_session_ids = new HashMap<String, String>();
		// Passing true skips the empty trade root check, which would otherwise log out, since the
		// roots were just emptied.
		showLoading(true);
		new Thread() {
			@Override
			public void run() {
				if (!serverIsMaintenance()){
					final String channelID = "MOBILE";
					final String companyID = "1";
					final String acceptSpecialNotice = "true";
					// The services parameter lists the session-check URLs, built by
					// WebserviceConstant from the five slots; the reply's stList is later expected
					// to hold one ticket per slot.
					String services = WebserviceConstant.getCommaListOfSessionRequestURL2(SESSION_REQUEST_URL);
					Log.v("Session Request URL = ", services);
					List<NameValuePair> _arguments = new ArrayList<NameValuePair>();
					_arguments.add(new BasicNameValuePair("channelID", channelID));
					_arguments.add(new BasicNameValuePair("companyID", companyID));
					_arguments.add(new BasicNameValuePair("acceptSpecialNotice", acceptSpecialNotice));
					_arguments.add(new BasicNameValuePair("services", services));
					_arguments.add(new BasicNameValuePair("username", encryption(_username) ));
					_arguments.add(new BasicNameValuePair("password", encryption(_password) ));					
					_arguments.add(new BasicNameValuePair("encryptType", "1"));
					_arguments.add(new BasicNameValuePair("return2faInfo", "true"));
					// A user-entered OTP goes with its channel, while the objective branch asks
					// for one to be sent. If both are given, otpChannel is added twice.
					if (token != null) { // HAVE Token
						_arguments.add(new BasicNameValuePair("token", token));
						_arguments.add(new BasicNameValuePair("otpChannel",
								tokenType));
					}

					// add additional parameter for getting OTP with "objective" field
					if (objective != null) {
						_arguments.add(new BasicNameValuePair("objective",
								objective));
						_arguments.add(new BasicNameValuePair("otpChannel",
								tokenType));
					}
					HttpResponse _returnResponse = null;
					try {
						// Non-SSL failures return null, which processHttpResponse reports as
						// ERROR_EXTRA_CONNECTION_TIMEOUT.
						_returnResponse = runPostRequest("https://service.example/cas/v1/ticketsExt", _arguments);
					} catch (SSLException eee) {
						eee.printStackTrace();
						notifyCaller(WebserviceConstant.TAG_WS_USER_LOGIN, generateJSONResponse("ERROR_EXTRA_SSL_ERROR_STATUS"), _caller_tag);
						return;
					}
					if (processHttpResponse(_returnResponse, WebserviceConstant.TAG_WS_USER_LOGIN, _caller_tag)) {
						try {
							JSONObject _obj = new JSONObject(EntityUtils.toString(_returnResponse.getEntity(), "utf-8"));
							Log.v("tgt", "authResult: " + _obj.opt("authResult"));
							// authResult values are checked in order; a reply without authResult
							// throws and is reported as ERROR_EXTRA_LOGIN_FAILED by the catch-all
							// below.
							if (_obj.get("authResult").equals("BAD_STATUS")) {
								notifyCaller(WebserviceConstant.TAG_WS_USER_LOGIN, generateJSONResponse("BAD_STATUS"), _caller_tag);
								return;
							} else if (_obj.get("authResult").equals("BAD_CREDENTIAL")) {
								notifyCaller(WebserviceConstant.TAG_WS_USER_LOGIN, generateJSONResponse("ERROR_EXTRA_LOGIN_FAILED"), _caller_tag);
								return;
							// need OTP
							} else if (_obj.get("authResult").equals("TWO_FACTOR_AUTH_TOKEN_REQUIRED") && _caller_tag == 0) {
									if (_obj.has("otpChannelList")) {
										JSONArray arr = _obj.getJSONArray("otpChannelList");
										updateotpChannelList(arr);
									}
									// A synthetic NO_ERROR reply, so the callback's success path
									// receives the OTP state through remark.
									String json = "{\"result\":{\"error_code\":\"NO_ERROR\", \"remark\" :\"TWO_FACTOR_AUTH_TOKEN_REQUIRED\"}}";
									JSONObject jsonObj = new JSONObject(json);									
									notifyCaller(WebserviceConstant.TAG_WS_USER_LOGIN, jsonObj, _caller_tag);
									return;
							// wrong OTP
							} else if (_obj.get("authResult").equals("BAD_TWO_FACTOR_AUTH_TOKEN")) {
								notifyCaller(WebserviceConstant.TAG_WS_USER_LOGIN, generateJSONResponse(CustomApplication
										.getAppContext().getResources()
										.getString(R.string.incorrect_otp)), _caller_tag);
								OTPFailCount++;
								return;
							// OTP is sent successfully
							} else if (_obj.get("authResult").equals("TWO_FACTOR_AUTH_OTP_SENT")) {
								String json = "{\"result\":{\"error_code\":\"NO_ERROR\", \"remark\" :\"TWO_FACTOR_AUTH_OTP_SENT\"}}";
								JSONObject jsonObj = new JSONObject(json);
								notifyCaller(WebserviceConstant.TAG_WS_USER_LOGIN, jsonObj, _caller_tag);
								return;
							// OTP request error
							} else if (objective != null && objective.equals("sendOtp") && 
									_obj.get("authResult").equals("ERROR")) {
								String json = "{\"result\":{\"error_code\":\"NO_ERROR\", \"remark\" :\"TWO_FACTIR_AUTH_OTP_REQUEST_FAIL\"}}";
								JSONObject jsonObj = new JSONObject(json);
								notifyCaller(WebserviceConstant.TAG_WS_USER_LOGIN, jsonObj, _caller_tag);
								return;
							}
							
							// Any other authResult continues here; a reply without tgt throws and
							// becomes ERROR_EXTRA_LOGIN_FAILED.
							lastTgt = _obj.getString("tgt");
							
							// Ticket i is redeemed at SESSION_REQUEST_URL[i], so a count mismatch
							// fails the login before any session request is made.
							if (_obj.getJSONArray("stList").length() != WebserviceConstant.SESSION_REQUEST_URLS.length) {
								notifyCaller(WebserviceConstant.TAG_WS_USER_LOGIN, generateJSONResponse("ERROR_EXTRA_LOGIN_FAILED"), _caller_tag);
								return;
							}
							for (int i = 0; i < _obj.getJSONArray("stList").length(); i++) {
								Log.v("st link", "" + i);
				                requestST(_obj.getJSONArray("stList").getString(i), i, _caller_tag);
					        }

							// Polls until every slot has an outcome; slots that failed do not stop
							// the login.
							while (shouldWaitForST()) {
								Thread.sleep(500);
							}
							Log.v("loglog", "" + WebserviceConstant.USER_LOGIN_URL());
							String userLoginURL = WebserviceConstant.USER_LOGIN_URL();
							// This reply must carry account_ids, services and
							// sub_function_info_ids, and may carry password_policys and the
							// version fields; a missing required key throws and fails the login.
							HttpResponse _returnResponseUserLogin = runGetRequest(userLoginURL, null);
							final JSONObject _objUserLogin = new JSONObject(EntityUtils.toString(_returnResponseUserLogin.getEntity(), "utf-8"));
							updateAccountIds(_objUserLogin.getJSONArray("account_ids"));
							// updateBaseURL must precede update_sub_function_info, which reads the
							// SH root it sets.
							updateBaseURL(_objUserLogin.getJSONObject("services"));
							if (_objUserLogin.has("password_policys")) {
								updateExpireDay(_objUserLogin.getJSONObject("password_policys").getInt("password_life"));
							}
							update_sub_function_info(_objUserLogin.getJSONArray("sub_function_info_ids"));
							
							// Slot 2 was loaded from the URL saved by the previous login; the
							// login completes only when it matches the quote root just received.
							// On a mismatch the new URL has just been saved, so the error is
							// reported and a retry requests its slot 2 ticket for the new quote
							// host.
							if (SESSION_REQUEST_URL[2].equals("https://" + getHost(quoteWSBaseURL) + "/j_spring_cas_security_check")) {
								try {
									if (hasMandatoryUpdate(_objUserLogin)) {
										// Upgrade dialogs are built on the UI thread and the
										// worker returns early; the reply is delivered later only
										// if the user declines an optional update.
										uiContext.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												proceedMandatoryUpdate(_objUserLogin);
											}
										});
										
										
										return ;
									} else if (hasOptionalUpdate(_objUserLogin)) {
										
										uiContext.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												proceedOptionalUpdate(_objUserLogin, _caller_tag);
											}
										});
										
										
										return ;
									}
								} catch (Exception eee) {
									eee.printStackTrace();
								}
								
								// Static info and the user principal load in the background, so
								// the callback can hear of the login before tradeStaticInfo is
								// set.
								try {
									tryToReloadStaticInfo();
								} catch (Exception eee) {
									eee.printStackTrace();
								}
								
								notifyCaller(WebserviceConstant.TAG_WS_USER_LOGIN, _objUserLogin, _caller_tag);
								return;
							} else {
								// Posted through runOnUiThread, which still only queues a message
								// for msgHandler.
								uiContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										notifyCaller(WebserviceConstant.TAG_WS_USER_LOGIN, generateJSONResponse( uiContext.getString(R.string.ws_error_connection_error2)), _caller_tag);
									}
								});
							}
						} catch (ParseException e) {
							notifyCaller(WebserviceConstant.TAG_WS_USER_LOGIN, generateJSONResponse("ERROR_EXTRA_LOGIN_FAILED"), _caller_tag);
							e.printStackTrace();
						} catch (IOException e) {
							notifyCaller(WebserviceConstant.TAG_WS_USER_LOGIN, generateJSONResponse("ERROR_EXTRA_LOGIN_FAILED"), _caller_tag);
							e.printStackTrace();
						} catch (Throwable e) {
							notifyCaller(WebserviceConstant.TAG_WS_USER_LOGIN, generateJSONResponse("ERROR_EXTRA_LOGIN_FAILED"), _caller_tag);
							e.printStackTrace();
							return;
						}
						if (SESSION_REQUEST_URL[2].equals("https://" + getHost(quoteWSBaseURL) + "/j_spring_cas_security_check")) {
							notifyCaller(WebserviceConstant.TAG_WS_USER_LOGIN, generateJSONResponse("ERROR_EXTRA_LOGIN_FAILED"), _caller_tag);
							
						}
					}
				}
			}
		}.start();
	}

	/**
	 * The message text comes from LanguageManager for the service, error and caller; null or the
	 * literal string "null" means no prompt, and shouldShowMessage can still suppress it.
	 */
	public void showPromptIfNeeded(int _service_tag, String _error_code, int _caller_tag, JSONObject _ws_return) {
		String _message_prompt = LanguageManager.sharedManager().getMessagePromptForWS(_service_tag, _error_code, _caller_tag, _ws_return);
		if (_message_prompt != null && !_message_prompt.equalsIgnoreCase("null") && shouldShowMessage(_error_code, _caller_tag)) {
			showMessagePrompt(_message_prompt);
		}
	}
	/**
	 * Never for MainScreenActivity; for WatchListActivity only on a connection timeout or caller
	 * tag 2; for any other callback always. E.g. WatchListActivity with tag 2 and code NO_ERROR
	 * does show the prompt.
	 */
	private boolean shouldShowMessage(String _error_code, int _caller_tag) {
		return
				!(callback instanceof MainScreenActivity)
				&&
				(!(callback instanceof WatchListActivity)
				||
				_error_code.equals("ERROR_EXTRA_CONNECTION_TIMEOUT")
				||
				_caller_tag == 2);
	}
	/**
	 * Shows a one-button dialog with centered text; the message view can only be found after the
	 * dialog is shown. Nothing appears without uiContext.
	 */
	public void showMessagePrompt(String _message) {
		try {
			if (uiContext != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(uiContext)
						.setMessage(_message)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				
				AlertDialog dialog = builder.show();
				TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
				dialog.show();
			}
		} catch (Exception eee) {
			eee.printStackTrace();
		}
	}
	/**
	 * With no message, goes straight to the login screen in a cleared task; with a message, shows
	 * a cancelable dialog and navigates only when OK is tapped. The finally block resets the
	 * pinned HTTP client in every case, even without a screen. Fields such as base URLs are left
	 * as they are until the next ws_login.
	 */
	public void logout(final String _message) {	
		try {
			Log.v("logout", "------ logout : " + _message);
			
			if (uiContext != null) {
				if (_message == null) {
					Intent intent = new Intent(uiContext, MainLoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					uiContext.startActivity(intent);
				} else {
					new AlertDialog.Builder(uiContext)
							.setMessage(_message)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(uiContext, MainLoginActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									uiContext.startActivity(intent);
								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setCancelable(true)
							.show();
				}
			}
		} catch (Exception eee) {
			eee.printStackTrace();
		} finally {
			CertificatePinnedHttpClient.reset();
		}
	}

	/**
	 * The next webserviceRequest starts a reload, since tryToReloadStaticInfo fetches whenever the
	 * field is null.
	 */
	public void resetTradeStaticInfo() {
		tradeStaticInfo = null;
	}

	/**
	 * Loads the principal from the quote root on a new thread, only while it is null. Calls made
	 * while it is still null each start a fetch, and the last to finish is stored. Any failure is
	 * logged and the field stays null, so the next request tries again.
	 */
	private void tryToReloadUserPrincipal() {
		try {
			new Thread() {
				@Override
				public void run() {
					if (quoteWSBaseURL != null) {
						if (userPrincipal == null) {
							try {
								Log.v("tradeStaticInfo", "tradeStaticInfo quoteWSBaseURL begin update");
								HttpResponse _returnResponse = runGetRequest(quoteWSBaseURL + "/quote.getUserPrincipal", null);
								JSONObject _objReturned = new JSONObject(EntityUtils.toString(_returnResponse.getEntity(), "utf-8"));
								jsonObjectPrettyPrint(_objReturned);

								userPrincipal = _objReturned;
								Log.v("tradeStaticInfo", "tradeStaticInfo userPrincipal updated " + subscribe_hsi());
								UserPerferenceManager.sharedManager().updateSavedUsernameIfNeeded();
							} catch (Throwable eee) {
								eee.printStackTrace();
							}
						}
					}
				}
			}.start();
		} catch (Throwable eeee) {
			eeee.printStackTrace();
		}
	}

	/**
	 * Loads trade static info on a new thread when it is null and then chains the principal load;
	 * when it is already loaded, only the principal load is triggered. Failures leave the field
	 * null for the next attempt. Runs at the start of every webserviceRequest.
	 */
	private void tryToReloadStaticInfo() {
		try {
			new Thread() {
				@Override
				public void run() {
					if (tradeWSBaseURL != null) {
						if (tradeStaticInfo == null) {
							try {
								Log.v("tradeStaticInfo", "tradeStaticInfo begin update");
								HttpResponse _returnResponse = runGetRequest(tradeWSBaseURL + "/trade.getStatic?locale=" + LanguageManager.sharedManager().getWebserviceLocale(), null);
								JSONObject _objReturned = new JSONObject(EntityUtils.toString(_returnResponse.getEntity(), "utf-8"));
								jsonObjectPrettyPrint(_objReturned);
								Log.v("tradeStaticInfo", "tradeStaticInfo updated");
								tradeStaticInfo = _objReturned;
								UserPerferenceManager.sharedManager().updateSavedUsernameIfNeeded();
								tryToReloadUserPrincipal();
							} catch (Throwable eee) {
								eee.printStackTrace();
							}
						} else {
							tryToReloadUserPrincipal();
						}
					}
				}
			}.start();
		} catch (Throwable eeee) {
			eeee.printStackTrace();
		}
	}

	/**
	 * Returns true only for status 200 or 201. In every other case the caller has already been
	 * notified when false comes back: a null response as ERROR_EXTRA_CONNECTION_TIMEOUT, 401 as
	 * the unstable-connection text, 302 as ERROR_EXTRA_NOT_LOGIN_STATUS, which msgHandler follows
	 * with a session check, and anything else as a connection error.
	 */
	private boolean processHttpResponse(HttpResponse _httpResponse, int _tag_service, int _caller_tag) {
		try {
			if (_httpResponse == null) {
				notifyCaller(_tag_service, generateJSONResponse("ERROR_EXTRA_CONNECTION_TIMEOUT"), _caller_tag);
			} else if (_httpResponse.getStatusLine().getStatusCode() == 302 || _httpResponse.getStatusLine().getStatusCode() == 401) {
				if (_httpResponse.getStatusLine().getStatusCode() == 401) {
					notifyCaller(_tag_service, generateJSONResponse(CustomApplication.getAppContext().getText(R.string.connection_not_stable) + ""), _caller_tag);
				} else {
					notifyCaller(_tag_service, generateJSONResponse("ERROR_EXTRA_NOT_LOGIN_STATUS"), _caller_tag);
				}
			} else if (_httpResponse.getStatusLine().getStatusCode()  == 200 || _httpResponse.getStatusLine().getStatusCode()  == 201){ //normal
				return true;
			} else {
				notifyCaller(_tag_service, generateJSONResponse(CustomApplication.getAppContext().getText(R.string.ws_error_connection_error) + ""), _caller_tag);
			}
		} catch (Throwable eee) {
			eee.printStackTrace();
			notifyCaller(_tag_service, generateJSONResponse(CustomApplication.getAppContext().getText(R.string.ws_error_connection_error) + ""), _caller_tag);
		}
		return false;
	}

	/**
	 * Wraps a code or a localized message as {"result":{"error_code":...}}, the shape msgHandler
	 * reads; if building fails it returns null, which msgHandler reports as a connection error.
	 */
	private JSONObject generateJSONResponse(String _error_code) {
		try {
			JSONObject _returnResult = new JSONObject();
			_returnResult.put("error_code", _error_code);
			JSONObject _returnObj = new JSONObject();
			_returnObj.put("result", _returnResult);
			return _returnObj;
		} catch (Throwable eee) {
			eee.printStackTrace();
		}
		return null;
	}

	/**
	 * Six-character codes starting with "6" give "S", other six-character codes "Z", and every
	 * other length "SEHK"; e.g. "600000" gives "S", "000001" gives "Z", "00700" gives "SEHK".
	 */
	private String getExchangeIDFromStockCode(String stockcode){
		String exchangeID;
		if(stockcode.length()==6) {     //A-Stock
			if(stockcode.indexOf("6") == 0){ //shanghai
				exchangeID = "S";
			}else{                   //shenzhen
				exchangeID = "Z";
			}
		}else{
			exchangeID = "SEHK";  //HK-Stock
	    }
		return exchangeID;
	}

	/**
	 * Same split with different ids, plus a letter check: "600000" gives "MAMK", "000001" gives
	 * "SZMK", "AAPL" gives "US", "00700" gives "SEHK". A six-character code takes the first branch
	 * even if it starts with a letter, and an empty string throws at charAt(0).
	 */
	private String getMarketIDFromStockCode(String stockcode){
		String exchangeID;
		if(stockcode.length() == 6) {     //A-Stock
			if(stockcode.indexOf("6") == 0){ //shanghai
				exchangeID = "MAMK";
			}else{                   //shenzhen
				exchangeID = "SZMK";
			}
		}else if(Character.isLetter(stockcode.charAt(0))){
			exchangeID = "US";         //US
		}else{
			exchangeID = "SEHK";       //HK
		}
		return exchangeID;
	}

	// Drops the query string, which may carry passwords or tickets, before logging
	private static String urlForLog(String url) {
		if (url == null) {
			return "null";
		}
		int query = url.indexOf('?');
		return query >= 0 ? url.substring(0, query) : url;
	}
	
	/**
	 * Common path for JSON calls, run on the caller's worker thread. It first starts the
	 * background loads of static info and principal, then sends a GET for WS_REQUEST or a POST
	 * otherwise. SSL failures report ERROR_EXTRA_SSL_ERROR_STATUS; other outcomes go through
	 * processHttpResponse. A 200 reply whose JSON has status 401 is not delivered; a session check
	 * runs instead. Parse failures report a connection error.
	 */
	private void webserviceRequest(int protocol, String _serviceURL, List<NameValuePair> _arguments, int _tag_service, int _caller_tag) {
		Log.v("new url", "" + urlForLog(_serviceURL));
		tryToReloadStaticInfo();
		tryToReloadUserPrincipal();
		HttpResponse _returnResponse = null;
		try {
			Log.v("webserviceRequest", "webserviceRequest begin with : " + urlForLog(_serviceURL));
			if (protocol == WS_REQUEST) {
				_returnResponse = runGetRequest(_serviceURL, _arguments);
			} else { // POST
				_returnResponse = runPostRequest(_serviceURL, _arguments);
			}
		} catch (SSLException eee) {
			notifyCaller(_tag_service, generateJSONResponse("ERROR_EXTRA_SSL_ERROR_STATUS"), _caller_tag);
			return;
		}
		if (processHttpResponse(_returnResponse, _tag_service, _caller_tag)) {
			try {
				JSONObject _objReturned = new JSONObject(EntityUtils.toString(_returnResponse.getEntity(), "utf-8"));
				try{
					// A reply without a status key throws here; that is the usual case, and the
					// reply is then delivered.
					if (_objReturned.getInt("status") == 401) {
						checkInvalidatedSession();
						return;
					}
				}catch(Throwable eee){
					if (_needMoreDebugLog) {
						eee.printStackTrace();
					}
				}
				notifyCaller(_tag_service, _objReturned, _caller_tag);
				return;
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			notifyCaller(_tag_service, generateJSONResponse(CustomApplication.getAppContext().getText(R.string.ws_error_connection_error) + ""), _caller_tag);
		}
	}
	
	/**
	 * Array counterpart of webserviceRequest; an array has no status field, so no session check is
	 * made, and errors still reach msgHandler as JSON objects.
	 */
	private void webserviceRequestForJSONArray(int protocol, String _serviceURL, List<NameValuePair> _arguments, int _tag_service, int _caller_tag) {
		tryToReloadStaticInfo();
		tryToReloadUserPrincipal();
		HttpResponse _returnResponse = null;
		try {
			if (protocol == WS_REQUEST) {
				_returnResponse = runGetRequest(_serviceURL, _arguments);
			} else { // POST
				_returnResponse = runPostRequest(_serviceURL, _arguments);
			}
		} catch (SSLException eee) {
			notifyCaller(_tag_service, generateJSONResponse("ERROR_EXTRA_SSL_ERROR_STATUS"), _caller_tag);
			return;
		}
		if (processHttpResponse(_returnResponse, _tag_service, _caller_tag)) {
			try {
				JSONArray _arrayReturned = new JSONArray(EntityUtils.toString(_returnResponse.getEntity(), "utf-8"));
				notifyCallerForJSONArray(_tag_service, _arrayReturned, _caller_tag);
				return;
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			notifyCaller(_tag_service, generateJSONResponse(CustomApplication.getAppContext().getText(R.string.ws_error_connection_error) + ""), _caller_tag);
		}
	}

	/**
	 * Posts _arguments as a URL-encoded form, adding the JSESSIONID stored for the URL's host key.
	 * The pinned client is reset before each POST. SSL failures are rethrown for the caller to
	 * report; every other failure, including null arguments or a URL getHost cannot split, returns
	 * null.
	 */
	private HttpResponse runPostRequest(String _serviceURL, List<NameValuePair> _arguments) throws SSLException {
		try {
	        HttpPost httppost = new HttpPost(_serviceURL);
            String _curr_session = _session_ids.get(getHost(_serviceURL));
            if (_curr_session != null) {
                httppost.setHeader("Cookie", "JSESSIONID=" + _curr_session);
            }
            httppost.setEntity(new UrlEncodedFormEntity(_arguments));
            Log.v("tttta", "" + httppost.hashCode());
            CertificatePinnedHttpClient.reset();
            HttpClient httpClient = getHttpClient();
            return httpClient.execute(httppost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (SSLException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable eee) {
			eee.printStackTrace();
		}
		return null;
	}

	/**
	 * The two-argument form sends the referer header.
	 */
	private HttpResponse runGetRequest(String _serviceURL, List<NameValuePair> _arguments) throws SSLException {
        Log.v("runGet called with URL:", urlForLog(_serviceURL));
        return runGetRequest(_serviceURL, _arguments, true);
    }

	private HttpResponse runGetRequest(String _serviceURL, List<NameValuePair> _arguments, boolean useReferer) throws SSLException {
		try {
            Log.v("runGet called with URL:", urlForLog(_serviceURL));
			String url;
			if (_arguments == null) {
				url = _serviceURL;
			} else {
				url = _serviceURL + "&" + URLEncodedUtils.format(_arguments, "utf-8");
			}

			HttpGet httpget = new HttpGet(url);

            if (useReferer) {
                httpget.addHeader("referer", "referer.example");
            }
			String _curr_session = _session_ids.get(getHost(_serviceURL));
			if (_curr_session != null) {
				httpget.setHeader("Cookie", "JSESSIONID=" + _curr_session);
			}
			return getHttpClient().execute(httpget);
		} catch (SSLException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable eee) {
			eee.printStackTrace();
		}
		return null;
	}

	/**
	 * Fetches raw bytes on a new thread and delivers them with service tag -1. The status is not
	 * checked, so any body counts as success; a null response or any error delivers null, which
	 * msgHandler reports through responseReceiveFailed.
	 */
	public void rawDataGet(final String _url, final int _caller_tag){
		new Thread(){
			@Override
			public void run() {
				try {
					Log.v("webserviceRequest", "webserviceRequest begin with : " + _url);
					HttpResponse _returnResponse = runGetRequest(_url, null);
					notifyCallerForRawData(-1, EntityUtils.toByteArray(_returnResponse.getEntity()), _caller_tag);
				} catch(Exception eee) {
					eee.printStackTrace();
					notifyCallerForRawData(-1, null, _caller_tag);
				}
			}
		}.start();
	}


	/**
	 * Queues the reply for msgHandler: arg1 holds the service tag, arg2 the caller tag, obj the
	 * JSON, what WS_REQUEST. The callback thus runs on the handler's thread, whichever worker
	 * called this.
	 */
	private void notifyCaller(int _tag_service, JSONObject _responseObject, int _caller_tag) {
		Message _responseMesage = new Message();
		_responseMesage.arg1 = _tag_service;
		_responseMesage.arg2 = _caller_tag;
		_responseMesage.obj = _responseObject;
		_responseMesage.what = this.WS_REQUEST;
		msgHandler.sendMessage(_responseMesage);
	}
	
	/**
	 * Same packing for array replies, sent to msgArrayHandler.
	 */
	private void notifyCallerForJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {
		Message _responseMesage = new Message();
		_responseMesage.arg1 = _tag_service;
		_responseMesage.arg2 = _caller_tag;
		_responseMesage.obj = _responseArray;
		_responseMesage.what = this.WS_REQUEST;
		msgArrayHandler.sendMessage(_responseMesage);
	}
	
	/**
	 * Raw replies go to msgHandler with what set to RAW_REQUEST, which makes it cast obj to
	 * byte[].
	 */
	private void notifyCallerForRawData(int _tag_service, byte[] _responseObject, int _caller_tag) {
		Message _responseMesage = new Message();
		_responseMesage.arg1 = _tag_service;
		_responseMesage.arg2 = _caller_tag;
		_responseMesage.obj = _responseObject;
		_responseMesage.what = this.RAW_REQUEST;
		msgHandler.sendMessage(_responseMesage);
	}

	/**
	 * Handles every queued JSON or raw reply, hiding the loading indicator and clearing loginning
	 * first. A result.error_code of NO_ERROR or "NO ERROR" goes to actionSucceeded, any other code
	 * to actionFailed with the full reply. If the reply cannot be read, for example a null object,
	 * actionFailed gets a connection-error text and a null object. ERROR_EXTRA_NOT_LOGIN_STATUS
	 * then triggers a session check even without a callback.
	 */
	final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message _message) {
			try {
				cancelLoading();
				loginning = false;
				if (_message.what == WS_REQUEST) {
					if (callback != null) {
						try {
							if (((JSONObject) _message.obj).getJSONObject("result").getString("error_code").equals("NO_ERROR")
									|| ((JSONObject) _message.obj).getJSONObject("result").getString("error_code").equals("NO ERROR")) {
								showPromptIfNeeded(_message.arg1, "NO_ERROR", _message.arg2, ((JSONObject) _message.obj));
								if (_message.arg1 == WebserviceConstant.TAG_WS_USER_CHANGEPASSWORD) {
									// A password change only takes effect locally once the server
									// accepts it.
									entry_pass = changed_pass;
								}
								callback.actionSucceeded(_message.arg1, ((JSONObject) _message.obj), _message.arg2);
							} else {
								jsonObjectPrettyPrint(((JSONObject) _message.obj));
								showPromptIfNeeded(_message.arg1, ((JSONObject) _message.obj).getJSONObject("result").getString("error_code"), _message.arg2 , ((JSONObject) _message.obj));
								Log.e("actionFailed", "----------------------- actionFailed");
								jsonObjectPrettyPrint(((JSONObject) _message.obj));
								callback.actionFailed(
										_message.arg1,
										((JSONObject) _message.obj).getJSONObject(
												"result").getString("error_code"),
										_message.arg2,
										((JSONObject) _message.obj));
							}
						} catch (Throwable eee) {
							eee.printStackTrace();
							try {
								showPromptIfNeeded(_message.arg1, "ERROR_EXTRA_CONNECTION_TIMEOUT", _message.arg2, ((JSONObject) _message.obj));
								Log.e("actionFailed", "----------------------- actionFailed");
								jsonObjectPrettyPrint(((JSONObject) _message.obj));
								callback.actionFailed(
										_message.arg1, "" + CustomApplication.getAppContext()
												.getText(R.string.ws_error_connection_error), _message.arg2, null
								);
							} catch (Throwable eee2) {
								eee.printStackTrace();
								
							}
							
						}
					}
					try {
						// Runs after the callback, so the screen sees the failure before the
						// session check can log out.
						if (((JSONObject) _message.obj).getJSONObject("result").getString("error_code").equals("ERROR_EXTRA_NOT_LOGIN_STATUS")) {
							checkInvalidatedSession();
						}
					} catch (Throwable eee) {
						eee.printStackTrace();
					}
				} else if (_message.what == RAW_REQUEST) {
					if (callback != null) {
						if (_message.obj != null) {
							// Raw replies skip prompts; null bytes become a timeout failure.
							callback.responseReceiveSucceeded((byte[])_message.obj, _message.arg2);
						} else {
							callback.responseReceiveFailed("ERROR_EXTRA_CONNECTION_TIMEOUT", _message.arg2);
						}
					}
				}
			} catch (Throwable eee) {
				eee.printStackTrace();
			}
		}
	};

	/**
	 * Delivers array replies to actionSucceededForReceiveJSONArray; there is no failure path here
	 * because array errors are sent to msgHandler as JSON objects.
	 */
	final Handler msgArrayHandler = new Handler() {
		@Override
		public void handleMessage(Message _message) {
			try {
				cancelLoading();
				loginning = false;
				if (_message.what == WS_REQUEST) {
					if (callback != null) {
						try {
							
							callback.actionSucceededForReceiveJSONArray(_message.arg1, ((JSONArray) _message.obj), _message.arg2);
								
						} catch (Throwable eee) {
							eee.printStackTrace();
						}
					}
				
				}
			} catch (Throwable eee) {
				eee.printStackTrace();
			}
		}
	};

	/**
	 * Tries each of the three base activity types in turn; the casts that do not match throw
	 * ClassCastException and are swallowed, so only the matching screen's method runs.
	 */
	private void cancelLoading() {
		if (uiContext != null) {
			try {
				((ExtendedActivity) uiContext).cancelLoading();
			} catch (Throwable eee) {
				if (_needMoreDebugLog) {
					eee.printStackTrace();
				}
			}
			try {
				((ExtendedTabActivity) uiContext).cancelLoading();
			} catch (Throwable eee) {
				if (_needMoreDebugLog) {
					eee.printStackTrace();
				}
			}
			try {
				((ExtendedFragmentActivity) uiContext).cancelLoading();
			} catch (Throwable eee) {
				if (_needMoreDebugLog) {
					eee.printStackTrace();
				}
			}
		}
	}

	private void showLoading() {
		showLoading(false);
	}
	
	/**
	 * Unless told to skip, an empty trade root counts as signed out and logs out to the login
	 * screen; the indicator is then shown anyway and the request proceeds.
	 */
	private void showLoading(boolean __skipChecking) {
		if (!__skipChecking && tradeWSBaseURL.equals("")) {
			logout(null);
		}
		if (uiContext != null) {
			try {
				((ExtendedActivity) uiContext).showLoading();
			} catch (Throwable eee) {
				if (_needMoreDebugLog) {
					eee.printStackTrace();
				}
			}
			try {
				((ExtendedTabActivity) uiContext).showLoading();
			} catch (Throwable eee) {
				if (_needMoreDebugLog) {
					eee.printStackTrace();
				}
			}
			try {
				((ExtendedFragmentActivity) uiContext).showLoading();
			} catch (Throwable eee) {
				if (_needMoreDebugLog) {
					eee.printStackTrace();
				}
			}
		}
	}

	// Returns host plus the first path segment, e.g. "host/context"
	public static String getHost(String url) {
		Log.v("gethost_url", ":" + urlForLog(url));
		if(url == null || url.length() == 0)
			return "";

		int doubleslash = url.indexOf("//");
		if(doubleslash == -1)
			doubleslash = 0;
		else
			doubleslash += 2;

		int end = url.indexOf('/', doubleslash);
		end = url.indexOf('/', end+1);

		return url.substring(doubleslash, end);
	}

	/**
	 * Logs the object indented four spaces per level, one log line per text line; a null object or
	 * any error is silently ignored.
	 */
	public static void jsonObjectPrettyPrint(JSONObject _print_obj) {
		try {
			String[] _print_str = _print_obj.toString(4).split("\n");
			Log.v("jsonObjectPrettyPrint", "############################################ START_JSON_OBJECT");
			for(int i = 0 ; i < _print_str.length ; i++) {
				Log.v("jsonObjectPrettyPrint", "" + _print_str[i]);
			}
			Log.v("jsonObjectPrettyPrint", "############################################ END_JSON_OBJECT");
		} catch (Exception eee) {}
	}
	public static void jsonArrayPrettyPrint(JSONArray _print_obj) {
		try {
			String[] _print_str = _print_obj.toString(4).split("\n");
			Log.v("jsonObjectPrettyPrint", "############################################ START_JSON_OBJECT");
			for(int i = 0 ; i < _print_str.length ; i++) {
				Log.v("jsonObjectPrettyPrint", "" + _print_str[i]);
			}
			Log.v("jsonObjectPrettyPrint", "############################################ END_JSON_OBJECT");
		} catch (Exception eee) {}
	}

	/**
	 * Takes the exchange id from the first code and keeps only six-character codes starting with
	 * "6". An empty array throws when the first code is read, before the length check is reached.
	 */
	public void ws_quote_getshQuote(final String[] _stock_codes, final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETQUOTE;
				final String _serviceURL = shquoteWSBaseURL + "/" +  "quote.getQuote";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&exchange_id=" +getExchangeIDFromStockCode(_stock_codes[0]);
				_serviceURLFinal += "&stock_symbols=";
				if(_stock_codes.length > 0){
					for(int i = 0 ; i < _stock_codes.length ; i++){
						if(_stock_codes[i].length() == 6 && _stock_codes[i].indexOf("6") == 0){
							_serviceURLFinal += _stock_codes[i];
							if(i < _stock_codes.length -1) _serviceURLFinal += ",";
						}
					}
				}
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();	
	 }
	
		/**
		 * SZ counterpart: keeps six-character codes that do not start with "6", on the same SH
		 * root.
		 */
		public void ws_quote_getszQuote(final String[] _stock_codes, final int _caller_tag){
			 showLoading();
			 new Thread(){
				@Override
				public void run() {
					final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETQUOTE;
					final String _serviceURL = shquoteWSBaseURL + "/" +  "quote.getQuote";
					String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
					_serviceURLFinal += "&exchange_id=" +getExchangeIDFromStockCode(_stock_codes[0]);
					_serviceURLFinal += "&stock_symbols=";
					if(_stock_codes.length > 0){
						for(int i = 0 ; i < _stock_codes.length ; i++){
							if(_stock_codes[i].length() == 6 && !(_stock_codes[i].indexOf("6") == 0)){
								_serviceURLFinal += _stock_codes[i];
								if(i < _stock_codes.length -1) _serviceURLFinal += ",";
							}
						}
					}
					webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
				}
			}.start();	
		 }
	
	/**
	 * Only the first code is sent; the rest of the array is not read.
	 */
	public void ws_quote_getQuoteDelay(final String[] _stock_codes, final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETDELAYQUOTE2;
				final String _serviceURL = financialWSBaseURL + "/" +  "quote.getAMSDelay";
				String _serviceURLFinal = _serviceURL + "?stock_symbols=";
				_serviceURLFinal += _stock_codes[0];
				_serviceURLFinal += "&locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}
	
	/**
	 * Only the first code is sent, to the main quote root without an exchange id.
	 */
	public void ws_quote_getOtherQuote(final String[] _stock_codes, final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETQUOTE;
				final String _serviceURL = quoteWSBaseURL + "/" +  "quote.getQuote";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&stock_symbols=";
				_serviceURLFinal += _stock_codes[0];
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	
	
	/**
	 * Fetches trade.getStatic for the callback; the reply is not stored in tradeStaticInfo.
	 */
	public void ws_quote_getStatic(final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_trade_getStatic;
				final String _serviceURL = tradeWSBaseURL + "/" +  "trade.getStatic" + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				webserviceRequest(WS_REQUEST, _serviceURL, null, _tag_service, _caller_tag);
			}
		}.start();
	}
	
	/**
	 * Left-pads the code with zeros to six characters before choosing the exchange: "1" becomes
	 * "000001" and gets "Z", and "600" becomes "000600", also "Z".
	 */
	public void ws_quote_getshAMS(final String _stock_code, final int _caller_tag){
		final String stock_code = _stock_code;
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				String tmp_code = stock_code;
				while (tmp_code.length() < 6) {
					tmp_code = "0" + tmp_code;
				}
				final String exchangeID = getExchangeIDFromStockCode(tmp_code);
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETAMS;
				final String _serviceURL = shquoteWSBaseURL + "/" +  "quote.getAMS";
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&exchange_id=" + exchangeID; 
				_serviceURLFinal += "&stock_symbol=" + tmp_code;
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	
	/**
	 * The exchange id, taken from the first code, becomes a path segment, and all codes are joined
	 * by commas.
	 */
	public void ws_quote_getDelayQuoteList(final String[] _stock_code, final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_QUOTE_GETDELAYQUOTE;
				final String _serviceURL = financialWSBaseURL + "/" +  "quote.getQuote" + "/" +getExchangeIDFromStockCode(_stock_code[0]);
				String _serviceURLFinal = _serviceURL + "?locale=" + LanguageManager.sharedManager().getWebserviceLocale();
				_serviceURLFinal += "&stock_symbols=";
				if(_stock_code.length > 0){
					for(int i = 0 ; i < _stock_code.length ; i++){
						_serviceURLFinal += _stock_code[i];
						if(i < _stock_code.length -1) _serviceURLFinal += ",";
					}
				}
				webserviceRequest(WS_REQUEST, _serviceURLFinal, null, _tag_service, _caller_tag);
			}
		}.start();
	}	

	public boolean isLoginning() {
		return loginning;
	}
	
	/**
	 * Chooses the service tag from deregisterType: "ME", "OTHERS", or 0 for anything else. It
	 * needs a non-empty push token and a successful updateGCMToken before posting regtoken and
	 * mode; otherwise it reports the deregister failure text.
	 */
	public void ws_deregister_push_service(final int _caller_tag, final String deregisterType){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service;
				if (deregisterType.equals("ME")) {
					_tag_service = WebserviceConstant.TAG_WS_GCM_DEREGISTER;
				} else if (deregisterType.equals("OTHERS")) {
					_tag_service = WebserviceConstant.TAG_WS_GCM_DEREGISTER_OTHERS;
				} else {
					_tag_service = 0;
				}
				final String _serviceURL = "https://service.example/iweb/ws/push.deregister";
				String token = getGCMToken();
				if (TextUtils.isEmpty(token)) {
					cancelLoading();
					notifyCaller(_tag_service, generateJSONResponse(CustomApplication.getAppContext().getText(R.string.gcm_error_fail_to_deregister) + ""), _caller_tag);
					return;
				}
				if(updateGCMToken()){
					List<NameValuePair> deregisterNameValuePairList = new ArrayList<NameValuePair>();
					deregisterNameValuePairList.add(new BasicNameValuePair("regtoken", token));
					deregisterNameValuePairList.add(new BasicNameValuePair("mode", deregisterType));
					webserviceRequest(RAW_REQUEST, _serviceURL, deregisterNameValuePairList, _tag_service, _caller_tag);
	    		}else{
	    			Log.e("GCM", "Fail to update token during gcm registration!");
					cancelLoading();
	    			notifyCaller(_tag_service, generateJSONResponse(CustomApplication.getAppContext().getText(R.string.gcm_error_fail_to_deregister) + ""), _caller_tag);
					return;
	    		}
				
			}
		}.start();
	}
	
	/**
	 * Posts the push token with the device name (manufacturer and model) and the app language,
	 * after the same token checks as deregistration.
	 */
	public void ws_register_push_service(final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_GCM_REGISTER;
				final String _serviceURL = "https://service.example/iweb/ws/push.register";
				String token = getGCMToken();
				String deviceName = Build.MANUFACTURER
        				+ " " + Build.MODEL;
				Log.d("GCMPreferenceManager", "device name = " + deviceName);
				if (TextUtils.isEmpty(token)) {
					cancelLoading();
					notifyCaller(_tag_service, generateJSONResponse(CustomApplication.getAppContext().getText(R.string.gcm_error_fail_to_register) + ""), _caller_tag);
					return;
				}
				if(updateGCMToken()){
					List<NameValuePair> registerNameValuePairList = new ArrayList<NameValuePair>();
					registerNameValuePairList.add(new BasicNameValuePair("regtoken", token));
					registerNameValuePairList.add(new BasicNameValuePair("remarks", deviceName));
					registerNameValuePairList.add(new BasicNameValuePair("language", "" + LanguageManager.sharedManager().getCurrentAppLangauge()));
					webserviceRequest(RAW_REQUEST, _serviceURL, registerNameValuePairList, _tag_service, _caller_tag);
	    		}else{
	    			Log.e("GCM", "Fail to update token during gcm registration!");
					cancelLoading();
	    			notifyCaller(_tag_service, generateJSONResponse(CustomApplication.getAppContext().getText(R.string.gcm_error_fail_to_register) + ""), _caller_tag);
					return;
	    		}
				
			}

		}.start();
	}

	/**
	 * Sends an app-instance update, serialized to a JSON string by Jackson, as a form field beside
	 * the request type, to the generic push endpoint.
	 */
	public void ws_update_gcm_device_language(final int _caller_tag){
		 showLoading();
		 new Thread(){
			@Override
			public void run() {
				final int _tag_service = WebserviceConstant.TAG_WS_GCM_LANGUAGE_UPDATE;
				final String _serviceURL = "https://service.example/iweb/ws/push.generic";
				String token = getGCMToken();
				if (TextUtils.isEmpty(token)) {
					cancelLoading();
				
					notifyCaller(_tag_service, generateJSONResponse(CustomApplication.getAppContext()
							.getText(R.string.gcm_error_fail_to_update_gcm_language) + ""), _caller_tag);
					return;
				}
				if(updateGCMToken()){
					List<NameValuePair> registerNameValuePairList = new ArrayList<NameValuePair>();
					registerNameValuePairList.add(new BasicNameValuePair("type",  AppServerRequestCommonProperty.GenericJSONRequestType.
							APP_INSTANCE_REQUEST.toString()));
					AppInstanceRequest request = new AppInstanceRequest(AppServerRequestCommonProperty.AppInstanceRequestOperation.UPDATE_APP_INSTANCE);
					AppInstance appInstance = new AppInstance(token, null, LanguageManager.sharedManager().getCurrentAppLangauge());
					request.setAppInstance(appInstance);
					ObjectMapper ow = new ObjectMapper();
					try {
						registerNameValuePairList.add(new BasicNameValuePair("json", ow.writeValueAsString(request)));
					} catch (JsonProcessingException e) {
						Log.e("GCM", "Fail to parse Generic call json during update device language!", e);
						cancelLoading();
						notifyCaller(_tag_service, generateJSONResponse(CustomApplication.getAppContext()
								.getText(R.string.gcm_error_fail_to_update_gcm_language) + ""), _caller_tag);
					}
					webserviceRequest(RAW_REQUEST, _serviceURL, registerNameValuePairList, _tag_service, _caller_tag);
	    		}else{
	    			Log.e("GCM", "Fail to update token during gcm registration!");
					cancelLoading();
					notifyCaller(_tag_service, generateJSONResponse(CustomApplication.getAppContext()
							.getText(R.string.gcm_error_fail_to_update_gcm_language) + ""), _caller_tag);
					return;
	    		}
				
			}
		}.start();
	}

	/**
	 * Runs the token check on a new thread; its result is not reported.
	 */
	public void ws_update_gcm_token(){
		 new Thread(){
			@Override
			public void run() {
				updateGCMToken();
			}
		}.start();
	}
	
	/**
	 * Reconciles the current push token with the last one saved. An empty current token gives
	 * false. With no saved token, the current one is saved locally and true returned without a
	 * server call; an unchanged token gives true. A changed token is posted with the old one as
	 * lastregtoken and saved only when the reply is NO_ERROR; a reply with status 401 starts a
	 * session check, and that, other errors or any exception give false.
	 */
	private boolean updateGCMToken(){
		try{
			final String _serviceURL = "https://service.example/iweb/ws/push.register";
    		String lastToken = GCMPreferenceManager.sharedManager().getLastPushServiceToken();
    		String deviceName = Build.MANUFACTURER
    				+ " " + Build.MODEL;
    		Log.d("GCMPreferenceManager", "device name = " + deviceName);
    		String token = getGCMToken();
    		Log.d("GCMPreferenceManager", "Refreshed token: " + token);
    		if (TextUtils.isEmpty(token)) {
    			return false;
    		}else if (TextUtils.isEmpty(lastToken)){
    			GCMPreferenceManager.sharedManager().setLastPushServiceToken(token);
				return true;
    		}else if(!token.equals(lastToken)){
    			List<NameValuePair> updateNameValuePairList = new ArrayList<NameValuePair>();
    			updateNameValuePairList.add(new BasicNameValuePair("regtoken", token));
    			updateNameValuePairList.add(new BasicNameValuePair("remarks", deviceName));
    			updateNameValuePairList.add(new BasicNameValuePair("lastregtoken", lastToken));
    			
    	    	HttpResponse updateResponse = runPostRequest(_serviceURL, updateNameValuePairList);
    	    	String sJon = EntityUtils.toString(updateResponse.getEntity(), "utf-8");			
				JSONObject updateObjReturned = new JSONObject(sJon);
    			if(updateObjReturned.getJSONObject("result").getString("error_code").equals("NO_ERROR")) {
    				GCMPreferenceManager.sharedManager().setLastPushServiceToken(token);
    				Log.i("GCM", "GCM token updated oldToken" + lastToken + "newToken:" + token);
    				return true;
    			} else if (updateObjReturned.getInt("status") == 401) {
                    checkInvalidatedSession();
                } else {
    				Log.e("GCM", "Fail to update gcm token!\n\t" + updateObjReturned.getJSONObject("result").getString("error_code"));
    				
    			}
    		}else{
    			return true;
    		}
	     } catch (Exception eee) {
	    	 Log.e("GCM", "Fail to update GCM token!",eee);
	     }
		 return false;	
	}
	
	private String getGCMToken() {
		return null;
	}

	/**
	 * Lists the push tokens registered for the user through a plain GET with the session cookie.
	 */
	public void ws_gcm_get_registered_devices(final int _caller_tag) {
		showLoading();
		new Thread() {
			@Override
			public void run() {
				final String _serviceURL = "https://service.example/iweb/ws/push.getTokenList";
				webserviceRequest(WS_REQUEST, _serviceURL, null, WebserviceConstant.TAG_WS_GCM_GET_TOKEN_LIST, _caller_tag);
			}
		}.start();
	}

	/**
	 * Serializes a ref-id lookup for refNo and stockCode with Jackson and posts it as the json
	 * field, beside the request type, to the generic push endpoint.
	 */
	public void ws_request_for_ref_id_mapping(final String refNo, final String stockCode, final int _caller_tag) {
		showLoading();
		new Thread() {
			@Override
			public void run() {
				final String _serviceURL = "https://service.example/iweb/ws/push.generic";
				List<NameValuePair> registerNameValuePairList = new ArrayList<NameValuePair>();
				registerNameValuePairList.add(new BasicNameValuePair("type",  AppServerRequestCommonProperty.GenericJSONRequestType.
						REF_ID_MAPPING_REQUEST.toString()));
				RefIdMappingRequest request = new RefIdMappingRequest(AppServerRequestCommonProperty.RefIdMappingRequestOperation.
						GET_ID_WITH_REF_NO);
				request.setRefNo(refNo);
				request.setStockCode(stockCode);
				ObjectMapper ow = new ObjectMapper();
				try {
					registerNameValuePairList.add(new BasicNameValuePair("json", ow.writeValueAsString(request)));
				} catch (JsonProcessingException e) {
					Log.e("RefIdMapping", "Fail to map ", e);
					cancelLoading();
					notifyCaller(WebserviceConstant.TAG_WS_REF_ID_MAPPING, generateJSONResponse(CustomApplication.getAppContext()
							.getText(R.string.gcm_error_fail_to_update_gcm_language) + ""), _caller_tag);
				}
				webserviceRequest(RAW_REQUEST, _serviceURL, registerNameValuePairList, WebserviceConstant.TAG_WS_REF_ID_MAPPING, _caller_tag);
			}
		}.start();
	}

	/**
	 * Same generic request, asking for all trades of the current user, identified by the login
	 * username with a fixed prefix.
	 */
	public void ws_request_get_all_trade(final int _caller_tag) {
		showLoading();
		new Thread() {
			@Override
			public void run() {
				final String _serviceURL = "https://service.example/iweb/ws/push.generic";
				String userId = getCurrentUsername();
				List<NameValuePair> registerNameValuePairList = new ArrayList<NameValuePair>();
				registerNameValuePairList.add(new BasicNameValuePair("type",  AppServerRequestCommonProperty.GenericJSONRequestType.
						REF_ID_MAPPING_REQUEST.toString()));
				RefIdMappingRequest request = new RefIdMappingRequest(AppServerRequestCommonProperty.RefIdMappingRequestOperation.
						GET_ALL_TRADE_BY_USERNAME);
				request.setUserId("AMTD_" + userId);
				ObjectMapper ow = new ObjectMapper();
				try {
					registerNameValuePairList.add(new BasicNameValuePair("json", ow.writeValueAsString(request)));
				} catch (JsonProcessingException e) {
					Log.e("RefIdMapping", "Fail to map ", e);
					cancelLoading();
					notifyCaller(WebserviceConstant.TAG_WS_GET_ALL_TRADE, generateJSONResponse(CustomApplication.getAppContext()
							.getText(R.string.gcm_error_fail_to_update_gcm_language) + ""), _caller_tag);
				}
				webserviceRequest(RAW_REQUEST, _serviceURL, registerNameValuePairList, WebserviceConstant.TAG_WS_GET_ALL_TRADE, _caller_tag);
			}
		}.start();
	}

	/**
	 * Public entry to checkInvalidatedSession; a valid session only hides the loading indicator,
	 * an invalid one logs out.
	 */
	public void ws_check_valid_session() {
		checkInvalidatedSession();
	}

	/**
	 * Reads appServerResponse.rcMsg, which must be a fixed prefix, a class name, a type and a JSON
	 * body, separated by "*". The class name must start with the app's root package; the type is
	 * skipped and Gson deserializes the rest, which may itself contain "*", into that class. A bad
	 * prefix or class name shows a prompt and returns null; an unknown class throws
	 * ClassNotFoundException to the caller.
	 */
	public Object parseGenericDalnenorJson(JSONObject _responseObject) throws Exception{
		String msg = _responseObject.getJSONObject("appServerResponse").getString("rcMsg");
		Object o = null;
		// expected format: INFOCASTJSON*<class name>*<type>*<json>
		if (msg.startsWith("INFOCASTJSON*")) {
			// Drops the prefix and its "*", leaving "<class>*<type>*<json>".
			msg = msg.substring("INFOCASTJSON".length() + 1);
			int classSep = msg.indexOf("*");
			// classSep > 0 rejects an empty class name; a message with no "*" at all gives -1 and
			// is rejected too.
			if (classSep > 0 && isAppClassName(msg.substring(0, classSep))) {
				String className = msg.substring(0, classSep);
				msg = msg.substring(msg.indexOf("*") + 1);
				classSep = msg.indexOf("*");
				String type = msg.substring(0, classSep);
				type.indexOf("*");
				String json = msg.substring(type.length() + 1);
				Class tgtClass = Class.forName(className);
				Gson gson = new Gson();
				o = gson.fromJson(json, tgtClass);
			} else {
				showMessagePrompt("Invalid classname format");
			}
		} else {
			showMessagePrompt("Invalid prefix format");
		}
		return o;
	}
	
	// Only model classes of this application may be named in the response
	private static boolean isAppClassName(String className) {
		// The root is the package of MainLoginActivity with its trailing dot, e.g.
		// "a.b.MainLoginActivity" gives "a.b."; startsWith then admits classes in that package and
		// its subpackages.
		String root = MainLoginActivity.class.getName();
		root = root.substring(0, root.lastIndexOf('.') + 1);
		return className.startsWith(root);
	}

	/**
	 * Builds a standalone HTTP/1.1 client with an ISO-8859-1 content charset, expect-continue,
	 * plain and SSL socket factories on ports 80 and 443, and a thread-safe connection manager; if
	 * setup throws, it returns a default client.
	 */
	public HttpClient getNewHttpClient() {
	    try {
	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
	        HttpProtocolParams.setUseExpectContinue(params, true);

	        SchemeRegistry schReg = new SchemeRegistry();
	        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

	        return new DefaultHttpClient(conMgr, params);
	    } catch (Exception e) {
	        return new DefaultHttpClient();
	    }
	}	
}
