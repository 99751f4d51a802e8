/*
 * Stores push-notification state in the app's private shared preferences. The last account bound
 * to the push service and its on/off flag are kept together as one JSON string, and the last push
 * token is kept as a plain string. The setters ignore empty input. The readers return null or
 * false when nothing is saved or the stored JSON can't be parsed, and they log the parse error.
 */
package hk.com.dalnenor.imobility.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;

import hk.com.dalnenor.imobility.app.CustomApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMPreferenceManager
{
	/**
	 * USER_ID and ENABLE_PUSH_NOTIFICATION are keys inside the stored JSON object.
	 * LAST_PUSH_SERVICE_ACCOUNT and LAST_PUSH_SERVICE_TOKEN are the preference keys themselves.
	 */
	public static final String USER_ID = "user_id";	
	public static final String ENABLE_PUSH_NOTIFICATION = "accept_push_notification";
	private static GCMPreferenceManager instance = null;
	public static final String LAST_PUSH_SERVICE_ACCOUNT = "imobility_last_push_service_account";
	public static final String LAST_PUSH_SERVICE_TOKEN = "imobility_last_push_service_token";
	public static final String TAG = "GCMPreferenceManager";
	
	private GCMPreferenceManager()
	{
	}
	
	public static GCMPreferenceManager sharedManager()
	{
		if(instance == null)
			instance = new GCMPreferenceManager();

		return instance;
	}
	
	public void setLastPushServiceAccount(String accountId, boolean enablePush)
	{
		// A null or empty ID writes nothing, so the previously bound account stays as it was.
		if(!TextUtils.isEmpty(accountId))
		{
			try
			{
				SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
				Editor _editor = _pref.edit();

				// For example, account "A1" with push on is stored as
				// {"user_id":"A1","accept_push_notification":true}.
				JSONObject lastGCMUserJSONObject = new JSONObject();
				lastGCMUserJSONObject.put(USER_ID, accountId);
				lastGCMUserJSONObject.put(ENABLE_PUSH_NOTIFICATION, enablePush);
				_editor.putString(LAST_PUSH_SERVICE_ACCOUNT, lastGCMUserJSONObject.toString());
				_editor.commit();
			}
			catch(JSONException e)
			{
				Log.e(TAG, "Fail to save last binded user!", e);
			}
		}
	}
	
	public void clearLastPushServiceAccount()
	{
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		Editor _editor = _pref.edit();
		// This clears the entry by storing an empty string rather than removing the key. Both
		// readers then try to parse "", which throws a JSONException that is logged, so they
		// return null and false.
		_editor.putString(LAST_PUSH_SERVICE_ACCOUNT, "");
		_editor.commit();
	}
	
	public String getLastPushServiceUserId()
	{
		String userId = null;
		SharedPreferences sharedPreferences = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		
		try
		{
			String lastAccountJSON = sharedPreferences.getString(LAST_PUSH_SERVICE_ACCOUNT, null);
			// A null here means an account was never stored, which is a different case from a
			// cleared entry.
			if(lastAccountJSON != null)
				userId = new JSONObject(lastAccountJSON).getString(USER_ID);
		}
		catch(JSONException e)
		{
			Log.e(TAG, "Fail to parse last push binded account JSONObject!", e);
		}
		return userId;
	}
	
	public boolean isLastUserPushServiceEnabled()
	{
		boolean enabled = false;
		SharedPreferences sharedPreferences = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		
		try
		{
			String lastAccountJSON = sharedPreferences.getString(LAST_PUSH_SERVICE_ACCOUNT, null);
			if(lastAccountJSON != null)
				enabled = new JSONObject(lastAccountJSON).getBoolean(ENABLE_PUSH_NOTIFICATION);
		}
		catch(JSONException e)
		{
			Log.e(TAG, "Fail to parse last push binded account JSONObject!", e);
		}
		
		// false is returned when no entry was ever saved, when the entry was cleared, or when it
		// can't be parsed.
		return enabled;
	}

	public void setLastPushServiceToken(String token)
	{
		// An empty token is ignored, so the last non-empty token stays stored.
		if(!TextUtils.isEmpty(token))
		{
			SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
			Editor _editor = _pref.edit();
			_editor.putString(LAST_PUSH_SERVICE_TOKEN, token);
			_editor.commit();
		}
	}
	
	public String getLastPushServiceToken()
	{
		SharedPreferences sharedPreferences = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		// This returns null when no token has ever been saved.
		return sharedPreferences.getString(LAST_PUSH_SERVICE_TOKEN, null);
	}
}
