/*
 * Holds the app language as an int code in the app's private shared preferences. It turns that
 * code into the locale string sent to the web service and into the Locale applied to the app's
 * resources. Setting a language commits the code, reapplies the resource configuration, and then
 * asks WebserviceManager to reset its trade static info. It also turns web service error codes
 * into messages for the user, preferring the server's own description.
 */
package hk.com.dalnenor.imobility.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;

import hk.com.dalnenor.imobility.R;
import hk.com.dalnenor.imobility.app.CustomApplication;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageManager
{
	private static LanguageManager instance = null;

	/**
	 * The codes run from 1 to 3. LANGUAGE_DEFAULT, which is 0, is what a read returns before any
	 * language has been chosen.
	 */
	public static int LANGUAGE_EN = 1;
	public static int LANGUAGE_TC = 2;
	public static int LANGUAGE_SC = 3;

	String USER_LANGUAGE_PREF_KEY = "imobility_user_lang";
	int LANGUAGE_DEFAULT = 0;
		
	private LanguageManager()
	{
	}
	
	public static LanguageManager sharedManager()
	{
		if(instance == null)
			instance = new LanguageManager();

		return instance;
	}
	
	public String getWebserviceLocale()
	{
		String webserviceLocale;

		// The codes map as follows: 1 gives "en_US", 2 gives "zh_TW" and 3 gives "zh_CN".
		int currAppLang = getCurrentAppLangauge();
		
		if(currAppLang == LANGUAGE_EN)
		{
			webserviceLocale = "en_US";
		}
		else if(currAppLang == LANGUAGE_TC)
		{
			webserviceLocale = "zh_TW";
		}
		else if(currAppLang == LANGUAGE_SC)
		{
			webserviceLocale = "zh_CN";
		}
		else
		{
			// This branch handles any other stored value, including the unset 0. Since
			// LANGUAGE_DEFAULT is 0 and matches none of the ternary tests, the result is "zh_TW".
			currAppLang = LANGUAGE_DEFAULT;
			webserviceLocale = currAppLang == LANGUAGE_EN ? "en_US" :
								currAppLang == LANGUAGE_TC ? "zh_TW" :
								currAppLang == LANGUAGE_SC ? "zh_CN" : "zh_TW"; 
		}

		return webserviceLocale;
	}
	
	public int getCurrentAppLangauge()
	{
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		int _curr_lang = _pref.getInt(USER_LANGUAGE_PREF_KEY, LANGUAGE_DEFAULT);

		return _curr_lang;
	}
	
	public void setCurrentAppLanguage(int _curr_lang)
	{
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		Editor _editor = _pref.edit();
		_editor.putInt(USER_LANGUAGE_PREF_KEY, _curr_lang);
		_editor.commit();
		
		// The resource locale is switched before WebserviceManager's cached trade info is reset.
		reloadCurrentAppLanguage();
		
		//reset trade static
		WebserviceManager.sharedManager().resetTradeStaticInfo();
	}
	
	@SuppressLint("DefaultLocale")
	public void reloadCurrentAppLanguage()
	{
		int currAppLang = getCurrentAppLangauge();
		// For code 0 or an unknown code, locale stays null and the configuration is left
		// unchanged, so the app keeps the system locale.
		Locale locale = null;
		
		if(currAppLang == LANGUAGE_EN)
		{
			locale = new Locale("en");
		}
		else if(currAppLang == LANGUAGE_TC)
		{
			locale = new Locale("zh", "TW");
		}
		else if(currAppLang == LANGUAGE_SC)
		{
			locale = new Locale("zh", "CN");
		}

		if(locale != null)
		{
			// Locale.setDefault changes the process-wide default locale used by formatting.
			// updateConfiguration makes resource lookups on the base context return strings for
			// the new locale.
			Locale.setDefault(locale);
	
			Configuration config = new Configuration();
			config.locale = locale;
			CustomApplication.getAppContext().getBaseContext().getResources().updateConfiguration(config, CustomApplication.getAppContext().getBaseContext().getResources().getDisplayMetrics());
		}
	}
	
	public String getMessagePromptForWS(int _service_tag, String _error_code, int _caller_tag, JSONObject _ws_return)
	{
		Log.v("getMessagePromptForWS", "getMessagePromptForWS : " + _service_tag + "<>\r\n" + _error_code + "<>\r\n" + _caller_tag);
		
		// The error code serves as the starting message. "NO_ERROR" becomes null, which means
		// there is nothing to prompt.
		String _str_message = _error_code;
		
		if(_str_message.equals("NO_ERROR"))
		{
			_str_message = null;
		}
		else
		{
			try
			{
				// The server's result.description is preferred. The local table below is used only
				// when that path is missing and getJSONObject or getString throws.
				_str_message = _ws_return.getJSONObject("result").getString("description");
			}
			catch(JSONException e)
			{
				// Codes not listed here are returned unchanged. For example, "INVALID_STOCK" with
				// no description gives the localized ws_error_invalid_stock text, while an
				// unlisted "FOO" gives "FOO". Both empty-password codes map to the same
				// enter_valid_password text.
				if(_str_message.equals("BAD_STATUS"))
					_str_message = CustomApplication.getAppContext().getResources().getString(R.string.ws_error_account_locked);
				else if(_str_message.equals("ERROR_EXTRA_LOGIN_FAILED"))
					_str_message = CustomApplication.getAppContext().getResources().getString(R.string.error_extra_login_failed_msg);
				else if(_str_message.equals("ERROR_EXTRA_CONNECTION_TIMEOUT"))
					_str_message = CustomApplication.getAppContext().getResources().getString(R.string.ws_error_connection_error);
				else if(_str_message.equals("INVALID_STOCK"))
					_str_message = CustomApplication.getAppContext().getResources().getString(R.string.ws_error_invalid_stock);
				else if(_str_message.equals("OLD_PASSWORD_NOT_MATCH"))
					_str_message = CustomApplication.getAppContext().getResources().getString(R.string.ws_error_OLD_PASSWORD_NOT_MATCH);
				else if(_str_message.equals("NEW_PASSWORD_PATTERN_NOT_MATCH"))
					_str_message = CustomApplication.getAppContext().getResources().getString(R.string.ws_error_NEW_PASSWORD_PATTERN_NOT_MATCH);
				else if(_str_message.equals("OLDPASSWORD_EMPTY"))
					_str_message = CustomApplication.getAppContext().getResources().getString(R.string.enter_valid_password);
				else if(_str_message.equals("NEWPASSWORD_EMPTY"))
					_str_message =  CustomApplication.getAppContext().getResources().getString(R.string.enter_valid_password);
				else if(_str_message.equals("QUOTE_SERVICE_NOT_AVAILABLE"))
					_str_message = CustomApplication.getAppContext().getResources().getString(R.string.quote_service_not_available);
				else if(_str_message.equals("NO_REMAIN_QUOTE"))
					_str_message = CustomApplication.getAppContext().getResources().getString(R.string.no_remain_quote_hk);
			}
			
		}
		
		return _str_message;
	}
	
	@SuppressLint("DefaultLocale")
	private void restartLanguage()
	{
		try
		{
			// This reads a "language" string from the default shared preferences, which is a
			// separate store from the one used above. The numbering differs from LANGUAGE_*: "0"
			// is zh_TW, "1" is zh_CN and "2" is en. The default "3" matches none of them, so the
			// method returns with no change.
			String language = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).getString("language", "3");  
			Locale locale = null;
			if (language.equals("0"))
			{
				locale = new Locale("zh", "TW");
			}
			else if (language.equals("1"))
			{
				locale = new Locale("zh", "CN");
			}
			else if (language.equals("2"))
			{
				locale = new Locale("en");
			}
			else
			{
				return;
			}
			Locale.setDefault(locale);
	
			Configuration config = new Configuration();
			config.locale = locale;
			CustomApplication.getAppContext().getBaseContext().getResources().updateConfiguration(config, CustomApplication.getAppContext().getBaseContext().getResources().getDisplayMetrics());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
