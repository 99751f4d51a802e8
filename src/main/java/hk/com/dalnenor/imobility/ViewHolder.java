/*
 * Groups one ImageView and one TextView as package-private fields.
 */
package hk.com.dalnenor.imobility;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	ImageView imageView;
	TextView textView;
}
