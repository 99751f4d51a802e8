/*
 * Parses a JSON array of portfolio holdings into per-exchange sorted maps and running money
 * totals, and formats money values for display. parsePortfolio creates a ParseResult, builds each
 * holding from its JSON object, adds its values to the totals with addMoney, and files it under
 * its exchange. The adapter later sets each holding's title and pos flags while flattening the
 * maps into rows.
 */
package hk.com.dalnenor.imobility;

import android.content.res.Resources;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.ExchangeIdEnum;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.utils.StringHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientPortfolioStockData {
	
	private String stock_name;
	private String stock_symbol;
	private String currentPx;
	private String available_for_sell;
	private String mktValueCurPx;
	private String original_currency_code;
	private String mktValuePrvCloseCcy;
	private String exchange_id;
	private boolean title ;
    private int pos;
    /**
     * Derived once from exchange_id in the constructor and used to group, colour and choose values
     * for the row.
     */
    private final ExchangeIdEnum exchangeEnum;
    private String mktValueCurPxBase;

	public String getStock_name() {
		return stock_name;
	}
	
	
	public String getMktValueCurPxBase() {
		return mktValueCurPxBase;
	}


	public String getStock_symbol() {
		return stock_symbol;
	}

	public String getCurrentPx() {
		return currentPx;
	}

	public String getAvailable_for_sell() {
		return available_for_sell;
	}

	public String getMktValueCurPx() {
		return mktValueCurPx;
	}

	public String getOriginal_currency_code() {
		return original_currency_code;
	}

	public String getMktValuePrvCloseCcy() {
		return mktValuePrvCloseCcy;
	}

	public String getExchange_id() {
		return exchange_id;
	}

	/**
	 * Every field is read through jsonSafeGetString; when streaming HK quotes are on, an SEHK
	 * holding replaces its current value fields with the real-time keys below.
	 */
	public ClientPortfolioStockData(JSONObject jsonObject) throws JSONException {
		stock_name = StringHelper.jsonSafeGetString(jsonObject, "stock_name");
		stock_symbol = StringHelper.jsonSafeGetString(jsonObject, "stock_symbol");
		currentPx = StringHelper.jsonSafeGetString(jsonObject, "nominal");
		available_for_sell = StringHelper.jsonSafeGetString(jsonObject, "available_for_sell");
		mktValueCurPx = StringHelper.jsonSafeGetString(jsonObject, "mktValuePrvCloseCcy");
		original_currency_code = StringHelper.jsonSafeGetString(jsonObject, "original_currency_code");
		mktValuePrvCloseCcy = StringHelper.jsonSafeGetString(jsonObject, "mktValuePrvCloseCcy");
		exchange_id = StringHelper.jsonSafeGetString(jsonObject, "exchange_id");
		exchangeEnum = ExchangeIdEnum.toExchangeEnum(exchange_id);
		mktValueCurPxBase= StringHelper.jsonSafeGetString(jsonObject, "market_value_based_on_close_price");
		
		
		// HK stocks with streaming quotes use real-time values
		if(ExchangeIdEnum.SEHK==exchangeEnum && WebserviceManager.sharedManager().stream_hk()){
			currentPx = StringHelper.jsonSafeGetString(jsonObject, "nominal");
			mktValueCurPx = StringHelper.jsonSafeGetString(jsonObject, "mktValueRealTimeCcy");
			mktValueCurPxBase= StringHelper.jsonSafeGetString(jsonObject, "market_value");
		}
	}
	
	

	/**
	 * Set by the adapter on the first holding of each exchange; it decides whether the row draws a
	 * section header.
	 */
	public void setTitle(boolean title) {
		this.title = title;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}
	
	public boolean isTitle(){
		return this.title;
	}


	public ExchangeIdEnum getExchangeEnum() {
		return exchangeEnum;
	}


	/**
	 * A holding is added to the totals before it is put in the map, so a repeated exchange and
	 * symbol pair replaces the earlier map entry while both stay in the totals.
	 */
	public static ParseResult parsePortfolio(JSONArray orderarray) throws JSONException {

		ParseResult ret = new ParseResult();

		for (int i = 0; i < orderarray.length(); i++) {
			ClientPortfolioStockData od = new ClientPortfolioStockData(orderarray.getJSONObject(i));
			ret.addMoney(od);
			TreeMap<String,ClientPortfolioStockData> mp = ret.getDataMap().get(ExchangeIdEnum.toExchangeEnum(od.getExchange_id()));
			// Keys of the form exchange_id + "_" + symbol make the TreeMap sort holdings within
			// one exchange by symbol.
			mp.put(od.getExchange_id() + "_" + od.getStock_symbol(), od);
		}
		return ret;
	}
	
	
	/**
	 * Shows the total for one currency without colour; a currency never seen in addMoney shows
	 * 0.00.
	 */
	public static void setDisplayValue(String currency,ParseResult parseResult,TextView value){
		setDisplayValue(currency, parseResult.getCurVal(currency),value,null);
	}
	
	/**
	 * With a Resources object, a negative value turns red and is shown without its minus sign;
	 * without one, the sign is kept in the text.
	 */
	public static void setDisplayValue(String currency,double curVal,TextView value,Resources useNegColor){
		if(useNegColor!=null){
			if(curVal<0){
				value.setTextColor(useNegColor.getColor(R.color.red));
			}else {
				value.setTextColor(useNegColor.getColor(R.color.black));
			}
			
			value.setText("("+currency+")$" + ClientPortfolioStockData.addpoint(Math.abs(curVal)));
		}else {
		  value.setText("("+currency+")$" + ClientPortfolioStockData.addpoint(curVal));
		}
	}
	
	    // formats with two decimals and thousands separators
	    private static String addpoint(double total_value) {
		// Worked example: 1234567.89 formats to "1234567.89" (10 chars), becomes "1234,567.89"
		// with total 10, then "1,234,567.89" with total 14, and the loop ends; total grows by 4
		// each pass because each comma adds one character.
		int total = 6;
		String total_str = String.format("%.02f", Math.abs(total_value));
		while (total_str.length() > total) {
			total_str = total_str.substring(0, total_str.length() - total)
					+ "," + total_str.substring(total_str.length() - total, total_str.length());
			total = total + 3;
			total++;
		}
		// The sign is added back at the end because the digits were formatted from the absolute
		// value, so commas never land next to a minus sign.
		return (total_value < 0 ? "-" : "") + total_str;
	}
	
	/**
	 * Holds the holdings grouped by exchange, a per-currency total in curMap and one consolidated
	 * base-value total.
	 */
	public static class ParseResult {
		double total_value = 0.0;
		double total_value_base = 0.0;
		Map<ExchangeIdEnum,TreeMap<String,ClientPortfolioStockData>> dataMap = new LinkedHashMap <ExchangeIdEnum, TreeMap<String,ClientPortfolioStockData>> ();
		/**
		 * Keyed by original currency code; each value is the running sum of that currency's market
		 * values.
		 */
		Map<String,Double> curMap;
		
		/**
		 * All six exchanges are created up front, so parsePortfolio can put into the map for any
		 * exchange without a null check.
		 */
		ParseResult(){
			dataMap.put(ExchangeIdEnum.SEHK, new TreeMap<String,ClientPortfolioStockData>());
			dataMap.put(ExchangeIdEnum.MAMK, new TreeMap<String,ClientPortfolioStockData>());
			dataMap.put(ExchangeIdEnum.SZMK, new TreeMap<String,ClientPortfolioStockData>());
			dataMap.put(ExchangeIdEnum.TWSE, new TreeMap<String,ClientPortfolioStockData>());
			dataMap.put(ExchangeIdEnum.US, new TreeMap<String,ClientPortfolioStockData>());
			dataMap.put(ExchangeIdEnum.OTHER, new TreeMap<String,ClientPortfolioStockData>());
			curMap = new HashMap<String,Double>();

		}
		
		/**
		 * The first character of each value is dropped before parsing. A value that cannot be
		 * parsed adds nothing, and the running totals are kept.
		 */
		public void addMoney(ClientPortfolioStockData sd){
			try {
				total_value_base += Double.parseDouble(StringHelper.takepoint(sd.getMktValueCurPxBase().substring(1)));
			} catch (Exception e) {
				// an unparsable value adds nothing to the base total
			}
			
			// Reads the running total for this currency (0 if first seen), adds this holding's
			// value, and writes it back.
			double curVal = getCurVal(sd.getOriginal_currency_code());
			try {
				curVal += Double.parseDouble(StringHelper.takepoint(sd.getMktValueCurPx().substring(1)));
			} catch (Exception e) {
				// an unparsable value adds nothing to this currency's total
			}
			curMap.put(sd.getOriginal_currency_code(), curVal);
		}
		

		public Map<ExchangeIdEnum, TreeMap<String, ClientPortfolioStockData>> getDataMap() {
			return dataMap;
		}
		
		
		/**
		 * Returns 0.0 for a currency with no entry, including a null code.
		 */
		public double getCurVal(String currency){
			Double curVal = curMap.get(currency);
			if(curVal==null)curVal=0.0d;
			return curVal;
		}
		
		public double getConsolidateBaseVal(){
			return total_value_base;
		}

	}
	
	
}
