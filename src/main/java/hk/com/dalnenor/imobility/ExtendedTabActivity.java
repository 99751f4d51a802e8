/*
 * Base activity for tab-host screens that reapplies the app language when created, reports each
 * pause and resume to the application object, and may log the user out on resume. It toggles a
 * loading spinner, found in this activity or in its top-most parent. It provides footer(), which
 * subclasses call once their layout with the bottom tab bar is set. Each tab checks the shared
 * WebserviceManager permission flags when tapped and either opens its screen or shows a
 * no-permission alert. Unlike a plain activity base, it requests a garbage collection after
 * destruction.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.manager.LanguageManager;
import hk.com.dalnenor.imobility.manager.UserPerferenceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManager;

/**
 * Any override of onResume, onPause or onDestroy in a subclass must call super to keep the
 * application's pause and resume reporting and the logout check.
 */
public class ExtendedTabActivity extends TabActivity
{
	
	//Loading (progress dialog)
	private ProgressDialog pDialog = null;
	
	//- Override
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Reloaded on each creation, ahead of any layout a subclass inflates after calling
		// super.onCreate.
		LanguageManager.sharedManager().reloadCurrentAppLanguage();
		
	}
	
	//- Override
	@Override
	protected void onResume()
	{
		super.onResume();
		
		//Check whether we need to force user logout while the app is closed
		if (CustomApplication.getAppContext().activityResumed())
		{
			// The resume is reported unconditionally; logout(null) runs only when the
			// application's answer and the stored preference are both true.
			if (UserPerferenceManager.sharedManager().shouldLogoutOnAppQuit())
			{
				WebserviceManager.sharedManager().logout(null);
			}
		}
	}
	
	//- Override
	@Override
	protected void onPause()
	{
		// Each pause is reported so the application can pair it with the following resume.
		super.onPause();
		
		//Inform the app the activity is paused
		CustomApplication.getAppContext().activityPaused();
	}
	
	//- Override
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// System.gc() only asks the VM for a collection; it runs after super.onDestroy() so the
		// activity's own teardown finishes first.
		System.gc();
	}

	/**
	 * Climbs getParent() until there is none, which returns the outermost host when tabs embed
	 * activities, or this activity itself otherwise.
	 */
	protected Activity getRootActivty()
	{
		Activity _returnAct = this;
		
		while (_returnAct.getParent() != null)
			_returnAct = _returnAct.getParent();
		
		return _returnAct;
	}
	
	//- Public
	public void showLoading()
	{
		//Show the loading progress bar
		showLoadingProgressBar();
	}
	
	public void cancelLoading()
	{
		//Cancel the loading progress bar
		cancelLoadingProgressBar();
	}
	
	//- Private
	private void showLoadingProgressBar()
	{
		// An embedded tab activity may not hold the spinner itself, so a null result falls back to
		// the root activity's layout; if both lookups miss, showing is silently skipped.
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.loadingProgressBar);
		
		if (progressBar == null)
			progressBar = (ProgressBar)getRootActivty().findViewById(R.id.loadingProgressBar);

		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
	}
	
	private void cancelLoadingProgressBar()
	{
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.loadingProgressBar);
		
		if (progressBar == null)
			progressBar = (ProgressBar)getRootActivty().findViewById(R.id.loadingProgressBar);

		// Hidden with INVISIBLE, which keeps the view's layout space, so nothing around it moves.
		if (progressBar != null)
			progressBar.setVisibility(View.INVISIBLE);
	}
	
	private void showLoadingDialog()
	{
		if (pDialog == null)
			pDialog = new ProgressDialog(this, 0);
		
		if (!pDialog.isShowing())
		{
			pDialog.setIndeterminate(true);
			pDialog.show();
		}
	}

	private void cancelLoadingDialog()
	{
		if (pDialog != null && pDialog.isShowing())
		{
			pDialog.dismiss();
		}		
	}
	
	/**
	 * The layout must already contain every footer id; findViewById returning null for any of them
	 * makes the following call throw. act is the context used for dialogs and intent targets, and
	 * each launch goes through this activity.
	 */
	public void footer(final Activity act, final int num){
		final HorizontalScrollView down_tab_bar_view = (HorizontalScrollView)findViewById(R.id.down_tab_bar_view);
		// Deferred with post so the bar has been measured; for num of 5 or more, a width of 600
		// gives 600/2 - 40 = 260 as the scroll offset, while smaller num values skip the scroll.
		down_tab_bar_view.post(new Runnable() {
			   public void run() {
				   if(num > 4){
					   int w = down_tab_bar_view.getWidth()/2 - 40;
					   Log.v("w",""+w);
					   down_tab_bar_view.scrollTo(w, 0);
				   }
			   }
			});
		
		ImageView button_right = (ImageView)findViewById(R.id.button_right);
		// Each arrow moves the bar fully to its end in one step.
		button_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				down_tab_bar_view.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
		
		ImageView button_left = (ImageView)findViewById(R.id.button_left);
		button_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				down_tab_bar_view.fullScroll(HorizontalScrollView.FOCUS_LEFT);
			}
		});

		 
		RelativeLayout setting = (RelativeLayout)findViewById(R.id.layout_tabbtnsettings);
        setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(act, SettingActivity.class);
				ExtendedTabActivity.this.startActivity(intent);
			}
		});
        
        RelativeLayout orderentry = (RelativeLayout)findViewById(R.id.layout_tabbtnorderentry);
        orderentry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The check happens on each tap, so permission changes after setup take effect;
				// either trading flag allows order entry, and a denial only shows an alert with an
				// OK button.
				if(!WebserviceManager.sharedManager().trading_hk() && !WebserviceManager.sharedManager().trading_sh()){
					new AlertDialog.Builder(act)
					.setMessage(R.string.no_permission)
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
				}else{
					Bundle bundle = new Bundle(); 
					// Order entry is opened with a one-element string array of "-1" under the key
					// "entry".
					String[] str = {"-1"};
					bundle.putStringArray("entry", str);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(act, OrderEntryActivity.class);
					ExtendedTabActivity.this.startActivity(intent);
				}

			}
		});
        
        RelativeLayout orderstatus = (RelativeLayout)findViewById(R.id.layout_tabbtnorderstatus);
        orderstatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Order status, portfolio and account balance are each gated by their own single
				// flag.
				if(!WebserviceManager.sharedManager().orderstatus()){
					new AlertDialog.Builder(act)
					.setMessage(R.string.no_permission)
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
				}else{
					Intent intent = new Intent();
					intent.setClass(act, OrderStatusActivity.class);
					ExtendedTabActivity.this.startActivity(intent);
				}
			}
		});
        
        RelativeLayout portfolio = (RelativeLayout)findViewById(R.id.layout_tabbtnporfolio);
        portfolio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!WebserviceManager.sharedManager().porfolio()){
					new AlertDialog.Builder(act)
					.setMessage(R.string.no_permission)
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
				}else{
					Intent intent = new Intent();
					intent.setClass(act, ClientPortfolioActivity.class);
					ExtendedTabActivity.this.startActivity(intent);
				}
			}
		});
        
        RelativeLayout quote = (RelativeLayout)findViewById(R.id.layout_tabbtnquote);
        quote.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Quote and watchlist both need at least one of quote_hk() or quote_sh() to be
				// true.
				if(!WebserviceManager.sharedManager().quote_hk() && !WebserviceManager.sharedManager().quote_sh()){
					new AlertDialog.Builder(act)
					.setMessage(R.string.no_permission)
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
				}else{
					Intent intent = new Intent();
					// The class is chosen by API level: 22 or lower opens StockQuoteActivity, and
					// higher levels open StockQuoteActivityV7.
					if( Build.VERSION.SDK_INT <= 22 ) {
						intent.setClass(act, StockQuoteActivity.class);
					}else{
						intent.setClass(act, StockQuoteActivityV7.class);
					}
					ExtendedTabActivity.this.startActivity(intent);
				}
			}
		});
        
        ImageView view = (ImageView)findViewById(R.id.tabbtnwatchlist);
        RelativeLayout watchlist = (RelativeLayout)findViewById(R.id.layout_tabbtnwatchlist);
        watchlist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!WebserviceManager.sharedManager().quote_hk() && !WebserviceManager.sharedManager().quote_sh()){
					new AlertDialog.Builder(act)
					.setMessage(R.string.no_permission)
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
				}else{
					Intent intent = new Intent();
					if( Build.VERSION.SDK_INT <= 22 ) {
						intent.setClass(act, WatchListActivity.class);
					}else{
						intent.setClass(act, WatchListActivityV7.class);
					}
					ExtendedTabActivity.this.startActivity(intent);
				}
			}
		});
        
        RelativeLayout accbalance = (RelativeLayout)findViewById(R.id.layout_tabbtnaccbalance);
        accbalance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!WebserviceManager.sharedManager().accountbalance()){
					new AlertDialog.Builder(act)
					.setMessage(R.string.no_permission)
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
				}else{
					Intent intent = new Intent();
					intent.setClass(act, AccountBalanceActivity.class);
					ExtendedTabActivity.this.startActivity(intent);
				}
			}
		});
        
        RelativeLayout marketinfo = (RelativeLayout)findViewById(R.id.layout_tabbtnmarketinfo);
        // Market info and settings open without any permission check.
        marketinfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(act, MarketInfoActivity.class);
				ExtendedTabActivity.this.startActivity(intent);
			}
		});
        
        RelativeLayout promotion = (RelativeLayout)findViewById(R.id.layout_tabbtnpromotion);
        promotion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An ACTION_VIEW intent with an https URI leaves the app for whichever handler
				// opens the link.
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.broker.example/"));
				ExtendedTabActivity.this.startActivity(intent);
			}
		});
        
	}
}
