/*
 * Starts the launcher activity under Robolectric and checks that the username field, the password
 * field and the version label are shown. It then submits the form through the password field's
 * Done action twice, first with both fields blank and then with only a username. Each time it
 * expects that no login is started and that an alert shows the blank username or password text.
 */
package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import hk.com.dalnenor.imobility.manager.WebserviceManager;

/** The launcher screen: its login form, and the blank-fields check before any login is sent. */
@RunWith(RobolectricTestRunner.class)
public class MainLoginActivityTest {

    @Test
    public void showsLoginFormAndRefusesBlankFields() {
        MainLoginActivity activity = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        EditText username = activity.findViewById(R.id.username);
        EditText password = activity.findViewById(R.id.password);
        assertTrue(username.isShown());
        assertTrue(password.isShown());
        assertTrue(((TextView) activity.findViewById(R.id.version)).getText().toString()
                .startsWith("v1.4.19-release.2"));

        // Both blank, then a username without a password.
        for (String name : new String[]{"", "demo"}) {
            username.setText(name);
            // The reset makes getLatestAlertDialog return only an alert raised in this pass, so
            // the second pass cannot pass on the first pass's dialog.
            ShadowAlertDialog.reset();
            // Sending Done from the password field is the submit path here; no button is pressed.
            password.onEditorAction(EditorInfo.IME_ACTION_DONE);
            // Runs whatever the editor action queued on the main looper, so the check and any
            // alert happen before the asserts.
            ShadowLooper.idleMainLooper();

            // The name is the failure message, so a failure tells which of the two passes let a
            // login start.
            assertFalse(name, WebserviceManager.sharedManager().isLoginning());
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(alert);
            TextView message = alert.findViewById(android.R.id.message);
            assertEquals(activity.getString(R.string.blank_username_password), message.getText().toString());
        }
    }
}
