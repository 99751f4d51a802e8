package hk.com.dalnenor.imobility;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Order-book depth rows: the volume at each price level and its order count "(n)". Bids (ask
 * false) fill the left list with the count on the outer left edge; asks (ask true) fill the right
 * list with the count on the outer right edge.
 */
public class StockQuoteAdapter extends BaseAdapter {

	private Context mContext;
	private String[] mVolume;
	private String[] mOrder;
	private boolean mAsk;

	public StockQuoteAdapter(Context context, String[] volume, String[] order, boolean ask) {
		mContext = context;
		mVolume = volume;
		mOrder = order;
		mAsk = ask;
	}

	@Override
	public int getCount() {
		return mVolume.length;
	}

	@Override
	public Object getItem(int position) {
		return mVolume[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(mContext);
			row.setPadding(8, 4, 8, 4);
			row.addView(newCell(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			row.addView(newCell(), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		TextView volume = (TextView) row.getChildAt(mAsk ? 0 : 1);
		TextView order = (TextView) row.getChildAt(mAsk ? 1 : 0);
		volume.setGravity(mAsk ? Gravity.LEFT : Gravity.RIGHT);
		order.setGravity(mAsk ? Gravity.RIGHT : Gravity.LEFT);
		volume.setText(mVolume[position]);
		order.setText(mOrder[position]);
		return row;
	}

	private TextView newCell() {
		TextView cell = new TextView(mContext);
		cell.setTextColor(mContext.getResources().getColor(R.color.white));
		return cell;
	}
}
