/*
 * Screen where a user submits an account name and an email to request a password reset through the
 * shared WebserviceManager. onCreate registers this activity as the manager's callback target,
 * then the submit button sends the request and hides itself. The button comes back when
 * actionSucceeded or actionFailed receives a reply tagged TAG_WS_FORGOT_PASSWORD. A successful
 * reply clears both fields and maps the result's remark to an alert, and the array and raw-byte
 * callbacks are left empty.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForgotPasswordActivityV2 extends ExtendedActivity implements WebserviceManagerInterface {


	private InputMethodManager imm;
	private Button submit;
	private EditText account;
	private EditText email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called right after super.onCreate so the slide animation applies as this screen opens.
		overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
		setContentView(R.layout.ui_activity_forgot_password2);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The done button simply closes this screen without sending anything.
		Button done_button2 = (Button)findViewById(R.id.button_done2);
		done_button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Registered before the submit listener is set, so replies to any request sent from this
		// screen come back here.
		WebserviceManager.sharedManager().setCallback(this, this);

		account = (EditText)findViewById(R.id.register_account_text);
		email = (EditText)findViewById(R.id.register_email_text);
		submit = (Button)findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read at tap time and not checked here, so empty fields are sent as
				// they are; the final 0 is the caller tag.
				WebserviceManager.sharedManager().ws_forgot_password(account.getText().toString(),email.getText().toString(),0);
				// Hidden so the request cannot be resent while one is pending; the
				// reply, successful or failed, shows it again.
				submit.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Returning false from both menu hooks means no options menu is shown and no item is
		// handled on this screen.
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
		//Forgot password service response
		if (_tag_service == WebserviceConstant.TAG_WS_FORGOT_PASSWORD) {
			// The button and fields are reset before the remark is parsed, so they recover even if
			// parsing throws.
			submit.setVisibility(View.VISIBLE);
			email.setText("");
			account.setText("");
			try{
				// A remark other than INVALID_INPUT, OK or TRY_TOO_MANY shows no alert, and a
				// missing result or remark throws, which is only printed.
				if(_responseObject.getJSONObject("result").getString("remark").equals("INVALID_INPUT")){
					new AlertDialog.Builder(ForgotPasswordActivityV2.this)
							.setMessage(R.string.password_forget_email_fail)
							.setPositiveButton(android.R.string.ok, null)
							.create()
							.show();
				}else if(_responseObject.getJSONObject("result").getString("remark").equals("OK")){
					new AlertDialog.Builder(ForgotPasswordActivityV2.this)
							.setMessage(R.string.password_forget_email_sent)
							.setPositiveButton(android.R.string.ok, null)
							.create()
							.show();
				}else if(_responseObject.getJSONObject("result").getString("remark").equals("TRY_TOO_MANY")){
					new AlertDialog.Builder(ForgotPasswordActivityV2.this)
							.setMessage(R.string.ws_error_account_locked)
							.setPositiveButton(android.R.string.ok, null)
							.create()
							.show();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {

	}

	@Override
	public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {
		if (_tag_service == WebserviceConstant.TAG_WS_FORGOT_PASSWORD) {
			// On failure only the button is restored, so the typed account and email stay in place
			// for a retry.
			submit.setVisibility(View.VISIBLE);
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
