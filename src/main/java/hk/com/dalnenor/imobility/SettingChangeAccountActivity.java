/*
 * Shows one row per available account, each with a label and a radio button, and switches the
 * current account when a button is tapped. onCreate reads all account IDs from AccountManager,
 * builds each row with its own background by position, and checks the row whose ID equals the
 * current account. Every row's button is stored in cb, which the click listeners share so that a
 * tap can clear all buttons and re-check only the tapped one. The back button finishes the
 * activity, and footer marks the settings tab as selected.
 */
package hk.com.dalnenor.imobility;

import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.AccountManager;

public class SettingChangeAccountActivity extends ExtendedActivity {
	
	private LinearLayout mainlayout ;
	/**
	 * One button per account, at the same index as in account_all. The buttons are not in a
	 * RadioGroup, so Android does not make them exclusive, and the click listener does that by
	 * hand through this array.
	 */
	private RadioButton[] cb ;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out); 
        setContentView(R.layout.ui_setting_change_account);
        mainlayout  = (LinearLayout) findViewById(R.id.mainlayout);
        String[] account_all = AccountManager.sharedManager().getAllAvailableAccountIDs();
        cb = new RadioButton[account_all.length];
        for (int i = 0 ; i < account_all.length ; i++)
        {
        	Log.v("acc ids", account_all[i]);
        	// A final copy of the loop index, so the anonymous listener can capture which account
        	// its row belongs to.
        	final int j = i;
	        LinearLayout line = new LinearLayout(this);
	        Display display = getWindowManager().getDefaultDisplay();
	        Point size = new Point();
	        display.getSize(size);
	        Log.i("height = ", String.valueOf(size.y));
	        int height = size.y;
	        // Each row is screen height / 9.6 tall, truncated to int; for example, 1920 px gives
	        // 200 px.
	        ViewGroup.LayoutParams childParam = new ViewGroup.LayoutParams(
	                ViewGroup.LayoutParams.MATCH_PARENT,
	                (int) (height/9.6)                  // height
	        );

	        line.setLayoutParams(childParam);
	        line.setOrientation(LinearLayout.HORIZONTAL);
	        
	        TextView tv = new TextView(this);
	        tv.setText(account_all[i]);
	        tv.setTextSize(18);
	        tv.setTypeface(null, Typeface.BOLD);
	        tv.setGravity(Gravity.CENTER_VERTICAL);
	        tv.setPadding(40, 0, 0, 0);
	        tv.setTextColor(getResources().getColor(R.color.black));
	        // Weight 1 lets the label take all the width the radio button leaves, which keeps the
	        // button at the right end of the row.
	        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
  
	        cb[i] = new RadioButton(this); 
	        cb[i].setGravity(Gravity.CENTER_VERTICAL);
	        cb[i].setPadding(0, 0, 20, 0);
	        cb[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        if (AccountManager.sharedManager().getAccountID().equals(account_all[i]))
	        {
	        	cb[i].setChecked(true);
	        }
			else
			{
				cb[i].setChecked(false);
			}
	        // A single row gets the bordered background. Otherwise the first row gets the top
	        // style, the last gets the bottom style and any others get the middle style; for
	        // example, 3 accounts give top, middle, bottom.
	        if (account_all.length == 1)
	        {
	        	line.setBackgroundResource(R.drawable.dalnenor_white_border);
	        }
	        else
	        {
		        if (i == 0 && account_all.length>1)
		        {
			       	line.setBackgroundResource(R.drawable.dalnenor_setting_button_top);
		        }
		        else
		        {
		       	  if (i == (account_all.length-1))
		          {
		            	line.setBackgroundResource(R.drawable.dalnenor_setting_button_bottom);
		          }
		        	else
		        	{
		        		line.setBackgroundResource(R.drawable.dalnenor_setting_button_middle);
		        	}
		        }
	        }  
			cb[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap on a RadioButton can only check it, never uncheck it, so this branch
					// runs on each tap.
					if (((RadioButton)v).isChecked())
					{
						// The new account is saved before the buttons are redrawn, using j to pick
						// this row's ID.
						AccountManager.sharedManager().setAccountID(account_all[j]);
						Log.v("onchecked", "checked");
						// only the selected account stays checked
						for(int i = 0 ; i < cb.length ; i++)
						{
							cb[i].setChecked(false);
						}
						((RadioButton)v).setChecked(true);
					}
				}
			});
	        line.addView(tv);
	        line.addView(cb[i]);
	        mainlayout.addView(line);
        }
        
        Button back_button = (Button) findViewById(R.id.back_button);
        back_button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
		        finish();
			}
		});
        
        footer();
    }
	
	 /**
	  * Draws the shared footer through the base class, then swaps the settings tab icon to its
	  * selected image.
	  */
	 private void footer() {
	    	footer(this, 8);
	    	((ImageView) findViewById(R.id.tabbtnsettings)).setImageResource(R.drawable.tabbtnsettingsselected);
	 }
}
