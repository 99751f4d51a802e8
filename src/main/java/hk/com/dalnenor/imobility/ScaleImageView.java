package hk.com.dalnenor.imobility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of the full analyst chart dialog (full_chart); StockQuoteChartFragment sets its
 * bitmap.
 */
public class ScaleImageView extends ImageView {

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
