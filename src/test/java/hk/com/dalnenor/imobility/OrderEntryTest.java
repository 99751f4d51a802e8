/*
 * Walks the order-entry screen from the demo user's main screen: the code is typed and looked up,
 * a buy or sell is confirmed with fees, and the order is submitted to the stub trading server.
 * `hkCharges` recomputes the fees the confirmation should show, and `quote` gives the prices the
 * server trades at. `orders` exposes the server's order list, so tests compare its size before and
 * after to see whether anything was placed. The remaining tests cover the refusals and warnings
 * met on the way: missing fields, odd lots, far prices, oversold holdings and a changed trading
 * password.
 */
package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.server.QuoteService;
import stub.server.State;
import stub.server.TradeService;

/** Order entry, confirmation with the server's fees, submit, and the checks on the way. */
public class OrderEntryTest extends AppTestCase {

    /** The trading server prices from the quote feed: its clock is pinned like the quote tests'. */
    @Before
    public void pinClock() {
        QuoteService.book(server.state()).at = StockQuoteTest.AT;
    }

    /** The quote the server trades the instrument at now. */
    static QuoteService.Quote quote(AppTestCase test, String code) {
        State s = test.server.state();
        // The quote is taken at the server's own current time, the instant the trading server
        // prices from, and not at a fixed one.
        return QuoteService.quote(s, s.instrument(code), QuoteService.now(s));
    }

    /** The SEHK charges on a consideration: commission 0.25% (at least 100), 0.1%, 0.0027%, 0.00565%. */
    static double[] hkCharges(double value) {
        // Each charge is rounded to cents. For 400 × 64.05 = 25620: commission 64.05 rises to the
        // 100 minimum; then 25.62; then 0.69174 → 0.69; then 1.44753 → 1.45.
        double[] c = {Math.max(value * 0.0025, 100), value * 0.001, value * 0.000027, value * 0.0000565};
        for (int k = 0; k < c.length; k++) {
            c[k] = Math.round(c[k] * 100) / 100.0;
        }
        return c;
    }

    /** From the main screen's order-entry button, with the code typed and looked up (HK market). */
    static OrderEntryActivity enterStock(String code) {
        return lookUp(openOrderEntry(), code);
    }

    static OrderEntryActivity openOrderEntry() {
        MainScreenActivity main = loginToMainScreen("demo", "demo123");
        main.findViewById(R.id.mm_orderentry).performClick();
        return follow(OrderEntryActivity.class);
    }

