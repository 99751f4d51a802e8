/*
 * Keeps the user's chosen trading account and default stock market in the app's private shared
 * preferences, a file named after the package. Account lookups check the saved ID against
 * WebserviceManager's current list of account IDs. Changing the default market also asks
 * WebserviceManager to reset its trade static info. All callers share one lazily created instance
 * from sharedManager.
 */
package hk.com.dalnenor.imobility.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import hk.com.dalnenor.imobility.app.CustomApplication;

public class AccountManager
{
	private static AccountManager instance = null;

	/**
	 * Market codes are stored as plain ints under USER_DEFAULT_STOCK_ID_PREF_KEY, and HK is the
	 * value read back when nothing has been saved yet.
	 */
	public static int DEFAULT_STOCK_HK = 1;
	public static int DEFAULT_STOCK_CN = 2;
	public static int DEFAULT_STOCK_TW = 3;
	public static int DEFAULT_STOCK_US = 4;

	String USER_ACCOUNT_ID_PREF_KEY = "imobility_user_account_id";
	String USER_DEFAULT_STOCK_ID_PREF_KEY = "imobility_user_default_stock_id";
	int STOCK_DEFAULT = DEFAULT_STOCK_HK;
	
	private AccountManager()
	{
	}
	
	public static AccountManager sharedManager()
	{
		// The instance is made on the first call and reused after that.
		if(instance == null)
			instance = new AccountManager();

		return instance;
	}

	public String[] getAllAvailableAccountIDs()
	{
		return WebserviceManager.sharedManager().getAccountIDs();
	}
	
	public String getAccountID()
	{
		// This value is what comes back when WebserviceManager has no account list, so callers can
		// tell that no login has happened.
		String _saved_account_id = "does_not_login";

		String[] _account_ids = WebserviceManager.sharedManager().getAccountIDs();
		if(_account_ids == null)
			return _saved_account_id;
		else
		{
			SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
			_saved_account_id = _pref.getString(USER_ACCOUNT_ID_PREF_KEY, "");
			
			// A saved ID is used only while it is still among the current IDs. For example, with
			// IDs {"A1","B2"} and saved "C3", the result is "A1", the first one.
			if(!_saved_account_id.equals(""))
			{
				for(int i=0;i<_account_ids.length;i++)
				{
					// match
					if(_account_ids[i].equals(_saved_account_id))
						return _saved_account_id;
				}
				
				// else return first one
				return _account_ids[0];
			}
			else
			{
				// no default, return first one
				return _account_ids[0];
			}
		}
	}
	
	public void setAccountID(String _account_id)
	{
		// save into shared preferences
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		
		Editor _editor = _pref.edit();
		_editor.putString(USER_ACCOUNT_ID_PREF_KEY, _account_id);
		// commit writes the value synchronously, so a getAccountID call straight after sees the
		// new ID.
		_editor.commit();
	}
	
	public int getCurrentDefaultStock()
	{
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		// The result is 1 (HK) until setCurrentDefaultStock has stored another code.
		int _curr_stock = _pref.getInt(USER_DEFAULT_STOCK_ID_PREF_KEY, DEFAULT_STOCK_HK);

		return _curr_stock;
	}
	
	public void setCurrentDefaultStock(int _curr_stock)
	{
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		Editor _editor = _pref.edit();
		_editor.putInt(USER_DEFAULT_STOCK_ID_PREF_KEY, _curr_stock);
		// The value is committed before the trade static info is reset, so anything reloaded after
		// the reset reads the new market.
		_editor.commit();
		
		//reset trade static
		WebserviceManager.sharedManager().resetTradeStaticInfo();
	}
}
