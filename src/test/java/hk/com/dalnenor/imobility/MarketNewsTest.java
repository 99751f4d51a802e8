/*
 * Opens the news tabs of the market information screen against the stub server. It covers the
 * latest list with its load-more row, the category and stock-code search tabs, and the story popup
 * with its page counter and text size buttons. It also checks saving a story, deleting it by
 * swipe, and sharing by email or clipboard. listed waits for an exact row count, and headlines
 * reads every row except the last. firstStory opens the first latest story and waits for its
 * headline, so later steps act on a loaded popup.
 */
package hk.com.dalnenor.imobility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import hk.com.dalnenor.imobility.manager.SavedNewsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Browsing and reading news, saved news and sharing news. */
public class MarketNewsTest extends AppTestCase {

    /** The news tab host of a freshly opened market information screen. */
    private static TabNewsActivity newsTabs() {
        // The hub opens on its news tab, so its current activity is the news tab host.
        return (TabNewsActivity) current(openMarketInfo());
    }

    private static ListView listed(Activity tab, int rows) {
        ListView list = tab.findViewById(R.id.list1);
        // Waiting for the exact count, not only for an adapter, keeps a partly filled list from
        // being read.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static String[] headlines(ListView list) {
        // The last row is left out, so for a list of 4 rows only the first 3 headlines are
        // returned.
        String[] values = new String[list.getAdapter().getCount() - 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = rowText(list, i, R.id.main);
        }
        return values;
    }

    /** Opens the first story of the latest news and waits for its details. */
    private static MarketNewsPopup firstStory(TabNewsActivity news) {
        // Latest news shows 11 rows, ten stories and the load-more row. Row 0 is the first story.
        tapRow(listed(current(news), 11), 0);
        MarketNewsPopup popup = follow(MarketNewsPopup.class);
        waitUntil(() -> text(popup, R.id.headline).equals("TENCENT (00700) opens higher on game approvals"));
        return popup;
    }

    private static float textSp(TextView view) {
        // Converts pixels back to sp. For example, 40px at a scaledDensity of 2.0 gives 20sp.
        return view.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity;
    }

    @Test
    public void latestNewsLoadsMoreAndAHeadlineOpensTheStory() {
        ListView latest = listed(current(newsTabs()), 11);
        assertEquals("TENCENT (00700) opens higher on game approvals", rowText(latest, 0, R.id.main));
        assertEquals("09:30", rowText(latest, 0, R.id.time));
        // Row 0 shows a time while row 3 shows a day and month, so the two rows differ in what the
        // time column holds.
        assertEquals("04/01", rowText(latest, 3, R.id.time));
        // Row 10 is the load-more row, after the ten stories.
        assertEquals(string(R.string.table_load_more), rowText(latest, 10, R.id.main));

        tapRow(latest, 10);
        // One tap on load-more grows the list from 11 to 13 rows: one more story at row 11 and a
        // row with empty text at row 12.
        waitUntil(() -> latest.getAdapter().getCount() == 13);
        assertEquals("Hong Kong stocks start the year lower", rowText(latest, 11, R.id.main));
        assertEquals("", rowText(latest, 12, R.id.main));
        // Tapping the empty last row must load nothing, so the count stays at 13 once the app's
        // threads are idle.
        tapRow(latest, 12);
        waitForAppThreads();
        assertEquals(13, latest.getAdapter().getCount());

        tapRow(latest, 0);
        MarketNewsPopup popup = follow(MarketNewsPopup.class);
        waitUntil(() -> text(popup, R.id.headline).equals("TENCENT (00700) opens higher on game approvals"));
        assertEquals("TENCENT (00700) rose in early trade after new game licences were granted.", text(popup, R.id.cont).trim());
        assertEquals(" 05/01 09:30", text(popup, R.id.time));
        // The page counter counts the twelve stories now loaded, with the tapped story as page 1.
        assertEquals("1 / 12", text(popup, R.id.page));

        TextView headline = popup.findViewById(R.id.headline);
        // buttonp once must give a 20sp headline, and buttonl twice afterwards must give 16sp. The
        // sizes are read in sp so the screen density does not matter.
        popup.findViewById(R.id.buttonp).performClick();
        assertEquals(20f, textSp(headline), 0.01f);
        popup.findViewById(R.id.buttonl).performClick();
        popup.findViewById(R.id.buttonl).performClick();
        assertEquals(16f, textSp(headline), 0.01f);
    }

