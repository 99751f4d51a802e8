package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.WatchListManager;

import java.time.ZonedDateTime;
import java.util.regex.Matcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stub.server.QuoteService;

/** The watch list against the stand-in quote feed. */
public class WatchListTest extends AppTestCase {

    static final ZonedDateTime AT = StockQuoteTest.AT;

    /** Types the code and presses the plus button. */
    static void add(Activity screen, String code) {
        waitForAppThreads(); // as a user who lets the list finish loading first
        ((EditText) screen.findViewById(R.id.stock)).setText(code);
        screen.findViewById(R.id.plus_button_1).performClick();
    }

    static ListAdapter rows(Activity screen) {
        return ((ListView) screen.findViewById(R.id.listView1)).getAdapter();
    }

    /** The text of a view of the list's row, as the adapter draws it. */
    static String cell(Activity screen, int row, int id) {
        ListView list = screen.findViewById(R.id.listView1);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    String nominal(String code, ZonedDateTime at) {
        return QuoteService.price(QuoteService.quote(server.state(), server.state().instrument(code), at).nominal);
    }

    @Test
    public void addOpenDeleteAndKeepCodes() {
        QuoteService.book(server.state()).at = AT;
        MainScreenActivity main = loginToMainScreen("demo", "demo123");
        main.findViewById(R.id.mm_watchlist1).performClick();
        WatchListActivityV7 list = follow(WatchListActivityV7.class);

        add(list, "5");
        waitUntil(() -> rows(list) != null && rows(list).getCount() == 1);
        assertEquals("00005", cell(list, 0, R.id.title));
        assertEquals(nominal("00005", AT.minusMinutes(15)), cell(list, 0, R.id.nominal)); // delayed first

        // The CN market from the market dialog, then a Shanghai code.
        list.findViewById(R.id.watch_list_button).performClick();
        Dialog markets = ShadowDialog.getLatestDialog();
        ListView choices = markets.findViewById(R.id.choice_list);
        choices.performItemClick(null, 1, 1);
        markets.findViewById(R.id.dialog_ok_btn).performClick();
        add(list, "600000");
        waitUntil(() -> rows(list).getCount() == 2);
        assertEquals("600000", cell(list, 1, R.id.title));
        assertEquals(nominal("600000", AT.minusMinutes(15)), cell(list, 1, R.id.nominal));

        // Real time: both rows from the feeds, counted on the user's meter of each market (as
        // was the real-time look-up that checked the code when it was added).
        waitForAppThreads(); // as a user who lets the list finish loading first
        list.findViewById(R.id.toggle_button_1).performClick();
        waitUntil(() -> cell(list, 0, R.id.nominal).equals(nominal("00005", AT))
                && cell(list, 1, R.id.nominal).equals(nominal("600000", AT)));
        assertEquals(2, QuoteService.meter(server.state(), "demo", "SEHK").used);
        assertEquals(2, QuoteService.meter(server.state(), "demo", "S").used);

        // A listed code again: the already-added message.
        list.findViewById(R.id.watch_list_button).performClick();
        markets = ShadowDialog.getLatestDialog();
        ((ListView) markets.findViewById(R.id.choice_list)).performItemClick(null, 1, 1);
        markets.findViewById(R.id.dialog_ok_btn).performClick();
        add(list, "5");
        assertEquals(string(R.string.notification_stock_already_added), alertMessage());

        ListView listView = list.findViewById(R.id.listView1);
        listView.performItemClick(null, 0, 0);
        android.content.Intent quote = nextStarted();
        assertEquals(StockQuoteActivityV7.class.getName(), quote.getComponent().getClassName());
        assertEquals("00005", quote.getStringArrayExtra("quote")[0]);

        list.findViewById(R.id.button_delete).performClick();
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.delete).performClick();
        waitUntil(() -> rows(list).getCount() == 1 && cell(list, 0, R.id.title).equals("600000"));
        assertFalse(WatchListManager.sharedManager().stockCodeExist("00005"));

        // A new start of the screen lists what is kept.
        WatchListActivityV7 again = Robolectric.buildActivity(WatchListActivityV7.class).setup().get();
        waitUntil(() -> rows(again) != null && rows(again).getCount() == 1);
        assertEquals("600000", cell(again, 0, R.id.title));
    }

    /**
     * Real time by each market's own meter: a Shenzhen row is delayed in delayed mode, real time on
     * the Shenzhen meter, and a used-up HK meter still gives real time where the user may go over it.
     * Pull to refresh reloads the rows.
     */
    @Test
    public void realTimeByEachMarketsMeterAndPullToRefresh() {
        QuoteService.book(server.state()).at = AT;
        MainScreenActivity main = mainScreen("streamer", "stream123");
        WatchListManager.sharedManager().addStockCode("00005");
        WatchListManager.sharedManager().addStockCode("000002");
        waitForAppThreads();
        main.findViewById(R.id.mm_watchlist1).performClick();
        WatchListActivityV7 list = follow(WatchListActivityV7.class);
        waitUntil(() -> rows(list) != null && rows(list).getCount() == 2);
        assertEquals(nominal("000002", AT.minusMinutes(15)), cell(list, 1, R.id.nominal));

        QuoteService.Meter hk = QuoteService.meter(server.state(), "streamer", "SEHK");
        hk.used = hk.base + hk.extra;
        waitForAppThreads();
        list.findViewById(R.id.toggle_button_1).performClick();
        waitUntil(() -> cell(list, 0, R.id.nominal).equals(nominal("00005", AT)));
        assertEquals(nominal("000002", AT), cell(list, 1, R.id.nominal));

        ZonedDateTime later = AT.plusMinutes(30);
        QuoteService.book(server.state()).at = later;
        list.onRefresh();
        waitUntil(() -> cell(list, 0, R.id.nominal).equals(nominal("00005", later)));
        assertEquals(nominal("000002", later), cell(list, 1, R.id.nominal));
    }

    /** In streaming mode the quotes that the page polls from the feed update the rows. */
    @Test
    public void streamedQuotesUpdateTheRows() throws Exception {
        QuoteService.book(server.state()).at = AT;
        MainScreenActivity main = mainScreen("streamer", "stream123");
        WatchListManager.sharedManager().addStockCode("00005");
        waitForAppThreads();
        main.findViewById(R.id.mm_watchlist1).performClick();
        WatchListActivityV7 list = follow(WatchListActivityV7.class);
        waitUntil(() -> rows(list) != null && rows(list).getCount() == 1);
        waitForAppThreads();
        list.findViewById(R.id.toggle_button_1).performClick();
        waitUntil(() -> cell(list, 0, R.id.nominal).equals(nominal("00005", AT)));

        // Once the token's reply is handled, the app has reloaded the page with the call pending.
        waitForAppThreads();
        WebView page = list.findViewById(R.id.xwalk_streaming_view);
        Matcher m = OldScreensTest.streamingCall(page);
        ZonedDateTime later = AT.plusMinutes(30);
        QuoteService.book(server.state()).at = later;
        assertEquals(200, OldScreensTest.poll(page, m.group(3), m.group(1), m.group(2).replaceAll("[^0-9,]", "")));
        waitUntil(() -> OldScreensTest.row(list, 0).equals(nominal("00005", later)));
    }
}
