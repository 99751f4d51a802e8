/*
 * Runs the screen shown when the user's password is near or past expiry: it shows the remaining
 * days, takes the current password and the new one twice, and submits the change through the
 * shared WebserviceManager. changePassword checks in a fixed order: blank new password, the two
 * new entries equal, then fufilpasswordPolicy; ws_user_changePassword is called only when all
 * three pass. The server's answer arrives in actionSucceeded, which on success shows a prompt and
 * moves to the main screen via goToMainScreen. Skip reaches the main screen without a change, but
 * it is hidden when no days remain.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.MessageManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpirePasswordActivity extends ExtendedActivity implements WebserviceManagerInterface {
	private EditText password;
	private EditText newpassword;
	private EditText renew;
	private Button btn_modify;
	private Button btn_skip;
	private TextView header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

		setContentView(R.layout.ui_expire_password);

		// Registers this activity as the receiver of web service results, which is where
		// actionSucceeded gets its responses.
		WebserviceManager.sharedManager().setCallback(this, this);

		password = (EditText) findViewById(R.id.password);
		newpassword = (EditText) findViewById(R.id.newpassword);
		btn_modify = (Button) findViewById(R.id.button_modify);
		btn_skip = (Button) findViewById(R.id.button_skip);
		Button back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn_modify.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePassword();
			}
		});
		btn_skip.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToMainScreen();
			}
		});
		renew = (EditText) findViewById(R.id.renew);

		header = (TextView) findViewById(R.id.expire_days);
		// The expire_days string is a format pattern that receives the day count from
		// WebserviceManager; for example, 5 days left puts 5 into the message.
		String headerText = String.format(getResources().getString(R.string.expire_days), WebserviceManager.sharedManager().getExpire_day());
		header.setText(headerText);
		// Pressing done, previous or enter in the confirmation field submits the form just like
		// the modify button. Returning true consumes the event, and any other action returns false
		// so default handling continues.
		renew.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_PREVIOUS
						|| actionId == EditorInfo.IME_NULL || event != null && event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					changePassword();
					return true;
				}
				return false;
			}
		});
		// Builds the shared bottom tab bar and marks the settings tab as selected.
		footer();
		// With zero or negative days left, Skip is removed, so only the change path or the plain
		// back button remain.
		if (WebserviceManager.sharedManager().getExpire_day() <= 0) {
			btn_skip.setVisibility(View.GONE);
		}

	}

	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject,
								int _caller_tag) {
		// Only the change-password response is handled, and results with any other tag are
		// ignored.
		if (_tag_service == WebserviceConstant.TAG_WS_USER_CHANGEPASSWORD) {
			Log.v("caller_tag", "caller_tag : " + _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				JSONObject jSONObjectResult = _responseObject
						.getJSONObject("result");
				// Only an error_code of "NO_ERROR" inside the result object counts as success. Any
				// other code leaves the user here with no message from this method, and a missing
				// result or error_code key ends in the catch below.
				if (jSONObjectResult.getString("error_code").equals("NO_ERROR")) {
					// close this activity
					WebserviceManager.sharedManager().showMessagePrompt(getString(R.string.notification_password_change));
					goToMainScreen();

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void actionFailed(int _tag_service, String error_code,
							 int _caller_tag, JSONObject _responseObject) {

	}

	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service,
												   JSONArray _responseArray, int _caller_tag) {

	}

	@Override
	public void actionFailedForReceiveJSONArray(int _tag_service,
												String error_code, int _caller_tag, JSONArray _responseArray) {

	}

	@Override
	public void responseReceiveSucceeded(byte[] _response_bytes,
										 int _caller_tag) {

	}

	@Override
	public void responseReceiveFailed(String error_code, int _caller_tag) {

	}

	/**
	 * Method for password policy (Expire Password)
	 */
	public boolean fufilpasswordPolicy(String password) {
		//numbers and alphabets mixed
		String regex = "^(?=.*[0-9])(?=.*[a-zA-Z ])(?=\\S+$).{6,}$";// no whitespace and at least 6 characters
		// Requires at least one digit, at least one letter, no whitespace and at least six
		// characters. For example, "abc123" passes, "abcdef" fails for lacking a digit, and "abc
		// 123" fails on the space.
		Pattern r = Pattern.compile(regex);
		Matcher m = r.matcher(password);

		// The pattern is anchored with ^ and $, so find() succeeds only when the whole password
		// matches.
		return m.find();
	}


	/**
	 * method for setting footer
	 */
	private void footer() {
		// 8 is above 4, so footer also scrolls the tab bar toward its middle once it is laid out.
		footer(this, 8);

		ImageView tabbtnsettings = (ImageView) findViewById(R.id.tabbtnsettings);
		tabbtnsettings.setImageResource(R.drawable.tabbtnsettingsselected);
	}

	/**
	 * Change password
	 */
	private void changePassword() {
		// When Blank_password reports the new password as blank, this method sends nothing and
		// shows no dialog of its own.
		if (MessageManager.sharedManager(this).Blank_password(newpassword.getText().toString())) {

		} else {

			// The current password is not checked locally; only the two new entries are compared,
			// exactly and case-sensitively.
			if (newpassword.getText().toString().equals(renew.getText().toString())) {
				if (fufilpasswordPolicy(newpassword.getText().toString())) {
					// Registers this activity again right before the request, and passes 0 as the
					// caller tag.
					WebserviceManager.sharedManager().setCallback(this, this);
					WebserviceManager.sharedManager().ws_user_changePassword(
							password.getText().toString(), newpassword.getText().toString(), 0);
				} else {
					//Password policy not matched pop up
					TextView msg = new TextView(this);
					msg.setText("\n" + getString(R.string.password_policy_not_matched) + "\n");
					msg.setPadding(10, 10, 10, 10);
					msg.setGravity(Gravity.CENTER_HORIZONTAL);
					msg.setTextSize(18);

					// The single button only dismisses the dialog; the fields keep their text so
					// the user can correct it.
					new AlertDialog.Builder(ExpirePasswordActivity.this)
							.setView(msg)
							.setNegativeButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0,
															int arg1) {
										}
									}).show();
				}

			} else {
				//Passwords not matched pop up
				TextView msg = new TextView(this);
				msg.setText("\n" + getString(R.string.settings_alert_settings_change_password_alert_box_password_not_matched) + "\n");
				msg.setPadding(10, 10, 10, 10);
				msg.setGravity(Gravity.CENTER_HORIZONTAL);
				msg.setTextSize(18);

				new AlertDialog.Builder(ExpirePasswordActivity.this)
						.setView(msg)
						.setNegativeButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
														int arg1) {
									}
								}).show();
			}

		}


	}

	/**
	 * method for going to main screen
	 */
	private void goToMainScreen() {
		Intent intent = new Intent();
		intent.setClass(ExpirePasswordActivity.this, MainScreenActivity.class);
		// Finishing after the main screen starts removes this screen from the back stack, so Back
		// from the main screen does not return here.
		startActivity(intent);
		finish();
	}

}
