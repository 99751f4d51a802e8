/*
 * Turns a rows-by-3 array of {publish time, headline, news id} into list rows. The last row is
 * treated as a footer that shows only its text, with the arrow hidden. Each row is inflated fresh,
 * and backgrounds alternate grey and black by position.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class TabNewsLatestAdapter extends BaseAdapter {
 
    /**
     * Replaced as a whole by addString, so callers pass the entire grown array, not just the new
     * rows.
     */
    private String[][] mstr;
    private Activity mActivity;
 
    public TabNewsLatestAdapter(Activity activity, String[][] _str) {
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
    	// Column 2 must parse as an int.
    	return  Integer.parseInt(mstr[position][2]);
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.list_news, null);
 
        final TextView time = (TextView)view.findViewById (R.id.time);
        final TextView main = (TextView)view.findViewById (R.id.main);
        final ImageView arrow = (ImageView)view.findViewById (R.id.arrow);
        final RelativeLayout layout1 = (RelativeLayout) view.findViewById (R.id.rlayout);
        if(position==mstr.length-1){
        	main.setText(mstr[position][1]);
        	arrow.setVisibility(View.INVISIBLE);
        }else{
        	String timev = mstr[position][0];
        	
        	// same day as the first entry: show hh:mm, otherwise dd/MM
        	if(mstr[0][0].substring(4, timev.indexOf("T")).equals(timev.substring(4, timev.indexOf("T")))){
        		time.setText(timev.substring(timev.indexOf("T")+1, timev.indexOf("T")+3)+":"+timev.substring(timev.indexOf("T")+3, timev.indexOf("T")+5));
        	}else{
        		time.setText(timev.substring(timev.indexOf("T")-2, timev.indexOf("T"))+"/"+timev.substring(timev.indexOf("T")-4, timev.indexOf("T")-2)); 
        	}
        	main.setText(mstr[position][1]);
        }
        
        
        // Even positions are grey and odd ones black, including the footer.
        if(position%2==0){
        	
        	layout1.setBackgroundResource(R.color.list_grey);
        }else{
        	layout1.setBackgroundResource(R.color.black);
        }
       
        return view;
    }    
    
}
