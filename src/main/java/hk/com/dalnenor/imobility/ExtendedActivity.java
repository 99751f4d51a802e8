/*
 * Gives the app's screens shared behaviour: a language reload on creation, a logout check on
 * resume, loading-indicator helpers, options-menu delegation and the bottom tab bar wiring.
 * onPause reports the pause to CustomApplication, and onResume asks it through activityResumed.
 * When that returns true and the user preference asks for logout on quit, the session is logged
 * out. Progress-bar lookups and menu calls fall back to the outermost parent activity, for screens
 * embedded in another activity. Subclasses call footer only after setContentView, because it looks
 * up the tab bar views by id and dereferences them directly.
 */
package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.manager.LanguageManager;
import hk.com.dalnenor.imobility.manager.MenuManager;
import hk.com.dalnenor.imobility.manager.UserPerferenceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManager;

public class ExtendedActivity extends Activity {

    private ProgressDialog pDialog = null;

    public static int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Runs before subclasses inflate their layouts, so their strings resolve in the current
        // app language.
        LanguageManager.sharedManager().reloadCurrentAppLanguage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("TAG", "resumed");
        // Clears the secure-window flag on every resume, so this window's content can appear in
        // screenshots and the recent-apps preview.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // activityResumed runs on every resume because it is evaluated first. The preference is
        // read only when activityResumed returns true, and logout receives null.
        if (CustomApplication.getAppContext().activityResumed() &&
                UserPerferenceManager.sharedManager().shouldLogoutOnAppQuit())
            WebserviceManager.sharedManager().logout(null);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause to the application object, as the counterpart of the activityResumed
        // call made in onResume.
        CustomApplication.getAppContext().activityPaused();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This only asks the runtime to collect garbage; the VM may ignore the request.
        System.gc();
    }

    /**
     * Follows getParent() up to the outermost activity; a screen with no parent returns itself.
     */
    private Activity getRootActivty() {
        Activity _returnAct = this;
        while (_returnAct.getParent() != null) {
            _returnAct = _returnAct.getParent();
        }
        return _returnAct;
    }

    /**
     * Default loading methods, using the progress bar
     */

    public void showLoading() {
        // The public loading methods always use the progress bar, not the dialog.
        showLoadingProgressBar();
    }

    public void cancelLoading() {
        cancelLoadingProgressBar();
    }

    /**
     * Methods for Loading Progress Bar
     */
    private void showLoadingProgressBar() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
        // Falls back to the root activity when this screen's own layout has no view with that id.
        if (progressBar == null) {
            progressBar = (ProgressBar) getRootActivty().findViewById(R.id.loadingProgressBar);
        }
        // If neither layout has the bar, the call does nothing, so callers need no check of their
        // own.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    private void cancelLoadingProgressBar() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
        if (progressBar == null) {
            progressBar = (ProgressBar) getRootActivty().findViewById(R.id.loadingProgressBar);
        }
        if (progressBar != null) {
            // INVISIBLE keeps the bar's space in the layout, so hiding it does not shift the views
            // around it.
            progressBar.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Methods for Loading Dialog
     */
    private void showLoadingDialog() {
        if (pDialog == null) {
            pDialog = new ProgressDialog(this, 0);
        }
        if (!(pDialog.isShowing())) {
            pDialog.setIndeterminate(true);

            pDialog.show();
        }
    }

    private void cancelLoadingDialog() {
        if (pDialog != null) {
            if ((pDialog.isShowing())) {
                pDialog.dismiss();
            }
        }

    }


    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delegates to the MenuManager obtained for the root activity; a false return keeps the
        // menu from showing.
        return MenuManager.sharedManager(getRootActivty()).onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuManager.sharedManager(getRootActivty()).onOptionsItemSelected(item);
    }

    /**
     * num serves only to choose the initial scroll, and act is the context for every intent and
     * alert dialog. Each view looked up below must exist in the caller's layout.
     */
    public void footer(final Activity act, final int num) {
        final HorizontalScrollView down_tab_bar_view = (HorizontalScrollView) findViewById(R.id.down_tab_bar_view);
        // Posting defers the scroll until after layout, because getWidth() returns 0 before the
        // view is measured.
        down_tab_bar_view.post(new Runnable() {
            @Override
            public void run() {
                // For num above 4 the bar scrolls to half its own width minus 40 pixels; a
                // 1080-pixel bar, for example, scrolls to 500. Lower values leave the bar at its
                // start.
                if (num > 4) {
                    //move the scroll to the correct position
                    int w = down_tab_bar_view.getWidth() / 2 - 40;
                    Log.v("w", "" + w);
                    down_tab_bar_view.scrollTo(w, 0);
                }
            }
        });

        //left right button
        final ImageView button_right = (ImageView) findViewById(R.id.button_right);
        // The arrow buttons jump to either end of the bar rather than moving by one tab.
        button_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                down_tab_bar_view.fullScroll(View.FOCUS_RIGHT);
            }
        });
        ImageView button_left = (ImageView) findViewById(R.id.button_left);
        button_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                down_tab_bar_view.fullScroll(View.FOCUS_LEFT);
            }
        });

        //move to setting button
        RelativeLayout setting = (RelativeLayout) findViewById(R.id.layout_tabbtnsettings);
        setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(act, SettingActivity.class);
                // startActivity is called on this activity, while act only supplies the context
                // stored in the intent.
                startActivity(intent);

            }
        });

        //move to order entry
        RelativeLayout orderentry = (RelativeLayout) findViewById(R.id.layout_tabbtnorderentry);
        orderentry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Order entry needs trading_hk or trading_sh, and the no_permission alert appears
                // only when both are false.
                if (WebserviceManager.sharedManager().trading_hk() == false &&
                        WebserviceManager.sharedManager().trading_sh() == false) {
                    new AlertDialog.Builder(act)
                            .setMessage(R.string.no_permission)
                            .setPositiveButton(android.R.string.ok, null).create()
                            .show();
                } else {
                    // Hands OrderEntryActivity an "entry" extra that holds the single string "-1".
                    Bundle bundle = new Bundle();
                    String[] str = {"-1"};
                    bundle.putStringArray("entry", str);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(act, OrderEntryActivity.class);
                    startActivity(intent);
                }
            }
        });

        //move to order status
        RelativeLayout orderstatus = (RelativeLayout) findViewById(R.id.layout_tabbtnorderstatus);
        orderstatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The gated tabs follow one rule: a false permission flag from WebserviceManager
                // shows a no_permission alert, whose OK button only dismisses it, instead of
                // opening the screen.
                if (WebserviceManager.sharedManager().orderstatus() == false) {
                    new AlertDialog.Builder(act)
                            .setMessage(R.string.no_permission)
                            .setPositiveButton(android.R.string.ok, null).create()
                            .show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(act, OrderStatusActivity.class);
                    startActivity(intent);
                }

            }
        });

        //move to portfolio
        RelativeLayout portfolio = (RelativeLayout) findViewById(R.id.layout_tabbtnporfolio);
        portfolio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (WebserviceManager.sharedManager().porfolio() == false) {
                    new AlertDialog.Builder(act)
                            .setMessage(R.string.no_permission)
                            .setPositiveButton(android.R.string.ok, null).create()
                            .show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(act, ClientPortfolioActivity.class);
                    startActivity(intent);
                }

            }
        });

        //move to stock quote
        RelativeLayout quote = (RelativeLayout) findViewById(R.id.layout_tabbtnquote);
        quote.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Quote access needs quote_hk or quote_sh, and the watch list below uses the same
                // check.
                if (WebserviceManager.sharedManager().quote_hk() == false &&
                        WebserviceManager.sharedManager().quote_sh() == false) {
                    new AlertDialog.Builder(act)
                            .setMessage(R.string.no_permission)
                            .setPositiveButton(android.R.string.ok, null).create()
                            .show();
                } else {
                    Intent intent = new Intent();
                    // API level 22 and below opens StockQuoteActivity, and 23 and above opens
                    // StockQuoteActivityV7; a device on API 26, for example, gets the V7 screen.
                    if (Build.VERSION.SDK_INT <= 22) {
                        intent.setClass(act, StockQuoteActivity.class);
                    } else {
                        intent.setClass(act, StockQuoteActivityV7.class);
                    }
                    startActivity(intent);
                }


            }
        });

        //move to watch list
        ImageView view = (ImageView) findViewById(R.id.tabbtnwatchlist);
        RelativeLayout watchlist = (RelativeLayout) findViewById(R.id.layout_tabbtnwatchlist);
        watchlist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (WebserviceManager.sharedManager().quote_hk() == false &&
                        WebserviceManager.sharedManager().quote_sh() == false) {
                    new AlertDialog.Builder(act)
                            .setMessage(R.string.no_permission)
                            .setPositiveButton(android.R.string.ok, null).create()
                            .show();
                } else {
                    Intent intent = new Intent();
                    if (Build.VERSION.SDK_INT <= 22) {
                        // The watch list splits by API level at the same point as the quote tab.
                        intent.setClass(act, WatchListActivity.class);
                    } else {
                        intent.setClass(act, WatchListActivityV7.class);
                    }

                    startActivity(intent);
                }

            }
        });

        //move to account balance
        RelativeLayout accbalance = (RelativeLayout) findViewById(R.id.layout_tabbtnaccbalance);
        accbalance.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Account balance depends on the single accountbalance flag.
                if (WebserviceManager.sharedManager().accountbalance() == false) {
                    new AlertDialog.Builder(act)
                            .setMessage(R.string.no_permission)
                            .setPositiveButton(android.R.string.ok, null).create()
                            .show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(act, AccountBalanceActivity.class);
                    startActivity(intent);
                }
            }
        });

        //move to market info
        RelativeLayout marketinfo = (RelativeLayout) findViewById(R.id.layout_tabbtnmarketinfo);
        // Market info opens without any permission check.
        marketinfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(act, MarketInfoActivity.class);
                startActivity(intent);
            }
        });

        //move to promotion
        RelativeLayout promotion = (RelativeLayout) findViewById(R.id.layout_tabbtnpromotion);
        promotion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens a fixed external web page through an ACTION_VIEW intent, handled by
                // whichever app the system chooses for that address. No permission check applies.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.brokerage.example/"));
                startActivity(intent);
            }
        });

    }
}