    static OrderEntryActivity lookUp(OrderEntryActivity entry, String code) {
        EditText stock = entry.findViewById(R.id.stock);
        stock.setText(code);
        // The done action starts the lookup, and the bid shows "--" until the quote arrives, so
        // the wait ends when it changes.
        stock.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> !text(entry, R.id.bid).equals("--"));
        return entry;
    }

    static List<TradeService.Order> orders(AppTestCase test) {
        // This is the server book's own list, so its size taken before and after an action shows
        // whether an order was added.
        return TradeService.book(test.server.state()).orders;
    }

    @Test
    public void buyIsConfirmedWithTheServersFeesAndListedInOrderStatus() {
        OrderEntryActivity entry = enterStock("5");
        QuoteService.Quote q = quote(this, "00005");
        // The spread between ask and bid is the step of the price ladder checked below.
        double tick = q.ask - q.bid;
        assertEquals("00005", text(entry, R.id.stock));
        assertEquals("HSBC HOLDINGS", text(entry, R.id.stocktitle));
        assertEquals(QuoteService.price(q.bid), text(entry, R.id.price_edit));
        assertEquals("400", text(entry, R.id.quantily_edit));
        assertEquals(QuoteService.price(q.ask), text(entry, R.id.ask));
        // trade.getStatic's schedules offer ALO only in the auction sessions, and the app then prefers it
        String type = text(entry, R.id.ordertype_edit);
        assertTrue(type.equals("ALO") || type.equals("ELO"));
        ListView ladder = entry.findViewById(R.id.listView1);
        // 21 rows are ten steps below the bid, the bid itself and ten above; with bid 64.05 and
        // step 0.05, row 0 is "63.55" and row 20 is "64.55".
        assertEquals(21, ladder.getAdapter().getCount());
        // ten spreads either side of the bid
        assertEquals(String.format(Locale.ROOT, "%.2f", q.bid - 10 * tick), ladder.getAdapter().getItem(0));
        assertEquals(String.format(Locale.ROOT, "%.2f", q.bid + 10 * tick), ladder.getAdapter().getItem(20));

        int before = orders(this).size();
        entry.findViewById(R.id.buy_button).performClick();
        OrderConfirmationActivity confirm = follow(OrderConfirmationActivity.class);
        // Opening the confirmation places nothing; only accept sends the order.
        assertEquals(before, orders(this).size());
        assertEquals(String.format(Locale.ROOT, "(HKD)$%.2f", q.bid), text(confirm, R.id.price));
        assertEquals("Commission", text(confirm, R.id.ct01));
        double value = 400 * q.bid;
        double[] charges = hkCharges(value);
        assertEquals(String.format(Locale.US, "(HKD)$%,.2f", charges[0]), text(confirm, R.id.ct1));
        assertEquals(String.format(Locale.US, "(HKD)$%,.2f", charges[1]), text(confirm, R.id.ct2));
        // The total is the consideration plus all four charges, with three decimals: 25620 + 100 +
        // 25.62 + 0.69 + 1.45 = 25747.76 gives "(HKD)$25,747.760".
        assertEquals(String.format(Locale.US, "(HKD)$%,.3f", value + charges[0] + charges[1] + charges[2] + charges[3]),
                text(confirm, R.id.total));

        confirm.findViewById(R.id.button_accept).performClick();
        // The dialog fragment is found before its view is created, so both are awaited before the
        // reference number is read.
        waitUntil(() -> confirm.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && ((DialogFragment) confirm.getSupportFragmentManager().findFragmentByTag("dialog")).getView() != null);
        View done = ((DialogFragment) confirm.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        // The new order is appended, so it sits at the old size's index.
        TradeService.Order order = orders(this).get(before);
        assertEquals(order.ref, ((TextView) done.findViewById(R.id.coltitle_reference_no)).getText().toString());
        assertEquals("PENDING", order.status);
        assertEquals(q.bid, order.price, 1e-9);
        assertEquals(400, order.qty);
        assertEquals("BUY", order.side);
        assertEquals(type, order.type);

        done.findViewById(R.id.back).performClick();
        OrderStatusActivity status = follow(OrderStatusActivity.class);
        TabStatusAll all = OrderBookTest.tab(status, TabStatusAll.class);
        assertTrue(OrderBookTest.refs(all).contains(order.ref));
    }

    @Test
    public void afterAnAmoTypeTheRefreshedTypeTakesAPriceAgain() {
        // At-auction orders all day, so the pick list offers AMO whatever the device's time
        server.state().exchanges.exchanges.get(0).markets.get("SEHK").put("AMO", List.of("000000-240000"));
        OrderEntryActivity entry = enterStock("5");
        entry.findViewById(R.id.ordertype_edit).performClick();
        // Row 3 of the type pick list is expected to be AMO, which the next assertion confirms.
        tapRow(entry.findViewById(R.id.listView1), 3);
        assertEquals("AMO", text(entry, R.id.ordertype_edit));
        // An AMO takes no price, so the price field is disabled; once refresh swaps the type back,
        // the field is enabled again.
        assertFalse(entry.findViewById(R.id.price_edit).isEnabled());
        entry.findViewById(R.id.refresh).performClick();
        waitUntil(() -> !text(entry, R.id.ordertype_edit).equals("AMO"));
        assertTrue(entry.findViewById(R.id.price_edit).isEnabled());
    }

    @Test
    public void leavingTheEmptiedCodeFieldKeepsTheStockLoaded() {
        OrderEntryActivity entry = enterStock("5");
        // Clearing the call log means any lookup from moving focus would show up as a
        // `trade.getSymbols` call.
        server.state().calls.clear();
        entry.findViewById(R.id.stock).requestFocus();
        entry.findViewById(R.id.quantily_edit).requestFocus();
        waitForAppThreads();
        assertTrue(server.state().calls.stream().noneMatch(c -> c.path.contains("trade.getSymbols")));
        assertEquals("HSBC HOLDINGS", text(entry, R.id.stocktitle));
    }

    /** Buy with the given price and quantity; the alert that follows. */
    static String buyAndAlert(OrderEntryActivity entry, String price, String qty) {
        ((EditText) entry.findViewById(R.id.price_edit)).setText(price);
        ((EditText) entry.findViewById(R.id.quantily_edit)).setText(qty);
        entry.findViewById(R.id.buy_button).performClick();
        return alertMessage();
    }

    @Test
    public void missingCodePriceOrQuantityShowsItsMessageAndSendsNothing() {
        OrderEntryActivity entry = openOrderEntry();
        // Recorded alerts are cleared so that `alertMessage` reads the one raised by this buy.
        ShadowAlertDialog.reset();
        entry.findViewById(R.id.buy_button).performClick();
        assertEquals(string(R.string.notification_invalid_stock), alertMessage());
        lookUp(entry, "5");
        assertEquals(string(R.string.notification_enter_price), buyAndAlert(entry, "", "400"));
        assertEquals(string(R.string.notification_enter_qty), buyAndAlert(entry, "64.05", ""));
        // After the looper runs, no activity may have been started by any of the three refused
        // buys.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void oddLotAndFarPriceAreWarnedBeforeConfirming() {
        OrderEntryActivity entry = enterStock("5");
        ((EditText) entry.findViewById(R.id.price_edit)).setText("80.00");
        ((EditText) entry.findViewById(R.id.quantily_edit)).setText("450");
        ShadowAlertDialog.reset();
        entry.findViewById(R.id.buy_button).performClick();
        follow(OrderConfirmationActivity.class);
        // Both warnings come in one alert over the confirmation: 450 is no multiple of the 400
        // board lot, and 80.00 is more than 10% from the nominal.
        assertEquals("The quantity is not a multiple of the board lot (400).\n\n"
                + "The price is more than 10% away from the last price "
                + String.format(Locale.ROOT, "%.2f", quote(this, "00005").nominal) + ".", alertMessage());
    }

    @Test
    public void sellingMoreThanIsAvailableIsRefusedByTheServer() {
        OrderEntryActivity entry = enterStock("5");
        ((EditText) entry.findViewById(R.id.price_edit)).setText("64.05");
        ((EditText) entry.findViewById(R.id.quantily_edit)).setText("1600");
        ShadowAlertDialog.reset();
        // The server refuses the sell: 2,000 held minus the 800 in the open sell leaves 1,200,
        // fewer than the 1,600 asked.
        entry.findViewById(R.id.sell_button).performClick();
        // 2,000 held, 800 in the open sell order
        assertEquals("The quantity exceeds the 1,200 shares available for sale.", alertMessage());
    }

    @Test
    public void aStaleTradingPasswordIsRefusedAndNothingIsPlaced() {
        OrderEntryActivity entry = enterStock("5");
        entry.findViewById(R.id.buy_button).performClick();
        OrderConfirmationActivity confirm = follow(OrderConfirmationActivity.class);
        // The server's password changes after the confirmation opened, so accept fails the
        // password check and the order count stays the same.
        server.state().user("demo").password = "changed1";
        int before = orders(this).size();
        ShadowAlertDialog.reset();
        confirm.findViewById(R.id.button_accept).performClick();
        assertEquals(string(R.string.enter_valid_password), alertMessage());
        assertEquals(before, orders(this).size());
    }
}
