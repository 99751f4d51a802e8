/*
 * Screen where the signed-in user turns push notifications on or off for this device, sees how
 * many devices are registered, and can deregister the others. In onCreate it becomes the shared
 * webservice manager's callback and then sends requests from the switch and button.
 * actionSucceeded and actionFailed handle the replies by service tag, and the register and
 * deregister branches also require caller tag 1. The enableSwitchSendingRequest flag and the
 * disabled switch let only one switch request run at a time. The reply handlers clear the flag,
 * unlock the switch and, on success, reload the device count.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.GCMPreferenceManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMManagerActivity extends ExtendedActivity implements WebserviceManagerInterface {

    private Switch enableSwitch;
    /**
     * Set while a register or deregister request from the switch is pending, and cleared by the
     * matching success or failure branch. While it is set, the change listener ignores every
     * toggle, including those made by the code itself.
     */
    private boolean enableSwitchSendingRequest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

        setContentView(R.layout.ui_gcm_manager);
        // Registered before any request below, so their replies reach this activity's handlers.
        WebserviceManager.sharedManager().setCallback(this, this);

        Button back_button = (Button) findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GCMManagerActivity.this.finish();
            }
        });

        //get gcm data
        WebserviceManager.sharedManager().ws_gcm_get_registered_devices(1);
        //initialize gcm UI
        initializeGCMEnableSwitch();
        initializeDeregisterOthersButton();

        footer();

        // The order and price subscription switches only display fixed values: order on, price
        // off, and neither can be changed.
        Switch order_switch = (Switch) findViewById(R.id.gcm_subscription_order);
        Switch price_switch = (Switch) findViewById(R.id.gcm_subscription_price);
        order_switch.setChecked(true);
        price_switch.setChecked(false);
        order_switch.setEnabled(false);
        price_switch.setEnabled(false);
    }

    private void initializeGCMEnableSwitch() {

        enableSwitch = (Switch) findViewById(R.id.gcm_notification_enable);

        // The switch starts on only when the current user is the account last recorded for push
        // and that record says enabled. Example: with record (A, true), user A sees on and user B
        // sees off.
        if (WebserviceManager.sharedManager().getCurrentUsername().equals(GCMPreferenceManager.sharedManager().getLastPushServiceUserId())) {
            if (GCMPreferenceManager.sharedManager().isLastUserPushServiceEnabled()) {
                enableSwitch.setChecked(true);
            } else {
                enableSwitch.setChecked(false);
            }
        } else {
            enableSwitch.setChecked(false);
        }

        enableSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On sends a register request and off sends a deregister with scope "ME". Both use
                // caller tag 1 so the reply branches below match them, and the switch stays
                // disabled until a reply arrives.
                if (isChecked) {
                    if (!enableSwitchSendingRequest) {
                        enableSwitchSendingRequest = true;
                        WebserviceManager.sharedManager().ws_register_push_service(1);
                        enableSwitch.setEnabled(false);
                    }

                } else {
                    if (!enableSwitchSendingRequest) {
                        enableSwitchSendingRequest = true;
                        WebserviceManager.sharedManager().ws_deregister_push_service(1, "ME");
                        enableSwitch.setEnabled(false);
                    }
                }
            }
        });
    }

    private void initializeDeregisterOthersButton() {

        Button deregisterButton = (Button) findViewById(R.id.gcm_deregister_others);
        deregisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a deregister request with scope "OTHERS". Success only reloads the device
                // count, and failure shows an alert.
                WebserviceManager.sharedManager().ws_deregister_push_service(1, "OTHERS");
            }
        });
    }

    private void showAlertDialog(int stringResourceId) {
        new AlertDialog.Builder(this).setMessage(stringResourceId).setPositiveButton(android.R.string.ok, null).create().show();
    }

    private void footer()
    {
        footer(this, 8);
        ((ImageView) findViewById(R.id.tabbtnsettings)).setImageResource(R.drawable.tabbtnsettingsselected);
    }

    @Override
    public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
        // Register confirmed: the push server is marked ready, the current user is recorded as
        // enabled, the switch is unlocked and the device count is reloaded.
        if (_tag_service == WebserviceConstant.TAG_WS_GCM_REGISTER && _caller_tag == 1) {
            showAlertDialog(R.string.gcm_confirm_register);
            WebserviceManager.sharedManager().pNserverIsReady = true;
            GCMPreferenceManager.sharedManager().setLastPushServiceAccount(WebserviceManager.sharedManager().getCurrentUsername(), true);
            enableSwitchSendingRequest = false;
            enableSwitch.setEnabled(true);
            WebserviceManager.sharedManager().ws_gcm_get_registered_devices(1);
        }
        else if (_tag_service == WebserviceConstant.TAG_WS_GCM_DEREGISTER && _caller_tag == 1) {
            WebserviceManager.sharedManager().pNserverIsReady = false;
            showAlertDialog(R.string.gcm_confirm_deregister);
            GCMPreferenceManager.sharedManager().setLastPushServiceAccount(WebserviceManager.sharedManager().getCurrentUsername(), false);
            // A confirmed deregister also clears the stored push token.
            GCMPreferenceManager.sharedManager().setLastPushServiceToken("");
            enableSwitchSendingRequest = false;
            enableSwitch.setEnabled(true);
            // The caller tag differs from the register branch, but the token-list branch ignores
            // caller tags, so any tag updates the count.
            WebserviceManager.sharedManager().ws_gcm_get_registered_devices(2);
        }
        else if (_tag_service == WebserviceConstant.TAG_WS_GCM_GET_TOKEN_LIST) {
            try {
                // The counter is the length of the "regtokens" array. If that key is missing or
                // not an array, the title falls back to the text without a counter.
                JSONArray tokensJSONArray = _responseObject.getJSONArray("regtokens");
                ((TextView)findViewById(R.id.title_gcm_deregister)).setText(String.format(getString(R.string.gcm_deregister_with_counter), tokensJSONArray.length()));
            }
            catch (JSONException e) {
                ((TextView)findViewById(R.id.title_gcm_deregister)).setText(getString(R.string.gcm_deregister));
            }
        }
        else if (_tag_service == WebserviceConstant.TAG_WS_GCM_DEREGISTER_OTHERS) {
            WebserviceManager.sharedManager().ws_gcm_get_registered_devices(3);
        }
    }

    @Override
    public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {
        if (_tag_service == WebserviceConstant.TAG_WS_GCM_REGISTER && _caller_tag == 1) {
            showAlertDialog(R.string.gcm_error_fail_to_register);
            // Reverting the switch fires its listener, which sends nothing because the flag is
            // still set. Clearing the flag first would send a deregister request.
            enableSwitch.setChecked(false);
            enableSwitchSendingRequest = false;
            enableSwitch.setEnabled(true);
        }
        else if (_tag_service == WebserviceConstant.TAG_WS_GCM_DEREGISTER && _caller_tag == 1) {
            showAlertDialog(R.string.gcm_error_fail_to_deregister);
            // A failed deregister puts the switch back on, and the still-set flag again stops the
            // listener from sending a request.
            enableSwitch.setChecked(true);
            enableSwitchSendingRequest = false;
            enableSwitch.setEnabled(true);
        }
        else if (_tag_service == WebserviceConstant.TAG_WS_GCM_GET_TOKEN_LIST) {
            ((TextView)findViewById(R.id.title_gcm_deregister)).setText(getString(R.string.gcm_deregister_sync_fail));
        }
        else if (_tag_service == WebserviceConstant.TAG_WS_GCM_DEREGISTER_OTHERS) {
            showAlertDialog(R.string.gcm_error_fail_to_deregister);
        }
    }

    /**
     * This screen does not use JSON-array or raw-byte replies, so these callbacks do nothing.
     */
    @Override
    public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {}
    @Override
    public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag, JSONArray _responseArray) {}
    @Override
    public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {}
    @Override
    public void responseReceiveFailed(String error_code, int _caller_tag) {}
}
