/*
 * Reads and writes the user's login and display settings as single values in the app's private
 * shared preferences file, which is named after the package and is the same file the other
 * managers here use. Each setter opens an editor, puts one or two values and commits. Each getter
 * returns the stored value, or a fixed default when the key was never written. The touch-login
 * username and password go through PasswordEncryptHandler on the way in and out, while the
 * username kept for the save-username option is stored as given.
 */
package hk.com.dalnenor.imobility.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.encrypt.PasswordEncryptHandler;

public class UserPerferenceManager {
	
	private static UserPerferenceManager instance = null; // singleton
			
	/**
	 * Each getter below must use the same key as its setter, and renaming a key leaves values
	 * already stored under the old name unreachable.
	 */
	String SHOULD_LOGOUT_ON_APP_QUIT_PREF_KEY = "should_logout_on_app_quit";
	String SHOULD_SAVE_USERNAME_PREF_KEY = "should_save_username";
	String USER_LAST_USERNAME_PREF_KEY = "user_last_username";
	String ENABLE_TOUCH_LOGIN_PREF_KEY = "enable touch";
	String USER_LAST_USERNAME_PREF_KEY_TOUCH = "user_last_username_touch";
	String USER_LAST_PASSWORD_PREF_KEY = "user_last_password";
	String SUPPORT_GOOGLE_SERVICE = "support_google_service";
	String USER_INSTALLED_2FA = "user_installed_2fa";

	private UserPerferenceManager(){
		
	}	
	
	public static UserPerferenceManager sharedManager(){
		if(instance == null){
			instance = new UserPerferenceManager();
		}
		return instance;
	}
	
	public void updateSavedUsernameIfNeeded(){
		// Re-saving happens only when the option is already on, and it refreshes the stored last
		// username to whoever is signed in now; when the option is off nothing changes.
		if(shouldSaveUsername() == true)
		{
			this.saveShouldSaveUsernamePref(true);
		}
	}
	
	public void saveShouldLogoutOnAppQuitPref(boolean _choice){
		// Every method fetches the preferences again rather than holding them, so the manager
		// keeps no state beyond its key names.
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		Editor _editor = _pref.edit();
		_editor.putBoolean(SHOULD_LOGOUT_ON_APP_QUIT_PREF_KEY, _choice);
		_editor.commit();
	}
	
	public void saveShouldSaveUsernamePref(boolean _choice){
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		Editor _editor = _pref.edit();
		_editor.putBoolean(SHOULD_SAVE_USERNAME_PREF_KEY, _choice);
		// Turning the option off clears only the flag; the username written earlier stays stored
		// and getSavedUsernameForCheckBox still returns it.
		if(_choice == true){
			// update the username
			_editor.putString(USER_LAST_USERNAME_PREF_KEY, WebserviceManager.sharedManager().getCurrentUsername());	
		}
		_editor.commit();
	}
	
	public void saveTouchLoginPref(boolean _choice){
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		Editor _editor = _pref.edit();
		_editor.putBoolean(ENABLE_TOUCH_LOGIN_PREF_KEY, _choice);
		_editor.commit();
	}
	
	public void saveLoginInfoForTouchLogin(String username, String password){
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		Editor _editor = _pref.edit();

		// Both values go through PasswordEncryptHandler.encrypt, and getSavedUsername and
		// getSavedPassword reverse it with decrypt, so the two sides must stay paired.
		_editor.putString(USER_LAST_USERNAME_PREF_KEY_TOUCH, PasswordEncryptHandler.encrypt(username));
		_editor.putString(USER_LAST_PASSWORD_PREF_KEY, PasswordEncryptHandler.encrypt(password));
		
		_editor.commit();
	}
	
	public void saveShouldredgreenPref(boolean _choice){
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		Editor _editor = _pref.edit();

		_editor.putBoolean("REDGREEN", _choice);
		// The int 1 or 0 written under this key is what shouldSaveredgreen reads, and it treats
		// any value other than 1 as off.
		if(_choice == true){
			_editor.putInt("REDGREEN", 1);	
		}
		else
			_editor.putInt("REDGREEN", 0);	
		_editor.commit();
	}
	
	public boolean shouldLogoutOnAppQuit(){
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		return _pref.getBoolean(SHOULD_LOGOUT_ON_APP_QUIT_PREF_KEY, false);
	}
	
	public boolean shouldSaveUsername(){
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		return _pref.getBoolean(SHOULD_SAVE_USERNAME_PREF_KEY, false);
	}
	
	public boolean shouldSaveredgreen(){
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		int rg=_pref.getInt("REDGREEN",0);
		return rg==1;
	}
	
	public String getSavedUsername(){
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		// Reads the encrypted touch-login key, not the plain key that getSavedUsernameForCheckBox
		// reads.
		return PasswordEncryptHandler.decrypt(_pref.getString(USER_LAST_USERNAME_PREF_KEY_TOUCH, ""));
	}

	public String getSavedUsernameForCheckBox(){
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		return _pref.getString(USER_LAST_USERNAME_PREF_KEY, "");
	}
	
	public String getSavedPassword(){
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		return PasswordEncryptHandler.decrypt(_pref.getString(USER_LAST_PASSWORD_PREF_KEY, ""));
	}

	/**
	 * support must not be null, because it is unboxed to the primitive boolean that putBoolean
	 * takes.
	 */
	public void saveSupportGoogleService(Boolean support){
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		Editor _editor = _pref.edit();
		_editor.putBoolean(SUPPORT_GOOGLE_SERVICE, support);
		_editor.commit();
	}

	public Boolean getSupportGoogleService(){
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		// Returns false when nothing was ever saved, as getInstalled2FA does for its own key.
		return _pref.getBoolean(SUPPORT_GOOGLE_SERVICE, false);
	}

	public void saveInstalled2FA(Boolean installed){
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		Editor _editor = _pref.edit();
		_editor.putBoolean(USER_INSTALLED_2FA, installed);
		_editor.commit();
	}

	public Boolean getInstalled2FA(){
		SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE);
		return _pref.getBoolean(USER_INSTALLED_2FA, false);
	}
}
