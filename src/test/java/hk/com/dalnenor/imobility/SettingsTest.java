/*
 * Checks which rows the settings screen shows for a login, and what each setting changes elsewhere
 * in the app. A language switch restarts the main screen in that language, and later requests
 * carry its locale. The default market sets the market order entry opens on, and the drop-colour
 * switch changes the colour of a rising index. Saving the username fills it in on the login
 * screen, and logout-on-quit logs out after the app has been away for more than a second.
 * clearCalls empties the server's record of requests so that lastCall only sees requests made
 * after it.
 */
package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings hub and the settings it keeps: language, default market, rise/drop colours,
 * remembered username, session expiry.
 */
public class SettingsTest extends AppTestCase {

    /**
     * Forgets the requests so far. The tests leave a main screen only after its session check has
     * reached the server (mainScreen), so that check is not counted among the requests that follow.
     */
    private void clearCalls() {
        // Holds the state's monitor while clearing, as requests may be recorded on other threads
        // at the same time.
        synchronized (server.state()) {
            server.state().calls.clear();
        }
    }

    private static SettingActivity openSettings(MainScreenActivity main) {
        main.findViewById(R.id.setting_icon).performClick();
        return follow(SettingActivity.class);
    }

    @Test
    public void settingsOpenFromIconFooterAndMenuWithTheRowsTheLoginAllows() {
        MainScreenActivity main = mainScreen("demo", "demo123");
        SettingActivity settings = openSettings(main);
        // The demo login sees the quote meter and the CN row but not the TW or gcm_manager rows.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.quote_meter_layout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.cn_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.tw_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.gcm_manager).getVisibility());

        // The settings also open from the market info screen's footer tab and from the main
        // screen's options menu.
        main.findViewById(R.id.mm_marketinfo1).performClick();
        MarketInfoActivity info = follow(MarketInfoActivity.class);
        info.findViewById(R.id.layout_tabbtnsettings).performClick();
        follow(SettingActivity.class);

        shadowOf(main).clickMenuItem(R.id.setting);
        follow(SettingActivity.class);
    }

    @Test
    public void hkStreamingOnlyLoginHidesTheQuoteMeterAndOtherMarkets() {
        // This login sees only the HK row: no quote meter and no CN or US market.
        SettingActivity settings = openSettings(mainScreen("hkonly", "hkonly123"));
        assertEquals(View.GONE, settings.findViewById(R.id.quote_meter_layout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.hk_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.cn_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.us_layout).getVisibility());
    }

    @Test
    public void languageSwitchReopensTheMainScreenInItAndLaterCallsCarryItsLocale() {
        SettingActivity settings = openSettings(mainScreen("demo", "demo123"));
        settings.findViewById(R.id.tc_checkbox).performClick();
        // Switching the language starts a new main screen with the languageChange extra set to
        // true, instead of going back.
        Intent intent = nextStarted();
        assertEquals(MainScreenActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(SettingActivity.languageChange, false));
        clearCalls();
        // Robolectric only records a started intent, so the main screen is built from it by hand.
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class, intent).setup().get();
        // The logout button now shows Traditional Chinese text.
        assertEquals("登出", text(main, R.id.button_logout));
        lastCall("grantServiceTicket");
        main.findViewById(R.id.mm_marketinfo1).performClick();
        follow(MarketInfoActivity.class);
        // A request after the switch carries the zh_TW locale.
        assertEquals("zh_TW", lastCall("news.get").param("locale"));
    }

    @Test
    public void cnDefaultMarketOpensOrderEntryOnCn() {
        SettingActivity settings = openSettings(mainScreen("demo", "demo123"));
        // Picking CN as the default market goes back to the main screen.
        settings.findViewById(R.id.cn_stock_checkbox).performClick();
        MainScreenActivity main = follow(MainScreenActivity.class);
        main.findViewById(R.id.mm_orderentry).performClick();
        OrderEntryActivity entry = follow(OrderEntryActivity.class);
        assertEquals(string(R.string.cn_stock), text(entry, R.id.stock_button));
    }

    /** The change label of the first Hong Kong index row on the market info screen's index tab. */
    private static TextView hkIndexChange(MarketInfoActivity info) {
        // Tab 1 holds the index screen; its inner activities are looked up by the ids "2" and "1".
        info.getTabHost().setCurrentTab(1);
        TabIndicesActivity indices = (TabIndicesActivity) info.getLocalActivityManager().getActivity("2");
        ListView list = indices.getLocalActivityManager().getActivity("1").findViewById(R.id.list2);
        // The list has no adapter until the index data has been bound to it.
        waitUntil(() -> list.getAdapter() != null);
        return list.getAdapter().getView(0, null, list).findViewById(R.id.label);
    }

    @Test
    public void dropColourSwitchShowsARisingIndexInTheOtherColour() {
        mainScreen("demo", "demo123").findViewById(R.id.mm_marketinfo1).performClick();
        MarketInfoActivity info = follow(MarketInfoActivity.class);
        TextView change = hkIndexChange(info);
        // A "+" marks a rising index, drawn green before the switch.
        assertTrue(change.getText().toString().startsWith("+"));
        assertEquals(info.getColor(R.color.green), change.getCurrentTextColor());

        info.findViewById(R.id.layout_tabbtnsettings).performClick();
        SettingActivity settings = follow(SettingActivity.class);
        settings.findViewById(R.id.drop_checkbox).performClick();
        // Home leads back to the main screen.
        settings.findViewById(R.id.home).performClick();
        clearCalls();
        MainScreenActivity main = follow(MainScreenActivity.class);
        lastCall("grantServiceTicket");
        main.findViewById(R.id.mm_marketinfo1).performClick();
        // After the switch a rising index is drawn red.
        assertEquals(info.getColor(R.color.red), hkIndexChange(follow(MarketInfoActivity.class)).getCurrentTextColor());
    }

    @Test
    public void saveUsernameSwitchRefillsTheLoginScreen() {
        SettingActivity settings = openSettings(mainScreen("demo", "demo123"));
        settings.findViewById(R.id.save_username).performClick();
        shadowOf(settings).clickMenuItem(R.id.logout);
        // The negative button is the one that goes on with the logout, which leads to the login
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainLoginActivity login = follow(MainLoginActivity.class);
        assertEquals("demo", ((EditText) login.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void logoutOnQuitSwitchLogsOutAfterASecondAway() throws Exception {
        openSettings(mainScreen("demo", "demo123")).findViewById(R.id.logout_appquit).performClick();
        // A new controller drives the lifecycle directly, so pauses and resumes happen in the
        // order the test needs.
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        // A pause and an immediate resume start no other screen.
        settings.pause().resume();
        assertEquals(null, shadowOf(settings.get()).getNextStartedActivity());
        settings.pause();
        // Stays paused for longer than one second.
        Thread.sleep(1100);
        settings.resume();
        // After the longer pause, resuming starts the login screen.
        Intent intent = nextStarted();
        assertEquals(MainLoginActivity.class.getName(), intent.getComponent().getClassName());
    }
}
