/*
 * Backs a single-choice dialog list: each option string is one row showing its text and a radio
 * image that is orange when selected and grey otherwise. selectItem keeps at most one option
 * selected and redraws the list; getView reuses row views through a ViewHolder tag.
 */
package hk.com.dalnenor.imobility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogListAdapter extends BaseAdapter {
	
	private String[] mDialogOptions;
	private boolean[] mIsSelected;
	private Context mContext;
	
	public DialogListAdapter(Context context, String[] dialogOptions) {
		mDialogOptions = dialogOptions;
		mContext = context;
		// One flag per option, all starting false, so no option is selected until selectItem is
		// called.
		mIsSelected = new boolean[mDialogOptions.length];
		for(int i = 0; i < mIsSelected.length; i++)
			mIsSelected[i] = false;
	}
	
	/**
	 * Clears every flag before setting the new one, so only one option is ever marked; a position
	 * outside the options throws ArrayIndexOutOfBoundsException.
	 */
	public void selectItem(int position) {
		for(int i = 0; i < mIsSelected.length; i++) 
			if(mIsSelected[i])
				mIsSelected[i] = false;
		mIsSelected[position] = true;	
		notifyDataSetChanged();
		
	}

	@Override
	public int getCount() {
		return mDialogOptions.length;
	}

	@Override
	public Object getItem(int position) {
		return mDialogOptions[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View toReturn;
		ViewHolder viewHolder;
		
		// A new row is inflated only when no recycled view is given; the holder stored in the tag
		// lets a recycled row skip the findViewById calls.
		if(convertView == null) {
			viewHolder = new ViewHolder();
			toReturn = LayoutInflater.from(mContext).inflate(R.layout.ui_list_dialog_choices, null, false);
			viewHolder.textView = (TextView) toReturn.findViewById(R.id.choice_name);
			viewHolder.imageView = (ImageView) toReturn.findViewById(R.id.choice_radio_btn);
			toReturn.setTag(viewHolder);
		} else {
			toReturn = convertView;
			viewHolder = (ViewHolder) toReturn.getTag();
		}
		// The image is set on every call, since a recycled row may still show the previous row's
		// selection.
		if(mIsSelected[position]) 
			viewHolder.imageView.setBackgroundResource(R.drawable.select_stock_android_orange);
		else
			viewHolder.imageView.setBackgroundResource(R.drawable.select_stock_android_grey);
		
		viewHolder.textView.setText(mDialogOptions[position]);
		return toReturn;

	}
	
	private class ViewHolder {
		ImageView imageView;
		TextView textView;
	}

}
