package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J36 settings hub and the settings it keeps: J6 language, J37 default market, J38 colours, J7, J11. */
public class SettingsTest extends AppTestCase {

    private static SettingActivity openSettings(MainScreenActivity main) {
        main.findViewById(R.id.setting_icon).performClick();
        return follow(SettingActivity.class);
    }

    @Test
    public void settingsOpenFromIconFooterAndMenuWithTheRowsTheLoginAllows() {
        MainScreenActivity main = loginToMainScreen("demo", "demo123");
        SettingActivity settings = openSettings(main);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.quote_meter_layout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.cn_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.tw_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.gcm_manager).getVisibility());

        main.findViewById(R.id.mm_marketinfo1).performClick();
        MarketInfoActivity info = follow(MarketInfoActivity.class);
        info.findViewById(R.id.layout_tabbtnsettings).performClick();
        follow(SettingActivity.class);

        shadowOf(main).clickMenuItem(R.id.setting);
        follow(SettingActivity.class);
    }

    @Test
    public void hkStreamingOnlyLoginHidesTheQuoteMeterAndOtherMarkets() {
        SettingActivity settings = openSettings(loginToMainScreen("hkonly", "hkonly123"));
        assertEquals(View.GONE, settings.findViewById(R.id.quote_meter_layout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.hk_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.cn_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.us_layout).getVisibility());
    }

    @Test
    public void languageSwitchReopensTheMainScreenInItAndLaterCallsCarryItsLocale() {
        MainScreenActivity first = loginToMainScreen("demo", "demo123");
        waitUntil(() -> text(first, R.id.change).startsWith("+"));
        SettingActivity settings = openSettings(first);
        settings.findViewById(R.id.tc_checkbox).performClick();
        Intent intent = nextStarted();
        assertEquals(MainScreenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(true, intent.getBooleanExtra(SettingActivity.languageChange, false));
        synchronized (server.state()) {
            server.state().calls.clear();
        }
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class, intent).setup().get();
        assertEquals("登出", text(main, R.id.button_logout));
        assertEquals("zh_TW", lastCall("financial.getIndices").param("locale"));
    }

    @Test
    public void cnDefaultMarketOpensOrderEntryOnCn() {
        SettingActivity settings = openSettings(loginToMainScreen("demo", "demo123"));
        settings.findViewById(R.id.cn_stock_checkbox).performClick();
        MainScreenActivity main = follow(MainScreenActivity.class);
        main.findViewById(R.id.mm_orderentry).performClick();
        OrderEntryActivity entry = follow(OrderEntryActivity.class);
        assertEquals(string(R.string.cn_stock), text(entry, R.id.stock_button));
    }

    @Test
    public void dropColourSwitchShowsARisingIndexInRed() {
        MainScreenActivity main = loginToMainScreen("demo", "demo123");
        TextView change = main.findViewById(R.id.change);
        waitUntil(() -> change.getText().toString().startsWith("+"));
        assertEquals(main.getColor(R.color.green), change.getCurrentTextColor());

        SettingActivity settings = openSettings(main);
        settings.findViewById(R.id.drop_checkbox).performClick();
        settings.findViewById(R.id.home).performClick();
        MainScreenActivity again = follow(MainScreenActivity.class);
        TextView changeAgain = again.findViewById(R.id.change);
        waitUntil(() -> changeAgain.getText().toString().startsWith("+"));
        assertEquals(again.getColor(R.color.red), changeAgain.getCurrentTextColor());
    }

    @Test
    public void saveUsernameSwitchRefillsTheLoginScreen() {
        SettingActivity settings = openSettings(loginToMainScreen("demo", "demo123"));
        settings.findViewById(R.id.save_username).performClick();
        shadowOf(settings).clickMenuItem(R.id.logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainLoginActivity login = follow(MainLoginActivity.class);
        assertEquals("demo", ((EditText) login.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void logoutOnQuitSwitchLogsOutAfterASecondAway() throws Exception {
        openSettings(loginToMainScreen("demo", "demo123")).findViewById(R.id.logout_appquit).performClick();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        settings.pause().resume();
        assertEquals(null, shadowOf(settings.get()).getNextStartedActivity());
        settings.pause();
        Thread.sleep(1100);
        settings.resume();
        Intent intent = nextStarted();
        assertEquals(MainLoginActivity.class.getName(), intent.getComponent().getClassName());
    }
}
