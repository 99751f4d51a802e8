/*
 * Shows the application label and the installed version name, entering with a push transition; the
 * done button only finishes the activity, and the options menu is suppressed.
 */
package hk.com.dalnenor.imobility;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the app name and its version name. Opened from the login
 * screen's about button.
 */
public class AboutActivity extends ExtendedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called straight after super.onCreate so that this activity's entrance uses the push
		// animations rather than the default transition.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		setContentView(R.layout.ui_activity_about);
		Button done_button = (Button) findViewById(R.id.button_done2);
		done_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title)).setText(getApplicationInfo().loadLabel(getPackageManager()));
		try {
			// If the package lookup fails, the version view keeps whatever text the layout gave it
			// and only a stack trace is printed.
			String ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.version)).setText(getString(R.string.about_version, ver));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// No options menu before login.
		return false;
	}
}
