/*
 * Shows a disclaimer screen with accept and decline buttons. Declining logs out; accepting routes
 * to the password-expiry, order status, watch list or main screen and closes this screen. The
 * options menu is suppressed.
 */
package hk.com.dalnenor.imobility;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import hk.com.dalnenor.imobility.manager.WebserviceManager;

public class DisclaimerActivity extends ExtendedActivity {
	private int fromGCM = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out );
	    
	    setContentView(R.layout.ui_activity_disclaimer); 
	    
	    // fromGCM stays 0 when no extras are passed, which leads to the main screen on accept.
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	fromGCM = extras.getInt("fromGCM");
	    }
	    
	    Button decline_button = (Button)findViewById(R.id.button_decline);
	    decline_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes null to logout; the screen does not finish itself here.
				WebserviceManager.sharedManager().logout(null);
				
			}
		});
	    
	    Button accept_button = (Button)findViewById(R.id.button_accept);
	    accept_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				
				// A password expiring within 10 days takes priority over the notification source.
				if (WebserviceManager.sharedManager().getExpire_day() <= 10) {
					intent.setClass(DisclaimerActivity.this, ExpirePasswordActivity.class);
				} else if (fromGCM == R.integer.fromOrderStatus) {
					intent.putExtra("fromGCM", fromGCM);					
					intent.setClass(DisclaimerActivity.this, OrderStatusActivity.class);
				} else if (fromGCM == R.integer.fromWatchList) {
					intent.setClass(DisclaimerActivity.this, WatchListActivity.class);					
				} else {
					intent.setClass(DisclaimerActivity.this, MainScreenActivity.class);
				}
				startActivity(intent);
				// Finishing removes the disclaimer from the back stack, so Back does not return to
				// it.
				finish();
			}
		});	    
	}
	
	/**
	 * Returning false keeps the options menu from being shown on this screen.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return false;
	}

}