    @Test
    public void categoryListsTheNewsOfItsSourceType() {
        Activity category = selectTab(newsTabs(), 3);
        // The category buttons appear only after the server's reply, so the test waits for ct002
        // to become visible. Slot ct004 stays gone.
        waitUntil(() -> category.findViewById(R.id.ct002).getVisibility() == View.VISIBLE);
        assertEquals("China Stocks", text(category, R.id.tv2));
        assertEquals(View.GONE, category.findViewById(R.id.ct004).getVisibility());

        category.findViewById(R.id.ct002).performClick();
        assertArrayEquals(new String[] {"PING AN (601318) quarterly premiums up 5%", "SPD BANK (600000) cuts mortgage rates",
                "VANKE A (000002) sales fall"}, headlines(listed(category, 4)));
    }

    @Test
    public void searchByStockCodeListsTheNewsMentioningIt() {
        Activity search = selectTab(newsTabs(), 2);
        ((SearchView) search.findViewById(R.id.searchView1)).setQuery("700", true);
        // The short code "700" matches every story mentioning 00700, in this order.
        assertArrayEquals(new String[] {"TENCENT (00700) opens higher on game approvals",
                "HKEX (00388) turnover hits a three-month high", "TRACKER FUND (02800) sees record inflows"},
                headlines(listed(search, 4)));
    }

    @Test
    public void tooLongSearchKeyShowsItsMessage() {
        Activity search = selectTab(newsTabs(), 2);
        ((SearchView) search.findViewById(R.id.searchView1)).setQuery("007000", true);
        assertEquals(string(R.string.ws_error_invalid_stock) + "?\n" + string(R.string.notification_enter_valid_stock_code),
                alertMessage());
        assertNull(((ListView) search.findViewById(R.id.list1)).getAdapter());
    }

    @Test
    public void searchWithoutNewsShowsNoDataFound() {
        Activity search = selectTab(newsTabs(), 2);
        ((SearchView) search.findViewById(R.id.searchView1)).setQuery("6618", true);
        // A short code that matches no story gives the no data found alert instead of an empty
        // list.
        assertEquals(string(R.string.notification_no_data_found), alertMessage());
    }

    @Test
    public void savedStoryIsListedOpensAgainAndASwipeDeletesIt() {
        TabNewsActivity news = newsTabs();
        MarketNewsPopup popup = firstStory(news);
        popup.findViewById(R.id.save).performClick();
        // Saving shows an alert whose message is the save string itself.
        assertEquals(string(R.string.save), alertMessage());
        popup.findViewById(R.id.back_button).performClick();

        SwipeListView saved = (SwipeListView) selectTab(news, 1).findViewById(R.id.list1);
        // The saved list is read at once with no wait, and must hold only the story just saved.
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals("TENCENT (00700) opens higher on game approvals", rowText(saved, 0, R.id.main));
        assertEquals("09:30", rowText(saved, 0, R.id.time));

        tapRow(saved, 0);
        MarketNewsPopup again = follow(MarketNewsPopup.class);
        waitUntil(() -> text(again, R.id.headline).equals("TENCENT (00700) opens higher on game approvals"));
        // A story opened from the saved list hides its save button, so it cannot be saved twice.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.save).getVisibility());

        waitUntil(() -> saved.getChildCount() == 1);
        View row = saved.getChildAt(0);
        // The swipe runs along the middle of the only visible row: down at x 20, up at x 300 100
        // ms later, with no moves between.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        saved.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
        saved.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 300, y, 0));
        // After the swipe the row's rlayout is invisible, and its del view is clicked next.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.rlayout).getVisibility());
        row.findViewById(R.id.del).performClick();
        // Deleting the only saved story hides the list and empties SavedNewsManager's list.
        assertEquals(View.INVISIBLE, saved.getVisibility());
        assertTrue(SavedNewsManager.sharedManager().getNewsListArray().isEmpty());
    }

    @Test
    public void shareByEmailStartsASendIntentAndCopyFillsTheClipboard() {
        MarketNewsPopup popup = firstStory(newsTabs());
        popup.findViewById(R.id.share_icon).performClick();
        // The share dialog is added under the tag "dialog" after the click, so the test waits for
        // the fragment and then for its view.
        waitUntil(() -> popup.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment share = (DialogFragment) popup.getSupportFragmentManager().findFragmentByTag("dialog");
        waitUntil(() -> share.getView() != null);

        share.getView().findViewById(R.id.email).performClick();
        // Email wraps an ACTION_SEND intent in a chooser, and the headline becomes the mail
        // subject.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("TENCENT (00700) opens higher on game approvals", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Copy puts the headline, a newline and the story body with its HTML paragraph tags on the
        // clipboard.
        share.getView().findViewById(R.id.copycontent).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("TENCENT (00700) opens higher on game approvals\n"
                + "<p>TENCENT (00700) rose in early trade after new game licences were granted.</p>",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
