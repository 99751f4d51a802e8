/*
 * Drives the app through the portfolio list and the account balance screen and checks the amounts
 * the server works out from its seeded holdings, fills and cash. The @Before pins the quote book's
 * clock to StockQuoteTest.AT so prices, fills and market values are the same on every run.
 * portfolio waits for the list to be filled and row reads one row as its adapter binds it. Tests
 * reach the portfolio from the main menu, from the order confirmation tab, or after marginAccount
 * has switched to account M001002 in the settings.
 */
package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import stub.server.QuoteService;

/** The portfolio and the account balance, computed by the server from the fills. */
public class PortfolioTest extends AppTestCase {

    /** The matcher and the market values use the quote feed's prices at its pinned clock. */
    @Before
    public void pinClock() {
        // The hard-coded amounts in these tests hold only at this moment, so the clock is set
        // before any test logs in.
        QuoteService.book(server.state()).at = StockQuoteTest.AT;
    }

    /**
     * The list has no adapter until the screen has filled it, so waiting for one means the
     * portfolio has loaded. Returning the same screen lets a call wrap follow(...) directly.
     */
    static ClientPortfolioActivity portfolio(ClientPortfolioActivity screen) {
        waitUntil(() -> ((ListView) screen.findViewById(R.id.listclient)).getAdapter() != null);
        return screen;
    }

    /** A field of the portfolio's row, as the list draws it. */
    static String row(ClientPortfolioActivity screen, int position, int id) {
        ListView list = screen.findViewById(R.id.listclient);
        // Asks the adapter for a new row view with no view to reuse, so any position can be read
        // whether or not the list has laid it out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void holdingsAndTotalsComeFromTheFillsAndARowOpensOrderEntry() {
        MainScreenActivity main = loginToMainScreen("demo", "demo123");
        main.findViewById(R.id.mm_portfolio1).performClick();
        ClientPortfolioActivity screen = portfolio(follow(ClientPortfolioActivity.class));
        // The demo account holds three stocks.
        assertEquals(3, ((ListView) screen.findViewById(R.id.listclient)).getAdapter().getCount());
        // 2,000 held, 800 in the open sell order
        assertEquals("00005", row(screen, 0, R.id.title));
        // The sale column is the quantity free to sell: 2,000 held less the 800 reserved by the
        // open sell order gives 1,200.
        assertEquals("1,200", row(screen, 0, R.id.sale));
        assertEquals("$127,000.00", row(screen, 0, R.id.value));
        // 300 held + 100 bought this morning; 1,000 bought this morning
        assertEquals("00700", row(screen, 1, R.id.title));
        assertEquals("$155,280.00", row(screen, 1, R.id.value));
        assertEquals("00941", row(screen, 2, R.id.title));
        assertEquals("$72,350.00", row(screen, 2, R.id.value));
        // The HKD total is the sum of the three row values: 127,000.00 + 155,280.00 + 72,350.00 =
        // 354,630.00.
        assertEquals("(HKD)$354,630.00", text(screen, R.id.value));
        // The account has no USD holdings.
        assertEquals("(USD)$0.00", text(screen, R.id.value4));

        ListView list = screen.findViewById(R.id.listclient);
        list.getAdapter().getView(0, null, list).findViewById(R.id.bs).performClick();
        OrderEntryActivity entry = follow(OrderEntryActivity.class);
        // Bid shows "--" until the quote has loaded; waiting for it keeps the next asserts from
        // running before the screen has filled in.
        waitUntil(() -> !text(entry, R.id.bid).equals("--"));
        assertEquals("00005", text(entry, R.id.stock));
        assertEquals("HSBC HOLDINGS", text(entry, R.id.stocktitle));
    }

    @Test
    public void aBuyAtTheAskFillsInTwoStepsAndMovesThePosition() {
        // Priced at the ask the screen shows, so the order can match at once.
        OrderEntryActivity entry = OrderEntryTest.enterStock("5");
        ((EditText) entry.findViewById(R.id.price_edit)).setText(text(entry, R.id.ask));
        ((EditText) entry.findViewById(R.id.quantily_edit)).setText("800");
        entry.findViewById(R.id.buy_button).performClick();
        OrderConfirmationActivity confirm = follow(OrderConfirmationActivity.class);
        confirm.findViewById(R.id.button_accept).performClick();
        // The fragment tagged "dialog" appears once the order reply has been handled.
        waitUntil(() -> confirm.getSupportFragmentManager().findFragmentByTag("dialog") != null);

        confirm.findViewById(R.id.layout_tabbtnporfolio).performClick();
        ClientPortfolioActivity screen = portfolio(follow(ClientPortfolioActivity.class));
        // 400 of the 800 bought: 2,400 held, 800 in the open sell order
        assertEquals("1,600", row(screen, 0, R.id.sale));

        ListView list = screen.findViewById(R.id.listclient);
        // Clearing the adapter makes portfolio(screen) wait for the list the refresh builds,
        // rather than return at once with the old one.
        list.setAdapter(null);
        screen.findViewById(R.id.refresh).performClick();
        portfolio(screen);
        // The other 400 has now filled: 2,800 held less 800 gives 2,000, and 2,800 × 63.50 =
        // 177,800.00, the price already behind 127,000.00 / 2,000.
        assertEquals("2,000", row(screen, 0, R.id.sale));
        assertEquals("$177,800.00", row(screen, 0, R.id.value));
    }

