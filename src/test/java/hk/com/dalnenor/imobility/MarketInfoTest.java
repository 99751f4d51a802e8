/*
 * Opens the market information hub against the stub server and checks its five tabs: news,
 * regional indices, the four top-20 rankings, upcoming and new IPOs, and company profile and
 * dividends. The quote book is pinned to StockQuoteTest.AT before each test. That lets quote()
 * rebuild the exact prices the app is served, and the ranking tests derive their expected orders
 * from the server's instruments instead of fixed lists. loaded waits for a list's adapter and
 * column reads one view from every row. Rows that open a stock are checked through the intent they
 * start.
 */
package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import stub.server.QuoteService;

/** The market information hub, indices, top 20, IPOs and company information. */
public class MarketInfoTest extends AppTestCase {

    /** The list once the server's reply has filled it. */
    private static ListView loaded(Activity tab, int id) {
        // The adapter is set only once the server's reply has been handled, so reading rows before
        // this would find no adapter.
        ListView list = tab.findViewById(id);
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    private static String[] column(ListView list, int id) {
        // Has one entry per adapter row, including any trailing row the adapter adds.
        String[] values = new String[list.getAdapter().getCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = rowText(list, i, id);
        }
        return values;
    }

    @Before
    public void pinTime() {
        // Pins the stub's quote book to the same instant that quote() passes in, so the prices the
        // app shows and the expected prices come from one moment.
        QuoteService.book(server.state()).at = StockQuoteTest.AT;
    }

    private QuoteService.Quote quote(String code) {
        // Computes a quote straight from the server's state, as the app should receive it at the
        // pinned time.
        return QuoteService.quote(server.state(), server.state().instrument(code), StockQuoteTest.AT);
    }

    private static String listingDate(int days) {
        // Uses the Hong Kong calendar day, offset by the given number of days and written as
        // day/month/four-digit year. This matches a listing date that the fixture sets relative to
        // today, not a fixed date.
        return LocalDate.now(ZoneId.of("Asia/Hong_Kong")).plusDays(days).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    @Test
    public void hubOpensOnTheNewsAndSwitchesTabs() {
        MarketInfoActivity market = openMarketInfo();
        // The tab indices used below run from 0 to 4 in this order: news, indices, top 20, IPO,
        // company.
        assertEquals(5, market.getTabHost().getTabWidget().getTabCount());
        // The news tab is itself a tab host, and current(news) is its selected tab, expected to be
        // the latest news on opening.
        TabNewsActivity news = (TabNewsActivity) current(market);
        assertTrue(current(news) instanceof TabNewsLatest);
        assertTrue(selectTab(market, 1) instanceof TabIndicesActivity);
        assertTrue(selectTab(market, 2) instanceof Tab_Top20Activity);
        assertTrue(selectTab(market, 3) instanceof TabIpoActivity);
        assertTrue(selectTab(market, 4) instanceof TabCoActivity);
    }

    @Test
    public void indicesListEachRegionWithValueAndChange() {
        TabIndicesActivity indices = (TabIndicesActivity) selectTab(openMarketInfo(), 1);
        ListView hk = loaded(current(indices), R.id.list2);
        // The Hong Kong tab lists the three HK indices in this fixed order.
        assertArrayEquals(new String[] {"Hang Seng Index", "HS China Enterprises", "HS China Affiliated Corp"}, column(hk, R.id.index));
        assertEquals("16920.35", rowText(hk, 0, R.id.last));
        // The label is the change followed by the percent change. For example, +119.85 on a
        // previous close of 16920.35 - 119.85 = 16800.50 gives 0.713%, which shows as "(+0.71)".
        assertEquals("+119.85 (+0.71)", rowText(hk, 0, R.id.label));
        assertEquals("-13.65 (-0.38)", rowText(hk, 2, R.id.label));

        // selectTab on the indices host switches its inner region tabs: 1 is China and 2 is
        // global.
        ListView china = loaded(selectTab(indices, 1), R.id.list2);
        assertArrayEquals(new String[] {"SSE Composite", "SZSE Component", "CSI 300"}, column(china, R.id.index));
        ListView global = loaded(selectTab(indices, 2), R.id.list2);
        assertArrayEquals(new String[] {"Dow Jones", "Nasdaq Composite", "Nikkei 225"}, column(global, R.id.index));
        assertEquals("-30.23 (-0.20)", rowText(global, 1, R.id.label));
    }

    /** The HK stocks' quotes now that pass the filter, in the order of the key: the expected top-20 list. */
    private List<QuoteService.Quote> ranked(Predicate<QuoteService.Quote> filter, ToDoubleFunction<QuoteService.Quote> key) {
        // Only SEHK instruments count. sorted is stable, so instruments with equal keys keep the
        // iteration order of the server's instrument map.
        return server.state().instruments.values().stream().filter(i -> i.market.equals("SEHK")).map(i -> quote(i.code))
                .filter(filter).sorted(Comparator.comparingDouble(key)).collect(Collectors.toList());
    }

    private static String[] codes(List<QuoteService.Quote> quotes) {
        return quotes.stream().map(q -> q.instrument.code).toArray(String[]::new);
    }

    private static double change(QuoteService.Quote q) {
        // Rounds the change to three decimals so floating noise drops out. For example, 1.1 - 1.0
        // is 0.10000000000000009, which scales to 100.00000000000009, rounds to 100 and gives 0.1.
        // An unchanged price therefore gives exactly 0, which the riser and faller filters both
        // exclude.
        return Math.round((q.nominal - q.prevClose) * 1000) / 1000.0;
    }

    @Test
    public void top20ListsRankTheDayAndARowOpensTheQuote() {
        // comparingDouble sorts ascending, so the keys are negated for descending orders. Risers
        // use minus the percentage change: a change of 0.5 on 10 gives -0.05 and sorts before 1.0
        // on 50 at -0.02. Fallers sort their most negative ratio first. Volume and turnover are
        // negated to put the largest first.
        List<QuoteService.Quote> risers = ranked(q -> change(q) > 0, q -> -change(q) / q.prevClose);
        List<QuoteService.Quote> fallers = ranked(q -> change(q) < 0, q -> change(q) / q.prevClose);
        List<QuoteService.Quote> byVolume = ranked(q -> true, q -> -q.volume);
        List<QuoteService.Quote> byTurnover = ranked(q -> true, q -> -q.turnover);
        Tab_Top20Activity top = (Tab_Top20Activity) selectTab(openMarketInfo(), 2);
        ListView rise = loaded(current(top), R.id.list3);
        // The app's codes must equal the whole ranked list in the same order.
        assertArrayEquals(codes(risers), column(rise, R.id.code));
        QuoteService.Quote best = risers.get(0);
        assertEquals(best.instrument.name("en_US"), rowText(rise, 0, R.id.stockname));
        // The label is the rounded change to three places with a sign, and item4 is the percentage
        // to two places. For example, a change of 0.5 on a previous close of 20 shows "+0.500" and
        // "+2.50%".
        assertEquals(String.format(Locale.ROOT, "%+.3f", change(best)), rowText(rise, 0, R.id.label));
        assertEquals(String.format(Locale.ROOT, "%+.2f%%", change(best) * 100 / best.prevClose), rowText(rise, 0, R.id.item4));

        ListView fall = loaded(selectTab(top, 1), R.id.list3);
        assertArrayEquals(codes(fallers), column(fall, R.id.code));
        assertEquals(String.format(Locale.ROOT, "%+.3f", change(fallers.get(0))), rowText(fall, 0, R.id.label));
        ListView volume = loaded(selectTab(top, 2), R.id.list3);
        assertArrayEquals(codes(byVolume), column(volume, R.id.code));
        // Volume is expected in plain digits, exactly as String.valueOf writes it, with no
        // grouping.
        assertEquals(String.valueOf(byVolume.get(0).volume), rowText(volume, 0, R.id.item4));
        ListView turnover = loaded(selectTab(top, 3), R.id.list3);
        assertArrayEquals(codes(byTurnover), column(turnover, R.id.code));

        // Tapping the second turnover row must start StockQuoteActivity with a one-element "quote"
        // extra holding that row's code.
        tapRow(turnover, 1);
        Intent quote = nextStarted();
        assertEquals(StockQuoteActivity.class.getName(), quote.getComponent().getClassName());
        assertArrayEquals(new String[] {byTurnover.get(1).instrument.code}, quote.getStringArrayExtra("quote"));
    }

    @Test
    public void ipoTabsListUpcomingWithDetailsAndNewListingsWithTheirChange() {
        TabIpoActivity ipo = (TabIpoActivity) selectTab(openMarketInfo(), 3);
        ListView upcoming = loaded(current(ipo), R.id.list3);
        // Upcoming listings keep this fixed order. Row 1 is the one whose date, price and details
        // are checked below.
        assertArrayEquals(new String[] {"02981", "06618"}, column(upcoming, R.id.code));
        assertEquals("LANTAU ROBOTICS", rowText(upcoming, 1, R.id.stockname));
        // The expected date is eight Hong Kong days after the current day, so the check follows
        // the fixture's relative date.
        assertEquals(listingDate(8), rowText(upcoming, 1, R.id.date));
        assertEquals("12.50", rowText(upcoming, 1, R.id.price));

        tapRow(upcoming, 1);
        MarketNewsPopup details = follow(MarketNewsPopup.class);
        // The page indicator reads position over total: the tapped second row of two gives "2 /
        // 2".
        assertEquals("2 / 2", text(details, R.id.page));
        WebView web = details.findViewById(R.id.webView1);
        // The details HTML is loaded after the popup opens, so the test waits for the WebView to
        // receive it.
        waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The HTML itself is the failure message, so a mismatch shows the full table that was
        // received.
        assertTrue(html, html.contains("<th>Issue price</th><td>12.50</td>") && html.contains("<th>Board lot</th><td>200</td>"));

        ListView listings = loaded(selectTab(ipo, 1), R.id.list4);
        assertArrayEquals(new String[] {"06699", "02977"}, column(listings, R.id.code));
        // The second new listing is dated one Hong Kong day before today.
        assertEquals(listingDate(-1), rowText(listings, 1, R.id.date));
        // market.json's issue prices: 06699 at 15.00, 02977 at 5.00
        assertArrayEquals(new String[] {String.format(Locale.ROOT, "%+.2f%%", (quote("06699").nominal - 15) * 100 / 15),
                String.format(Locale.ROOT, "%+.2f%%", (quote("02977").nominal - 5) * 100 / 5)}, column(listings, R.id.percent));
        // Tapping a new listing must start the quote screen with only that row's code in the
        // "quote" extra.
        tapRow(listings, 0);
        Intent quote = nextStarted();
        assertEquals(StockQuoteActivity.class.getName(), quote.getComponent().getClassName());
        assertArrayEquals(new String[] {"06699"}, quote.getStringArrayExtra("quote"));
    }

    @Test
    public void companyTabsShowProfileAndDividendsOfTheQuery() {
        TabCoActivity co = (TabCoActivity) selectTab(openMarketInfo(), 4);
        Activity fundamental = current(co);
        // Before any search the fundamental tab shows 00001, so its values are checked against
        // quote("00001").
        waitUntil(() -> text(fundamental, R.id.stock_name).equals("CKH HOLDINGS"));
        assertEquals("3,830,680,000", text(fundamental, R.id.label_IssShare));
        // The market capital is the issued shares times the nominal price, with grouping and no
        // decimals. For example, 3,830,680,000 shares at 40.00 give "HKD 153,227,200,000".
        assertEquals(String.format(Locale.ROOT, "HKD %,.0f", 3830680000L * quote("00001").nominal), text(fundamental, R.id.market_capital));

        ((SearchView) fundamental.findViewById(R.id.searchView1)).setQuery("700", true);
        waitUntil(() -> text(fundamental, R.id.stock_name).equals("TENCENT"));
        assertEquals("29/F, Three Pacific Place, 1 Queen's Road East, Hong Kong\nTel :2179 5122\nFax :2520 1148",
                text(fundamental, R.id.registry));

        ListView dividends = loaded(selectTab(co, 1), R.id.list5);
        // The dividend list has exactly one row, so row 0 is the whole history for the queried
        // stock.
        assertEquals(1, dividends.getAdapter().getCount());
        assertEquals("19/05/23", rowText(dividends, 0, R.id.coltitle_ex_date));
        assertEquals("02/06/23", rowText(dividends, 0, R.id.coltitle_payable_date));
        assertEquals("HKD 2.40", rowText(dividends, 0, R.id.coltitle_amount));
        assertEquals("Final", rowText(dividends, 0, R.id.coltitle_co_info_type));
    }

    @Test
    public void unknownCodeShowsTheInvalidStockMessage() {
        TabCoActivity co = (TabCoActivity) selectTab(openMarketInfo(), 4);
        Activity fundamental = current(co);
        waitUntil(() -> text(fundamental, R.id.stock_name).equals("CKH HOLDINGS"));
        ((SearchView) fundamental.findViewById(R.id.searchView1)).setQuery("99999", true);
        // A five-digit code the server does not know must raise an alert with the invalid stock
        // message.
        assertEquals(string(R.string.ws_error_invalid_stock), alertMessage());
    }
}
