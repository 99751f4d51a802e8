/*
 * Drives the login screen: it picks a display language, restores a remembered username, and sends
 * credentials to the shared WebserviceManager. Credentials come either from the password field's
 * editor action or, after a fingerprint match, from the stored username and password. This
 * activity registers itself as the callback for those calls, so results arrive in actionSucceeded
 * and actionFailed. A login result with a remark routes to InfoTokenActivity and any other login
 * success routes to DisclaimerActivity. Fingerprint checking runs through a popup opened from the
 * touch icon; the handler's success and failure callbacks update that popup, and detectingTouch
 * lets onResume restart a scan that onPause stopped.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.manager.CertificatePinnedHttpClient;
import hk.com.dalnenor.imobility.manager.GCMPreferenceManager;
import hk.com.dalnenor.imobility.manager.LanguageManager;
import hk.com.dalnenor.imobility.manager.MessageManager;
import hk.com.dalnenor.imobility.manager.UserPerferenceManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;
import hk.com.dalnenor.imobility.touch.FingerprintHandler;
import hk.com.dalnenor.imobility.touch.FingerprintHandlerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the webservice callback interface and both fingerprint listener interfaces so one
 * object receives login results and scan outcomes; the JSONArray and raw-byte callbacks are empty
 * because this screen only acts on JSONObject results.
 */
