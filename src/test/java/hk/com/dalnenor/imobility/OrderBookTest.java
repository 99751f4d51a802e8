/*
 * Drives the order-status screens from the demo user's main screen and checks what they show
 * against the stub trading server's order book. `tab` picks a child activity of the tab host by
 * class and waits for its list, and `refs` reads the reference numbers from that list's adapter.
 * `serverRefs` builds the list the server expects for the same tab, so the two can be compared
 * directly. `openDetail` and `field` go one step further, into an order's detail pager, where the
 * modify and cancel flows begin and then return to the order-status tabs.
 */
package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.QuoteService;
import stub.server.TradeService;

/** The order book tabs, an order's detail, modify and cancel. */
public class OrderBookTest extends AppTestCase {

    /** The matcher fills open orders at the quote feed's prices: its clock is pinned, where none crosses. */
    @Before
    public void pinClock() {
        QuoteService.book(server.state()).at = StockQuoteTest.AT;
    }

    /** Waits for the order status screen's tabs and selects the one whose activity is the given class. */
    static <T extends Activity> T tab(OrderStatusActivity status, Class<T> type) {
        // The tabs may not all exist when the activity is returned, so this polls until all three
        // are there; `setCurrentTab` on a missing index would select nothing useful.
        waitUntil(() -> status.getTabHost().getTabWidget().getTabCount() == 3);
        // All maps to 0 and Pending to 1; every other class falls to 2 (Completed), and the class
        // check below catches a class that is not hosted there.
        int index = type == TabStatusAll.class ? 0 : type == TabStatusPending.class ? 1 : 2;
        status.getTabHost().setCurrentTab(index);
        // Each tab's content is a child activity run by the local activity manager, so the list
        // lives in that activity and not in the status screen.
        Activity current = status.getLocalActivityManager().getCurrentActivity();
        assertEquals(type, current.getClass());
        ListView list = current.findViewById(R.id.liststatus);
        // The list is filled after a fetch, so reading it before its adapter is set would give
        // nothing to compare.
        waitUntil(() -> list.getAdapter() != null);
        return type.cast(current);
    }

    /** The reference numbers the tab's list shows, top to bottom. */
    static List<String> refs(Activity tab) {
        ListView list = tab.findViewById(R.id.liststatus);
        List<String> refs = new ArrayList<>();
        for (String[] row : ((OrderStatusAdapter) list.getAdapter()).getExportedArray()) {
            // Column 2 of each exported row is the order's reference number; the detail screen's
            // `refs` reads the same column from its intent data.
            refs.add(row[2]);
        }
        return refs;
    }

    /** The server's orders of the demo user's first account with one of the statuses, newest first. */
    List<String> serverRefs(String... statuses) {
        List<String> refs = new ArrayList<>();
        for (TradeService.Order o : OrderEntryTest.orders(this)) {
            // Only the first account's orders count. Inserting each match at index 0 reverses the
            // server book's order: stored A, B, C gives [C, B, A].
            if (o.account.equals("C001001") && List.of(statuses).contains(o.status)) {
                refs.add(0, o.ref);
            }
        }
        return refs;
    }

    static OrderStatusActivity openOrderStatus() {
        MainScreenActivity main = loginToMainScreen("demo", "demo123");
        main.findViewById(R.id.mm_orderstatus1).performClick();
        return follow(OrderStatusActivity.class);
    }

    /** The seeded order with this status (the open one: a sell of 800 HSBC above the bid, nothing filled). */
    TradeService.Order seeded(String status) {
        // Takes the first order with that status; `get` throws if the seed has none, which fails
        // the test at once.
        return OrderEntryTest.orders(this).stream().filter(o -> o.status.equals(status)).findFirst().get();
    }

