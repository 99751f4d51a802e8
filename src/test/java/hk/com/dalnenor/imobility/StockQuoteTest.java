/*
 * Drives the stock quote screen and compares its fields with the quote that QuoteService computes
 * for the same instrument and moment. AT pins the quote book's clock, and openQuote sets it before
 * logging in. enterCode types a code and submits it with the keyboard's done action; other tests
 * call it too. The tests cover real-time and delayed quotes (fifteen minutes earlier), adding a
 * code to the watch list, buying into order entry, a refresh in delayed mode that leaves the meter
 * alone, a six-digit HK code and a used-up meter.
 */
package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.ZonedDateTime;

import hk.com.dalnenor.imobility.manager.WatchListManager;
import hk.com.dalnenor.imobility.utils.StringHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.QuoteService;
import stub.server.State;

/** The stock quote screens against the stand-in quote feed. */
public class StockQuoteTest extends AppTestCase {

    /** A weekday morning: the quotes are computed for this moment. */
    static final ZonedDateTime AT = ZonedDateTime.of(2024, 3, 5, 11, 0, 0, 0, State.HK);

    private StockQuoteActivityV7 openQuote() {
        // Set before login so that the very first quote is computed at AT.
        QuoteService.book(server.state()).at = AT;
        MainScreenActivity main = loginToMainScreen("demo", "demo123");
        main.findViewById(R.id.mm_stockquote1).performClick();
        return follow(StockQuoteActivityV7.class);
    }

    /**
     * Takes any Activity, so any screen with an R.id.stock field can use it.
     */
    static void enterCode(android.app.Activity screen, String code) {
        EditText field = screen.findViewById(R.id.stock);
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void hkCodeShowsTheServersQuote() {
        StockQuoteActivityV7 quote = openQuote();
        enterCode(quote, "5");
        // The nominal field stays empty until the quote has arrived.
        waitUntil(() -> !text(quote, R.id.nominal_value).isEmpty());
        // The expected quote, computed for the same instrument and moment the screen asked about.
        QuoteService.Quote q = QuoteService.quote(server.state(), server.state().instrument("00005"), AT);
        assertEquals("HSBC HOLDINGS", text(quote, R.id.quote_title));
        assertEquals(QuoteService.price(q.nominal), text(quote, R.id.nominal_value));
        // The buy button shows the bid and the sell button shows the ask.
        assertEquals(QuoteService.price(q.bid), text(quote, R.id.button_buy));
        assertEquals(QuoteService.price(q.ask), text(quote, R.id.button_sell));
        assertEquals(QuoteService.price(q.high), text(quote, R.id.label_high));
        // The board lot of 00005 is 400.
        assertEquals("400", text(quote, R.id.label_lot_size));
        assertEquals(QuoteService.price(q.ma10), text(quote, R.id.ma_10));
        // The depth list has five rows; its first item is the first value of the first bid level.
        assertEquals(5, ((ListView) quote.findViewById(R.id.list1)).getAdapter().getCount());
        assertEquals(q.bidDepth[0][0] + "", ((ListView) quote.findViewById(R.id.list1)).getAdapter().getItem(0));

        // Delayed: the quote of fifteen minutes before.
        quote.findViewById(R.id.toggle_button_2).performClick();
        // The delayed quote is the one computed for fifteen minutes before AT.
        QuoteService.Quote delayed = QuoteService.quote(server.state(), server.state().instrument("00005"), AT.minusMinutes(15));
        waitUntil(() -> text(quote, R.id.nominal_value).equals(QuoteService.price(delayed.nominal))
                && text(quote, R.id.label_volume).equals(StringHelper.addUnit(String.valueOf(delayed.volume))));

        // "+" adds the code to the watch list after the confirmation.
        quote.findViewById(R.id.blueplusbutton).performClick();
        // The negative button confirms the add.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(string(R.string.added_to_watchlist), alertMessage());
        assertTrue(WatchListManager.sharedManager().stockCodeExist("00005"));

        quote.findViewById(R.id.button_buy).performClick();
        // Buying starts order entry, with the code as the first element of the entry extra.
        android.content.Intent order = nextStarted();
        assertEquals(OrderEntryActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("00005", order.getStringArrayExtra("entry")[0]);
    }

    @Test
    public void pullToRefreshInDelayedModeKeepsTheDelayedQuote() {
        StockQuoteActivityV7 quote = openQuote();
        // Delayed mode is chosen before the code is entered, so the first quote is already the
        // delayed one.
        quote.findViewById(R.id.toggle_button_2).performClick();
        enterCode(quote, "5");
        String delayed = QuoteService.price(QuoteService.quote(server.state(), server.state().instrument("00005"), AT.minusMinutes(15)).nominal);
        waitUntil(() -> text(quote, R.id.nominal_value).equals(delayed));
        // The HK used count before the refresh.
        int used = QuoteService.meter(server.state(), "demo", "SEHK").used;

        // Calls the refresh handler directly, as a pull-to-refresh gesture would.
        quote.onRefresh();
        // Lets the refresh's requests finish before asserting.
        waitForAppThreads();
        assertEquals(delayed, text(quote, R.id.nominal_value));
        // A refresh in delayed mode leaves the HK used count unchanged.
        assertEquals(used, QuoteService.meter(server.state(), "demo", "SEHK").used);
    }

    @Test
    public void hkCodeOfSixDigitsIsAnInvalidStock() {
        StockQuoteActivityV7 quote = openQuote();
        // Six digits is not a valid code on the HK market.
        enterCode(quote, "600000");
        assertEquals(string(R.string.ws_error_invalid_stock), alertMessage());
    }

    /** The user's HK meter used up: base + extra real-time quotes already taken. */
    private void useUpHkMeter(String user) {
        QuoteService.Meter meter = QuoteService.meter(server.state(), user, "SEHK");
        // Sets used to base + extra, so no real-time quote is left.
        meter.used = meter.base + meter.extra;
    }

    @Test
    public void usedUpMeterGivesNoRemainQuote() {
        useUpHkMeter("demo");
        StockQuoteActivityV7 quote = openQuote();
        enterCode(quote, "5");
        // A look-up with the meter used up shows the HK no-remaining-quote message.
        assertEquals(string(R.string.no_remain_quote_hk), alertMessage());
    }
}
