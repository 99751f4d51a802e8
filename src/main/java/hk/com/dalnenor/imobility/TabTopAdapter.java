/*
 * Fills list_top rows from a String[][] in which each row gives a code, a name, a change string
 * and a fourth value, colouring the last two by the sign of the change and a REDGREEN preference,
 * and striping rows by position.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.CustomApplication;

class TabTopAdapter extends BaseAdapter {
    /**
     * Row data; each row needs at least four strings and a non-empty third entry, whose first
     * character getView reads.
     */
    private String[][] mstr;

    private Activity mActivity;

    public TabTopAdapter(Activity activity, String[][] str) {
        mstr = str;
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mstr.length;
    }

    @Override
    public Object getItem(int position) {
        // getItem returns the position itself, not the row.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int pos = position;
        // convertView is replaced by a fresh inflation on every call, so recycled rows are not
        // reused.
        convertView = mActivity.getLayoutInflater().inflate(R.layout.list_top, null);
        TextView code = (TextView) convertView.findViewById(R.id.code);
        TextView stockname = (TextView) convertView.findViewById(R.id.stockname);
        TextView label = (TextView) convertView.findViewById(R.id.label);
        TextView item4 = (TextView) convertView.findViewById(R.id.item4);
        RelativeLayout rlayout = (RelativeLayout) convertView.findViewById(R.id.rlayout);

        code.setText(mstr[position][0]);
        stockname.setText(mstr[position][1]);
        label.setText(mstr[position][2]);
        item4.setText(mstr[position][3]);
        // ch.substring(0, 1) needs a non-empty change string; under setting 0 a value such as
        // "-0.25" turns both texts red, "+0.25" green, and "0.00" white.
        String ch = mstr[position][2];
        // 0: red for falls, green for rises; 1: the reverse
        int redgreen = CustomApplication.getAppContext().getSharedPreferences(CustomApplication.getAppContext().getPackageName(), Context.MODE_PRIVATE).getInt("REDGREEN", 0);
        // A REDGREEN value other than 0 or 1 leaves both text colours as the layout sets them.
        if (redgreen == 0) {
            if (ch.substring(0, 1).equals("-")) {
                label.setTextColor(mActivity.getResources().getColor(R.color.red));
                item4.setTextColor(mActivity.getResources().getColor(R.color.red));
            } else if (ch.substring(0, 1).equals("+")) {
                label.setTextColor(mActivity.getResources().getColor(R.color.green));
                item4.setTextColor(mActivity.getResources().getColor(R.color.green));
            } else {
                label.setTextColor(mActivity.getResources().getColor(R.color.white));
                item4.setTextColor(mActivity.getResources().getColor(R.color.white));
            }
        } else if (redgreen == 1) {
            if (ch.substring(0, 1).equals("-")) {
                label.setTextColor(mActivity.getResources().getColor(R.color.green));
                item4.setTextColor(mActivity.getResources().getColor(R.color.green));
            } else if (ch.substring(0, 1).equals("+")) {
                label.setTextColor(mActivity.getResources().getColor(R.color.red));
                item4.setTextColor(mActivity.getResources().getColor(R.color.red));
            } else {
                label.setTextColor(mActivity.getResources().getColor(R.color.white));
                item4.setTextColor(mActivity.getResources().getColor(R.color.white));
            }
        }
        // Even positions get list_grey and odd ones black, so rows 0, 2 and 4 are grey.
        if (pos % 2 == 0) {
            rlayout.setBackgroundResource(R.color.list_grey);
        } else {
            rlayout.setBackgroundResource(R.color.black);
        }
        return convertView;
    }

}
