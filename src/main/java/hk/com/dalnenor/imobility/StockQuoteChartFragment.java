/*
 * Shows an analyst chart full screen in two network steps. onCreate registers the fragment as the
 * shared WebserviceManager callback and requests chart details for the "chart" argument.
 * actionSucceeded takes chart_url from that reply and asks for the raw bytes with caller tag 1.
 * responseReceiveSucceeded decodes those bytes, turns the image a quarter turn and puts it in
 * graph_full. The close image dismisses the dialog, and the failure callbacks do nothing.
 */
package hk.com.dalnenor.imobility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockQuoteChartFragment extends DialogFragment implements WebserviceManagerInterface {

	/**
	 * Assigned only in onCreateView; the byte callback draws into it.
	 */
	private ScaleImageView graph_full;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Drops the dialog frame and title, so only the layout's own views show.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);

		// The fragment needs an arguments Bundle holding the "chart" value; without arguments
		// getArguments() is null and this line throws.
		String chart = (String) getArguments().getSerializable("chart");

		// The callback is set before the request so that its replies reach this fragment.
		WebserviceManager.sharedManager().setCallback(this, getActivity());
		WebserviceManager.sharedManager().ws_quote_getAnalystChart(chart, 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.full_chart, container, false);
		graph_full = (ScaleImageView) view.findViewById(R.id.graph_full);
		ImageView close = (ImageView) view.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		CustomApplication.getAppContext().activityResumed();
	}

	@Override
	public void onPause() {
		super.onPause();
		CustomApplication.getAppContext().activityPaused();
	}

	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
		// analyst chart response
		if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETANALYSTCHART) {
			Log.v("caller_tag", "caller_tag : " + _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);

			try {
				final String full_url = _responseObject.getString("chart_url");
				// Tag 1 marks the byte download; responseReceiveSucceeded acts only on that tag.
				WebserviceManager.sharedManager().rawDataGet(full_url, 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {

	}

	@Override
	public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {

	}

	@Override
	public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag, JSONArray _responseArray) {

	}

	@Override
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {
		if (_caller_tag == 1) {
			Bitmap bMap = BitmapFactory.decodeByteArray(_response_bytes, 0, _response_bytes.length);
			Matrix matrix = new Matrix();
			// A positive 90 turns the image clockwise and swaps its sides, so an 800 by 400 chart
			// becomes 400 by 800.
			matrix.postRotate(90);

			Bitmap rotatedBitmap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);

			graph_full.setImageBitmap(rotatedBitmap);
		}
	}

	@Override
	public void responseReceiveFailed(String error_code, int _caller_tag) {

	}

}
