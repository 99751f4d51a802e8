package hk.com.dalnenor.imobility;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One-column pick list of price steps or lot multiples; a tap fills the price or quantity field.
 * It reads through the array it is given, so entries filled in later show on the next redraw, and a
 * null entry shows as an empty row.
 */
public class OrderEntryAdapter extends BaseAdapter {

	private String[] mItems;
	private Context mContext;

	public OrderEntryAdapter(Context context, String[] items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public String getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) convertView;
		if (row == null) {
			row = (TextView) View.inflate(mContext, android.R.layout.simple_list_item_activated_1, null);
		}
		row.setText(mItems[position]);
		return row;
	}
}