public class MainLoginActivity extends ExtendedActivity implements WebserviceManagerInterface, FingerprintHandler.OnAuthenticationSucceededListener
,FingerprintHandler.OnAuthenticationErrorListener {

    private TextView debugRelease;
    private EditText username = null;
    private EditText password = null;
    private TextView version;
    private Button forgotpassword_button;
    private TextView language_TW;
    private TextView language_EN;
    private TextView language_CN;
    private InputMethodManager imm;
    /**
     * Read from the launch intent's extras in onCreate and passed unchanged to DisclaimerActivity
     * or InfoTokenActivity; it stays 0 when the intent carries no extras.
     */
    private int fromGCM = 0;
    /**
     * mView, cancel, touchAuthMsg and dialog are assigned only when the touch icon is clicked;
     * onAuthSucceeded and onAuthFailed use dialog and touchAuthMsg, so they rely on a scan started
     * from that popup.
     */
    View mView = null;
    /**
     * Counts failed fingerprint matches in the current popup; it is reset to 0 each time the popup
     * opens, and the popup closes once the count exceeds 2.
     */
    private int retry=0;
    TextView cancel = null;
    TextView touchAuthMsg= null;
    AlertDialog dialog = null;
    ImageView touchIcon = null;
    /**
     * True while the popup waits for a fingerprint; it is cleared on dismiss, cancel, success or
     * the third failure, and onResume reads it to restart scanning after a pause.
     */
    Boolean detectingTouch = false;
    Boolean installed2FA=false;


    FingerprintHandler mFingerprintHandler;

    //Checkbox for saving Username
    private CheckBox save_name;
    private TextView save_username;

    private CheckBox touch_box;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The transition is cleared first and replaced with the push animations once the intent
        // extras have been read.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        // The same reset also runs at the start of actionFailed, after every failed webservice
        // call.
        CertificatePinnedHttpClient.reset();

        // retrieve the SharedPreferences object through the CustomApplication context
        SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences("RefIdMapping", Context.MODE_PRIVATE);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromGCM = extras.getInt("fromGCM");
        }
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        // Runs before setContentView, so a language derived from the device locale is stored
        // before the layout is inflated.
        configDisplayLang();
        setContentView(R.layout.ui_activity_main_login);
        mFingerprintHandler = FingerprintHandlerFactory.getCustomFingerprintHandler(this);
        imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        version = (TextView) findViewById(R.id.version);
        debugRelease = (TextView) findViewById(R.id.textDebugRelease);
        debugRelease.setVisibility(View.GONE);

        touchIcon = (ImageView) findViewById(R.id.touch_icon);

        save_name = (CheckBox) findViewById(R.id.save_name);
        if (UserPerferenceManager.sharedManager().shouldSaveUsername()) {
            save_name.setChecked(true);
        }
        // The preference is written on every toggle; the login path writes it again from the
        // checkbox state just before sending the request.
        save_name.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UserPerferenceManager.sharedManager().saveShouldSaveUsernamePref(isChecked);
            }
        });

        if (mFingerprintHandler.supportTouch()) {
        }
        // The icon starts hidden; its click listener below is what opens the fingerprint popup and
        // starts scanning.
        touchIcon.setVisibility(View.INVISIBLE);
        touchIcon.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click inflates a new popup view and dialog, replacing the references that
                // the fingerprint callbacks later use.
                mView = getLayoutInflater().inflate(R.layout.touch_popup, null);
                cancel= (TextView) mView.findViewById( R.id.cancel);
                touchAuthMsg = (TextView) mView.findViewById( R.id.authmsg_company);

                dialog = new AlertDialog.Builder(MainLoginActivity.this).setView(mView).create();
                // Dismissing by any route stops the scan and clears detectingTouch, so onResume
                // will not restart it.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        mFingerprintHandler.stopAuth();
                        detectingTouch = false;
                    }
                });
                // A fresh popup gets a fresh failure count before scanning starts.
                retry = 0;
                dialog.show();

                mFingerprintHandler.startAuth();
                detectingTouch=true;
                cancel.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling is reported to the user with the same dialog as a failed
                        // fingerprint login.
                        mFingerprintHandler.stopAuth();
                        detectingTouch = false;
                        dialog.dismiss();
                        new AlertDialog.Builder(MainLoginActivity.this)
                                .setMessage(R.string.touch_auth_fail)
                                .setTitle(R.string.touch_auth_fail_header)
                                .setPositiveButton(android.R.string.ok,null)
                                .create()
                                .show();
                    }
                });
            }
        });

        // get app version information
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String ver = info.versionName;
            // Fixed suffixes are appended, so a versionName of 2.1 is shown as v2.1.cy.gn.
            ver = getVersionName(ver);
            version.setText("v" + ver);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        username = (EditText) findViewById(R.id.username);

        language_TW = (TextView) findViewById(R.id.lanaguageTW);
        language_EN = (TextView) findViewById(R.id.lanaguageEN);
        language_CN = (TextView) findViewById(R.id.lanaguageCN);

        language_TW.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeLanguage(LanguageManager.LANGUAGE_TC);
            }
        });

        language_EN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeLanguage(LanguageManager.LANGUAGE_EN);
            }
        });

        language_CN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeLanguage(LanguageManager.LANGUAGE_SC);
            }
        });

        password = (EditText) findViewById(R.id.password);
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Login is ignored while WebserviceManager reports one in progress, so a second
                // Enter does not send a duplicate request. Accepted triggers are IME_NULL,
                // IME_ACTION_DONE, IME_ACTION_PREVIOUS or a hardware Enter key-down; the event is
                // null for soft keyboard actions, hence the null check.
                if (!WebserviceManager.sharedManager().isLoginning() && (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_PREVIOUS
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                    // Blank_name_password reports a blank field, so the request is sent only when
                    // it returns false.
                    boolean isAllGood = false;
                    //check field value
                    isAllGood = !MessageManager.sharedManager(MainLoginActivity.this).Blank_name_password(username.getText().toString(),
                            password.getText().toString());

                    if (isAllGood) {
                        // Username, checkbox preference and callback are set before ws_login, so
                        // the response reaches actionSucceeded or actionFailed on this activity
                        // with the current user already recorded.
                        WebserviceManager.sharedManager().setCurrentUsername(username.getText().toString());
                        UserPerferenceManager.sharedManager().saveShouldSaveUsernamePref(save_name.isChecked());
                        WebserviceManager.sharedManager().setCallback(MainLoginActivity.this, MainLoginActivity.this);
                        WebserviceManager.sharedManager().ws_login(username.getText().toString(),
                                password.getText().toString(),
                                null, null, null, 0);
                    }

                    // The keyboard is toggled whether or not validation passed, and the action is
                    // reported as handled so the editor skips its default behaviour.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    handled = true;
                }
                return handled;
            }
        });

        // onResume repeats this restore each time the screen returns.
        if(UserPerferenceManager.sharedManager().shouldSaveUsername()){
            username.setText(UserPerferenceManager.sharedManager().getSavedUsernameForCheckBox());
        }

        Button about_button = (Button) findViewById(R.id.about);
        about_button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                Intent intent = new Intent();
                intent.setClass(MainLoginActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        //1. The forgot password button
        forgotpassword_button = (Button) findViewById(R.id.button_forget);
        forgotpassword_button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                Intent intent = new Intent();
                intent.setClass(MainLoginActivity.this, ForgotPasswordActivityV2.class);
                startActivity(intent);
            }
        });
        // The yyyyMMdd form is fixed width, so string comparison orders days chronologically. A
        // stored day earlier than today, or the default 000000 when UpdateDate was never written,
        // makes compareTo negative, and the whole RefIdMapping file is cleared, UpdateDate
        // included.
        Date myDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String today = dateFormat.format(myDate);
        String storedDay=_pref.getString("UpdateDate", "000000");
        if(storedDay.compareTo(today)<0) {
            _pref.edit().clear().commit();
        }

        // The install check is stored in preferences so actionSucceeded can read it when deciding
        // whether to launch the token app after login.
        Boolean check2FA = checkInstalled2FA();
        UserPerferenceManager.sharedManager().saveInstalled2FA(check2FA);
    }

    @Override
    public void onAuthSucceeded(){
        // Closes the popup and stops scanning before touchLogon, which logs in with the stored
        // credentials rather than the typed ones.
        Toast.makeText(this, R.string.touch_login_success, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
        detectingTouch=false;
        mFingerprintHandler.stopAuth();
        touchLogon();
    }

    @Override
    public void onAuthFailed(){
        // Each mismatch updates the popup message. With retry starting at 0, the first two
        // failures leave the popup open; the third makes retry 3, which stops scanning, closes the
        // popup and shows the failure dialog.
        touchAuthMsg.setText(R.string.touch_auth_msg_try_again);
        Toast.makeText(this, R.string.touch_auth_fail_header, Toast.LENGTH_SHORT).show();
        this.retry+=1;
        if(this.retry>2) {
            mFingerprintHandler.stopAuth();
            dialog.dismiss();
            detectingTouch=false;
            new AlertDialog.Builder(MainLoginActivity.this)
                    .setMessage(R.string.touch_auth_fail)
                    .setTitle(R.string.touch_auth_fail_header)
                    .setPositiveButton(android.R.string.ok,null)
                    .create()
                    .show();
        }
        Log.v("retry = ", String.valueOf(retry));

    }



    // keep the latest intent when the activity is reused
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent that first created the
        // activity.
        setIntent(intent);
    }

    /**
     * Forwards this screen's fromGCM value so the disclaimer screen receives the same value.
     */
    private void startDisclaimerActivity() {
        //start Disclaimer activity
        Intent intent = new Intent();
        intent.putExtra("fromGCM", fromGCM); //put fromGCM to next activity
        intent.setClass(MainLoginActivity.this, DisclaimerActivity.class);
        startActivity(intent);
    }

    /**
     * One-button dialog; touchLogon uses it when a stored credential is blank.
     */
    private void showAlertDialog(int stringResourceId){
        new AlertDialog.Builder(MainLoginActivity.this)
                .setMessage(stringResourceId)
                .setPositiveButton(android.R.string.ok,null)
                .create()
                .show();
    }

    /**
     * Yes sends ws_register_push_service(2) and No sends ws_deregister_push_service(1, "ME").
     * Either result comes back through actionSucceeded or actionFailed, and each of those paths
     * then opens the disclaimer.
     */
    private void showGCMPreferenceWindow(){
        AlertDialog.Builder gcmAlertConfirmWindow = new AlertDialog.Builder(MainLoginActivity.this);
        Resources res = CustomApplication.getAppContext().getResources();

        gcmAlertConfirmWindow.setTitle(res.getString(R.string.gcm_dialog_title))
                .setMessage(res.getString(R.string.gcm_dialog_message))
                .setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User clicked OK button

                        //enable gcm
                        WebserviceManager.sharedManager().ws_register_push_service(2);

                    }
                })
                .setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog

                        //disabled gcm
                        WebserviceManager.sharedManager().ws_deregister_push_service(1, "ME");
                    }
                })
                .show();
    }
    /**
     * Opens the separate token app by package name, passing the typed username and this app's
     * package name as extras; in this class it is called only when the stored install check is
     * true.
     */
    protected void launchInfoTokenApp(){
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.amtd.amtdtoken");
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        launchIntent.putExtra("user", username.getText().toString()); //Optional parameters
        launchIntent.putExtra("target", getClass().getPackage().getName()); //Optional parameters
        startActivity(launchIntent);
    }
    /*********************************************
     ************ Webservice callback methods **********
     **********************************************/

    @Override
    public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {

        //**** Login & GCM callback
        //login
        if( _tag_service == WebserviceConstant.TAG_WS_USER_LOGIN){

            try {

                // getJSONObject throws when result is missing, and the catch below only logs the
                // exception, so such a response leaves the user on this screen.
                if(_responseObject.getJSONObject("result").has("remark")){
                    //if the result has a remark, jump to InfoTokenActivity
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    Intent intent = new Intent();
                    intent.putExtra("username", username.getText().toString()); //put username to next activity
                    intent.putExtra("password", password.getText().toString()); //put password to next activity
                    intent.putExtra("fromGCM", fromGCM); //put fromGCM to next activity
                    // InfoTokenActivity receives both typed credentials and the stored install
                    // flag; when that flag is true, the token app is launched right after
                    // InfoTokenActivity is started.
                    intent.putExtra("enable2fa", UserPerferenceManager.sharedManager().getInstalled2FA());
                    intent.setClass(MainLoginActivity.this, InfoTokenActivity.class);
                    startActivity(intent);
                    if(UserPerferenceManager.sharedManager().getInstalled2FA())
                        launchInfoTokenApp();
                }else{
                    startDisclaimerActivity();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //register push service
        else if (_tag_service == WebserviceConstant.TAG_WS_GCM_REGISTER){

            // Marks the push server ready and records push as enabled for the current username
            // before moving on.
            WebserviceManager.sharedManager().pNserverIsReady = true;
            GCMPreferenceManager.sharedManager().setLastPushServiceAccount(WebserviceManager.sharedManager().getCurrentUsername(), true);

            startDisclaimerActivity();
        }
        //deregister push service
        else if(_tag_service == WebserviceConstant.TAG_WS_GCM_DEREGISTER){
            // Mirrors the register branch: the server is marked not ready and push is recorded as
            // disabled for the current username.
            WebserviceManager.sharedManager().pNserverIsReady = false;
            GCMPreferenceManager.sharedManager().setLastPushServiceAccount(WebserviceManager.sharedManager().getCurrentUsername(), false);

            //when user disables push service, the stored push token is cleared
            GCMPreferenceManager.sharedManager().setLastPushServiceToken("");

            startDisclaimerActivity();
        }

    }

    @Override
    public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {

    }
    @Override
    public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {

    }
    @Override
    public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {
        // Runs for every failed call, login included; only push register and deregister failures
        // navigate further, so a failed login ends here without leaving this screen.
        CertificatePinnedHttpClient.reset();


        //**** Login & GCM callback
        if (_tag_service == WebserviceConstant.TAG_WS_GCM_REGISTER) {
            // A failed registration is shown first, and the disclaimer opens only after OK is
            // pressed; a failed deregistration goes straight to the disclaimer.
            new AlertDialog.Builder(MainLoginActivity.this)
                    .setMessage(R.string.gcm_error_fail_to_register)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startDisclaimerActivity();
                        }
                    })
                    .create()
                    .show();

        }
        else if (_tag_service == WebserviceConstant.TAG_WS_GCM_DEREGISTER){
            startDisclaimerActivity();
        }
    }
    @Override
    public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag, JSONArray _responseArray) {
    }

    @Override
    public void responseReceiveFailed(String error_code, int _caller_tag) {

    }

    /*********************************************
     ************ Activity lifecycle methods **********
     **********************************************/
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Scanning restarts only if the popup was still open when the activity paused. The saved
        // username is reloaded, and the OTP fail count is zeroed each time this screen returns.
        super.onResume();
        //Touch part
        if(detectingTouch)
            mFingerprintHandler.startAuth();

        if(UserPerferenceManager.sharedManager().shouldSaveUsername()){
            username.setText(UserPerferenceManager.sharedManager().getSavedUsernameForCheckBox());
        }
        //reset fail count of otp
        WebserviceManager.sharedManager().setOTPFailCount(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops whenever touch is supported, but detectingTouch is not cleared, which is
        // what lets onResume restart it.
        if(mFingerprintHandler.supportTouch())
            mFingerprintHandler.stopAuth();
    }


    /*********************************************
     ************ Menu option methods **********
     **********************************************/
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being displayed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu items are handled here; every selection returns false.
        return false;
    }

    public void configDisplayLang() {
        //auto-set language from the device locale when none is defined yet
        int _currAppLang = LanguageManager.sharedManager().getCurrentAppLangauge();

        // A stored language of 0 means none has been chosen, and the default locale string then
        // decides. For example, en_US starts with en and gives English; zh_TW or zh_HK end with TW
        // or HK and give Traditional Chinese; anything else, such as zh_CN, gives Simplified
        // Chinese. A non-zero stored language is left unchanged.
        if (_currAppLang == 0) {
            String lang = Locale.getDefault().toString();
            int _targetAppLang;
            if (lang.startsWith("en")) {
                _targetAppLang = LanguageManager.LANGUAGE_EN;
            } else if (lang.endsWith("TW") || lang.endsWith("HK")) {
                _targetAppLang = LanguageManager.LANGUAGE_TC;
            } else {
                _targetAppLang = LanguageManager.LANGUAGE_SC;
            }
            LanguageManager.sharedManager().setCurrentAppLanguage(_targetAppLang);
        }
    }

    private String getVersionName(String version) {
        return version
                .concat(".cy")
                .concat(".gn");
    }


    //Touch ID
    public void touchLogon() {
        // Does nothing while a login is in progress. The stored username and password are copied
        // into the fields first, so the blank check and the visible form match what will be sent;
        // if either is empty, the failure dialog shows and no request is made.
        if (!WebserviceManager.sharedManager().isLoginning()) {
            WebserviceManager.sharedManager().setCurrentUsername(UserPerferenceManager.sharedManager().getSavedUsername());
            WebserviceManager.sharedManager().setCallback(MainLoginActivity.this, MainLoginActivity.this);

            username.setText(UserPerferenceManager.sharedManager().getSavedUsername());
            password.setText(UserPerferenceManager.sharedManager().getSavedPassword());

            //Check either username or password is Blank
            if(username.getText().toString().equals("") || password.getText().toString().equals("") ) {
                showAlertDialog(R.string.touch_auth_fail);
            }else{
                WebserviceManager.sharedManager().ws_login(UserPerferenceManager.sharedManager().getSavedUsername(),
                        UserPerferenceManager.sharedManager().getSavedPassword(),
                        null, null, null, 0);
            }
        }
    }


    //change language
    public void changeLanguage(int _targetAppLang) {
        // The language is stored first. Only the forgot-password button, the save-username label
        // and the two input hints are then re-read from resources; other texts on screen are not
        // updated here.
        LanguageManager.sharedManager().setCurrentAppLanguage(_targetAppLang);

        forgotpassword_button.setText(R.string.forget_password);
        save_username = (TextView) findViewById(R.id.save_username);
        save_username.setText(R.string.save_username);

        username.setHint(R.string.username);
        password.setHint(R.string.password);
    }




    //Check whether the token app is installed
    private boolean checkInstalled2FA() {
        // The package manager is asked for the token app's package info: a NameNotFoundException
        // means it is not installed, and a successful lookup means it is installed.
        String uri = "com.amtd.amtdtoken";
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }


    private boolean isGooglePlayServicesAvailable(Context context) {
        return false;
    }

}
