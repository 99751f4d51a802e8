package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.server.Call;
import stub.server.StandInServer;

/**
 * Base of the tests that drive the app against the stand-in server, started once in this JVM. All
 * tests share one Robolectric configuration, so one sandbox and one server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.startOnce();
        server.reset();
    }

    /** Lets the app's worker threads of this test finish, so that none answers into the next test. */
    @After
    public void finishAppThreads() {
        waitForAppThreads();
    }

    /** Until no app thread runs and every reply has been handled on the main thread. */
    protected static void waitForAppThreads() {
        Thread test = Thread.currentThread();
        waitUntil(() -> shadowOf(Looper.getMainLooper()).isIdle() && Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != test
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("hk.com.dalnenor.imobility."))));
    }

    /** Runs the main looper, with the app's worker threads, until the condition holds (10 s at most). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Intent started;

    /** Waits for the next activity that the app starts and returns its intent. */
    protected static Intent nextStarted() {
        started = null;
        waitUntil(() -> (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started;
    }

    /** Waits for the next started activity, checks its class, and creates it as Android would. */
    protected static <T extends Activity> T follow(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for an alert dialog that the app shows and returns it. */
    protected static AlertDialog shownDialog() {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for an alert dialog that the app shows and returns its message. */
    protected static String alertMessage() {
        AlertDialog dialog = shownDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertNotNull(message);
        ShadowAlertDialog.reset();
        return message.getText().toString();
    }

    /** Waits until the server has received a request for the method (a path segment) and returns the last one. */
    protected Call lastCall(String method) {
        Call[] found = new Call[1];
        waitUntil(() -> {
            synchronized (server.state()) {
                for (Call c : server.state().calls) {
                    if ((c.path + "/").contains("/" + method + "/")) {
                        found[0] = c;
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * loginToMainScreen, then waits until the main screen's session check has reached the server, so
     * that the test's next requests come after it.
     */
    protected MainScreenActivity mainScreen(String username, String password) {
        MainScreenActivity main = loginToMainScreen(username, password);
        lastCall("grantServiceTicket");
        return main;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Types the credentials into the login screen and submits them with the IME's Done action. */
    protected static MainLoginActivity submitLogin(String username, String password) {
        ShadowAlertDialog.reset();
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        EditText passwordField = login.findViewById(R.id.password);
        passwordField.setText(password);
        passwordField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return login;
    }

    /** Logs in through the login screen and accepts the disclaimer: the screen that follows. */
    protected static MainScreenActivity loginToMainScreen(String username, String password) {
        submitLogin(username, password);
        DisclaimerActivity disclaimer = follow(DisclaimerActivity.class);
        disclaimer.findViewById(R.id.button_accept).performClick();
        return follow(MainScreenActivity.class);
    }

    /** The activity a tab activity (or activity group) shows now. */
    @SuppressWarnings("deprecation")
    protected static Activity current(ActivityGroup host) {
        return host.getLocalActivityManager().getCurrentActivity();
    }

    /** Taps the tab's indicator as a user would and returns the tab's activity. */
    @SuppressWarnings("deprecation")
    protected static Activity selectTab(TabActivity host, int index) {
        // As a user who waits for the open tab to load: its replies reach it before the switch
        // (the app hands every reply to the screen in front).
        waitForAppThreads();
        host.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
        return current(host);
    }

    /** The text of a view in the list's row, as the adapter shows it. */
    protected static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Taps the list's row. */
    protected static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Logs in as demo and opens the market information screen from the main screen's button. */
    protected static MarketInfoActivity openMarketInfo() {
        loginToMainScreen("demo", "demo123").findViewById(R.id.mm_marketinfo1).performClick();
        return follow(MarketInfoActivity.class);
    }
}
