/*
 * Base activity for fragment screens that reapplies the app language when created, reports each
 * pause and resume to the application object, and can log the user out on resume. It shows and
 * hides a loading spinner, looking in this activity's views first and then in its top-most
 * parent's. Subclasses that include the bottom tab bar call footer() after setting their content
 * view. footer() wires each tab to its screen and checks the shared WebserviceManager permission
 * flags at tap time, showing a no-permission alert when a check fails. Options menu handling is
 * delegated to MenuManager.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.manager.LanguageManager;
import hk.com.dalnenor.imobility.manager.MenuManager;
import hk.com.dalnenor.imobility.manager.UserPerferenceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManager;

/**
 * Subclasses that override onResume or onPause must call super, or the application's pause and
 * resume reporting and the logout check are skipped.
 */
public class ExtendedFragmentActivity extends FragmentActivity
{	
	
	//Loading (progress dialog)
	private ProgressDialog pDialog = null;
	
	//- Override
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs on every creation, before a subclass that calls super.onCreate first inflates its
		// own layout.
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
			// activityResumed() is called on every resume, even when the preference is off, so the
			// resume report stays paired with the activityPaused() call made on each pause; logout
			// needs both conditions to hold.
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
		// Every pause is reported after the framework's own pause handling, matching the report
		// made on each resume.
		super.onPause();
		
		//Inform the app the activity is paused
		CustomApplication.getAppContext().activityPaused();
	}
	
	/**
	 * Follows getParent() up to the top-most activity; an activity embedded in a container such as
	 * a tab host has a parent, while a standalone activity returns itself.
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
		// Searches this activity's views first and then the root activity's, so an embedded
		// activity can drive a spinner that lives in its host's layout; if neither has the view,
		// the call does nothing.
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

		// INVISIBLE rather than GONE keeps the spinner's space in the layout, so hiding it does
		// not shift the views around it.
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
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The shared MenuManager, given this activity, decides what the menu shows and how item
		// taps are handled, and its return values pass through unchanged.
		return MenuManager.sharedManager(this).onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuManager.sharedManager(this).onOptionsItemSelected(item);
	}
	
	
	/**
	 * Must run after a content view containing the tab bar, both arrow buttons and every tab
	 * layout is set; a missing id makes findViewById return null and the listener setup throw. act
	 * serves as the context for intents and dialogs, while each launch goes through this activity.
	 */
	public void footer(final Activity act, final int num){
		final HorizontalScrollView down_tab_bar_view = (HorizontalScrollView)findViewById(R.id.down_tab_bar_view);
		// Posted so the scroll runs after layout, when getWidth() is known. With num above 4, a
		// bar 720 pixels wide scrolls to 720/2 - 40 = 320; with num of 4 or less the bar stays
		// where it is.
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
		// fullScroll jumps straight to the far end of the bar rather than moving by one page.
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
				ExtendedFragmentActivity.this.startActivity(intent);
			}
		});
        
        RelativeLayout orderentry = (RelativeLayout)findViewById(R.id.layout_tabbtnorderentry);
        orderentry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Permission flags are read from the shared manager on each tap, not when footer()
				// runs; either trading_hk() or trading_sh() being true is enough to open order
				// entry.
				if(!WebserviceManager.sharedManager().trading_hk() && !WebserviceManager.sharedManager().trading_sh()){
					new AlertDialog.Builder(act)
					.setMessage(R.string.no_permission)
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
				}else{
					Bundle bundle = new Bundle(); 
					// The extra is passed under the key "entry" as a one-element string array
					// holding "-1".
					String[] str = {"-1"};
					bundle.putStringArray("entry", str);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(act, OrderEntryActivity.class);
					ExtendedFragmentActivity.this.startActivity(intent);
				}

			}
		});
        
        RelativeLayout orderstatus = (RelativeLayout)findViewById(R.id.layout_tabbtnorderstatus);
        orderstatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Order status, portfolio and account balance each depend on a single flag of
				// their own.
				if(!WebserviceManager.sharedManager().orderstatus()){
					new AlertDialog.Builder(act)
					.setMessage(R.string.no_permission)
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
				}else{
					Intent intent = new Intent();
					intent.setClass(act, OrderStatusActivity.class);
					ExtendedFragmentActivity.this.startActivity(intent);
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
					ExtendedFragmentActivity.this.startActivity(intent);
				}
			}
		});
        
        RelativeLayout quote = (RelativeLayout)findViewById(R.id.layout_tabbtnquote);
        quote.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Quote and watchlist share the same gate: either quote_hk() or quote_sh() being
				// true is enough.
				if(!WebserviceManager.sharedManager().quote_hk() && !WebserviceManager.sharedManager().quote_sh()){
					new AlertDialog.Builder(act)
					.setMessage(R.string.no_permission)
					.setPositiveButton(android.R.string.ok, null)
					.create()
					.show();
				}else{
					Intent intent = new Intent();
					// API level 22 and below get StockQuoteActivity; level 23 and above get
					// StockQuoteActivityV7.
					if( Build.VERSION.SDK_INT <= 22 ) {
						intent.setClass(act, StockQuoteActivity.class);
					}else{
						intent.setClass(act, StockQuoteActivityV7.class);
					}
					ExtendedFragmentActivity.this.startActivity(intent);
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
					ExtendedFragmentActivity.this.startActivity(intent);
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
					ExtendedFragmentActivity.this.startActivity(intent);
				}
			}
		});
        
        RelativeLayout marketinfo = (RelativeLayout)findViewById(R.id.layout_tabbtnmarketinfo);
        // Market info, like settings, opens without any permission check.
        marketinfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(act, MarketInfoActivity.class);
				ExtendedFragmentActivity.this.startActivity(intent);
			}
		});
        
        RelativeLayout promotion = (RelativeLayout)findViewById(R.id.layout_tabbtnpromotion);
        promotion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW on an https URI hands the link to whatever app handles it, usually a
				// browser, so the user leaves this app.
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.broker.example/"));
				ExtendedFragmentActivity.this.startActivity(intent);
			}
		});
        
	}
}
