/*
 * Tab container for market information that hosts five tabs, each running its own activity,
 * highlights the market-info entry in the footer, and offers a home button back to the main
 * screen. onrefresh tears the tabs down and rebuilds them through createtab, recording the
 * requested tab in tab_now and the tab shown at that moment in tab_now1. createtab then reselects
 * that tab. onrestart and onrestart1 return these two values, and onTabChanged resets tab_now to 0
 * once the shown tab matches tab_now1.
 */
package hk.com.dalnenor.imobility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class MarketInfoActivity extends ExtendedTabActivity implements TabHost.OnTabChangeListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);

		setContentView(R.layout.ui_activity_market_info);
		
		tabHost = getTabHost();		
		tabHost.setOnTabChangedListener(this);

		// Tab ids "1" to "5" are added in this order, so tab index 0 is news and index 4 is
		// company info.
		Intent firstTab = new Intent().setClass(this, TabNewsActivity.class);
		TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("1").setIndicator(settabtitle(getString(R.string.menutitle_news))).setContent(firstTab);
		tabHost.addTab(tabSpec1);
		
		Intent secTab = new Intent().setClass(this, TabIndicesActivity.class);
		TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("2").setIndicator(settabtitle(getString(R.string.menutitle_index))).setContent(secTab);
		tabHost.addTab(tabSpec2);

		Intent thirdTab = new Intent().setClass(this, Tab_Top20Activity.class);
		TabHost.TabSpec tabSpec3 = tabHost.newTabSpec("3").setIndicator(settabtitle(getString(R.string.menutitle_top_20))).setContent(thirdTab);
		tabHost.addTab(tabSpec3);

        Intent fourthTab = new Intent().setClass(this, TabIpoActivity.class);
        TabHost.TabSpec tabSpec4 = tabHost.newTabSpec("4").setIndicator(settabtitle(getString(R.string.menutitle_ipo))).setContent(fourthTab);
        tabHost.addTab(tabSpec4);

        Intent fifthTab = new Intent().setClass(this, TabCoActivity.class);
        TabHost.TabSpec tabSpec5 = tabHost.newTabSpec("5").setIndicator(settabtitle(getString(R.string.menutitle_co_info))).setContent(fifthTab);
        tabHost.addTab(tabSpec5);

		footer();
		ImageButton home_button = (ImageButton) findViewById(R.id.home);
		home_button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{

				// A new intent for MainScreenActivity is started without flags.
				Intent intent = new Intent();
				intent.setClass(MarketInfoActivity.this, MainScreenActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * tab_now holds the value last passed to onrefresh; tab_now1 holds the tab index that was
	 * shown at that refresh and is reselected by createtab.
	 */
	private int tab_now = 0;
	private int tab_now1 = 0;
	
	/**
	 * tab_now1 must be read before clearAllTabs removes the tabs. For example, on index 2 (Top
	 * 20), calling onrefresh(5) stores 5 and 2, rebuilds the tabs and shows index 2 again.
	 */
	public void onrefresh(int tab)
	{
		tab_now = tab;
		tab_now1 = tabHost.getCurrentTab();
		tabHost.clearAllTabs();
		createtab();
	}

	public int onrestart()
	{
		return tab_now;
	}
	public int onrestart1()
	{
		return tab_now1;
	}
	
	/**
	 * The tab_title layout is inflated without a parent, and its unread badge is made INVISIBLE,
	 * so it still takes up its space in the tab.
	 */
	public View settabtitle(String title)
	{
		View tabview = getLayoutInflater().inflate(R.layout.tab_title, null);
    	TextView unreadNoti = (TextView) tabview.findViewById(R.id.unreadNoti);
    	unreadNoti.setVisibility(View.INVISIBLE);
    	
		TextView tv = (TextView)tabview.findViewById(R.id.title);
    	
        tv.setText(title);
        
        return tabview;
	}

	@Override
	public void onTabChanged(String tabId) 
	{

		// Whenever the shown tab equals the one recorded at the last refresh, tab_now is cleared
		// to 0 and onrestart returns 0 from then on.
		if(tab_now1 == tabHost.getCurrentTab())
		{
			tab_now = 0;
		}

	}
	
	// tab widget section
		private TabHost tabHost;

		
		private void footer()
		{
			// The footer is built by the base class with the value 7, and then the market-info
			// icon and label are switched to their selected look.
			footer(MarketInfoActivity.this,7);
			ImageView marketinfo = (ImageView) findViewById(R.id.tabbtnmarketinfo);
			TextView tab = (TextView)findViewById(R.id.tab_market_info);
			tab.setTextColor(getResources().getColor(R.color.orange));
			marketinfo.setImageResource(R.drawable.tabbtnmarketinfoselected);
		}

		/**
		 * Builds the same five tabs as onCreate but adds FLAG_ACTIVITY_CLEAR_TOP to each intent,
		 * so any change to the tab list must be made in both places.
		 */
		public void createtab()
		{
			Intent firstTab = new Intent().setClass(this, TabNewsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("1").setIndicator(settabtitle(getString(R.string.menutitle_news))).setContent(firstTab);
			tabHost.addTab(tabSpec1);
			
			Intent secTab = new Intent().setClass(this, TabIndicesActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("2").setIndicator(settabtitle(getString(R.string.menutitle_index))).setContent(secTab);
			tabHost.addTab(tabSpec2);

			Intent thirdTab = new Intent().setClass(this, Tab_Top20Activity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TabHost.TabSpec tabSpec3 = tabHost.newTabSpec("3").setIndicator(settabtitle(getString(R.string.menutitle_top_20))).setContent(thirdTab);
			tabHost.addTab(tabSpec3);

			Intent fourTab = new Intent().setClass(this, TabIpoActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TabHost.TabSpec tabSpec4 = tabHost.newTabSpec("4").setIndicator(settabtitle(getString(R.string.menutitle_ipo))).setContent(fourTab);
			tabHost.addTab(tabSpec4);

            Intent fifthTab = new Intent().setClass(this, TabCoActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            TabHost.TabSpec tabSpec5 = tabHost.newTabSpec("5").setIndicator(settabtitle(getString(R.string.menutitle_co_info))).setContent(fifthTab);
            tabHost.addTab(tabSpec5);

			tabHost.setCurrentTab(tab_now1);
			
		}
}
