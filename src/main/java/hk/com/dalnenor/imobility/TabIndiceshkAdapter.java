/*
 * Turns rows of three strings (index name, last value, change text) into list_indices row views.
 * It colours the value and the change by the sign at the start of the change text and alternates
 * the row background. The colour scheme is read from the "REDGREEN" shared preference each time a
 * row is drawn.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.CustomApplication;

class TabIndiceshkAdapter extends BaseAdapter {
	private Activity mActivity;
	private String[][] mstr;

	public TabIndiceshkAdapter(Activity activity, String[][] data) {
		mstr = data;
		mActivity = activity;
	}


	@Override
	public int getCount() {
		// One list row per outer array entry; every inner array must hold at least three strings.
		return mstr.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, rather than the row data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int pos = position;
		View view;
		// A new row is inflated on every call and convertView is not reused, so no row carries
		// colours over from an earlier one.
		view = mActivity.getLayoutInflater().inflate(R.layout.list_indices, null);
		TextView  index = (TextView) view.findViewById(R.id.index);
		TextView  last = (TextView) view.findViewById(R.id.last);
		TextView  label = (TextView) view.findViewById(R.id.label);
		RelativeLayout  layout1 = (RelativeLayout) view.findViewById(R.id.rlayout);
		index.setText(mstr[position][0]);
        last.setText(mstr[position][1]);
        label.setText(mstr[position][2]);
        String ch=mstr[position][2];
        // REDGREEN 0: falling is red, rising is green; 1: the reverse
        int redgreen=CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), 0).getInt("REDGREEN", 0);
        if(redgreen==0)
        {
        	// Only the first character is checked: "-1.20 (-0.5%)" is red under scheme 0, and text
        	// starting with a digit or a space falls to white. The index screens always append "
        	// (" and the percent, so ch is never empty for them.
        	if(ch.substring(0, 1).equals("-")){
        	
        			label.setTextColor(mActivity.getResources().getColor(R.color.red));
        			last.setTextColor(mActivity.getResources().getColor(R.color.red));
        	
        	} else if (ch.substring(0, 1).equals("+")) {
    			label.setTextColor(mActivity.getResources().getColor(R.color.green));
    			last.setTextColor(mActivity.getResources().getColor(R.color.green));
    		} else {
    			label.setTextColor(mActivity.getResources().getColor(R.color.white));
    			last.setTextColor(mActivity.getResources().getColor(R.color.white));
    		}
        }
        else if(redgreen==1)
        {
        	if(ch.substring(0, 1).equals("-")){
            	
    			label.setTextColor(mActivity.getResources().getColor(R.color.green));
    			last.setTextColor(mActivity.getResources().getColor(R.color.green));
    	
    	} else if (ch.substring(0, 1).equals("+")) {
			label.setTextColor(mActivity.getResources().getColor(R.color.red));
			last.setTextColor(mActivity.getResources().getColor(R.color.red));
		} else {
			label.setTextColor(mActivity.getResources().getColor(R.color.white));
			last.setTextColor(mActivity.getResources().getColor(R.color.white));
		}
        }
		
		// Even positions get list_grey and odd ones black, so rows 0, 2 and 4 are grey.
		if(pos%2==0){
			layout1.setBackgroundResource(R.color.list_grey);
		} else {
			layout1.setBackgroundResource(R.color.black);
		}
		return view;
	}
	
		
}
