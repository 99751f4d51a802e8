/*
 * Shows dividend history for the stock typed in the search box. Submitting a query requests the
 * histories and copies the query into the parent TabCoActivity. Each resume registers this tab
 * again as the shared manager's callback. When the parent's query differs from the one last
 * applied here, the tab puts it in the box and submits it, so a search made in the sibling tab is
 * repeated. actionSucceeded turns the reply into rows for TabCoEntitlementAdapter and a
 * last-updated time, and an INVALID_STOCK failure raises an alert.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabCoEntitlement extends ExtendedActivity implements WebserviceManagerInterface {
	private SearchView searchView1;
	/**
	 * The last shared query this tab applied; null until the first resume.
	 */
	private String oldsearch;
	private ListView listView;
	private TextView last_updated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.tab_co_entitlement);

		WebserviceManager.sharedManager().setCallback(this, getParent());

		searchView1 = (SearchView) findViewById(R.id.searchView1);
		last_updated = (TextView) findViewById(R.id.last_updated);

		listView = (ListView) findViewById(R.id.list5);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Opens the search box expanded instead of as an icon.
		searchView1.setIconified(false);
		searchView1.setAlwaysDrawnWithCacheEnabled(true);
		searchView1.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String arg0) {
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String arg0) {
				if (searchView1.getQuery().toString() != null) {
					
					// Caller tag 0; the reply comes back through actionSucceeded. Storing the
					// query in the parent lets the Fundamental tab rerun it on its next resume.
					WebserviceManager.sharedManager().ws_market_getDividendHistories(searchView1.getQuery().toString(), 0);
					((TabCoActivity) getParent()).setsearch(searchView1.getQuery().toString());
				}
				// Returning false leaves the SearchView to run its default submit handling as
				// well.
				return false;
			}
		});
		Button cancel_button = (Button) findViewById(R.id.cancel);
		cancel_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passing false clears the text without submitting, so no request is sent.
				searchView1.setQuery("", false);
				searchView1.clearFocus();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both child tabs register on the same shared manager, so setting it again here points
		// replies at the tab resumed last.
		WebserviceManager.sharedManager().setCallback(this, getParent());
		
		if (!((TabCoActivity) getParent()).getsearch().equals(oldsearch)) {
			// The true flag submits, which goes through onQueryTextSubmit and sends a new request.
			searchView1.setQuery(((TabCoActivity) getParent()).getsearch(), true);
			oldsearch = ((TabCoActivity) getParent()).getsearch();
		}
		
	}

	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
		// dividend histories response
		if (_tag_service == WebserviceConstant.TAG_WS_MARKET_GETDIVIDENDHISTORIES) {
			Log.v("caller_tag", "caller_tag : " + _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				JSONArray dividendarray = _responseObject.getJSONArray("dividend_histories");

				// Builds one row per history entry with four columns: ex date, payable date,
				// amount and type. An empty array yields an empty list.
				String[][] str_data = new String[dividendarray.length()][4];
				for (int i = 0; i < dividendarray.length(); i++) {

					str_data[i][0] = getdate(dividendarray.getJSONObject(i).getString("exercise_date"));
					str_data[i][1] = getdate(dividendarray.getJSONObject(i).getString("payable_date"));
					str_data[i][2] = dividendarray.getJSONObject(i).getString("amount");
					str_data[i][3] = dividendarray.getJSONObject(i).getString("type");
				}
				listView.setAdapter(new TabCoEntitlementAdapter(this, str_data));

				String time = _responseObject.getString("last_updated");

				// Hours, minutes and seconds come from the six digits after 'T'. For example,
				// "...T091530+0800" gives "09:15:30". This expects a 'T' in the string.
				last_updated.setText(getString(R.string.last_updated) + " " + time.substring(time.indexOf("T") + 1, time.indexOf("T") + 3) + ":" + time.substring(time.indexOf("T") + 3, time.indexOf("T") + 5) + ":" + time.substring(time.indexOf("T") + 5, time.indexOf("T") + 7));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs even after a parsing error, dropping focus from the search box.
			searchView1.clearFocus();

		}
	}

	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {

	}

	@Override
	public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {

		try {
			// Only INVALID_STOCK gets an alert; other codes are ignored, and a reply without
			// "result" ends in the catch.
			if (_responseObject.getJSONObject("result").getString("error_code").equals("INVALID_STOCK")) {
				AlertDialog alertDialog = new AlertDialog.Builder(getParent()).setMessage(R.string.ws_error_invalid_stock).setPositiveButton(android.R.string.yes, null).create();
				alertDialog.show();

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag, JSONArray _responseArray) {

	}

	@Override
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {

	}

	@Override
	public void responseReceiveFailed(String error_code, int _caller_tag) {

	}

	// yyyyMMdd -> dd/MM/yy
	private String getdate(String date) {
		String dated = "";

		// Takes characters 6-7 as the day, 4-5 as the month and 2-3 as a two-digit year. Input
		// shorter than eight characters throws StringIndexOutOfBoundsException.
		dated = date.substring(6, 8) + "/" + date.substring(4, 6) + "/" + date.substring(2, 4);

		return dated;
	}

}
