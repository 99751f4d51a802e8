/*
 * An adapter that shows one list row for each entry of a String[][], where index 0 is a code, 1 a
 * name, 2 a date and 3 the change text. It colours the change text by its leading sign. The
 * mapping of sign to colour comes from a saved preference. Rows alternate between two background
 * colours by position.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.CustomApplication;


class TabIpoListingsAdapter extends BaseAdapter {
    /**
     * Every inner array needs at least four entries, or getView throws. The array is kept by
     * reference, so its contents are read again on each redraw.
     */
    private String[][] mstr;
    private Activity mActivity;

 
    public TabIpoListingsAdapter(Activity activity, String[][] data)
    {
    	mstr=data;
    	mActivity=activity;
    }
 
    public int getCount() {
        return mstr.length;
    }
 
    public Object getItem(int position) {
        // The position itself is returned, not the row data, and so is the item id below.
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
 
    public View getView(final int pos, View convertView, ViewGroup parent) {
        // A new row is inflated on every call. The recycled convertView is not reused, and the
        // inflation has no parent.
        View row= mActivity.getLayoutInflater().inflate(R.layout.list_ipo_listings, null);	

        TextView code = (TextView)row.findViewById(R.id.code);
        TextView stockname = (TextView)row.findViewById(R.id.stockname);
        TextView date = (TextView)row.findViewById(R.id.date);
        TextView percent = (TextView)row.findViewById(R.id.percent);
        RelativeLayout layout1=(RelativeLayout)row.findViewById(R.id.rlayout);

        code.setText(mstr[pos][0]);
        stockname.setText(mstr[pos][1]);
        date.setText(mstr[pos][2]);
        percent.setText(mstr[pos][3]);
        // The colour is picked from the first character of the change text; an empty value is
        // shown in white.
        String ch=mstr[pos][3];
        // The preferences file is named after the app's package name and is read again for each
        // row drawn.
        SharedPreferences pref = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(),
	            Context.MODE_PRIVATE);
        // 0: falling is red, rising is green; 1: the reverse
        int redgreen=pref.getInt("REDGREEN", 0);
		// A REDGREEN value other than 0 or 1 sets no colour, so the text keeps the colour from the
		// layout.
		if (redgreen ==0)
		{
	        if (ch.startsWith("-"))
	        {
	        	percent.setTextColor(mActivity.getResources().getColor(R.color.red));
	        }
	        else if (ch.startsWith("+"))  	
	        {
	        	percent.setTextColor(mActivity.getResources().getColor(R.color.green));
	        }
	        else
	        {
	        	percent.setTextColor(mActivity.getResources().getColor(R.color.white));
	        }
		}
	    else if (redgreen ==1)
	    {
		        if (ch.startsWith("-"))
		        {
		        	percent.setTextColor(mActivity.getResources().getColor(R.color.green));
		        }
		        else if (ch.startsWith("+"))
		        {
		        	percent.setTextColor(mActivity.getResources().getColor(R.color.red));
		        }
		        else
		        {
		        	percent.setTextColor(mActivity.getResources().getColor(R.color.white));
		        }
	    }

	    // Even positions are grey and odd ones black. For example, rows 0, 2 and 4 are grey and
	    // rows 1 and 3 are black.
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
