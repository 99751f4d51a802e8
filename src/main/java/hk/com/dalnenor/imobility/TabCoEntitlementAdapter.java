/*
 * Feeds the dividend rows built by TabCoEntitlement into a list. Each row's four strings go into
 * the ex date, payable date, amount and type columns of a list_co view, with backgrounds
 * alternating by position.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

class TabCoEntitlementAdapter extends BaseAdapter {

	private String[][] mstr;
	private Activity mActivity;

	public TabCoEntitlementAdapter(Activity activity, String[][] str) {
		mstr = str;
		mActivity = activity;
	}

	public int getCount() {
		return mstr.length;
	}

	public Object getItem(int position) {
		// Returns the position itself rather than the row data.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		/* create a new row view of list_co.xml */
		final int pos = position;
		// A new row view is inflated on every call; convertView is not reused.
		View view = mActivity.getLayoutInflater().inflate(R.layout.list_co, null);
		TextView coltitle_ex_date = (TextView) view.findViewById(R.id.coltitle_ex_date);
		TextView coltitle_payable_date = (TextView) view.findViewById(R.id.coltitle_payable_date);
		TextView coltitle_amount = (TextView) view.findViewById(R.id.coltitle_amount);
		TextView coltitle_co_info_type = (TextView) view.findViewById(R.id.coltitle_co_info_type);
		RelativeLayout layout1 = (RelativeLayout) view.findViewById(R.id.rlayout);
		coltitle_ex_date.setText(mstr[position][0]);
		coltitle_payable_date.setText(mstr[position][1]);
		coltitle_amount.setText(mstr[position][2]);
		coltitle_co_info_type.setText(mstr[position][3]);

		// Even positions are grey and odd ones black, so rows 0, 2 and 4 are grey.
		if (pos % 2 == 0) {
			layout1.setBackgroundResource(R.color.list_grey);
		} else {
			layout1.setBackgroundResource(R.color.black);
		}

		return view;
	}
}
