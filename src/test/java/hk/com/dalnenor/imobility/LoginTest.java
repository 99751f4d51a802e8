/*
 * Runs the login screen and the screens after it against the test server, whose accounts demo,
 * locked, otpuser and expiring each lead down a different path. Each test builds a fresh login
 * screen, submits or clicks as a user would, then follows the activity that starts next or reads
 * the alert that appears. Outcomes are checked both on screen and in the server state: the issued
 * OTP, the stored password, the locale received. The private helpers group repeated steps (OTP by
 * SMS, forgotten password, expiry form) so that each test states only its inputs and expectation.
 */
package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import hk.com.dalnenor.imobility.manager.WebserviceManager;
import stub.server.LoginService;
import stub.server.State;

/**
 * The login screen and what follows it up to the main screen: password and one-time password,
 * forgotten password, about, language, remembered username, login notices, the disclaimer and the
 * expiring-password change.
 */
public class LoginTest extends AppTestCase {

    @Test
    public void goodCredentialsReachTheDisclaimer() {
        // Success shows only as the disclaimer starting; follow fails if another activity starts
        // or none does in time.
        submitLogin("demo", "demo123");
        follow(DisclaimerActivity.class);
    }

    @Test
    public void wrongPasswordShowsTheLoginFailedMessage() {
        submitLogin("demo", "wrong1");
        // alertMessage waits for the dialog and then resets ShadowAlertDialog, so a later dialog
        // check in the same test cannot see this one.
        assertEquals(string(R.string.error_extra_login_failed_msg), alertMessage());
    }

    @Test
    public void lockedUserShowsTheLockedMessage() {
        // The locked account has a valid password, so the message comes from the lock and not from
        // a password mismatch.
        submitLogin("locked", "locked123");
        assertEquals(string(R.string.ws_error_account_locked), alertMessage());
    }

    /** Requests the code by SMS on the token screen and waits until the server has sent it. */
    private InfoTokenActivity requestOtpBySms() {
        submitLogin("otpuser", "otp123");
        InfoTokenActivity token = follow(InfoTokenActivity.class);
        // Reset so that the dialog read below is the chooser opened by the option button, not one
        // shown earlier.
        ShadowAlertDialog.reset();
        token.findViewById(R.id.option_btn).performClick();
        // Item 0 is the SMS choice, as the chosen text checked in the SMS test confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Waits both for the server to hold an OTP and for the manager to leave its logging-in
        // state, so the code is entered only after the request has finished.
        waitUntil(() -> server.state().otp("otpuser") != null && !WebserviceManager.sharedManager().isLoginning());
        return token;
    }

    private static void enterOtp(InfoTokenActivity token, String otp) {
        EditText field = token.findViewById(R.id.infoToken);
        field.setText(otp);
        // The IME Done action submits the code, as on the login screen.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void oneTimePasswordBySmsReachesTheDisclaimer() {
        InfoTokenActivity token = requestOtpBySms();
        assertEquals(string(R.string.sms), text(token, R.id.choice));
        // Uses the code the server issued, so the test needs no fixed OTP.
        enterOtp(token, server.state().otp("otpuser"));
        follow(DisclaimerActivity.class);
    }

    @Test
    public void wrongOneTimePasswordShowsTheIncorrectOtpMessage() {
        InfoTokenActivity token = requestOtpBySms();
        // Appending a digit makes the code differ from the issued one, whatever its value.
        enterOtp(token, server.state().otp("otpuser") + "9");
        assertEquals(string(R.string.incorrect_otp), alertMessage());
    }

    private static String forgotPassword(String account, String email) {
        // A fresh login screen that submits nothing; only the forgot link is used.
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        login.findViewById(R.id.button_forget).performClick();
        ForgotPasswordActivityV2 forgot = follow(ForgotPasswordActivityV2.class);
        ((EditText) forgot.findViewById(R.id.register_account_text)).setText(account);
        ((EditText) forgot.findViewById(R.id.register_email_text)).setText(email);
        forgot.findViewById(R.id.submit).performClick();
        // The result is the message of the dialog that appears after submit.
        return alertMessage();
    }

