/*
 * Tab container for the IPO screens. onCreate adds an upcoming-IPO tab and a new-listings tab,
 * each hosting its own activity. It then selects the tab index that the parent MarketInfoActivity
 * reports through onrestart(). The parent's refresh button is hooked to pass the current tab index
 * back to the parent's onrefresh. onrestart1 gives child tabs the same index.
 */
package hk.com.dalnenor.imobility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

public class TabIpoActivity extends ExtendedTabActivity{
	
	private TabHost tabHost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.tab_news);
		
		
		//add tabs
		tabHost = (TabHost) this.getTabHost();
		
		
		Intent intent = new Intent().setClass(this, TabIpoUpcoming.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("1").setIndicator(settabtitle(getString(R.string.upcoming_IPO))).setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent().setClass(this, TabIpoListings.class);
		spec = tabHost.newTabSpec("2").setIndicator(settabtitle(getString(R.string.new_listings))).setContent(intent);
		tabHost.addTab(spec);
		
		// The parent must be a MarketInfoActivity; its onrestart() value is used directly as the
		// tab index, 0 for upcoming and 1 for listings.
		tabHost.setCurrentTab(((MarketInfoActivity)this.getParent()).onrestart());
		 // The refresh button belongs to the parent's layout, so it is looked up on the parent,
		 // not on this activity.
		 ImageButton refresh=(ImageButton) this.getParent().findViewById(R.id.refresh);
		    refresh.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					((MarketInfoActivity)TabIpoActivity.this.getParent()).onrefresh(tabHost.getCurrentTab());
				}
			});
		}
	
	
	public int onrestart1()
    {
    	return ((MarketInfoActivity)this.getParent()).onrestart();
    }

	public View settabtitle(String title)
	{
		// Inflates tab_subtitle and sets its title text, giving each tab a custom indicator view.
		View view=getLayoutInflater().inflate(R.layout.tab_subtitle, null);
		TextView tv=(TextView) view.findViewById(R.id.title);
		tv.setText(title);
    	return view;
	}
	
	public void newtab()
	{
		// Adds the same two specs, tagged "1" and "2", to the existing tabHost, so onCreate must
		// have run first to set the field.
		Intent intent = new Intent().setClass(this, TabIpoUpcoming.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("1").setIndicator(settabtitle(getString(R.string.upcoming_IPO))).setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent().setClass(this, TabIpoListings.class);
		spec = tabHost.newTabSpec("2").setIndicator(settabtitle(getString(R.string.new_listings))).setContent(intent);
		tabHost.addTab(spec);
	}
}
