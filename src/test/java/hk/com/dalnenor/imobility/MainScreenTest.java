/*
 * Logs in against the stub server and drives the main screen through session expiry, logout, the
 * HSI snapshot, the promotion link and the disclaimer popup. Most tests use loginToMainScreen. The
 * two HSI tests stop at the disclaimer with submitLogin, so they can first wait for the user
 * principal to settle. Expected values come from the server's own state where they can: the index
 * figures are formatted from State.Index fields, and the absence of an index request is read from
 * the recorded calls.
 */
package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import hk.com.dalnenor.imobility.manager.WebserviceManager;
import stub.server.State;

/** The main screen: session expiry, logout, the HSI snapshot, the promotion website and the disclaimer popup. */
public class MainScreenTest extends AppTestCase {

    @Test
    public void expiredSessionLogsOutOnTheNextResume() {
        MainScreenActivity main = loginToMainScreen("demo", "demo123");
        // Ends the session on the server side only. The manual pause and resume then make the
        // app's resume-time requests meet a session it still believes is live.
        server.state().expireSessions("demo");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AlertDialog dialog = shownDialog();
        // The resume's index request and session check both meet the ended session: either may
        // report first, so the message is the time-out or the expired-session one.
        String message = alertMessage();
        assertTrue(message, message.equals(string(R.string.ws_error_time_out))
                || message.equals(string(R.string.ws_error_session_expired)));
        // Only the alert's positive button is pressed, and it is expected to lead back to the
        // login activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aUserWithQuoteRightsButNoTradingRightsOpensTheStockQuote() {
        // The quote-only account must still reach the stock quote screen from the first
        // stock-quote menu entry. Its quote button showing the HK stock label shows that the
        // screen opened on its HK view.
        loginToMainScreen("quoteonly", "quote123").findViewById(R.id.mm_stockquote1).performClick();
        assertEquals(string(R.string.hk_stock), text(follow(StockQuoteActivityV7.class), R.id.quote_button));
    }

    @Test
    public void logoutButtonReturnsToLogin() {
        MainScreenActivity main = loginToMainScreen("demo", "demo123");
        // Clears earlier dialogs, so the latest alert is the logout confirmation opened by the
        // next click.
        ShadowAlertDialog.reset();
        main.findViewById(R.id.button_logout).performClick();
        // The confirmation's negative button, not its positive one, is the choice the test expects
        // to start the login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent intent = nextStarted();
        assertEquals(MainLoginActivity.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes Android clear the existing task, so Back cannot return to
        // the logged-in main screen.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void showsTheHsiSnapshotFromTheServer() {
        submitLogin("demo", "demo123");
        // Accept is clicked only after subscribe_hsi is true, so the main screen starts knowing
        // the user may receive the index.
        DisclaimerActivity disclaimer = follow(DisclaimerActivity.class);
        // The user principal (subscribe_hsi) arrives after the login reply, while the disclaimer is read.
        waitUntil(() -> WebserviceManager.sharedManager().subscribe_hsi());
        disclaimer.findViewById(R.id.button_accept).performClick();
        MainScreenActivity main = follow(MainScreenActivity.class);
        // The expected HSI comes from the stub server's index list. If no HSI entry exists, get()
        // throws and the test fails there.
        State.Index hsi = server.state().indices.stream().filter(i -> i.symbol.equals("HSI")).findFirst().get();
        // Waits past both the empty text and the "--" placeholder (the value shown to a user
        // without the index), so the asserts read the server's figures.
        waitUntil(() -> !text(main, R.id.hsivalue).isEmpty() && !text(main, R.id.hsivalue).equals("--"));
        // Locale.ROOT keeps '.' as the decimal mark whatever the default locale is. For example, a
        // value of 16920.35 with prevClose 16800.50 must read "16920.35" here and "+119.85" as the
        // change. A turnover of 52,340,000,000 becomes 52.34 after the division and shows as
        // "52.3".
        assertEquals(String.format(Locale.ROOT, "%.2f", hsi.value), text(main, R.id.hsivalue));
        assertEquals(String.format(Locale.ROOT, "%+.2f", hsi.value - hsi.prevClose), text(main, R.id.change));
        assertEquals(String.format(Locale.ROOT, "%.1f", hsi.turnover / 1e9), text(main, R.id.turnover));
    }

    @Test
    public void userWithoutTheHsiSubscriptionIsNotSentTheIndex() {
        submitLogin("hkonly", "hkonly123");
        DisclaimerActivity disclaimer = follow(DisclaimerActivity.class);
        // Before accepting, the principal request must have reached the server and the app's own
        // threads must be idle, so the screen starts already knowing that hkonly lacks the
        // subscription.
        lastCall("quote.getUserPrincipal");
        waitForAppThreads();
        disclaimer.findViewById(R.id.button_accept).performClick();
        MainScreenActivity main = follow(MainScreenActivity.class);
        // Once the ticket request has reached the server and the threads are idle, any index
        // request the main screen would send has already been recorded.
        lastCall("grantServiceTicket");
        waitForAppThreads();
        // The state object is locked while its call list is streamed, so the read does not run
        // while the server is recording a request.
        synchronized (server.state()) {
            assertTrue(server.state().calls.stream().noneMatch(c -> c.path.contains("financial.getIndices")));
        }
        assertEquals("--", text(main, R.id.hsivalue));
    }

    @Test
    public void promotionOpensTheWebsiteInABrowser() {
        MainScreenActivity main = loginToMainScreen("demo", "demo123");
        main.findViewById(R.id.mm_promotion).performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(string(R.string.comp_website)), intent.getData());
    }

    @Test
    public void disclaimerMenuShowsTheDisclaimerPopup() {
        MainScreenActivity main = loginToMainScreen("demo", "demo123");
        // Drives the options menu item directly through the activity's shadow. No menu is opened
        // on screen.
        shadowOf(main).clickMenuItem(R.id.disclaimer);
        // The popup is not held by the activity, so it is fetched as the application's most recent
        // PopupWindow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WebView web = popup.getContentView().findViewById(R.id.popup_webView);
        // The WebView shadow records the HTML passed to loadDataWithBaseURL, so the disclaimer
        // title and details can be checked as text.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(string(R.string.title_disclaimer)));
        assertTrue(html.contains(string(R.string.data_source_disclaimer_details)));
    }
}