    /** Taps the order's row in the All tab: its detail screen, laid out. */
    static OrderDetailActivity openDetail(OrderStatusActivity status, String ref) {
        TabStatusAll all = tab(status, TabStatusAll.class);
        ListView list = all.findViewById(R.id.liststatus);
        // `indexOf` returns -1 for a reference the tab does not list, and asking the adapter for
        // row -1 then fails.
        int row = refs(all).indexOf(ref);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        OrderDetailActivity detail = follow(OrderDetailActivity.class);
        // Idling the main looper lets the detail's pager lay out its pages before `field` reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /** A field of the detail page that shows the order. */
    static String field(OrderDetailActivity detail, String ref, int id) {
        ViewPager pager = detail.findViewById(R.id.pager);
        // A pager keeps only the pages near the current one as children, so the page is found by
        // its `ref_code` text and not by position.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.ref_code)).getText().toString().equals(ref)) {
                return ((TextView) page.findViewById(id)).getText().toString();
            }
        }
        throw new AssertionError("no page for " + ref);
    }

    @Test
    public void tabsListTheServersOrdersByStatus() {
        OrderStatusActivity status = openOrderStatus();
        // Partially filled orders are expected under both Pending and Completed, while All lists
        // every one of the five statuses.
        assertEquals(serverRefs("FILLED", "CANCELLED", "PARTIALLY_FILLED", "REJECTED", "UNFILLED"),
                refs(tab(status, TabStatusAll.class)));
        assertEquals(serverRefs("PARTIALLY_FILLED", "UNFILLED"), refs(tab(status, TabStatusPending.class)));
        assertEquals(serverRefs("FILLED", "CANCELLED", "PARTIALLY_FILLED", "REJECTED"),
                refs(tab(status, TabStatusCompleted.class)));
    }

    @Test
    public void tappingTheExchangeHeaderHidesItsOrders() {
        TabStatusAll all = tab(openOrderStatus(), TabStatusAll.class);
        View header = all.findViewById(R.id.cphead);
        header.performClick();
        // After the click, the header's icon reads "+" and the first row's `layout1` body is gone,
        // which shows the collapsed state.
        assertEquals("+", ((TextView) header.findViewById(R.id.addicon_head)).getText().toString());
        ListView list = all.findViewById(R.id.liststatus);
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.layout1).getVisibility());
    }

    @Test
    public void detailShowsTheOrderWithModifyAndCancelOnlyWhileOpen() {
        TradeService.Order open = seeded("UNFILLED");
        TradeService.Order filled = seeded("FILLED");
        OrderDetailActivity detail = openDetail(openOrderStatus(), open.ref);
        assertEquals("HSBC HOLDINGS", field(detail, open.ref, R.id.stock_name));
        assertEquals("Unfilled", field(detail, open.ref, R.id.status));
        // The price is shown with three decimals and no grouping, e.g. 64.5 gives "(HKD)$64.500".
        assertEquals(String.format(Locale.ROOT, "(HKD)$%.3f", open.price), field(detail, open.ref, R.id.price));
        assertEquals("800", field(detail, open.ref, R.id.qty));
        assertEquals("800", field(detail, open.ref, R.id.out_standing));
        // The total is price times the 800 shares with US grouping, e.g. 64.5 × 800 = 51600 gives
        // "(HKD)$51,600.000".
        assertEquals(String.format(Locale.US, "(HKD)$%,.3f", open.price * 800), field(detail, open.ref, R.id.label_order_entry_total));
        assertEquals(View.GONE, detail.findViewById(R.id.button_modify_order_o).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.button_cancel_order_o).getVisibility());

        ViewPager pager = detail.findViewById(R.id.pager);
        // The detail's pages follow the order of the intent's `order_data` extras, so the filled
        // order's index there is its page number.
        int filledPage = refs(detail).indexOf(filled.ref);
        pager.setCurrentItem(filledPage, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Filled", field(detail, filled.ref, R.id.status));
        // The average fill is the filled value over the filled quantity, e.g. 6400 / 100 gives
        // "(HKD)$64.000".
        assertEquals(String.format(Locale.ROOT, "(HKD)$%.3f", filled.filledValue / filled.filled),
                field(detail, filled.ref, R.id.average_filled_price));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.button_modify_order_o).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.button_cancel_order_o).getVisibility());
        // Tapping cancel on this page must start no activity, which is checked once the looper has
        // run the click's work.
        detail.findViewById(R.id.button_cancel_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The reference numbers of the detail screen's pages, in page order. */
    static List<String> refs(OrderDetailActivity detail) {
        List<String> refs = new ArrayList<>();
        // The intent carries `order_length` and extras `order_data0` to `order_data{n-1}`, each a
        // row with the reference at index 2; a missing length gives 0 and an empty list.
        for (int i = 0; i < detail.getIntent().getIntExtra("order_length", 0); i++) {
            refs.add(detail.getIntent().getStringArrayExtra("order_data" + i)[2]);
        }
        return refs;
    }

    @Test
    public void modifyChangesPriceAndQuantityOnTheServer() {
        TradeService.Order open = seeded("UNFILLED");
        OrderDetailActivity detail = openDetail(openOrderStatus(), open.ref);
        detail.findViewById(R.id.button_modify_order).performClick();
        OrderModifyActivity modify = follow(OrderModifyActivity.class);
        // The modify screen's fields are checked only once its list has an adapter, i.e. once the
        // screen has loaded.
        waitUntil(() -> ((ListView) modify.findViewById(R.id.listView1)).getAdapter() != null);
        assertEquals(String.format(Locale.ROOT, "%.3f", open.price), text(modify, R.id.price_edit));
        assertEquals("800", text(modify, R.id.quantily_edit));
        ((EditText) modify.findViewById(R.id.price_edit)).setText("65.50");
        ((EditText) modify.findViewById(R.id.quantily_edit)).setText("1200");
        modify.findViewById(R.id.modify).performClick();

        OrderConfirmationActivity confirm = follow(OrderConfirmationActivity.class);
        assertEquals("(HKD)$65.50", text(confirm, R.id.price));
        assertEquals("1,200", text(confirm, R.id.qty));
        // Confirming shows the new figures, but the server's order still holds 800 until accept is
        // tapped.
        assertEquals(800, open.qty);
        confirm.findViewById(R.id.button_accept).performClick();
        waitUntil(() -> confirm.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        // These read the same `Order` object fetched before the modify, so they pass only if the
        // server changes that object in place.
        assertEquals(65.5, open.price, 1e-9);
        assertEquals(1200, open.qty);
        assertEquals("PENDING", open.status);

        // The result dialog's back button leads to a fresh order-status screen, where the All
        // tab's row must show the new figures.
        View done = ((DialogFragment) confirm.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        done.findViewById(R.id.back).performClick();
        TabStatusAll all = tab(follow(OrderStatusActivity.class), TabStatusAll.class);
        String[] row = ((OrderStatusAdapter) ((ListView) all.findViewById(R.id.liststatus)).getAdapter())
                .getExportedArray()[refs(all).indexOf(open.ref)];
        // In the exported row, column 4 is the price with three decimals and column 6 is the
        // quantity with grouping.
        assertEquals("$65.500", row[4]);
        assertEquals("1,200", row[6]);
    }

    @Test
    public void cancelShowsTheCancelledMessageAndTheOrderIsCancelled() {
        TradeService.Order open = seeded("UNFILLED");
        OrderDetailActivity detail = openDetail(openOrderStatus(), open.ref);
        detail.findViewById(R.id.button_cancel_order).performClick();
        OrderCancellationActivity cancel = follow(OrderCancellationActivity.class);
        // Clearing the recorded dialogs makes `shownDialog` return the one raised by this cancel
        // and not an earlier one.
        ShadowAlertDialog.reset();
        cancel.findViewById(R.id.cancel).performClick();
        AlertDialog dialog = shownDialog();
        assertEquals(string(R.string.order_cancelled), shadowOf(dialog).getMessage().toString());
        // The server has already cancelled the order by the time the message is shown.
        assertEquals("CANCELLED", open.status);

        // The dialog's negative button returns to order status, where the cancelled order has
        // moved from Pending to Completed.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        OrderStatusActivity status = follow(OrderStatusActivity.class);
        assertTrue(refs(tab(status, TabStatusCompleted.class)).contains(open.ref));
        assertTrue(!refs(tab(status, TabStatusPending.class)).contains(open.ref));
    }
}
