/*
 * A tab container, nested in a MarketInfoActivity parent, that builds four tabs. Each tab hosts
 * its own activity: latest, saved, search and category. When the parent's onrestart1() returns 0,
 * the first tab shown is the index from the parent's onrestart(). The parent's refresh button is
 * wired to call the parent's onrefresh with the current tab index. onrestart and onrestart1 pass
 * the parent's values through to child tabs.
 */
package hk.com.dalnenor.imobility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

public class TabNewsActivity extends ExtendedTabActivity {
    
	private TabHost tabHost;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) { 	
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
        
        setContentView(R.layout.tab_news);
        
        
        tabHost = getTabHost();
     
        // Initialize a TabSpec for each tab and add it to the TabHost
        Intent intent = new Intent().setClass(this, TabNewsLatest.class);
        // Tabs get indexes 0 to 3 in the order they are added. setCurrentTab and getCurrentTab use
        // these indexes, not the "1" to "4" tags.
        TabHost.TabSpec spec = tabHost.newTabSpec("1").setIndicator(settabtitle(getString(R.string.subtitle_latest))).setContent(intent);
        // Add the tab to the TabHost to display.
        tabHost.addTab(spec);
        intent = new Intent().setClass(this, TabNewsSaved.class);
        spec = tabHost.newTabSpec("2").setIndicator(settabtitle(getString(R.string.subtitle_saved))).setContent(intent);
        tabHost.addTab(spec);
        intent = new Intent().setClass(this, TabNewsSearch.class);
        spec = tabHost.newTabSpec("3").setIndicator(settabtitle(getString(R.string.subtitle_search))).setContent(intent);
        tabHost.addTab(spec);
        intent = new Intent().setClass(this, TabNewsCategory.class);
        spec = tabHost.newTabSpec("4").setIndicator(settabtitle(getString(R.string.subtitle_category))).setContent(intent);
        tabHost.addTab(spec);
        
        
        
        // When the parent's onrestart1() is not 0, no tab is chosen here, so the TabHost stays on
        // the first tab added.
        if (onrestart1()==0)
        	tabHost.setCurrentTab(((MarketInfoActivity)this.getParent()).onrestart());
        
        // The refresh button belongs to the parent's layout, so it is looked up through
        // getParent(). The cast inside the listener throws ClassCastException if the parent is not
        // a MarketInfoActivity.
        ImageButton refresh=(ImageButton)this.getParent().findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				((MarketInfoActivity)TabNewsActivity.this.getParent()).onrefresh(tabHost.getCurrentTab());
			}
		});
        
    }
    
   /**
    * Both pass-throughs cast the parent. They work only while this activity is hosted by a
    * MarketInfoActivity.
    */
   public int onrestart()
   {
	 int currenttab=((MarketInfoActivity)this.getParent()).onrestart();  
     
     return currenttab; 
   }
   public int onrestart1()
   {
	 int currenttab=((MarketInfoActivity)this.getParent()).onrestart1();  
     return currenttab;   
   
   }
  
   public View settabtitle(String title)
   {
		
		// Each call inflates a separate indicator view with no parent, because one view cannot be
		// the indicator of two tabs.
		View tabIndicator = getLayoutInflater().inflate(R.layout.tab_subtitle, null);
		TextView tv = (TextView) tabIndicator.findViewById(R.id.title);
		tv.setText(title);
	    return tabIndicator;
		           
 }

   /**
    * This repeats the tab setup from onCreate on the same TabHost. The four specs are added after
    * any tabs already present rather than replacing them.
    */
   public void newtab()
   {
	   
	    Intent intent = new Intent().setClass(this, TabNewsLatest.class);
        TabHost.TabSpec spec = tabHost.newTabSpec("1").setIndicator(settabtitle(getString(R.string.subtitle_latest))).setContent(intent);
        // Add the tab to the TabHost to display.
        tabHost.addTab(spec);
        intent = new Intent().setClass(this, TabNewsSaved.class);
        spec = tabHost.newTabSpec("2").setIndicator(settabtitle(getString(R.string.subtitle_saved))).setContent(intent);
        tabHost.addTab(spec);
        intent = new Intent().setClass(this, TabNewsSearch.class);
        spec = tabHost.newTabSpec("3").setIndicator(settabtitle(getString(R.string.subtitle_search))).setContent(intent);
        tabHost.addTab(spec);
        intent = new Intent().setClass(this, TabNewsCategory.class);
        spec = tabHost.newTabSpec("4").setIndicator(settabtitle(getString(R.string.subtitle_category))).setContent(intent);
        tabHost.addTab(spec);
   }
}