    @Test
    public void balanceShowsCashStockValueAndBuyingPowerConsistentWithThePortfolio() {
        MainScreenActivity main = loginToMainScreen("demo", "demo123");
        main.findViewById(R.id.mm_portfolio1).performClick();
        ClientPortfolioActivity screen = portfolio(follow(ClientPortfolioActivity.class));
        screen.findViewById(R.id.button_ac_balance).performClick();
        AccountBalanceActivity balance = follow(AccountBalanceActivity.class);
        waitUntil(() -> text(balance, R.id.available_valuehkd).startsWith("(HKD)"));
        // 500,000 less 72,350 + 259.27 and 38,000 + 141.18 paid for this morning's fills, less
        // 38,000 held for the open buy of 100 Tencent at 380
        assertEquals("(HKD)$351,249.55", text(balance, R.id.available_valuehkd));
        // In this account the buying power equals the available cash.
        assertEquals("(HKD)$351,249.55", text(balance, R.id.purchasing_power_valuehkd));
        // cash plus the portfolio's HKD stock value 354,630.00
        assertEquals("(HKD)$705,879.55", text(balance, R.id.portfolio_value2hkd));
        assertEquals("(USD)$20,000.00", text(balance, R.id.available_valueusd));
        // consolidated in HKD: USD 20,000 at 7.8
        assertEquals("(HKD)$507,249.55", text(balance, R.id.available_value));
        assertEquals("(HKD)$507,249.55", text(balance, R.id.purchasing_power_value));
        // The consolidated value adds the same 156,000.00 (20,000 × 7.8) to 705,879.55.
        assertEquals("(HKD)$861,879.55", text(balance, R.id.portfolio_value2));
    }

    /** Logs in as demo and picks the margin account M001002 in the settings: the account screen. */
    private SettingChangeAccountActivity marginAccount() {
        // Relies on the account list's last row being M001002, as SettingAccountPasswordTest
        // asserts.
        mainScreen("demo", "demo123").findViewById(R.id.setting_icon).performClick();
        follow(SettingActivity.class).findViewById(R.id.select_account_layout).performClick();
        SettingChangeAccountActivity accounts = follow(SettingChangeAccountActivity.class);
        // Each account is a child row of mainlayout; the child at index 1 of the last row is its
        // radio button, and clicking it makes that account the one later requests use.
        ViewGroup rows = accounts.findViewById(R.id.mainlayout);
        ((ViewGroup) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(1).performClick();
        return accounts;
    }

    @Test
    public void aShenzhenHoldingIsListedAndCountedInTheCnyTotal() {
        marginAccount().findViewById(R.id.layout_tabbtnporfolio).performClick();
        ClientPortfolioActivity screen = portfolio(follow(ClientPortfolioActivity.class));
        // The margin account also lists three holdings, with the Shenzhen stock third.
        assertEquals(3, ((ListView) screen.findViewById(R.id.listclient)).getAdapter().getCount());
        assertEquals("000001", row(screen, 2, R.id.title));
        // 1,000 shares at 10.45.
        assertEquals("$10,450.00", row(screen, 2, R.id.value));
        // 1,000 SPD BANK at 7.32 and 1,000 PING AN BANK at 10.45
        assertEquals("(CNY)$17,770.00", text(screen, R.id.value2));
    }

    @Test
    public void negativeCashCountsInItsCurrencyTotalAndTheCreditLimitHasItsOwnColour() {
        marginAccount().findViewById(R.id.layout_tabbtnporfolio).performClick();
        portfolio(follow(ClientPortfolioActivity.class)).findViewById(R.id.button_ac_balance).performClick();
        AccountBalanceActivity balance = follow(AccountBalanceActivity.class);
        // Negative amounts are drawn in parentheses, so this wait also shows that the HKD cash has
        // loaded as a negative figure.
        waitUntil(() -> text(balance, R.id.available_valuehkd).startsWith("(HKD)("));
        // cash (60,000) plus 400 HKEX at 286.40
        assertEquals("(HKD)$54,560.00", text(balance, R.id.portfolio_value2hkd));
        // the cash in HKD (HKD and CNY at 1.08) is below 0, the credit limit is not
        assertEquals("(HKD)$1,000,000.00", text(balance, R.id.cash_value));
        // The credit limit stays black even though the cash above it is below zero.
        assertEquals(balance.getColor(R.color.black), ((TextView) balance.findViewById(R.id.cash_value)).getCurrentTextColor());
    }
}
