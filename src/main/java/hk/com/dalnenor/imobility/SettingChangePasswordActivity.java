/*
 * Lets the user change their password with three fields: current, new and repeated new. When the
 * user confirms from the repeat field, the new password must be non-blank, equal to the repeat and
 * meet the policy before ws_user_changePassword is sent; each failed check except the blank one
 * shows an alert. The activity registers itself as the WebserviceManager callback, and the reply
 * comes back in actionSucceeded, which shows a confirmation prompt when error_code is NO_ERROR.
 * The other callback methods do nothing.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class SettingChangePasswordActivity extends ExtendedActivity implements
		WebserviceManagerInterface {
	private EditText password;
	private EditText newpassword;
	private EditText renew;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.ui_setting_change_password);
		// Registered here at creation and set again right before each change request is sent.
		WebserviceManager.sharedManager().setCallback(this, this);
		password = (EditText) findViewById(R.id.password);
		newpassword = (EditText) findViewById(R.id.newpassword);

		Button back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		renew = (EditText) findViewById(R.id.renew);
		renew.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Accepts Done, Previous, IME_NULL, or an Enter key-down from a hardware keyboard
				// as the confirm action.
				if (actionId == EditorInfo.IME_NULL
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_PREVIOUS
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// The ifs have no braces. The first else pairs with the policy check and the
					// second with the equality check, so a blank new password falls through with
					// no dialog. The action still counts as handled.
					if (!MessageManager.sharedManager(SettingChangePasswordActivity.this).Blank_password(newpassword.getText().toString()))
						if (newpassword.getText().toString()
								.equals(renew.getText().toString()))
							if (fufilpasswordPolicy(newpassword.getText().toString()))
								{
									WebserviceManager.sharedManager().setCallback(SettingChangePasswordActivity.this, SettingChangePasswordActivity.this);
									// The trailing 0 is the caller tag, which actionSucceeded only
									// logs.
									WebserviceManager
											.sharedManager()
											.ws_user_changePassword(
													password.getText()
															.toString(),
													newpassword.getText()
															.toString(), 0);
								}
							else 
							{
								// The alert body is a padded, centred TextView, and the button has
								// an empty listener, so pressing it only closes the dialog.
								TextView msg = new TextView(SettingChangePasswordActivity.this);
								msg.setText("\n"
										+ getString(R.string.password_policy_not_matched)
										+ "\n");
								msg.setPadding(10, 10, 10, 10);
								msg.setGravity(Gravity.CENTER_HORIZONTAL);
								msg.setTextSize(18);

								new AlertDialog.Builder(SettingChangePasswordActivity.this)
										.setView(msg)
										.setNegativeButton(
												android.R.string.yes,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface arg0,
															int arg1) {
													}
												}).show();
							}
						else {
							TextView msg = new TextView(SettingChangePasswordActivity.this);
							msg.setText("\n"
									+ getString(R.string.settings_alert_settings_change_password_alert_box_password_not_matched)
									+ "\n");
							msg.setPadding(10, 10, 10, 10);
							msg.setGravity(Gravity.CENTER_HORIZONTAL);
							msg.setTextSize(18);

							new AlertDialog.Builder(SettingChangePasswordActivity.this)
									.setView(msg)
									.setNegativeButton(
											android.R.string.yes,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface arg0,
														int arg1) {
												}
											}).show();
						}
					// Set for any accepted confirm action, including when validation fails, so the
					// keyboard's default action is consumed either way.
					handled = true;
				}
				return handled;
			}
		});

		footer();
	}

	private void footer() {
		footer(this, 8);
		((ImageView) findViewById(R.id.tabbtnsettings))
				.setImageResource(R.drawable.tabbtnsettingsselected);
	}

	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject,
			int _caller_tag) {
		// Only replies to the change-password call are acted on, and replies with other service
		// tags are ignored.
		if (_tag_service == WebserviceConstant.TAG_WS_USER_CHANGEPASSWORD) {
			Log.v("caller_tag", "caller_tag : " + _caller_tag);
			WebserviceManager.jsonObjectPrettyPrint(_responseObject);
			try {
				JSONObject string_object = _responseObject
						.getJSONObject("result");

				// Any other error_code gives no feedback, and a missing "result" or "error_code"
				// only prints the JSONException.
				if (string_object.getString("error_code").equals("NO_ERROR")) {
					WebserviceManager
							.sharedManager()
							.showMessagePrompt(
									getString(R.string.notification_password_change));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	// password policy: at least 6 characters, a digit, a letter, no whitespace
	public boolean fufilpasswordPolicy(String password) {

		// The lookaheads need a digit, a letter-or-space character, and no whitespace from start
		// to end, and .{6,} needs at least six characters. For example, "abc123" passes, "abcdef"
		// fails for lack of a digit, "ab 123" fails on the space and "ab12" is too short.
		String regex = "^(?=.*[0-9])(?=.*[a-zA-Z ])(?=\\S+$).{6,}$";
		Pattern r = Pattern.compile(regex);

		Matcher m = r.matcher(password);
		return m.find();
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
	public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {
	}

	@Override
	public void responseReceiveFailed(String error_code, int _caller_tag) {
	}
}
