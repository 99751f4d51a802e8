/*
 * Settings screen that shows and edits preferences held by shared manager singletons: app
 * language, default stock market, logout on app quit, saving the username, and the rise/drop
 * colour choice. onCreate binds the views and hides market rows and the quote meter entry
 * according to WebserviceManager's quote and stream flags. It then loads the stored values into
 * the controls and only after that attaches the change listeners. Language and default-stock taps
 * arrive through the public onLangClicked and onDefaultStockClicked handlers. A language change
 * either opens MainScreenActivity at once, or first sends a GCM language update and lets the
 * webservice callbacks below open it.
 */
package hk.com.dalnenor.imobility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.AccountManager;
import hk.com.dalnenor.imobility.manager.GCMPreferenceManager;
import hk.com.dalnenor.imobility.manager.LanguageManager;
import hk.com.dalnenor.imobility.manager.UserPerferenceManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingActivity extends ExtendedActivity implements WebserviceManagerInterface{

    /**
     * Intent extra key, set to true whenever MainScreenActivity is opened after a language change
     * from this screen.
     */
    public final static String languageChange = "changeLanguage";
    private CheckBox en_checkbox = null;
    private CheckBox tc_checkbox = null;
    private CheckBox sc_checkbox = null;
    /**
     * Bound to the rise and drop boxes. Their listeners keep exactly one of the two ticked, and
     * only the drop state is written to preferences.
     */
    private CheckBox r_checkbox = null;
    private CheckBox d_checkbox = null;
    private CheckBox hk_stock_checkbox = null;
    private CheckBox cn_stock_checkbox = null;
    private CheckBox tw_stock_checkbox = null;
    private CheckBox us_stock_checkbox = null;
    private TextView hk_stock = null;
    private TextView cn_stock = null;
    private TextView us_stock = null;
    private TextView tw_stock = null;
    private Switch save_username =null;
    private Switch logout_appquit = null;
	/**
	 * Order matters here: stored preference values are pushed into the switches and boxes before
	 * any OnCheckedChangeListener is attached. This way, loading the screen never writes
	 * preferences back.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.ui_activity_setting_ui);
		
        en_checkbox = (CheckBox)findViewById(R.id.en_checkbox);
        tc_checkbox = (CheckBox)findViewById(R.id.tc_checkbox);
        sc_checkbox = (CheckBox)findViewById(R.id.sc_checkbox);
        
        // These three boxes have no change listeners, so setting their ticks here saves nothing.
        reloadLangCheckedStatus();
        
        // Tick for auto log out
        logout_appquit = (Switch)findViewById(R.id.logout_appquit);
        save_username = (Switch)findViewById(R.id.save_username);
        
        r_checkbox = (CheckBox)findViewById(R.id.rise_checkbox);
        d_checkbox = (CheckBox)findViewById(R.id.drop_checkbox);
        hk_stock = (TextView)findViewById(R.id.hk_stock);
        cn_stock = (TextView)findViewById(R.id.cn_stock);
        tw_stock = (TextView)findViewById(R.id.tw_stock);
        us_stock = (TextView)findViewById(R.id.us_stock);
        
        hk_stock_checkbox  = (CheckBox)findViewById(R.id.hk_stock_checkbox);
        cn_stock_checkbox  = (CheckBox)findViewById(R.id.cn_stock_checkbox);
        tw_stock_checkbox  = (CheckBox)findViewById(R.id.tw_stock_checkbox);
        us_stock_checkbox  = (CheckBox)findViewById(R.id.us_stock_checkbox);
        
        //hide stock list if not allow to quote
        if (!WebserviceManager.sharedManager().quote_hk()){
        	LinearLayout lLayout = (LinearLayout)findViewById(R.id.hk_layout);
        	disableLayout(lLayout);
        	
        }
        // The CN row is hidden only when neither SH nor SZ quoting is allowed; either one alone
        // keeps it visible.
        if ((!WebserviceManager.sharedManager().quote_sh()) && !WebserviceManager.sharedManager().quote_sz()){
        	LinearLayout lLayout = (LinearLayout)findViewById(R.id.cn_layout);
        	disableLayout(lLayout);
        	
        }
        if (!WebserviceManager.sharedManager().quote_us()){
        	LinearLayout lLayout = (LinearLayout)findViewById(R.id.us_layout);
        	disableLayout(lLayout);
        	
        }
        if (!WebserviceManager.sharedManager().quote_tw()){
        	LinearLayout lLayout = (LinearLayout)findViewById(R.id.tw_layout);
        	disableLayout(lLayout);
        	
        }
 
        
        // Runs after rows are hidden. A hidden market can still be the ticked default, because
        // hiding changes only visibility.
        reloadStockCheckedStatus();
        reloadLangSwitchStatus();
       
        // Both branches save the new isChecked value; the split only changes what is logged.
        logout_appquit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                 if(isChecked){

                     Log.v("true", "  ");

                    
                     UserPerferenceManager.sharedManager().saveShouldLogoutOnAppQuitPref(isChecked);
                    

                     
                 }else{

                     Log.v("false", "  ");

           
                     

                     UserPerferenceManager.sharedManager().saveShouldLogoutOnAppQuitPref(isChecked);
                    

                 }

            }

        });
        
        
        save_username.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                 if(isChecked){

                     Log.v("true", "  ");

                    
                     UserPerferenceManager.sharedManager().saveShouldSaveUsernamePref(isChecked);
                    

                     
                 }else{

                     Log.v("false", "  ");

           
                     

                     UserPerferenceManager.sharedManager().saveShouldSaveUsernamePref(isChecked);
                    

                 }

            }

        });

        
        
        // Ticking rise unticks drop, and unticking rise ticks drop. That setChecked call fires
        // drop's listener, which does the saving. Example: drop is ticked and the user ticks rise,
        // so drop becomes false and false is saved. Drop's listener then sets rise to true, which
        // it already is, so no further callback fires.
        r_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                 if(isChecked){

                     Log.v("true", "  ");

                     d_checkbox.setChecked(false);
                     
                 }else{

                     Log.v("false", "  ");

                     d_checkbox.setChecked(true);

                     
                 }

            }

        });



        
        // Saves the drop state as the red/green preference and sets rise to the opposite. When
        // rise already holds that value, setChecked fires nothing, which ends the back-and-forth
        // between the two listeners.
        d_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                 if(isChecked){

                     UserPerferenceManager.sharedManager().saveShouldredgreenPref(isChecked);
                     r_checkbox.setChecked(false);
                    

                     
                 }else{

                     UserPerferenceManager.sharedManager().saveShouldredgreenPref(isChecked);
                     r_checkbox.setChecked(true);
                     
                 }

            }

        });



		
		footer();
		
		LinearLayout select_account_layout = (LinearLayout)findViewById(R.id.select_account_layout);

		select_account_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, SettingChangeAccountActivity.class);
				
				startActivity(intent);
			}
		});
		
		LinearLayout change_password_layout = (LinearLayout)findViewById(R.id.change_password_layout);

		change_password_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, SettingChangePasswordActivity.class);
				
				startActivity(intent);
			}
		});
		
		LinearLayout quote_meter_layout = (LinearLayout)findViewById(R.id.quote_meter_layout);

		quote_meter_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, SettingQuoteMeterActivity.class);
				
				startActivity(intent);
			}
		});
		
		//hide quote meter login entry unless SH quote or non-streaming HK quote is allowed
		if (!WebserviceManager.sharedManager().quote_sh() && (WebserviceManager.sharedManager().stream_hk() || !WebserviceManager.sharedManager().quote_hk())){
			quote_meter_layout.setVisibility(View.GONE);
		}else{
			quote_meter_layout.setVisibility(View.VISIBLE);
		}
		
		ImageButton home_button = (ImageButton) findViewById(R.id.home);
	 	
	 	home_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, MainScreenActivity.class);
				
				startActivity(intent);
			}
		});
		
	 	LinearLayout disclaimer = (LinearLayout)findViewById(R.id.disclaimer);
    	
	 	disclaimer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The disclaimer strings are put into the HTML unescaped, so any markup in them is
				// rendered. The true flag sends this through loadDataWithBaseURL with UTF-8.
				PopupUIHelper.showPopupWebWindow(SettingActivity.this, "<!DOCTYPE html><html><body>"
		        +"<h1>"+SettingActivity.this.getString(R.string.title_disclaimer)+"</h1>"
		        +"<p>"+SettingActivity.this.getString(R.string.text_disclaimer)+"</p>"
		        + "</body></html> " , true);
			}
		});
		
		TextView gcm_title = (TextView)findViewById(R.id.title_gcm_manager);

		final LinearLayout gcm_manager_layout = (LinearLayout)findViewById(R.id.gcm_manager);
		// The GCM manager entry and its title start hidden, and nothing in this class makes them
		// visible again.
		gcm_manager_layout.setVisibility(View.GONE);
		gcm_title.setVisibility(View.GONE);
		gcm_manager_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, GCMManagerActivity.class);
				
				startActivity(intent);
			}
		});

		// Registers this activity to receive webservice replies, including the reply to the GCM
		// language update sent from onLangClicked.
		WebserviceManager.sharedManager().setCallback(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		WebserviceManager.sharedManager().setCallback(this, this);
	}
	
	/**
	 * Maps the tapped box to a language constant, or -1 if it is none of the three. It then
	 * redraws the ticks from the stored language, which undoes the toggle the tap itself made.
	 * Example: the stored language is TC and the user taps EN, so TC is re-ticked first. EN
	 * differs from TC, so it is saved and the ticks are redrawn with EN ticked. Tapping the
	 * already-current box just restores its tick.
	 */
	public void onLangClicked(View v){
		int _currAppLang = LanguageManager.sharedManager().getCurrentAppLangauge();
		int _targetAppLang = -1;
		
		if(v==en_checkbox){
			_targetAppLang = LanguageManager.LANGUAGE_EN;
		}else if(v==tc_checkbox){
			_targetAppLang = LanguageManager.LANGUAGE_TC;
		}else if(v==sc_checkbox){
			_targetAppLang = LanguageManager.LANGUAGE_SC;
		}
		
		reloadLangCheckedStatus();
		if(_targetAppLang!=-1 && (_currAppLang!=_targetAppLang)){
			LanguageManager.sharedManager().setCurrentAppLanguage(_targetAppLang);
			reloadLangCheckedStatus();
			
			// When push is enabled for the last user, the server's device language is updated with
			// caller tag 1. The screen change then waits for actionSucceeded or actionFailed;
			// otherwise MainScreenActivity opens immediately.
			if(GCMPreferenceManager.sharedManager().isLastUserPushServiceEnabled()){
				WebserviceManager.sharedManager().ws_update_gcm_device_language(1);
			}else{
				Intent intent = new Intent();
				intent.setClass(this, MainScreenActivity.class);
				intent.putExtra(SettingActivity.languageChange, true);
				
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Uses the same redraw-then-compare steps as onLangClicked. A new default market is saved and
	 * opens MainScreenActivity without any extra.
	 */
	public void onDefaultStockClicked(View v){
		int _currDefaultStock = AccountManager.sharedManager().getCurrentDefaultStock();
		int _targetDefaultStock = -1;
		
		if(v==hk_stock_checkbox){
			_targetDefaultStock = AccountManager.DEFAULT_STOCK_HK;
		}else if(v==cn_stock_checkbox){
			_targetDefaultStock = AccountManager.DEFAULT_STOCK_CN;
		}else if(v==tw_stock_checkbox){
			_targetDefaultStock = AccountManager.DEFAULT_STOCK_TW;
		}else if(v==us_stock_checkbox){
			_targetDefaultStock = AccountManager.DEFAULT_STOCK_US;
		}
		reloadStockCheckedStatus();
		if(_targetDefaultStock!=-1 && (_currDefaultStock!=_targetDefaultStock)){
			AccountManager.sharedManager().setCurrentDefaultStock(_targetDefaultStock);
			reloadStockCheckedStatus();
			
			Intent intent = new Intent();
			intent.setClass(this, MainScreenActivity.class);
        	
			startActivity(intent);
		}
	}
	
	/**
	 * Clears all four boxes, then ticks the one matching the stored default. A value matching none
	 * of the four constants leaves all four unticked.
	 */
	private void reloadStockCheckedStatus(){
		hk_stock_checkbox.setChecked(false);
        cn_stock_checkbox.setChecked(false);
        tw_stock_checkbox.setChecked(false);
        us_stock_checkbox.setChecked(false);
        
		int _currDefaultStock = AccountManager.sharedManager().getCurrentDefaultStock();
		if(_currDefaultStock == AccountManager.DEFAULT_STOCK_HK){
			hk_stock_checkbox.setChecked(true);
		}else if(_currDefaultStock == AccountManager.DEFAULT_STOCK_CN){
			cn_stock_checkbox.setChecked(true);
		}else if(_currDefaultStock == AccountManager.DEFAULT_STOCK_TW){
			tw_stock_checkbox.setChecked(true);
		}else if(_currDefaultStock == AccountManager.DEFAULT_STOCK_US){
			us_stock_checkbox.setChecked(true);
		}
	}
	
	private void reloadLangCheckedStatus(){
		en_checkbox.setChecked(false);
        tc_checkbox.setChecked(false);
        sc_checkbox.setChecked(false);
        
		int _currAppLang = LanguageManager.sharedManager().getCurrentAppLangauge();
		if(_currAppLang == LanguageManager.LANGUAGE_EN){
			en_checkbox.setChecked(true);
		}else if(_currAppLang == LanguageManager.LANGUAGE_TC){
			tc_checkbox.setChecked(true);
		}else if(_currAppLang == LanguageManager.LANGUAGE_SC){
			sc_checkbox.setChecked(true);
		}
	}
	
	/**
	 * Exactly one of the rise/drop pair ends up ticked: drop when the red/green preference is set,
	 * rise otherwise. It runs before the listeners exist, so none of these setChecked calls saves
	 * anything.
	 */
	private void reloadLangSwitchStatus(){
		logout_appquit.setChecked(false);
		save_username.setChecked(false);
		r_checkbox.setChecked(false);
		d_checkbox.setChecked(false);
        
		if(UserPerferenceManager.sharedManager().shouldLogoutOnAppQuit()){
            logout_appquit.setChecked(true);
		}
		if(UserPerferenceManager.sharedManager().shouldSaveUsername()){
			save_username.setChecked(true);
		}
		if(UserPerferenceManager.sharedManager().shouldSaveredgreen()){
			d_checkbox.setChecked(true);
		}else{
			r_checkbox.setChecked(true);
		}
	}
	
	/**
	 * Calls footer(this, 8) first and then marks the settings tab image as selected.
	 */
	private void footer(){
		footer(this,8);
		
		ImageView tabsettings = (ImageView) findViewById(R.id.tabbtnsettings);
		tabsettings.setImageResource(R.drawable.tabbtnsettingsselected);
	 }
	

	/**
	 * Only the GCM language update with caller tag 1, the tag onLangClicked sends, leads anywhere:
	 * it opens MainScreenActivity with the languageChange extra. Other services and tags are
	 * ignored.
	 */
	@Override
	public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
    	// 7003: update GCM device language
    	if(_tag_service == WebserviceConstant.TAG_WS_GCM_LANGUAGE_UPDATE){
    		if(_caller_tag == 1){
				Intent intent = new Intent();
				intent.setClass(this, MainScreenActivity.class);
				intent.putExtra(SettingActivity.languageChange, true);
				
				startActivity(intent);
    		}
		}
	}

	/**
	 * The new language was already saved locally before the request. So on failure, an alert is
	 * shown and MainScreenActivity still opens with the languageChange extra once OK is tapped.
	 */
	@Override
	public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {
    	// 7003: update GCM device language
    	if(_tag_service == WebserviceConstant.TAG_WS_GCM_LANGUAGE_UPDATE){
    		if(_caller_tag == 1){
    			new AlertDialog.Builder(this)
			    .setMessage(R.string.gcm_error_fail_to_update_gcm_language)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
	    				Intent intent = new Intent();
	    				intent.setClass(SettingActivity.this, MainScreenActivity.class);
	    				intent.putExtra(SettingActivity.languageChange, true);
	    				
	    				startActivity(intent);
			        }
			    })
			    .create().show();
    		}
		}
	}

	@Override
	public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {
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
	/**
	 * Sets the row to GONE, so it takes no space and cannot be tapped.
	 */
	public void disableLayout(LinearLayout l){
		l.setVisibility(View.GONE);
	}
}
