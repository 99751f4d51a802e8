package hk.com.dalnenor.imobility;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Pick list of order-type names; the click handler reads the order-type arrays, not this adapter.
 */
public class OrderTypeAdapter extends ArrayAdapter<String> {

	public OrderTypeAdapter(Context context, String[] orderTypes) {
		super(context, android.R.layout.simple_list_item_activated_1, orderTypes);
	}
}
