package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J1: password login against the stand-in server. */
public class LoginTest extends AppTestCase {

    @Test
    public void goodCredentialsReachTheDisclaimer() {
        submitLogin("demo", "demo123");
        follow(DisclaimerActivity.class);
    }

    @Test
    public void wrongPasswordShowsTheLoginFailedMessage() {
        submitLogin("demo", "wrong1");
        assertEquals(string(R.string.error_extra_login_failed_msg), alertMessage());
    }

    @Test
    public void lockedUserShowsTheLockedMessage() {
        submitLogin("locked", "locked123");
        assertEquals(string(R.string.ws_error_account_locked), alertMessage());
    }
}
