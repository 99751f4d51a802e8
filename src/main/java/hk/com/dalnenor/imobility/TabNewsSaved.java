/*
 * Shows the news entries held by SavedNewsManager in a swipeable list and opens a tapped entry in
 * MarketNewsPopup. setdata reads the shared manager's list, copies each entry's publish time,
 * headline and id into three-string rows, and gives them to a new TabNewsSaveAdapter, or hides the
 * list when there are none. onCreate calls setdata once, and onResume and ondelete first reset the
 * counters, so the list is rebuilt from the manager each time. Taps on the front view are handled
 * only while del_mode is false.
 */
package hk.com.dalnenor.imobility;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.BaseAdapter;

import hk.com.dalnenor.imobility.manager.NewsEntry;
import hk.com.dalnenor.imobility.manager.SavedNewsManager;

import java.util.ArrayList;

public class TabNewsSaved extends ExtendedActivity{
    /**
     * Its adapter is replaced with a new one on every setdata call.
     */
    private SwipeListView listView; // news News List

    /**
     * Grows by 10 each time the row at index data_lenght is tapped; onResume and ondelete set it
     * back to 0.
     */
    private int loadsize = 0; // menu select and Load more
    /**
     * Set by setdata to the number of saved entries; a tap at this index is treated as the load
     * more row, and the value is passed on as the list size.
     */
    private int data_lenght = 0; // total news
    private String[][] old_data = new String[0][]; // store previous news file
    /**
     * While true, front-view taps do nothing; onResume and ondelete set it back to false.
     */
    private boolean del_mode = false; // delete mode for list

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
 	    setContentView(R.layout.tab_news_saved);
 	    
 	    listView = (SwipeListView) findViewById(R.id.list1);
        
        // The list is filled before the swipe listener is attached.
        setdata();
        
        listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                Log.d("swipe", String.format("onClickFrontView %d", position));
                if (!del_mode) {
                    // load more function
                    if (position == data_lenght) {
    					// this is the load more item
    					loadsize = loadsize + 10;
    					setdata();

    				} else {
    					Bundle bundle = new Bundle();
    					// Row layout from setdata: [0] publish time, [1] headline, [2] news id.
    					String[] newBlock = ((TabNewsSaveAdapter)(listView.getAdapter())).getnewsBlock(position);
    					// newsInfo[0]: news id
    					// newsInfo[1]: news position in the list
    					// newsInfo[2]: max number of news in the list
    					// newsInfo[3]: MarketNewsType
    					// Type 2: Saved
    					int[] newsInfo = new int[]{Integer.parseInt(newBlock[2]), position+1, data_lenght, 2};
    					// For example, tapping row 0 of five entries sends {id, 1, 5, 2}; parseInt
    					// throws NumberFormatException if the stored id is not numeric.
    					bundle.putIntArray("news", newsInfo);
    					// The publish time is sent separately as a string under "pTime".
    					bundle.putString("pTime",newBlock[0]);

    					Intent intent = new Intent();
    					intent.putExtras(bundle);
    					intent.setClass(TabNewsSaved.this, MarketNewsPopup.class);
    					startActivity(intent);
                    }
                }
            }

            @Override
            public void onClickBackView(int position) {
                Log.d("swipe", String.format("onClickBackView %d", position));
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
                // Positions arrive sorted from high to low; here the adapter is only told to
                // redraw.
                for (int position : reverseSortedPositions) {
                }
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                Log.d("swipe", String.format("onStartOpen %d - action %d", position, action));
            }

            @Override
            public void onStartClose(int position, boolean right) {
                Log.d("swipe", String.format("onStartClose %d", position));
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
            }

            @Override
            public void onOpened(int position, boolean toRight) {
            }
        });

    }
    
    @Override
    protected  void onResume() {
		super.onResume();
	    // Returning to the screen starts again from the first page and leaves delete mode before
	    // the list is rebuilt.
	    loadsize = 0;
	    data_lenght = 0;
	    old_data = new String[0][0];
	    del_mode = false;
	    setdata();
	}
    
    /**
     * Applies the same reset as onResume and rebuilds the list from the manager's current
     * contents.
     */
    public void ondelete(){
    	// reset the data
    	loadsize = 0;
	    data_lenght = 0;
	    old_data = new String[0][0];
	    del_mode = false;
	    setdata();
    }
    
    /**
     * Rebuilds the rows from scratch on every call; nothing from old_data is reused.
     */
    public void setdata(){
    	String[][] str_data;
		SavedNewsManager manager = SavedNewsManager.sharedManager();
		ArrayList<NewsEntry> save_list = manager.getNewsListArray();
		NewsEntry[] saved =new NewsEntry[save_list.size()];
		// The array is sized to the list first, so toArray fills it in place.
		save_list.toArray(saved);
		// read data from the saved news
		int list_length = saved.length;
		data_lenght = saved.length;
		Log.v("list", ""+list_length);
		// Three columns per row, in the order read by the tap handler.
		str_data = new String[list_length][3];
		
		Log.v("first loop",""+old_data.length);
		for( int i = 0 ; i < list_length; i++){
			// copy records
			str_data[i][0] = saved[i].getPublishTime();
			str_data[i][1] = saved[i].getHeadline();
			str_data[i][2] = saved[i].getNewsId();
		}
		
		Log.v("first loop2",""+str_data.length);	
		
		// set adpater for the list
		if ( list_length <= 0 ) listView.setVisibility(SwipeListView.INVISIBLE);
		else {
			// Reached only when at least one entry exists.
			listView.setVisibility(SwipeListView.VISIBLE);
			// A fresh adapter is built each call from the copied rows instead of updating the old
			// one.
			listView.setAdapter(new TabNewsSaveAdapter(this, str_data));
		}
		return;
    }
}
