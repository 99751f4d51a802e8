/*
 * Drives the quote screen's mini chart and the landscape chart against the test server, checking
 * the JavaScript the app evaluates in each WebView. quoteWithMiniChart logs in, opens the quote
 * for 00700 and waits for the mini chart's drawIntradayOHLC call. The scripts are matched by regex
 * and compared with prices and bars computed from the server state. pageRuns stands in for the
 * page finishing a script, and the app waits for that before the next step, so each test answers
 * the callback before touching or clicking.
 */
package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;

import stub.server.QuoteService;
import stub.server.State;

/** The landscape chart opened from the quote's mini chart. */
public class ChartTest extends AppTestCase {

    /** Touches the middle of the view as a finger would. */
    static void touch(android.app.Activity screen, View view) {
        // Robolectric's WebView takes no frame: give it its parent's, as its match_parent asks.
        View parent = (View) view.getParent();
        view.setRight(parent.getWidth());
        view.setBottom(parent.getHeight());
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The centre in screen coordinates: a view at (0, 100) sized 400 by 200 is touched at
        // (200, 200).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Only a down event is dispatched; the test relies on it alone to start the landscape
        // chart.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Runs the callback of the last script, as the page does once it has run it. */
    static String pageRuns(WebView view) {
        // Read before the callback is answered, because the app may evaluate a further script in
        // response, which would then be the last one.
        String script = shadowOf(view).getLastEvaluatedJavascript();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        return script;
    }

    /** The quote of 00700 with its mini chart's script evaluated. */
    private StockQuoteActivityV7 quoteWithMiniChart() {
        // Uses the same time that the bar computation in the second test passes to
        // QuoteService.bars, so the app's bars and the expected ones come from the same moment.
        QuoteService.book(server.state()).at = StockQuoteTest.AT;
        MainScreenActivity main = loginToMainScreen("demo", "demo123");
        main.findViewById(R.id.mm_stockquote1).performClick();
        StockQuoteActivityV7 quote = follow(StockQuoteActivityV7.class);
        StockQuoteTest.enterCode(quote, "700");
        // A non-empty nominal value shows that the quote reply has been handled.
        waitUntil(() -> !text(quote, R.id.nominal_value).isEmpty());

        quote.findViewById(R.id.order_depth).performClick();
        WebView mini = quote.findViewById(R.id.xwalk_web_view);
        // The mini chart's draw call is awaited only after the order-depth tap.
        waitUntil(() -> String.valueOf(shadowOf(mini).getLastEvaluatedJavascript()).startsWith("drawIntradayOHLC"));
        return quote;
    }

    @Test
    public void onAHolidayTheMiniChartLineLiesAtThePreviousClose() throws Exception {
        // The server's current date, in State.DATE form, is marked as a holiday before the quote
        // is loaded.
        server.state().holidays.add(State.DATE.format(State.now()));
        String script = shadowOf((WebView) quoteWithMiniChart().findViewById(R.id.xwalk_web_view)).getLastEvaluatedJavascript();
        // Group 1 is the first quoted argument, a JSON array of points; the second argument is
        // skipped; group 2 is the third argument up to the next comma, the previous close.
        Matcher m = Pattern.compile("drawIntradayOHLC\\('(.*?)','.*?',(.*?),").matcher(script);
        assertTrue(script, m.find());
        // QuoteService.price turns the quote's prevClose field into the numeric text that is
        // parsed here.
        double prevClose = Double.parseDouble(QuoteService.price(OrderEntryTest.quote(this, "00700").prevClose));
        assertEquals(prevClose, Double.parseDouble(m.group(2)), 1e-6);
        JSONArray line = new JSONArray(m.group(1));
        assertTrue(line.length() > 0);
        for (int i = 0; i < line.length(); i++) {
            // Every point's value at index 1 must equal the previous close; index 0 is not
            // checked.
            assertEquals(prevClose, line.getJSONArray(i).getDouble(1), 1e-6);
        }
    }

    @Test
    public void miniChartOpensTheLandscapeChartWithTheServersBars() throws Exception {
        StockQuoteActivityV7 quote = quoteWithMiniChart();
        WebView mini = quote.findViewById(R.id.xwalk_web_view);
        // The mini chart's script is answered first, so the page counts as drawn when it is
        // touched.
        pageRuns(mini);
        touch(quote, mini);
        LandscapeWebviewActivityV7 chart = follow(LandscapeWebviewActivityV7.class);

        WebView page = chart.findViewById(R.id.landscape_xwalk_web_view);
        waitUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("drawOHLC"));
        pageRuns(page);
        chart.findViewById(R.id.land_sma).performClick();
        String sma = shadowOf(page).getLastEvaluatedJavascript();
        // The SMA10 series sits inside an escaped JSON string, so the pattern matches a
        // backslash-quote on each side of the key; group 1 runs up to the first closing double
        // bracket.
        Matcher m = Pattern.compile("SMA10\\\\\":\\\\\"(\\[\\[.*?\\]\\])").matcher(sma);
        assertTrue(sma, m.find());
        JSONArray series = new JSONArray(m.group(1));
        // The last pair of the series; index 1 holds its SMA value.
        JSONArray last = series.getJSONArray(series.length() - 1);

        // The app's TA-Lib SMA10 on the last bar is the mean of the last ten closes the server sent.
        List<QuoteService.Bar> bars = QuoteService.bars(server.state(), server.state().instrument("00700"), "2_year_daily", StockQuoteTest.AT);
        double sum = 0;
        // The last ten bars only: closes of 1 through 10 would give 5.5.
        for (QuoteService.Bar b : bars.subList(bars.size() - 10, bars.size())) {
            sum += b.close;
        }
        assertEquals(sum / 10, last.getDouble(1), 1e-6);

        // RSI below, then a weekly range: the reload draws RSI below and keeps it highlighted.
        chart.findViewById(R.id.land_rsi).performClick();
        ((Spinner) chart.findViewById(R.id.wek_spinner)).setSelection(1);
        // Choosing spinner position 1 reloads the chart, so a new drawOHLC is awaited.
        waitUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("drawOHLC"));
        pageRuns(page);
        // Once the reload's drawOHLC is answered, the app's next script adds RSI below again.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("addBottomChart(\"RSI\""));
        assertEquals(chart.getResources().getColor(R.color.orange), ((TextView) chart.findViewById(R.id.land_rsi)).getCurrentTextColor());
    }
}
