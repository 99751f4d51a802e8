/*
 * Hosts three child activities as tabs for Hong Kong, China and global indices. It opens on the
 * tab index the parent MarketInfoActivity returns from onrestart(). The refresh button in the
 * parent's layout passes the current tab index to the parent's onrefresh.
 */
package hk.com.dalnenor.imobility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class TabIndicesActivity extends ExtendedTabActivity {

	/**
	 * Assigned in onCreate; the refresh listener and newtab read it.
	 */
	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.tab_news);
		
		tabHost = getTabHost();
		// Tab for HK
		Intent intent = new Intent().setClass(this, TabIndiceshkActivity.class);
		// The tags "1" to "3" sit at tab indices 0 to 2, which setCurrentTab and getCurrentTab
		// use.
		TabHost.TabSpec spec = tabHost.newTabSpec("1").setIndicator(settabtitle(getString(R.string.hong_kong))).setContent(intent);
		tabHost.addTab(spec);

		// Tab for China
		intent = new Intent().setClass(this, TabIndicesChina.class);
		spec = tabHost.newTabSpec("2").setIndicator(settabtitle(getString(R.string.china))).setContent(intent);
		tabHost.addTab(spec);

		// Tab for Global
		intent = new Intent().setClass(this, TabIndicesGlobal.class);
		spec = tabHost.newTabSpec("3").setIndicator(settabtitle(getString(R.string.global))).setContent(intent);
		tabHost.addTab(spec);
		
		// The parent must be a MarketInfoActivity or the cast throws; indices 0 to 2 exist here.
		tabHost.setCurrentTab(((MarketInfoActivity) getParent()).onrestart());
		
		// refresh button for each activity
		ImageButton refresh = (ImageButton) getParent().findViewById(R.id.refresh);
		// This replaces any listener set on the same button by another tab activity such as
		// TabCoActivity, so the one created last handles refresh.
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MarketInfoActivity) getParent()).onrefresh(tabHost.getCurrentTab());
			}
		});
	}

	public int onrestart1() {
		return ((MarketInfoActivity) getParent()).onrestart();
	}

	/**
	 * Inflates tab_subtitle without a parent and sets its title text, for use as a tab indicator.
	 */
	public View settabtitle(String title) {
		View view1 = getLayoutInflater().inflate(R.layout.tab_subtitle, null);
		TextView tv = (TextView) view1.findViewById(R.id.title);
		tv.setText(title);
		return view1;
	}

	/**
	 * Adds the three tabs again with the same tags, without removing tabs already present.
	 */
	public void newtab() {
		// Tab for HK
		Intent intent = new Intent().setClass(this, TabIndiceshkActivity.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("1").setIndicator(settabtitle(getString(R.string.hong_kong))).setContent(intent);
		tabHost.addTab(spec);

		// Tab for China
		intent = new Intent().setClass(this, TabIndicesChina.class);
		spec = tabHost.newTabSpec("2").setIndicator(settabtitle(getString(R.string.china))).setContent(intent);
		tabHost.addTab(spec);

		// Tab for Global
		intent = new Intent().setClass(this, TabIndicesGlobal.class);
		spec = tabHost.newTabSpec("3").setIndicator(settabtitle(getString(R.string.global))).setContent(intent);
		tabHost.addTab(spec);
	}
}
