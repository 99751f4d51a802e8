/*
 * Checks two settings flows against the server: choosing the trading account and changing the
 * password. The account choice is proven by the account_ids the next portfolio request sends. A
 * password change is proven by the password the server stores, by a fresh login and by a later
 * order. submit fills the three password fields and sends them with the keyboard's done action.
 * Refusals made on the device come in a dialog that wraps the screen's own TextView (read by
 * dialogText), while the server's replies come through alertMessage.
 */
package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.QuoteService;

/** Selecting the trading account and changing the password, from the settings screen. */
public class SettingAccountPasswordTest extends AppTestCase {

    /**
     * Logs in through mainScreen and opens the settings from the gear icon on the main screen.
     */
    private SettingActivity settings() {
        mainScreen("demo", "demo123").findViewById(R.id.setting_icon).performClick();
        return follow(SettingActivity.class);
    }

    @Test
    public void chosenAccountIsTheOneTheNextAccountRequestSends() {
        settings().findViewById(R.id.select_account_layout).performClick();
        SettingChangeAccountActivity accounts = follow(SettingChangeAccountActivity.class);
        ViewGroup rows = accounts.findViewById(R.id.mainlayout);
        // The last row is the second account, after the one the login starts with.
        ViewGroup second = (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("M001002", ((TextView) second.getChildAt(0)).getText().toString());
        RadioButton radio = (RadioButton) second.getChildAt(1);
        radio.performClick();
        assertTrue(radio.isChecked());
        // Checking one radio clears the other row's, so only one account is chosen at a time.
        assertFalse(((RadioButton) ((ViewGroup) rows.getChildAt(rows.getChildCount() - 2)).getChildAt(1)).isChecked());

        accounts.findViewById(R.id.layout_tabbtnporfolio).performClick();
        follow(ClientPortfolioActivity.class);
        // lastCall reads the request the server recorded, so this checks what was actually sent.
        assertEquals("M001002", lastCall("trade.getAccountPortfolio").param("account_ids"));
    }

    private SettingChangePasswordActivity submit(String old, String password, String again) {
        // Clears the record of earlier dialogs so that dialogText and alertMessage see only the
        // one this submission raises.
        ShadowAlertDialog.reset();
        settings().findViewById(R.id.change_password_layout).performClick();
        SettingChangePasswordActivity screen = follow(SettingChangePasswordActivity.class);
        ((EditText) screen.findViewById(R.id.password)).setText(old);
        ((EditText) screen.findViewById(R.id.newpassword)).setText(password);
        EditText renew = screen.findViewById(R.id.renew);
        renew.setText(again);
        // The done action on the re-entry field submits the form; no button is pressed.
        renew.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return screen;
    }

    /** The text of the dialog the screen builds around its own message view. */
    private static String dialogText() {
        // The dialog may be shown only after the app has done some work, so the wait comes first.
        // Its view is the TextView the screen set on it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView())
                .getText().toString().trim();
    }

    @Test
    public void changedPasswordIsTheOneTheNextLoginTakes() {
        submit("demo123", "newpass9", "newpass9");
        assertEquals(string(R.string.notification_password_change), alertMessage());
        // The server's stored password is the new one.
        assertEquals("newpass9", server.state().user("demo").password);
        // Logging in with the new password reaches the disclaimer screen, so the server accepts
        // it.
        submitLogin("demo", "newpass9");
        follow(DisclaimerActivity.class);
    }

    @Test
    public void newPasswordHoldingAnAmpersandReachesTheServerWhole() {
        // In a form or query string an ampersand separates parameters, so the server storing all
        // of "new&pass9" shows it was sent as one value.
        submit("demo123", "new&pass9", "new&pass9");
        assertEquals(string(R.string.notification_password_change), alertMessage());
        assertEquals("new&pass9", server.state().user("demo").password);
    }

    @Test
    public void theNextOrderAfterAChangeIsPlacedWithTheNewPassword() {
        // the trading server prices from the quote feed, at its pinned clock
        QuoteService.book(server.state()).at = StockQuoteTest.AT;
        SettingChangePasswordActivity screen = submit("demo123", "newpass9", "newpass9");
        assertEquals(string(R.string.notification_password_change), alertMessage());
        screen.findViewById(R.id.layout_tabbtnorderentry).performClick();
        OrderEntryTest.lookUp(follow(OrderEntryActivity.class), "5").findViewById(R.id.buy_button).performClick();
        OrderConfirmationActivity confirm = follow(OrderConfirmationActivity.class);
        // The order count before accepting, so the wait below can tell when a new order arrives.
        int before = OrderEntryTest.orders(this).size();
        confirm.findViewById(R.id.button_accept).performClick();
        // Stops at whichever comes first: a new order, or an alert that the order failed.
        waitUntil(() -> OrderEntryTest.orders(this).size() > before || ShadowAlertDialog.getLatestAlertDialog() != null);
        // Passes when no alert appeared; otherwise the failure reports the alert's message.
        assertNull(ShadowAlertDialog.getLatestAlertDialog() == null ? null : alertMessage());
    }

    @Test
    public void differingReEntryIsRefusedOnTheDevice() {
        submit("demo123", "newpass9", "newpass8");
        // The mismatch is caught before any request, so the server's password is still the old
        // one.
        assertEquals(string(R.string.settings_alert_settings_change_password_alert_box_password_not_matched), dialogText());
        assertEquals("demo123", server.state().user("demo").password);
    }

    @Test
    public void passwordWithoutADigitIsRefusedOnTheDevice() {
        // "newpass" has no digit and breaks the password policy.
        submit("demo123", "newpass", "newpass");
        assertEquals(string(R.string.password_policy_not_matched), dialogText());
        assertEquals("demo123", server.state().user("demo").password);
    }

    @Test
    public void wrongOldPasswordShowsTheServersRefusal() {
        submit("demo124", "newpass9", "newpass9");
        // The server's error for a wrong old password is shown through its matching string.
        assertEquals(string(R.string.ws_error_OLD_PASSWORD_NOT_MATCH), alertMessage());
        assertEquals("demo123", server.state().user("demo").password);
    }
}
