/*
 * Options-menu handler shared by activities. Each activity fetches the singleton by passing
 * itself, and that activity becomes the static current activity used to inflate the menu, start
 * screens and show dialogs. Menu choices open the home screen, a disclaimer popup built as HTML, a
 * promotion page in an external browser, the settings screen, or a logout confirmation.
 */
package hk.com.dalnenor.imobility.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hk.com.dalnenor.imobility.MainScreenActivity;
import hk.com.dalnenor.imobility.PopupUIHelper;
import hk.com.dalnenor.imobility.R;
import hk.com.dalnenor.imobility.SettingActivity;

public class MenuManager
{
	private static Activity mActivity;
	private static MenuManager instance = null;

	private MenuManager(Activity _activity)
	{
		mActivity = _activity;
	}

	/**
	 * Returns the instance of this singleton.
	 */
	public static MenuManager sharedManager(Activity _activity)
	{
		if (instance == null)
		{
			instance = new MenuManager(_activity);
		}
		// The activity is replaced on every call, even when the instance already exists, so later
		// menu actions work on the latest caller.
		setActivity(_activity);
		return instance;
	}

	public static void setActivity(Activity _activity)
	{
		mActivity = _activity;
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuInflater inflater = mActivity.getMenuInflater();
		// Remove all menu items
		menu.clear();
		inflater.inflate(R.menu.main_menu, menu);
		return true;

	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		Intent intent = new Intent();
		switch (item.getItemId())
		{

		case R.id.home:
			intent.setClass(mActivity, MainScreenActivity.class);
			mActivity.startActivity(intent);
			break;
		case R.id.disclaimer:
			// The disclaimer page is built from the localized title and detail strings and shown
			// through PopupUIHelper rather than a new activity.
			final String _str_html = "<!DOCTYPE html><html><body><h1>"+mActivity.getString(R.string.title_disclaimer)+"</h1>"+"<p>" + mActivity.getString(R.string.data_source_disclaimer_details) + "</p>"+"</body></html> ";
			PopupUIHelper.showPopupWebWindow(mActivity, _str_html, true);
			break;
		case R.id.promotion:
			Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.brokerage.example/"));
			mActivity.startActivity(intent1);
			break;
			
		case R.id.setting :
			// NEW_TASK together with CLEAR_TASK empties the existing task first, so the settings
			// screen starts as the only activity in it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setClass(mActivity, SettingActivity.class);            
			mActivity.startActivity(intent);
			
			
			break;

		case R.id.logout:

			// The buttons are swapped: the positive button shows "no" and does nothing, while the
			// negative button shows "yes" and runs the listener below.
			new AlertDialog.Builder(mActivity).setTitle(R.string.button_logout).setMessage(R.string.are_you_sure).setPositiveButton(android.R.string.no, null).setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					// When the preference asks for logout on app quit, the user is only sent to
					// the home screen here. Otherwise WebserviceManager's logout is called with
					// null.
					if(UserPerferenceManager.sharedManager().shouldLogoutOnAppQuit())
					{
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mActivity.startActivity(intent);
					}
					else
					{
						WebserviceManager.sharedManager().logout(null);
					}
				}
			}).create().show();
			break;

		default:
			// Returning false leaves unknown item IDs to other handlers.
			return false;
		}
		return true;
	}
}
