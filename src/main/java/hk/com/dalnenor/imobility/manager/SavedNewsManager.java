/*
 * Keeps a list of saved news entries for each user and language, stored as one string in the app's
 * private shared preferences file. Every call reads the string again, turns it into a list of
 * NewsEntry objects, edits the list and writes it back, so nothing is cached between calls. The
 * key is rebuilt from the current username and app language on each read and write, so the list
 * you see follows whoever is signed in and which language is set.
 */
package hk.com.dalnenor.imobility.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import hk.com.dalnenor.imobility.app.CustomApplication;

import java.util.ArrayList;

public class SavedNewsManager {
	
	private static SavedNewsManager instance = null; // singleton
	
	String USER_NEWS_LIST_PREF_KEY = "imobility_news_list";
	
	private SavedNewsManager(){
		
	}	
	
	/**
	 * Created on the first call and the same instance is returned afterwards.
	 */
	public static SavedNewsManager sharedManager(){
		if(instance == null){
			instance = new SavedNewsManager();
		}
		return instance;
	}
	
	public void addNews(String news_id, String publish_time, String headline){
		Log.v("SavedNewsManager", "---------- SavedNewsManager addNews : " + news_id);
		// Duplicates are skipped, so adding an id that is already present leaves the stored list
		// unchanged.
		if(newsExist(news_id) == false){
			ArrayList<NewsEntry> _stock_code_list = getNewsListArray();
			_stock_code_list.add(new NewsEntry(publish_time, headline, news_id));
			saveNewsList(_stock_code_list);
		}
	}
	
	public boolean newsExist(String _news_id){
		ArrayList<NewsEntry> _stock_code_list = getNewsListArray();
		// The probe entry holds only the id, with an empty publish time and headline, so whether
		// it matches depends on how NewsEntry defines equality.
		return _stock_code_list.contains(new NewsEntry("","",_news_id));
	}
	
	public ArrayList<NewsEntry> getNewsListArray(){
		//returns "" if there's no saved id string
		String _prefstr = getNewsListAsString();
		
		ArrayList<NewsEntry> list = NewsEntry.arrayListFromString(_prefstr);
		
		// A null from the parser becomes an empty list, so callers can always add to the result.
		if(list == null){
			list = new ArrayList<NewsEntry>();
		}
		
		return list;		
	}
	
	public String getNewsListAsString(){
		String _username = WebserviceManager.sharedManager().getCurrentUsername();
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		// The key is the prefix, username and language joined by underscores; saveNewsList builds
		// the same key, and the two must change together.
		String _pref_key = USER_NEWS_LIST_PREF_KEY +"_" + _username + "_" + LanguageManager.sharedManager().getCurrentAppLangauge();
		String _saved_news_list_id = _pref.getString(_pref_key, "");
		
		return _saved_news_list_id;	
	}
	
	public void deleteNews(String _news_id){
		Log.v("SavedNewsManager", "---------- SavedNewsManager deleteNews : " + _news_id);
		ArrayList<NewsEntry> _stock_code_list = getNewsListArray();
		_stock_code_list.remove(new NewsEntry("","",_news_id));
		saveNewsList(_stock_code_list);
	}
	
	private void saveNewsList(ArrayList<NewsEntry> _array){
		String _username = WebserviceManager.sharedManager().getCurrentUsername();
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		String _pref_key = USER_NEWS_LIST_PREF_KEY +"_" + _username + "_" + LanguageManager.sharedManager().getCurrentAppLangauge();
		Editor _editor = _pref.edit();
		
		String _strReturn = NewsEntry.arrayListToString(_array);
		
		// If the list cannot be turned into a string, nothing is written and the list stored
		// earlier stays.
		if(_strReturn != null)
		{
			_editor.putString(_pref_key, _strReturn);
			_editor.commit();
		}
	}
}
