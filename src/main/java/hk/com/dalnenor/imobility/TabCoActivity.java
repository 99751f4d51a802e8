/*
 * Hosts Fundamental and Entitlement as two child-activity tabs and opens on the index the parent
 * MarketInfoActivity returns from onrestart(). The parent's refresh button passes the current tab
 * index to the parent's onrefresh. The search field is shared state: both child tabs write it with
 * setsearch on submit and read it with getsearch on resume, so a query made in one tab is rerun in
 * the other.
 */
package hk.com.dalnenor.imobility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

public class TabCoActivity extends ExtendedTabActivity {

	/**
	 * Starts as "1"; a child tab's oldsearch starts null, so its first resume sees a difference
	 * and submits "1" as a query.
	 */
	private String search = "1";
	@SuppressWarnings("deprecation")
	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.tab_news);

		tabHost = getTabHost();

		// Tab for Fundamental
		Intent intent = new Intent().setClass(this, TabCoFundamental.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("1").setIndicator(settabtitle(getString(R.string.fundamental))).setContent(intent);
		tabHost.addTab(spec);

		// Tab for Entitlement
		intent = new Intent().setClass(this, TabCoEntitlement.class);
		spec = tabHost.newTabSpec("2").setIndicator(settabtitle(getString(R.string.entitlement))).setContent(intent);
		tabHost.addTab(spec);

		// The parent must be a MarketInfoActivity or the cast throws; tab indices 0 and 1 exist
		// here.
		tabHost.setCurrentTab(((MarketInfoActivity) getParent()).onrestart());

		// refresh button for each activity
		ImageButton refresh = (ImageButton) getParent().findViewById(R.id.refresh);
		// The button lives in the parent's layout, and setting a listener replaces any earlier
		// one, so the tab activity created last owns it.
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MarketInfoActivity) getParent()).onrefresh(tabHost.getCurrentTab());
			}
		});
	}

	// Tab index to restore, taken from the parent activity
	public int onrestart1() {
		return ((MarketInfoActivity) getParent()).onrestart();
	}

	public void setsearch(String sea) {
		search = sea;
	}

	public String getsearch() {
		return search;
	}

	public View settabtitle(String title) {
		View view1 = getLayoutInflater().inflate(R.layout.tab_subtitle, null);
		TextView tv = (TextView) view1.findViewById(R.id.title);
		tv.setText(title);
		return view1;
	}

	/**
	 * Adds the same two tabs with the same tags as onCreate, without removing any tabs already
	 * present.
	 */
	public void newtab() {
		// Tab for Fundamental
		Intent intent = new Intent().setClass(this, TabCoFundamental.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("1").setIndicator(settabtitle(getString(R.string.fundamental))).setContent(intent);
		tabHost.addTab(spec);

		// Tab for Entitlement
		intent = new Intent().setClass(this, TabCoEntitlement.class);
		spec = tabHost.newTabSpec("2").setIndicator(settabtitle(getString(R.string.entitlement))).setContent(intent);
		tabHost.addTab(spec);
	}
}