    @Test
    public void forgotPasswordSendsTheResetMail() {
        // The email is taken from the server's record for demo, so the account and email match.
        assertEquals(string(R.string.password_forget_email_sent), forgotPassword("demo", server.state().user("demo").email));
    }

    @Test
    public void forgotPasswordWithAnUnknownPairFails() {
        // A known account with an email that does not match it.
        assertEquals(string(R.string.password_forget_email_fail), forgotPassword("demo", "other@mail.example"));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        login.findViewById(R.id.about).performClick();
        AboutActivity about = follow(AboutActivity.class);
        // The expected version is read from the same package manager the activity uses, so no
        // version is written into the test.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals(about.getString(R.string.about_version, version), text(about, R.id.version));
    }

    private static String localized(Locale locale, int id) {
        // Copies the app's configuration and changes only the locale; the derived context gives
        // strings in that locale without changing the app's own.
        Configuration config = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        config.setLocale(locale);
        Context context = RuntimeEnvironment.getApplication().createConfigurationContext(config);
        return context.getString(id);
    }

    @Test
    public void languageLinksSwitchTheTextsAndTheLocaleSentToTheServer() {
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        login.findViewById(R.id.lanaguageTW).performClick();
        String tw = localized(Locale.TRADITIONAL_CHINESE, R.string.forget_password);
        // Guards against the Traditional Chinese text equalling the English one, which would let
        // the next check pass without any switch.
        assertNotEquals(localized(Locale.ENGLISH, R.string.forget_password), tw);
        assertEquals(tw, text(login, R.id.button_forget));

        login.findViewById(R.id.lanaguageCN).performClick();
        assertEquals(localized(Locale.SIMPLIFIED_CHINESE, R.string.save_username), text(login, R.id.save_username));
        submitLogin("demo", "demo123");
        follow(DisclaimerActivity.class);
        // Waits because the login request is asynchronous; after the simplified Chinese link the
        // server should record zh_CN for demo.
        waitUntil(() -> "zh_CN".equals(LoginService.lastLocale(server.state(), "demo")));
    }

