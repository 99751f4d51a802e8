package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stub.server.TradeService;

/** J17-J20: the order book tabs, an order's detail, modify and cancel. */
public class OrderBookTest extends AppTestCase {

    /** Waits for the order status screen's tabs and selects the one whose activity is the given class. */
    static <T extends Activity> T tab(OrderStatusActivity status, Class<T> type) {
        waitUntil(() -> status.getTabHost().getTabWidget().getTabCount() == 3);
        int index = type == TabStatusAll.class ? 0 : type == TabStatusPending.class ? 1 : 2;
        status.getTabHost().setCurrentTab(index);
        Activity current = status.getLocalActivityManager().getCurrentActivity();
        assertEquals(type, current.getClass());
        ListView list = current.findViewById(R.id.liststatus);
        waitUntil(() -> list.getAdapter() != null);
        return type.cast(current);
    }

    /** The reference numbers the tab's list shows, top to bottom. */
    static List<String> refs(Activity tab) {
        ListView list = tab.findViewById(R.id.liststatus);
        List<String> refs = new ArrayList<>();
        for (String[] row : ((OrderStatusAdapter) list.getAdapter()).getExportedArray()) {
            refs.add(row[2]);
        }
        return refs;
    }

    /** The server's orders of the demo user's first account with one of the statuses, newest first. */
    List<String> serverRefs(String... statuses) {
        List<String> refs = new ArrayList<>();
        for (TradeService.Order o : OrderEntryTest.orders(this)) {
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

    @Test
    public void tabsListTheServersOrdersByStatus() {
        OrderStatusActivity status = openOrderStatus();
        assertEquals(serverRefs("FILLED", "CANCELLED", "PARTIALLY_FILLED", "REJECTED", "UNFILLED"),
                refs(tab(status, TabStatusAll.class)));
        assertEquals(serverRefs("PARTIALLY_FILLED", "UNFILLED"), refs(tab(status, TabStatusPending.class)));
        assertEquals(serverRefs("FILLED", "CANCELLED", "PARTIALLY_FILLED", "REJECTED"),
                refs(tab(status, TabStatusCompleted.class)));
    }
}
