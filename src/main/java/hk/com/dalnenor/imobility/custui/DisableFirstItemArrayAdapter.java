package hk.com.dalnenor.imobility.custui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter whose item 0 is a header ("MIN", "DAY", "WEK"): it stays the closed spinner's
 * text, but in the drop-down it is greyed out and cannot be chosen.
 */
public class DisableFirstItemArrayAdapter extends ArrayAdapter<CharSequence> {

	public DisableFirstItemArrayAdapter(Context context, int layoutRes, CharSequence[] items) {
		super(context, layoutRes, items);
	}

	public static DisableFirstItemArrayAdapter createFromResource(Context context, int arrayRes, int layoutRes) {
		return new DisableFirstItemArrayAdapter(context, layoutRes, context.getResources().getTextArray(arrayRes));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position != 0;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);
		view.setEnabled(position != 0);
		view.setAlpha(position == 0 ? 0.4f : 1f);
		return view;
	}
}
