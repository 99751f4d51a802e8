/*
 * Second login step for two-factor authentication. The user picks SMS or Email from the channels
 * the webservice manager allows, asks the server to send a one-time password, and types it in to
 * finish logging in. Credentials and flags come as intent extras in onCreate, and onNewIntent can
 * later put a token into the field. Each request first makes this activity the shared manager's
 * callback and then calls ws_login. The replies are routed by service tag: a completed login opens
 * the disclaimer screen, and a third OTP failure returns to the login screen. Each OTP request
 * starts a three-minute countdown, and the resend controls appear once it ends.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.manager.CertificatePinnedHttpClient;
import hk.com.dalnenor.imobility.manager.GCMPreferenceManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoTokenActivity extends ExtendedActivity implements WebserviceManagerInterface {

    private String username;
    private String password;
    /**
     * Set to "SMS" or "Email" by the channel dialog and passed as is to every ws_login call. It is
     * null until a channel is chosen.
     */
    private String loginMode;

    private EditText infotoken;
    private String token;
    private Button option_btn;
    private Button resendBtn;
    private TextView resendText;
    private TextView intro;
    private TextView choice;
    private TextView reminder;
    /**
     * Read from the intent extra and forwarded unchanged to the disclaimer screen; it is 0 when
     * there are no extras.
     */
    private int fromGCM = 0;
    /**
     * Decide which channels the chooser offers; updateUserPermission sets them from the manager's
     * channel list.
     */
    private Boolean enableSMS = false, enableEmail = false;

    private InputMethodManager imm;
    private Boolean enableToken;
    private int counter = 0;
    /**
     * Holds the latest resend countdown, cancelled in onDestroy so it stops firing once the screen
     * is gone.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onResume() {
        super.onResume();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            token = extras.getString("token");
        }
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent that carries a token fills the field and forces the keyboard open.
        // setIntent keeps getIntent() current, so onResume reads the same extra.
        if (intent.hasExtra("token")) {
            token = intent.getStringExtra("token");
            infotoken.setText(token);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.activity_infotoken);

        // Without extras, username and password stay null and fromGCM stays 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            username = extras.getString("username");
            password = extras.getString("password");
            fromGCM = extras.getInt("fromGCM");
            enableToken = extras.getBoolean("enable2fa");
        }
        // Runs before any chooser can be built, because onCreateDialog reads the channel flags it
        // sets.
        updateUserPermission();
        ImageButton imageButton = (ImageButton) findViewById(R.id.refresh);
        imageButton.setVisibility(View.INVISIBLE);

        ImageButton home_button = (ImageButton) findViewById(R.id.home);

        home_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // CLEAR_TOP brings back a login screen already in the task and removes the screens
                // above it, including this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(InfoTokenActivity.this, MainLoginActivity.class);
                startActivity(intent);
            }
        });

        choice = (TextView) findViewById(R.id.choice);

        infotoken = (EditText) findViewById(R.id.infoToken);
        infotoken.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // While the manager reports a login in progress, the key is not consumed and
                // nothing is sent.
                if (WebserviceManager.sharedManager().isLoginning()) return false;


                // Accepts IME_NULL, IME_ACTION_DONE, IME_ACTION_PREVIOUS or a hardware Enter
                // key-down.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_PREVIOUS || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    WebserviceManager.sharedManager().setCallback(InfoTokenActivity.this, InfoTokenActivity.this);
                    // Send the entered token
                    WebserviceManager.sharedManager().ws_login(username, password, infotoken.getText().toString(), loginMode, null, 1);
                    return true;
                }
                return false;
            }
        });


        intro = (TextView) findViewById(R.id.intro);

        option_btn = (Button) findViewById(R.id.option_btn);
        option_btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                onCreateDialog().show();
            }
        });

        reminder = (TextView)findViewById(R.id.reminder);

        resendBtn = (Button)findViewById(R.id.resend_btn);
        resendText = (TextView) findViewById(R.id.resend_text);

        resendBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Resend hides the controls and restarts the countdown, then asks again for an OTP
                // over the current channel (action "sendOtp", caller tag 0).
                showCounterText(false);
                startTimer();
                WebserviceManager.sharedManager().setCallback(InfoTokenActivity.this, InfoTokenActivity.this);
                WebserviceManager.sharedManager().ws_login(username, password, null, loginMode, "sendOtp", 0);
                showSpinner();
            }
        });

        // The resend text works exactly like the resend button.
        resendText.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showCounterText(false);
                startTimer();
                WebserviceManager.sharedManager().setCallback(InfoTokenActivity.this, InfoTokenActivity.this);
                WebserviceManager.sharedManager().ws_login(username, password, null, loginMode, "sendOtp", 0);
                showSpinner();
            }
        });

        // The resend controls stay hidden until a countdown has finished.
        showCounterText(false);
    }

    @Override
    public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
        if (_tag_service == WebserviceConstant.TAG_WS_USER_LOGIN) {
            try {
                // A result with a remark keeps the user on this screen and opens the keyboard.
                // Only the remark "TWO_FACTIR_AUTH_OTP_REQUEST_FAIL" shows an alert. A result
                // without a remark counts as a completed login.
                if (_responseObject.getJSONObject("result").has("remark")) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    String Remark = _responseObject.getJSONObject("result").getString("remark");
                    if (Remark.equals("TWO_FACTIR_AUTH_OTP_REQUEST_FAIL"))
                    {
                        new AlertDialog.Builder(this).setMessage(R.string.OTP_request_fail).setPositiveButton(android.R.string.ok, null).create().show();
                    }
                }
                else {
                    startDisclaimerActivity();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (_tag_service == WebserviceConstant.TAG_WS_GCM_REGISTER) {
            // Push registration confirmed: the push server is marked ready, the current user is
            // recorded as enabled, and the flow moves on to the disclaimer screen.
            WebserviceManager.sharedManager().pNserverIsReady = true;
            GCMPreferenceManager.sharedManager().setLastPushServiceAccount(WebserviceManager.sharedManager().getCurrentUsername(), true);
            startDisclaimerActivity();
        }
        else if (_tag_service == WebserviceConstant.TAG_WS_GCM_DEREGISTER) {
            // Push deregistration confirmed: the push server is marked not ready, the account
            // record is set to disabled, the stored token is cleared, and the flow moves on.
            WebserviceManager.sharedManager().pNserverIsReady = false;
            GCMPreferenceManager.sharedManager().setLastPushServiceAccount(WebserviceManager.sharedManager().getCurrentUsername(), false);
            GCMPreferenceManager.sharedManager().setLastPushServiceToken("");
            startDisclaimerActivity();
        }
    }

    /**
     * Yes registers with caller tag 2 and no deregisters this device with caller tag 1. The
     * register and deregister branches of both reply handlers end on the disclaimer screen.
     */
    private void showGCMPreferenceWindow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Resources res = CustomApplication.getAppContext().getResources();
        builder.setTitle(res.getString(R.string.gcm_dialog_title))
                .setMessage(res.getString(R.string.gcm_dialog_message))
                .setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        WebserviceManager.sharedManager().ws_register_push_service(2);
                    }
                })
                .setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        WebserviceManager.sharedManager().ws_deregister_push_service(1, "ME");
                    }
                })
                .show();
    }

    private void startDisclaimerActivity() {
        Intent intent = new Intent();
        intent.putExtra("fromGCM", fromGCM);
        intent.setClass(this, DisclaimerActivity.class);
        startActivity(intent);
    }

    @Override
    public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag, JSONArray _responseArray) {

    }

    @Override
    public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {
        // Every failure resets the pinned HTTP client first, whichever request failed.
        CertificatePinnedHttpClient.reset();
        if (_tag_service == WebserviceConstant.TAG_WS_GCM_REGISTER) {
            // A failed register opens the disclaimer screen only after the alert is acknowledged.
            // A failed deregister opens it at once.
            new AlertDialog.Builder(this).setMessage(R.string.gcm_error_fail_to_register).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDisclaimerActivity();
                }
            }).create().show();
        }
        else if (_tag_service == WebserviceConstant.TAG_WS_GCM_DEREGISTER) {
            startDisclaimerActivity();
        }
        else if (_tag_service == WebserviceConstant.TAG_WS_USER_LOGIN) if (WebserviceManager.sharedManager().getOTPFailCount() == 3) {
            Intent intent = new Intent();
            intent.setClass(this, MainLoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {

    }

    @Override
    public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {

    }

    @Override
    public void responseReceiveFailed(String error_code, int _caller_tag) {

    }

    /**
     * Lists the allowed channels plus Cancel; with no channel allowed, only Cancel appears. A
     * selection is matched by its label, so Cancel just closes the dialog. Example: with only SMS
     * allowed the items are [SMS, Cancel], so which=0 sets "SMS" and which=1 returns.
     */
    public Dialog onCreateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        ArrayList<String> choices = new ArrayList<String>();
        if(enableSMS) {
            choices.add(getString(R.string.sms));
        }
        if(enableEmail) {
            choices.add(getString(R.string.email));
        }
        choices.add(getString(R.string.cancel));

        final String items[] = choices.toArray(new String[0]);
        builder.setTitle(R.string.generate_otp_via)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(items[which].equals(getString(R.string.sms))) {
                            loginMode = "SMS";
                        } else if(items[which].equals(getString(R.string.email))) {
                            loginMode = "Email";
                        } else {
                            return;
                        }
                        Log.v("loginMode = ", loginMode);
                        ReceiveOTPWithChoice();
                    }
                });
        return builder.create();

    }

    private void ReceiveOTPWithChoice() {

        // The countdown starts before the request, so the resend controls come back three minutes
        // later whether or not the request succeeds.
        startTimer();

        // Any mode other than "SMS" is labelled as Email.
        if (loginMode.equals("SMS")) {
            reminder.setText(getString(R.string.reminder, getString(R.string.sms)));
            choice.setText(getString(R.string.sms));
        } else {
            reminder.setText(getString(R.string.reminder, getString(R.string.email)));
            choice.setText(getString(R.string.email));
        }
        reminder.setVisibility(View.VISIBLE);
        WebserviceManager.sharedManager().setCallback(this, this);
        // Asks the server to send an OTP over the chosen channel, without a token, using caller
        // tag 0.
        WebserviceManager.sharedManager().ws_login(username, password, null, loginMode, "sendOtp", 0);
        showSpinner();
        return;
    }

    public void showSpinner() {

        ProgressBar bar = (ProgressBar) findViewById(R.id.ProgressBar);

        // The intro and the channel button are swapped for the progress frame while the request
        // runs.
        intro.setVisibility(View.INVISIBLE);
        option_btn.setVisibility(View.GONE);
        FrameLayout frame = (FrameLayout) findViewById(R.id.frame);
        frame.setVisibility(View.VISIBLE);

        if(bar==null) {
            bar = (ProgressBar) findViewById(R.id.ProgressBar);
        }
        if(bar!=null) bar.setVisibility(View.VISIBLE);
    }
    private void updateUserPermission(){

        // Only exact "SMS" and "Email" entries enable a channel, and other values are ignored. A
        // null list leaves both channels off.
        String userPermission[] = WebserviceManager.sharedManager().getOtpChannelList();
        if (userPermission != null) {
            for ( String temp: userPermission) {
                if (temp.equals("SMS")) {
                    enableSMS = true;
                } else if (temp.equals("Email")) {
                    enableEmail = true;
                }
            }
        }

    }

    // Shows the resend controls once the countdown has finished
    private void startTimer() {
        // 180000 ms with one-second ticks is three minutes, and onTick does nothing.
        int counter = 180000;
        countDownTimer = new CountDownTimer(counter, 1000) {

            public void onTick(long milliSecondsUntilDone) {
            }

            public void onFinish() {
                showCounterText(true);
            }
        }.start();

    }

    /**
     * True shows both resend controls and false hides them without freeing their layout space.
     */
    private void showCounterText(Boolean show){
        if (show){
            resendBtn.setVisibility(View.VISIBLE);
            resendText.setVisibility(View.VISIBLE);
        }
        else{
            resendBtn.setVisibility(View.INVISIBLE);
            resendText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks the resend image from the default locale's string: one starting with "en" gets the
     * English image, one ending in "TW" or "HK" the Chinese one, and any other the third. Example:
     * "zh_HK" gives resend_chin, while "zh_CN" gives resend_sim.
     */
    private void swapImage(Button btn){

        Locale current = Locale.getDefault();
        String lang = current.toString();
        if (lang.startsWith("en")){
            btn.setBackgroundResource(R.drawable.resend_eng);
        }else if (lang.endsWith("TW") || lang.endsWith("HK")){
            btn.setBackgroundResource(R.drawable.resend_chin);
        }else{
            btn.setBackgroundResource(R.drawable.resend_sim);
        }
    }
}
