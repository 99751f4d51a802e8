/*
 * Builds a host with four tabs (rise, fall, volume, turnover), each running its own activity from
 * an intent. The starting tab index comes from the parent MarketInfoActivity's onrestart. The
 * refresh button in the parent's layout passes the current tab index to the parent's onrefresh.
 * TabTopRise calls onrestart1 to read that same index. newtab repeats the four addTab calls.
 */
package hk.com.dalnenor.imobility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

public class Tab_Top20Activity  extends ExtendedTabActivity {
	
	/**
	 * Set in onCreate; the refresh listener and newtab use it, so both need onCreate to have run.
	 */
	private TabHost tabHost;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        setContentView(R.layout.tab_news);
        
        tabHost = getTabHost();
        
        // Tab for Rise stock
        Intent intent = new Intent().setClass(this, TabTopRise.class);
        // Tags "1" to "4" follow the add order; setCurrentTab and getCurrentTab use indices 0 to 3
        // in the same order, so rise is 0 and turnover is 3.
        TabHost.TabSpec spec = tabHost
        	.newTabSpec("1")
        	.setIndicator(settabtitle(getString(R.string.subtitle_rise)))
        	.setContent(intent);
        tabHost.addTab(spec);
      
        // Tab for Fall stock
        intent = new Intent().setClass(this, TabTopFail.class);
        spec = tabHost
        	.newTabSpec("2")
        	.setIndicator(settabtitle(getString(R.string.subtitle_fall)))
        	.setContent(intent);
        tabHost.addTab(spec);
        
        // Tab for volume stock
        intent = new Intent().setClass(this, TabTopVolume.class);
        spec = tabHost
        	.newTabSpec("3")
        	.setIndicator(settabtitle(getString(R.string.subtitle_volume)))
        	.setContent(intent);
        tabHost.addTab(spec);
        
        // Tab for turnover stock
        intent = new Intent().setClass(this, TabTopTurnover.class);
        spec = tabHost
        	.newTabSpec("4")
        	.setIndicator(settabtitle(getString(R.string.subtitle_turnover)))
        	.setContent(intent);
        // All tabs are added before one is selected, so the index from onrestart points at a tab
        // that exists.
        tabHost.addTab(spec);
        
        // set current tab
        tabHost.setCurrentTab(((MarketInfoActivity)this.getParent()).onrestart());
        
        // Looked up in the parent's view tree, not this one; the listener's cast also needs the
        // parent to be a MarketInfoActivity.
        final ImageButton refresh = (ImageButton) getParent().findViewById(R.id.refresh);
        refresh.setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View v) {
        				((MarketInfoActivity)Tab_Top20Activity.this.getParent()).onrefresh(tabHost.getCurrentTab());
        			}
        		});

    }    
	/**
	 * Passes the parent's onrestart value on, so a child tab can get it through its own parent.
	 */
	public int onrestart1() {
		return ((MarketInfoActivity)this.getParent()).onrestart();
	}
	
	/*
	 * 用来设置Tab的标签
	 */
	public View settabtitle(final String title) {
		// Inflated without a parent view and returned as the tab's indicator, with the title text
		// set.
		View view = getLayoutInflater().inflate(R.layout.tab_subtitle, null);
		TextView tv = ((TextView)view.findViewById(R.id.title));
		tv.setText(title);
		
		return view;
	}
	
	/**
	 * Adds the same four tabs, tags and indicators as onCreate to the tabHost that onCreate
	 * stored.
	 */
	public void newtab() {
		 Intent intent = new Intent().setClass(this, TabTopRise.class);
	        TabHost.TabSpec spec = tabHost
	        	.newTabSpec("1")
	        	.setIndicator(settabtitle(getString(R.string.subtitle_rise)))
	        	.setContent(intent);
	        tabHost.addTab(spec);
	      
	        // Tab for Fall stock
	        intent = new Intent().setClass(this, TabTopFail.class);
	        spec = tabHost
	        	.newTabSpec("2")
	        	.setIndicator(settabtitle(getString(R.string.subtitle_fall)))
	        	.setContent(intent);
	        tabHost.addTab(spec);
	        
	        // Tab for volume stock
	        intent = new Intent().setClass(this, TabTopVolume.class);
	        spec = tabHost
	        	.newTabSpec("3")
	        	.setIndicator(settabtitle(getString(R.string.subtitle_volume)))
	        	.setContent(intent);
	        tabHost.addTab(spec);
	        
	        // Tab for turnover stock
	        intent = new Intent().setClass(this, TabTopTurnover.class);
	        spec = tabHost
	        	.newTabSpec("4")
	        	.setIndicator(settabtitle(getString(R.string.subtitle_turnover)))
	        	.setContent(intent);
	        tabHost.addTab(spec);
	}
}
