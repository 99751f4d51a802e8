/*
 * Opens the quote meter screen and compares its two panels with the server's meter records for the
 * user in SEHK and in "S". It then looks up a real-time HK quote on the watch list and reopens the
 * screen to see the HK used count rise while the other stays at 0. openMeter waits until both used
 * fields hold digits, so the server's counts have arrived.
 */
package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;

import stub.server.QuoteService;

/** The quote meter screen shows the server's counts, which real-time quotes raise. */
public class SettingQuoteMeterTest extends AppTestCase {

    private static SettingQuoteMeterActivity openMeter(MainScreenActivity main) {
        main.findViewById(R.id.setting_icon).performClick();
        follow(SettingActivity.class).findViewById(R.id.quote_meter_layout).performClick();
        SettingQuoteMeterActivity meter = follow(SettingQuoteMeterActivity.class);
        // The used fields hold digits only once the counts have loaded, so this waits for both
        // panels.
        waitUntil(() -> text(meter, R.id.used).matches("\\d+") && text(meter, R.id.used1).matches("\\d+"));
        return meter;
    }

    @Test
    public void panelsShowTheServersCountsAndARealTimeQuoteRaisesTheUsedCount() {
        MainScreenActivity main = mainScreen("demo", "demo123");
        SettingQuoteMeterActivity meter = openMeter(main);
        assertEquals(View.VISIBLE, meter.findViewById(R.id.hkstockquotemeter).getVisibility());
        QuoteService.Meter hk = QuoteService.meter(server.state(), "demo", "SEHK");
        assertEquals("0", text(meter, R.id.used));
        assertEquals(String.valueOf(hk.base), text(meter, R.id.base));
        assertEquals(String.valueOf(hk.extra), text(meter, R.id.extra));
        assertEquals("0", text(meter, R.id.half_count));
        // The start date is the first day of a month, in the form yyyy/MM/01.
        assertTrue(text(meter, R.id.start_date).matches("\\d{4}/\\d\\d/01"));
        assertEquals(View.VISIBLE, meter.findViewById(R.id.shstockquotemeter).getVisibility());
        // The second panel (base1, used1) shows the user's "S" meter.
        assertEquals(String.valueOf(QuoteService.meter(server.state(), "demo", "S").base), text(meter, R.id.base1));
        assertEquals("0", text(meter, R.id.used1));

        main.findViewById(R.id.mm_watchlist1).performClick();
        WatchListActivityV7 watchList = follow(WatchListActivityV7.class);
        EditText code = watchList.findViewById(R.id.stock);
        code.setText("5");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Requires the look-up to have sent quote.getQuote before the meter screen is opened
        // again.
        lastCall("quote.getQuote");

        SettingQuoteMeterActivity again = openMeter(main);
        int used = Integer.parseInt(text(again, R.id.used));
        assertTrue(used > 0);
        // hk is read again here, after the look-up, and matches the count shown.
        assertEquals(String.valueOf(hk.used), text(again, R.id.used));
        // The HK look-up leaves the other market's count at 0.
        assertEquals("0", text(again, R.id.used1));
    }
}