    @Test
    public void savedUsernameIsRefilledOnTheNextStart() {
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.save_name)).setChecked(true);
        ((EditText) login.findViewById(R.id.username)).setText("demo");
        EditText password = login.findViewById(R.id.password);
        password.setText("demo123");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        follow(DisclaimerActivity.class);

        // A second login activity in the same app stands for the next start; the username must
        // come back from what was saved.
        MainLoginActivity again = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        assertEquals("demo", text(again, R.id.username));
    }

    @Test
    public void unsupportedVersionForcesTheUpgradeDialog() {
        // With both the minimum and the latest version set to 9.0.0, the test expects login to end
        // in the force-upgrade message.
        server.state().supportedVersion = "9.0.0";
        server.state().mostUpdatedVersion = "9.0.0";
        submitLogin("demo", "demo123");
        assertEquals(string(R.string.notification_force_upgrade), alertMessage());
    }

    private static AlertDialog upgradeOffer() {
        AlertDialog offer = shownDialog();
        assertEquals(string(R.string.notification_recommand_upgrade), shadowOf(offer).getMessage().toString());
        return offer;
    }

    @Test
    public void newerVersionIsOfferedAgainAfterBackAndNotNowLogsInWithTheQuoteRights() {
        // A low minimum and a high latest version let login go on, but with an upgrade offered.
        server.state().supportedVersion = "1.0.0";
        server.state().mostUpdatedVersion = "9.0.0";
        submitLogin("demo", "demo123");
        // Back dismisses the offer without logging in; the second submit must show it again.
        upgradeOffer().onBackPressed();
        submitLogin("demo", "demo123");
        // The negative button declines the upgrade, and login goes on to the disclaimer.
        upgradeOffer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        DisclaimerActivity disclaimer = follow(DisclaimerActivity.class);
        // Lets the login's pending replies reach the disclaimer while it is in front, before it is
        // accepted.
        waitForAppThreads();
        disclaimer.findViewById(R.id.button_accept).performClick();
        MainScreenActivity main = follow(MainScreenActivity.class);
        waitForAppThreads();
        // The main screen's HSI value must match the server's, formatted to two decimals in
        // Locale.ROOT, e.g. 23456.7 gives 23456.70; a shown value confirms that login after
        // declining still got quote data.
        State.Index hsi = server.state().indices.stream().filter(i -> i.symbol.equals("HSI")).findFirst().get();
        assertEquals(String.format(Locale.ROOT, "%.2f", hsi.value), text(main, R.id.hsivalue));
    }

    @Test
    public void decliningTheDisclaimerReturnsToLogin() {
        submitLogin("demo", "demo123");
        follow(DisclaimerActivity.class).findViewById(R.id.button_decline).performClick();
        // Declining starts the login screen again; nextStarted returns that intent without
        // creating the activity.
        assertEquals(MainLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Logs in as the expiring user and accepts the disclaimer: the expiry screen. */
    private static ExpirePasswordActivity expiringLogin() {
        submitLogin("expiring", "expire123");
        // For this user, accepting the disclaimer leads to the expiry screen instead of the main
        // screen.
        follow(DisclaimerActivity.class).findViewById(R.id.button_accept).performClick();
        return follow(ExpirePasswordActivity.class);
    }

    /** Types the old, new and re-entered passwords and presses Modify. */
    private static void changePassword(ExpirePasswordActivity expire, String old, String next, String again) {
        // Reset so that dialogViewText reads the dialog this change produces.
        ShadowAlertDialog.reset();
        ((EditText) expire.findViewById(R.id.password)).setText(old);
        ((EditText) expire.findViewById(R.id.newpassword)).setText(next);
        ((EditText) expire.findViewById(R.id.renew)).setText(again);
        expire.findViewById(R.id.button_modify).performClick();
    }

    private static String dialogViewText() {
        // The message is read from the dialog's custom TextView, trimmed of surrounding
        // whitespace.
        return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString().trim();
    }

    @Test
    public void expiringPasswordIsChangedAndTheNewOneLogsIn() {
        ExpirePasswordActivity expire = expiringLogin();
        // The server gives the expiring user 5 days, filled into the expire_days format string.
        assertEquals(String.format(string(R.string.expire_days), 5), text(expire, R.id.expire_days));
        changePassword(expire, "expire123", "fresh2024", "fresh2024");
        follow(MainScreenActivity.class);
        // The server has stored the new password.
        assertEquals("fresh2024", server.state().user("expiring").password);

        // A full second login with the new password proves that it now works.
        submitLogin("expiring", "fresh2024");
        follow(DisclaimerActivity.class).findViewById(R.id.button_accept).performClick();
        follow(MainScreenActivity.class);
    }

    @Test
    public void newPasswordBreakingThePolicyIsRefused() {
        ExpirePasswordActivity expire = expiringLogin();
        changePassword(expire, "expire123", "abcdef", "abcdef");
        assertEquals(string(R.string.password_policy_not_matched), dialogViewText());
        // The refused change leaves the server's password as it was.
        assertEquals("expire123", server.state().user("expiring").password);
    }

    @Test
    public void mismatchedNewPasswordsAreRefused() {
        ExpirePasswordActivity expire = expiringLogin();
        // The two new entries differ by one character, which is enough to be refused.
        changePassword(expire, "expire123", "fresh2024", "fresh2025");
        assertEquals(string(R.string.settings_alert_settings_change_password_alert_box_password_not_matched), dialogViewText());
    }
}
