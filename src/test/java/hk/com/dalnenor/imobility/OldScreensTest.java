package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.WatchListManager;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.xwalk.core.XWalkView;

import stub.server.QuoteService;

/** The old screen versions (quote, landscape chart, watch list) and streaming in the old watch list. */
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

    /**
     * Opens the watch list (V7 on SDK 35) with nobody logged in: its redirect to the login screen
     * carries the watch-list extra; login, disclaimer (00005 and 00001 saved), the old watch list.
     */
    private WatchListActivity reenterWatchList(String user, String password) {
        submitLogin(user, "wrong1"); // a failed login leaves nobody logged in, whatever earlier tests did
        alertMessage();
        Robolectric.buildActivity(WatchListActivityV7.class).setup();
        MainLoginActivity login = follow(MainLoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText(user);
        EditText field = login.findViewById(R.id.password);
        field.setText(password);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        DisclaimerActivity disclaimer = follow(DisclaimerActivity.class);
        WatchListManager.sharedManager().addStockCode("00005");
        WatchListManager.sharedManager().addStockCode("00001");
        disclaimer.findViewById(R.id.button_accept).performClick();
        WatchListActivity list = follow(WatchListActivity.class);
        waitUntil(() -> WatchListTest.rows(list) != null && WatchListTest.rows(list).getCount() == 2);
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

    /** in2.html's poll: GETs url?token&codes and hands each message of the reply to the app as forward() does. */
    static int poll(WebView page, String url, String token, String codes) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + "?token=" + URLEncoder.encode(token, "UTF-8")
                + "&codes=" + URLEncoder.encode(codes, "UTF-8")).openConnection();
        Object app = shadowOf(page).getJavascriptInterface("NativeInterface");
        try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
            JSONArray messages = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int k = 0; k < messages.length(); k++) {
                JSONObject m = messages.getJSONObject(k);
                if (m.has("data")) {
                    call(page, app, "callBackForStreaming", m.toString());
                } else if (m.optString("channel").contains("getBase")) {
                    call(page, app, "callBackForGetBase", m.toString());
                } else {
                    call(page, app, "callBackForGetQuote", m.toString());
                }
            }
        } catch (JSONException e) { // as the page: a reply that is no JSON array forwards nothing
        }
        return c.getResponseCode();
    }

    /** NativeInterface.name(json) of the page: the web view exposes only the methods its annotation marks. */
    private static void call(WebView page, Object app, String name, String json) throws Exception {
        Class<? extends Annotation> exposed = page instanceof XWalkView ? org.xwalk.core.JavascriptInterface.class
                : android.webkit.JavascriptInterface.class;
        Method method = Arrays.stream(app.getClass().getMethods())
                .filter(m -> m.getName().equals(name) && m.isAnnotationPresent(exposed)).findFirst()
                .orElseThrow(() -> new AssertionError("NativeInterface exposes no " + name + " to the page"));
        method.invoke(app, json);
    }

    /** The call the app left for the page once its load finishes: receiveStreamingDatas(token, codes, url). */
    static Matcher streamingCall(WebView page) {
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        Matcher m = Pattern.compile("receiveStreamingDatas\\(\"(\\w+)\",\"(.*)\",\"(.*)\"\\);").matcher(shadowOf(page).getLastEvaluatedJavascript());
        assertTrue(m.matches());
        return m;
    }

    /** The nominal of a visible row of a watch list, as drawn on the screen. */
    static String row(Activity list, int k) {
        return ((TextView) ((ListView) list.findViewById(R.id.listView1)).getChildAt(k).findViewById(R.id.nominal)).getText().toString();
    }

    /** The page polls the server's feed with the app's token and codes; the streamed quotes update the rows. */
    @Test
    public void streamedQuotesUpdateTheRows() throws Exception {
        WatchListActivity list = reenterWatchList("streamer", "stream123");
        WebView page = list.findViewById(R.id.xwalk_streaming_view);
        // Once the token's reply is handled, the app has reloaded the page with the call pending.
        waitForAppThreads();
        ShadowLooper.idleMainLooper();
        Matcher m = streamingCall(page);
        String codes = m.group(2).replaceAll("[^0-9,]", ""); // JSON.parse(codes).join(',') of the page
        String[] delayed = {row(list, 0), row(list, 1)};

        assertEquals(403, poll(page, m.group(3), "forged", codes));
        assertArrayEquals(delayed, new String[]{row(list, 0), row(list, 1)});

        assertEquals(200, poll(page, m.group(3), m.group(1), codes));
        waitUntil(() -> row(list, 0).equals(QuoteService.price(quote("00005").nominal))
                && row(list, 1).equals(QuoteService.price(quote("00001").nominal)));
        assertTrue(text(list, R.id.last_updated).endsWith("11:00:00"));
    }
}
