package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.TradeService;

/** J16: order entry, confirmation with the server's fees, submit, and the checks on the way. */
public class OrderEntryTest extends AppTestCase {

    /** From the main screen's order-entry button, with the code typed and looked up (HK market). */
    static OrderEntryActivity enterStock(String code) {
        MainScreenActivity main = loginToMainScreen("demo", "demo123");
        main.findViewById(R.id.mm_orderentry).performClick();
        OrderEntryActivity entry = follow(OrderEntryActivity.class);
        EditText stock = entry.findViewById(R.id.stock);
        stock.setText(code);
        stock.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil(() -> !text(entry, R.id.bid).equals("--"));
        return entry;
    }

    /** The default order type the app picks from trade.getStatic's schedules at this hour. */
    static String defaultOrderType() {
        String now = new SimpleDateFormat("HHmmss").format(new Date());
        boolean auction = now.compareTo("090000") > 0 && now.compareTo("092000") < 0
                || now.compareTo("160000") > 0 && now.compareTo("161000") < 0;
        return auction ? "ALO" : "ELO";
    }

    static List<TradeService.Order> orders(AppTestCase test) {
        return TradeService.book(test.server.state()).orders;
    }

    @Test
    public void buyIsConfirmedWithTheServersFeesAndListedInOrderStatus() {
        OrderEntryActivity entry = enterStock("5");
        assertEquals("00005", text(entry, R.id.stock));
        assertEquals("HSBC HOLDINGS", text(entry, R.id.stocktitle));
        assertEquals("64.05", text(entry, R.id.price_edit));
        assertEquals("400", text(entry, R.id.quantily_edit));
        assertEquals("64.10", text(entry, R.id.ask));
        assertEquals(defaultOrderType(), text(entry, R.id.ordertype_edit));
        ListView ladder = entry.findViewById(R.id.listView1);
        assertEquals(21, ladder.getAdapter().getCount());
        assertEquals("63.55", ladder.getAdapter().getItem(0));
        assertEquals("64.55", ladder.getAdapter().getItem(20));

        int before = orders(this).size();
        entry.findViewById(R.id.buy_button).performClick();
        OrderConfirmationActivity confirm = follow(OrderConfirmationActivity.class);
        assertEquals(before, orders(this).size());
        assertEquals("(HKD)$64.05", text(confirm, R.id.price));
        assertEquals("Commission", text(confirm, R.id.ct01));
        assertEquals("(HKD)$100.00", text(confirm, R.id.ct1));
        assertEquals("(HKD)$25.62", text(confirm, R.id.ct2));
        // 25,620 + 100.00 + 25.62 + 0.69 + 1.45
        assertEquals("(HKD)$25,747.760", text(confirm, R.id.total));

        confirm.findViewById(R.id.button_accept).performClick();
        waitUntil(() -> confirm.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && ((DialogFragment) confirm.getSupportFragmentManager().findFragmentByTag("dialog")).getView() != null);
        View done = ((DialogFragment) confirm.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        TradeService.Order order = orders(this).get(before);
        assertEquals(order.ref, ((TextView) done.findViewById(R.id.coltitle_reference_no)).getText().toString());
        assertEquals("PENDING", order.status);
        assertEquals(64.05, order.price, 1e-9);
        assertEquals(400, order.qty);
        assertEquals("BUY", order.side);
        assertEquals(defaultOrderType(), order.type);

        done.findViewById(R.id.back).performClick();
        OrderStatusActivity status = follow(OrderStatusActivity.class);
        TabStatusAll all = OrderBookTest.tab(status, TabStatusAll.class);
        assertTrue(OrderBookTest.refs(all).contains(order.ref));
    }
}
