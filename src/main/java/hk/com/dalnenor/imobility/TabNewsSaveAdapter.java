/*
 * Lists saved news as rows of {publish time, headline, news id}, with each value shown twice in
 * the row's paired text views. del(pos) records one position and redraws, so only that row shows
 * its delete button. Tapping the button deletes the item through SavedNewsManager by news id and
 * then calls the hosting TabNewsSaved's ondelete(). There is no footer row, so every row,
 * including the last, is parsed as a news item.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.SavedNewsManager;

class TabNewsSaveAdapter extends BaseAdapter {
 
    private String[][] mstr;
    private Activity mActivity;
    /**
     * Position whose delete button is shown; -1 means none.
     */
    private int del_pos = -1;
    public TabNewsSaveAdapter(Activity activity, String[][] _str) {
    	mstr   = _str;
    	mActivity = activity;
    }
 
    public int getCount() {
        return  mstr.length;
    }
 
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
    public void addString(String[][] _str){
    	 mstr   = _str;
    	 notifyDataSetChanged();
    }
    public String[] getnewsBlock(int position){
    	return  mstr[position];
    }
    public int getnews(int position){
    	return  Integer.parseInt(mstr[position][2]);
    }
    
    /**
     * Only one row at a time gets its delete button, and a new call moves it.
     */
    public void del(int pos){
    	del_pos = pos;
    	notifyDataSetChanged();
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.list_news_saved_new, null);
        // pos is captured so the delete listener acts on the item of this row.
        final int pos = position;
        
        final RelativeLayout rlayout = (RelativeLayout) view.findViewById (R.id.rlayout);
        final TextView time = (TextView)view.findViewById (R.id.time);
        final TextView main = (TextView)view.findViewById (R.id.main);
        final TextView time2 = (TextView)view.findViewById (R.id.time2);
        final TextView main2 = (TextView)view.findViewById (R.id.main2);
        final ImageView arrow = (ImageView)view.findViewById (R.id.arrow);
        final Button del = (Button)view.findViewById (R.id.del);
     	String timev = mstr[position][0];
		
		// same day as the first entry: show hh:mm, otherwise dd/MM
		if(mstr[0][0].substring(4, timev.indexOf("T")).equals(timev.substring(4, timev.indexOf("T")))){
			time.setText(timev.substring(timev.indexOf("T")+1, timev.indexOf("T")+3)+":"+timev.substring(timev.indexOf("T")+3, timev.indexOf("T")+5));
			time2.setText(timev.substring(timev.indexOf("T")+1, timev.indexOf("T")+3)+":"+timev.substring(timev.indexOf("T")+3, timev.indexOf("T")+5));
		}else{
			time.setText(timev.substring(timev.indexOf("T")-2, timev.indexOf("T"))+"/"+timev.substring(timev.indexOf("T")-4, timev.indexOf("T")-2));
			time2.setText(timev.substring(timev.indexOf("T")-2, timev.indexOf("T"))+"/"+timev.substring(timev.indexOf("T")-4, timev.indexOf("T")-2));
		}
		
		main.setText(mstr[position][1]);
	    main2.setText(mstr[position][1]);
    	
    	del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deletion uses the news id in column 2. mstr is not changed here; the activity,
				// which the cast requires to be a TabNewsSaved, is told through ondelete().
				SavedNewsManager.sharedManager().deleteNews(mstr[pos][2]);
				Log.v("del", "!!!!");
				notifyDataSetChanged();
				((TabNewsSaved)mActivity).ondelete();
			}
		});
    	
    	// Only the row at del_pos is set visible here.
    	if(del_pos!= -1&&del_pos==position){
    		del.setVisibility(View.VISIBLE);
    	}
       
        return view;
    }    
    
}
