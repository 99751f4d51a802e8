/*
 * Input validators for the trade and watchlist screens. Each check returns true when the input is
 * rejected, and in that case it shows an OK-only alert on the activity last set through
 * sharedManager or setActivity. A false result means the value passed. The watchlist checks use
 * WatchListManager's stock codes and a fixed limit of 40 entries.
 */
package hk.com.dalnenor.imobility.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;

import hk.com.dalnenor.imobility.R;

import java.util.ArrayList;

public class MessageManager
{
	private static Activity mActivity;
	private static MessageManager instance = null;
	
	private MessageManager(Activity _activity)
	{
		mActivity = _activity;
	}
	
	public static MessageManager sharedManager(Activity _activity)
	{
		if(instance == null)
			instance = new MessageManager(_activity);
		setActivity(_activity);

		return instance;
	}
	public static void setActivity(Activity _activity)
	{
		mActivity = _activity;
	}
	
	//检查股票代码框是否有输入内容

	public boolean Blank_stock(String stock)
	{
		// The rejected values are "-1", "0", an empty string, and any text containing a space. For
		// example, "00700" passes and "7 00" is rejected. No other format rules are checked.
		if (stock.equals("-1") || stock.equals("0") || stock.equals("") || stock.indexOf(" ") != -1)
		{
			new AlertDialog.Builder(mActivity) .setMessage(R.string.notification_invalid_stock).setPositiveButton(android.R.string.ok, null).create().show();
			return true;
		}
		else
		{
			return false;
		}
	}

	//检查资料是否有输入内容

	public boolean Blank_price(String price)
	{
		// The string tests run first and the numeric test second. For example, "0.00" passes the
		// first test, but parseDouble gives 0, so it is rejected by the second.
		if (price.equals("0") || price.equals(".") || price.equals("") || price.indexOf(" ") != -1)
		{
			new AlertDialog.Builder(mActivity) .setMessage(R.string.notification_enter_price).setPositiveButton(android.R.string.ok, null).create().show();
			return true;
		}
		else if (Double.parseDouble(price)<=0)
		{
			new AlertDialog.Builder(mActivity) .setMessage(R.string.notification_enter_price).setPositiveButton(android.R.string.ok, null).create().show();
			return true;
		}
		else
		{
			return false;
		}

	}

	//检查资料是否有输入内容

	@SuppressLint("DefaultLocale")
	public boolean Blank_qty(String qty)
	{
		// The first test rejects an empty value, a lone "-", or a space. The next rejects any
		// leading zero, so both "0" and "0100" fail.
		if (qty.equals("") || qty.equals("-") || qty.indexOf(" ") != -1 )
		{
			new AlertDialog.Builder(mActivity).setMessage(R.string.notification_enter_qty).setPositiveButton(android.R.string.ok, null).create().show();
			return true;
		}	
		else if (qty.substring (0,1).equals("0") )
		{
			new AlertDialog.Builder(mActivity) .setMessage(R.string.notification_enter_qty).setPositiveButton(android.R.string.ok, null).create().show();
			return true;
		}
		else
		{
			return false;
		}
	}

	//检查资料是否有输入内容

	public boolean Blank_type(String type)
	{
		// Only emptiness and spaces are checked; the order type's value itself is not.
		if (type.equals("") || type.indexOf(" ") != -1)
		{
			new AlertDialog.Builder(mActivity) .setMessage(R.string.notification_order_type_not_available).setPositiveButton(android.R.string.ok, null).create().show();
			return true;
		}
		else
		{
			return false;
		}
	}

	//检查watchlist是否填满

	public boolean Watchlist_size(int size)
	{
		// The caller passes the current list size, so a list that already holds 40 codes can't
		// take another.
		if(size>=40){
			new AlertDialog.Builder(mActivity).setMessage(R.string.notification_watch_list_full).setPositiveButton(android.R.string.ok, null).create().show();
			return true;
		} else {
			return false;
		}
	}

	//檢查watchlist 是否相同
	public boolean watchlist_same(String stock)
	{
		// Matching is exact on the string, so "700" and "00700" count as different codes.
		ArrayList<String> stock_list =WatchListManager.sharedManager().getStockCodeListArray();
		String[] stock_num = new String[stock_list.size()];
		stock_list.toArray(stock_num);
		for (int i=0;i<stock_num.length;i++)
		{
			if (stock.equals(stock_num[i]))
			{
				new AlertDialog.Builder(mActivity).setMessage(R.string.notification_stock_already_added).setPositiveButton(android.R.string.ok, null).create().show();
				return true;
			}
		}
		return false;
	}

	//檢查watchlist股票代碼是否有效

	public boolean watchlist_stock(String stock)
	{
		// This adds "00000" to the rejected stock values, unlike Blank_stock.
		if (stock.equals("-1") || stock.equals("00000") ||stock.equals("0") || stock.equals("")|| stock.indexOf(" ")!=-1)
		{
			new AlertDialog.Builder(mActivity).setMessage(R.string.notification_please_enter_code).setPositiveButton(android.R.string.ok, null).create().show();
			return true;
		}
		else
		{
			return false;
		}
	}

	//	檢查user password 是否有輸入內容
	public boolean Blank_password(String password)
	{
		// The length test covers the same case as the empty-string test.
		if(password.equals("") || password.length()<1)
		{
			new AlertDialog.Builder(mActivity).setMessage(R.string.enter_valid_password).setPositiveButton(android.R.string.ok, null).create().show();
			return true;
		}	
		else
		{
			return false;
		}

	}
	
	//	檢查user name 及 password 是否有輸入內容
		public boolean Blank_name_password(String name,String password)
		{
			// Alerts when the name or the password is empty.
			if(name.length()<1 || password.length()<1)
			{
				new AlertDialog.Builder(mActivity).setMessage(R.string.blank_username_password).setPositiveButton(android.R.string.ok, null).create().show();
				return true;
			}	
			else
			{
				return false;
			}

		}
	
}
