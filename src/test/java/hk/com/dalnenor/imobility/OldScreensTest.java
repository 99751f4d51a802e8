package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.StreamingInterface;
import hk.com.dalnenor.imobility.manager.WatchListManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.server.QuoteService;

/** The old screen versions (quote, landscape chart, watch list) and J27 streaming in the old watch list. */
public class OldScreensTest extends AppTestCase {

    @Before
    public void pinTime() {
        QuoteService.book(server.state()).at = StockQuoteTest.AT;
    }

    private QuoteService.Quote quote(String code) {
        return QuoteService.quote(server.state(), server.state().instrument(code), StockQuoteTest.AT);
    }

    /** The old quote as a Top-20 row opens it: extra quote = [the row's code]. */
    private StockQuoteActivity openFromTop20Row(String code) {
        loginToMainScreen("demo", "demo123");
        Intent row = new Intent(RuntimeEnvironment_app(), StockQuoteActivity.class).putExtra("quote", new String[]{code});
        StockQuoteActivity quote = Robolectric.buildActivity(StockQuoteActivity.class, row).setup().get();
        waitUntil(() -> !text(quote, R.id.nominal_value).isEmpty());
        return quote;
    }

    private static android.app.Application RuntimeEnvironment_app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void oldQuoteFromATop20RowShowsTheServersQuote() {
        StockQuoteActivity quote = openFromTop20Row("00700");
        QuoteService.Quote q = quote("00700");
        assertEquals("TENCENT", text(quote, R.id.quote_title));
        assertEquals(QuoteService.price(q.nominal), text(quote, R.id.nominal_value));
        assertEquals(QuoteService.price(q.bid), text(quote, R.id.button_buy));
        assertEquals(QuoteService.price(q.ma10), text(quote, R.id.ma_10));
    }

    @Test
    public void oldLandscapeFromTheOldQuotesMiniChart() {
        StockQuoteActivity quote = openFromTop20Row("00700");
        quote.findViewById(R.id.order_depth).performClick();
        WebView mini = quote.findViewById(R.id.xwalk_web_view);
        waitUntil(() -> String.valueOf(shadowOf(mini).getLastEvaluatedJavascript()).startsWith("drawIntradayOHLC"));
        ChartTest.pageRuns(mini);
        ChartTest.touch(quote, mini);
        LandscapeWebviewActivity chart = follow(LandscapeWebviewActivity.class);
        waitUntil(() -> text(chart, R.id.land_norm_current).endsWith(QuoteService.price(quote("00700").nominal)));
        assertTrue(text(chart, R.id.land_high_current).endsWith(QuoteService.price(quote("00700").high)));
        WebView page = chart.findViewById(R.id.landscape_xwalk_web_view);
        waitUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("drawOHLC"));
    }

    /** Logs in with the extra the watch lists send when nobody is logged in, then accepts the disclaimer. */
    private WatchListActivity reenterWatchList(String user, String password) {
        ShadowAlertDialog.reset();
        Intent relaunch = new Intent().putExtra("fromGCM", R.integer.fromWatchList);
        MainLoginActivity login = Robolectric.buildActivity(MainLoginActivity.class, relaunch).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        EditText field = login.findViewById(R.id.password);
        field.setText(password);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        DisclaimerActivity disclaimer = follow(DisclaimerActivity.class);
        WatchListManager.sharedManager().addStockCode("00005");
        disclaimer.findViewById(R.id.button_accept).performClick();
        WatchListActivity list = follow(WatchListActivity.class);
        waitUntil(() -> WatchListTest.rows(list) != null && WatchListTest.rows(list).getCount() == 1);
        return list;
    }

    @Test
    public void oldWatchListFromTheDisclaimersReentry() {
        WatchListActivity list = reenterWatchList("demo", "demo123");
        assertEquals("00005", WatchListTest.cell(list, 0, R.id.title));
        assertEquals(QuoteService.price(QuoteService.quote(server.state(), server.state().instrument("00005"),
                StockQuoteTest.AT.minusMinutes(15)).nominal), WatchListTest.cell(list, 0, R.id.nominal));

        list.findViewById(R.id.button_delete).performClick();
        ListView rows = list.findViewById(R.id.listView1);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.delete).performClick();
        assertFalse(WatchListManager.sharedManager().stockCodeExist("00005"));
    }

    /** J27: the streaming page gets the server's token and the codes; its quote updates the row. */
    @Test
    public void streamingQuoteUpdatesTheRow() throws Exception {
        WatchListActivity list = reenterWatchList("streamer", "stream123");
        WebView page = list.findViewById(R.id.xwalk_streaming_view);
        // The HK quote's reply has started the token request; once its reply is handled the app has
        // reloaded the page (onCreate loaded it already, with no script pending).
        finishAppThreads();
        ShadowLooper.idleMainLooper();
        assertEquals("file:///android_asset/in2.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/in2.html");
        String script = shadowOf(page).getLastEvaluatedJavascript();
        Matcher m = Pattern.compile("receiveStreamingDatas\\(\"([0-9a-f]{32})\",\"\\[\\\\\"00005\\\\\"\\]\",\"https://trade.example/iwebi/streaming/cometd\"\\);").matcher(script);
        assertTrue(script, m.matches());

        // The page passes a streamed quote of 00005, the server's real-time price, to the app.
        QuoteService.Quote q = quote("00005");
        JSONObject content = new JSONObject().put("nominal", Math.round(q.nominal * 1000))
                .put("pvClose", Math.round(q.prevClose * 1000)).put("dateTime", "2024-03-05T03:00:00.000Z");
        JSONObject update = new JSONObject().put("channel", "/quote/SEHK/00005")
                .put("data", new JSONObject().put("content", content));
        ((StreamingInterface) shadowOf(page).getJavascriptInterface("NativeInterface")).callBackForStreaming(update.toString());
        ListView rows = list.findViewById(R.id.listView1);
        waitUntil(() -> rows.getChildCount() > 0
                && ((TextView) rows.getChildAt(0).findViewById(R.id.nominal)).getText().toString().equals(QuoteService.price(q.nominal)));
        assertTrue(text(list, R.id.last_updated).endsWith("11:00:00"));
    }
}
