/*
 * Shows the company profile for the stock in the search box. A submitted query requests the
 * profile and is copied into the parent TabCoActivity. On every resume the tab registers again as
 * the shared manager's callback. When the parent's query differs from the last one applied here,
 * it puts that query in the box and submits it, which keeps this tab in step with the Entitlement
 * tab. actionSucceeded fills seven text views from the "company_profile" object, and an
 * INVALID_STOCK failure shows an alert.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabCoFundamental extends ExtendedActivity implements WebserviceManagerInterface {

	private SearchView searchView1;
	/**
	 * The last shared query mirrored into the box; it starts null, so the first resume always
	 * submits the parent's query.
	 */
	private String oldsearch;
	/**
	 * Filled from the profile reply; each keeps its old text until a reply sets it.
	 */
	private TextView stock_name, url, label_IssShare, market_capital, registry, business_nature, prospect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.tab_co_fundamental);

		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		searchView1 = (SearchView) findViewById(R.id.searchView1);
		stock_name = (TextView) findViewById(R.id.stock_name);
		url = (TextView) findViewById(R.id.url);
		label_IssShare = (TextView) findViewById(R.id.label_IssShare);
		market_capital = (TextView) findViewById(R.id.market_capital);
		registry = (TextView) findViewById(R.id.registry);
		business_nature = (TextView) findViewById(R.id.business_nature);
		prospect = (TextView) findViewById(R.id.prospect);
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

					// Caller tag 0; the reply arrives in actionSucceeded, and the query stored
					// next is what the Entitlement tab reruns on resume.
					WebserviceManager.sharedManager().ws_market_getCompanyProfile(searchView1.getQuery().toString(), 0);

					((TabCoActivity) getParent()).setsearch(searchView1.getQuery().toString());
				}
				return false;
			}
		});

		Button cancel_button = (Button) findViewById(R.id.cancel);
		cancel_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the text without submitting, so no request goes out.
				searchView1.setQuery("", false);
				searchView1.clearFocus();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		
		// Registering again on each resume makes this tab, not its sibling, the target of the
		// shared manager's replies.
		WebserviceManager.sharedManager().setCallback(this, getParent());

		if (!((TabCoActivity) getParent()).getsearch().equals(oldsearch)) {
			// The true flag submits the query, which sends the profile request through
			// onQueryTextSubmit.
			searchView1.setQuery(((TabCoActivity) getParent()).getsearch(), true);
			oldsearch = ((TabCoActivity) getParent()).getsearch();
		}
	}

	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
		// company profile response
		if (_tag_service == WebserviceConstant.TAG_WS_MARKET_GETCOMPANYPROFILE) {
			Log.v("caller_tag", "caller_tag : " + _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				JSONObject company = _responseObject.getJSONObject("company_profile");
				// Fields are set in order. A missing key jumps to the catch, so earlier views show
				// the new stock while later ones keep their old text.
				stock_name.setText(company.getString("stock_name"));
				url.setText(company.getString("homepage_url"));
				label_IssShare.setText(company.getString("issue_share"));
				market_capital.setText(company.getString("market_capital"));
				// Joins the address, telephone and fax on three lines, labelled "Tel :" and "Fax
				// :".
				registry.setText(company.getString("address") + "\nTel :" + company.getString("telephone") + "\nFax :" + company.getString("fax"));
				business_nature.setText(company.getString("business_nature"));
				prospect.setText(company.getString("prospect"));

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Runs whether or not parsing succeeded.
			searchView1.clearFocus();

		}
	}

	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {

	}

	@Override
	public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {

		try {
			// Only INVALID_STOCK is shown to the user; a reply with no "result" object is caught
			// and logged.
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
}
