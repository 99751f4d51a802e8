package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

/** J36 settings hub and the settings it keeps: J6 language, J37 default market, J38 colours, J7, J11. */
public class SettingsTest extends AppTestCase {

    @Test
    public void settingsOpenFromIconFooterAndMenuWithTheRowsTheLoginAllows() {
        MainScreenActivity main = loginToMainScreen("demo", "demo123");
        main.findViewById(R.id.setting_icon).performClick();
        SettingActivity settings = follow(SettingActivity.class);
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
}
