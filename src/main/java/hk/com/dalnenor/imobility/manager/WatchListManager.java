/*
 * Stores the signed-in user's watch list as one comma-joined string of stock codes in the app's
 * private shared preferences, under a key made from a prefix and the username only. Each add or
 * delete reads the string, splits it into a list, edits the list and writes the joined result
 * back. Codes first pass through padZeroOrTruncate, so stored codes and looked-up codes share one
 * form.
 */
package hk.com.dalnenor.imobility.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import hk.com.dalnenor.imobility.app.CustomApplication;

import java.util.ArrayList;
import java.util.Arrays;

public class WatchListManager {
	
	private static WatchListManager instance = null; // singleton
			
	String USER_WATCH_LIST_PREF_KEY = "imobility_watch_list";
	
	private WatchListManager(){
		
	}	
	
	public static WatchListManager sharedManager(){
		if(instance == null){
			instance = new WatchListManager();
		}
		return instance;
	}
	
	public void addStockCode(String _stock_code){
		_stock_code = padZeroOrTruncate(_stock_code);
		Log.v("WatchListManager", "---------- WatchListManager addStockCode : " + _stock_code);
		if(stockCodeExist(_stock_code) == false){
			ArrayList<String> _stock_code_list = getStockCodeListArray();
			
			// Example: an empty saved string reads back as one blank entry, and adding 00005 joins
			// to just 00005, because the blank first element adds no text and so no comma goes
			// before the code.
			_stock_code_list.add(_stock_code);
			saveStockCodeList(_stock_code_list);
		}
	}
	
	public boolean stockCodeExist(String _stock_code){
		ArrayList<String> _stock_code_list = getStockCodeListArray();
		
		return _stock_code_list.contains(_stock_code);
	}
	
	public String getStockCodeListAsString(){
		String _username = WebserviceManager.sharedManager().getCurrentUsername();
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		String _pref_key = USER_WATCH_LIST_PREF_KEY +"_" + _username;
		String _saved_watch_list_id = _pref.getString(_pref_key, "");
		
		return _saved_watch_list_id;	
	}
	
	public ArrayList<String> getStockCodeListArray(){
		
		String _watch_list_str = getStockCodeListAsString();
		
		// A code containing a comma would split into two on reading, since arrayListToString joins
		// the codes without escaping them.
		ArrayList<String> _watch_list_array = new ArrayList<String>(Arrays.asList(_watch_list_str.split(",")));
		return _watch_list_array;	
		
	}
	
	public void deleteStockCode(String _stock_code){
		_stock_code = padZeroOrTruncate(_stock_code);
		Log.v("WatchListManager", "---------- WatchListManager deleteStockCode : " + _stock_code);
		ArrayList<String> _stock_code_list = getStockCodeListArray();
		// Removes only the first match; a code that is absent leaves the list unchanged, but the
		// list is still written back.
		_stock_code_list.remove(_stock_code);
		saveStockCodeList(_stock_code_list);
	}
	
	private void saveStockCodeList(ArrayList<String> _array){
		String _username = WebserviceManager.sharedManager().getCurrentUsername();
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		String _pref_key = USER_WATCH_LIST_PREF_KEY +"_" + _username;
		Editor _editor = _pref.edit();
		_editor.putString(_pref_key, arrayListToString(_array));
		_editor.commit();
	}
	
	private String arrayListToString(ArrayList<String> _array){
		StringBuilder sb = new StringBuilder();
		for (String n : _array) {
			if (sb.length() > 0) sb.append(',');
			sb.append(n);
		}
		return sb.toString();
	}
	
	/**
	 * Expects a non-null code; a code of exactly five characters is returned as it is.
	 */
	private String padZeroOrTruncate(String _intStr){
		final int target_len = 5;
		if(_intStr.length() != target_len){
			if(_intStr.length() > target_len){
				_intStr = _intStr.substring(_intStr.length() - target_len - 1);
			}else{
				// Codes shorter than five characters are left-padded with zeros: 700 makes a char
				// array of two NUL characters, which are replaced by 00, giving 00700.
				_intStr = new String(new char[target_len - _intStr.length()]).replace("\0", "0") + _intStr;
			}
		} 
		return _intStr;
	}
	
}
