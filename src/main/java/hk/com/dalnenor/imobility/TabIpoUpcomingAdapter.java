/*
 * An adapter that shows one row per entry of a String[][] with five columns. Columns 0 to 3 are
 * code, name, date and price, shown in four text views. Column 4, a numeric id string, is exposed
 * through getnews. Rows alternate between a grey and a black background by position.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;


class TabIpoUpcomingAdapter extends BaseAdapter {
    private String[][] mstr;
    private Activity mActivity;

 
    public TabIpoUpcomingAdapter(Activity activity, String[][] data)
    {
    	mstr=data;
    	mActivity=activity;
    }
 
    public int getCount() {
        return mstr.length;
    }
 
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
    /**
     * Column 4 must hold an integer string, or this throws NumberFormatException. TabIpoUpcoming
     * writes "0" when the id is missing.
     */
    public int getnews(int position) {
        return Integer.parseInt(mstr[position][4]);
    }

    public View getView(final int pos, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call, and convertView is not reused.
        View row= mActivity.getLayoutInflater().inflate(R.layout.list_ipo_upcoming, null);	

        TextView code = (TextView)row.findViewById(R.id.code);
        TextView stockname = (TextView)row.findViewById(R.id.stockname);
        TextView date = (TextView)row.findViewById(R.id.date);
        TextView price = (TextView)row.findViewById(R.id.price);
        RelativeLayout layout1=(RelativeLayout)row.findViewById(R.id.rlayout);

        code.setText(mstr[pos][0]);
        stockname.setText(mstr[pos][1]);
        date.setText(mstr[pos][2]);
        price.setText(mstr[pos][3]);
       

	    // Even positions get the grey background and odd positions get black.
	    if (pos%2==0)
	    {
	    	layout1.setBackgroundResource(R.color.list_grey);
	    }
	    else
	    {
	    	layout1.setBackgroundResource(R.color.black);
	    }
	
      
        return (row);
    }
}
