package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.dalnenor.imobility.app.CustomApplication;
import hk.com.dalnenor.imobility.manager.LanguageManager;
import hk.com.dalnenor.imobility.manager.MessageManager;
import hk.com.dalnenor.imobility.manager.WatchListManager;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;
import hk.com.dalnenor.imobility.utils.StringHelper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockQuoteActivityV7 extends ExtendedFragmentActivity implements WebserviceManagerInterface,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Value labels filled by every quote handler. changeToVCM and changeToCAS reuse several of
     * them, such as label_prev_close and label_open, for VCM or CAS figures, and
     * resetAllUIToVisible restores their normal titles and visibility.
     */
    private TextView last_updated, quote_title, nominal_value, change, change_per, label_prev_close, label_open, label_high, label_low, label_volume, label_turnover, label_lot_size, label_52w_high, label_52w_low, ma_10, rsi, flutuation;
    private EditText stockinput;

    /**
     * Market label now in force. It is compared with R.string.hk_stock and R.string.cn_stock to
     * pick the request to send, the padding width and the row titles, so it must always hold one
     * of the dialogOptions strings.
     */
    private String selectedStockTitle;
    /**
     * Built by getAvailableStock from the user's trading or quote rights and then copied into
     * dialogOptions.
     */
    private ArrayList<String> stockOptions;
    /**
     * Choices shown in the market dialog. reorderOptionArray keeps the market in force at index 0,
     * which is also the row the dialog highlights when it opens.
     */
    private String dialogOptions[];
    /**
     * Row tapped in the market dialog. The OK handler reads it, while Cancel and
     * reorderOptionArray reset it to 0.
     */
    private int selectedItemPos;
    private Button quoteButton;
    private DialogListAdapter dialogListAdapter;

    private TextView titlePrevClose, titleOpen, titleHigh, titleLow, titleVolume, titleTurnover, titleLotSize, title52wHigh, title52wLow, titleMA10, rsi_t, flutuation_t;
    private LinearLayout rsi_layout, flutuation_layout, ma10_layout;
    private RelativeLayout name_bar;
    private TextView button_buy, button_sell;
    private ImageView rise_drop, graph, graph_full, close;
    private RelativeLayout gfull;
    private ProgressBar progressBar;
    /**
     * In real-time mode, true while the mini chart replaces the depth lists. depth_button flips
     * it, and while it is true each quote reply requests a fresh chart.
     */
    private boolean showgraph = false;
    /**
     * Set when the user confirms adding the typed code to the watchlist. The next GETDELAYQUOTE2
     * or GETAMS reply adds stockinput's text and clears the flag, and clear_item clears it too.
     */
    private boolean watch_add = false;

    /**
     * Chart view backed by the local miniwebview.html. The chart reply calls its drawIntradayOHLC
     * script, and dispatchTouchEvent opens the landscape chart when this view is tapped.
     */
    private WebView graph_dynamic;
    /**
     * Hidden page host for in2.html. ResourceClient runs the script held in javascript whenever a
     * page load finishes, and the page calls back through the NativeInterface bridge.
     */
    private WebView streamingView;

    private SwipeRefreshLayout swipeLayout;

    /**
     * True in real-time mode and false in delayed mode. Only swapUIToRealTime writes it.
     */
    private boolean isRealTime;
    /**
     * When true, real-time HK requests fetch a streaming token instead of calling ws_quote_getAMS,
     * and the real-time button is labelled as streaming.
     */
    private boolean streamingIsEnable;

    private Button realTimeButton;
    private Button delayQuoteButton;
    private Button depth_button;

    private ListView listView;
    private ListView listView2;
    /**
     * Single-slot holder for the current code, which handlers pad, overwrite with the server's
     * stock_symbol, and read for requests. It holds "-1" when no code is chosen, since that is its
     * start value and what clear_item writes, and the toggle handlers skip requests in that case.
     */
    private String[] stock = {"-1"};
    /**
     * True once a quote reply has been handled, and reset by clear_item.
     */
    private Boolean searched = false;
    /**
     * Chart link from the last GETAMS reply. A relative path is made absolute when the China
     * market is selected.
     */
    private String url;
    /**
     * Set to 1 in onCreate when the launching code takes the China path. A GETAMS reply with 1
     * shows rise_stop and fall_stop in the rsi and fluctuation rows instead of rsi9 and
     * fluc_percent.
     */
    private int sp_pos = 0;
    /**
     * Filled by the holiday check that onCreate starts. It is passed to AnalystChartData when the
     * chart data is built, and stays false until that reply arrives.
     */
    private boolean isHoliday;

    private Button btn_vcm;
    private Button btn_cas;
    private Button btn_back;
    /**
     * Last VCM and CAS objects from a GETAMS reply. A later reply replaces them only when it
     * carries the matching keys, so older values can outlive a stock change.
     */
    JSONObject vcm = null;
    JSONObject cas = null;
    /**
     * Enable flags come from the objects' "active" values. When true, a GETAMS reply switches the
     * grid to that panel unless fromBack is set.
     */
    private boolean VCMisEnable = false;
    private boolean CASisEnable = false;
    /**
     * True when the last reply said VCM applies. changeToCAS uses it to show the VCM button again
     * after resetAllUIToVisible has hidden it.
     */
    private boolean VCMIsApplicable = false;
    /**
     * Set by the back button so that the GETAMS reply it triggers shows the normal grid instead of
     * jumping straight back into VCM or CAS. That reply clears it.
     */
    private boolean fromBack = false;
    /**
     * First holds the launching intent's extras. The chart-URL handler later replaces it with the
     * arguments for the chart fragment.
     */
    private Bundle bundle;
    /**
     * Previous close as text, written by each quote handler and emptied by clear_item. The chart
     * handler parses it as a double for the baseline.
     */
    private String previousCloseText = "";

    /**
     * The receiveStreamingData call built by the token reply. ResourceClient evaluates whatever it
     * holds each time a page finishes loading in streamingView, and it is empty on the first load
     * in onCreate.
     */
    String javascript = "";
    /**
     * Value returned by the last evaluation of the streaming script.
     */
    private String _objReturned = "";

    JavaScriptInterface JSInterface;
    private boolean isStreaming = false;

    private static final String TAG = "StockQuote Test";

    // opens the full-screen chart when the mini chart is touched
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event goes to the normal views first, so buttons and lists still work, and the
        // method then reports it as handled whatever they did.
        super.dispatchTouchEvent(ev);
        int action = ev.getAction();
        if(action==MotionEvent.ACTION_DOWN && graph_dynamic.getVisibility()==View.VISIBLE)
        {
            // Both the rectangle and getRawX/getRawY are in screen coordinates. For example, a
            // view whose top-left is at (0, 600) and whose size is 1080x400 gives the rectangle
            // (0, 600, 1080, 1000), so a touch at (500, 700) opens the chart. The check only runs
            // while the chart is visible.
            int[] locations = new int[2];
            graph_dynamic.getLocationOnScreen(locations);

            Rect graph_dynamic_rect = new Rect
                    (locations[0], locations[1], locations[0] + graph_dynamic.getWidth(), locations[1] + graph_dynamic.getHeight());
            if (graph_dynamic_rect.contains((int) ev.getRawX(), (int) ev.getRawY())){
                // The landscape screen gets the code, the mode and a title made as "code,name"
                // from the quote title label.
                Bundle bundle = new Bundle();
                bundle.putString("stock_code", stock[0]);
                bundle.putBoolean("real_time", isRealTime);
                bundle.putString("chart_title", stock[0] + "," + quote_title.getText().toString());
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(this, LandscapeWebviewActivityV7.class);
                startActivity(intent);
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers with the shared manager each time the screen comes back, so that replies
        // sent to the registered callback reach this activity again after another screen has been
        // in front.
        WebserviceManager.sharedManager().setCallback(this, this);
        LanguageManager.sharedManager().reloadCurrentAppLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

        setContentView(R.layout.ui_activity_stock_quotev7);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Remote WebView debugging exists from API 19, and it is switched on only when the app is
        // built debuggable.
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        WebserviceManager.sharedManager().setCallback(this, this);


        // The holiday check runs off the UI thread. Its TAG_WS_HOLDIDAY_CHECK reply sets
        // isHoliday, and a chart drawn before that reply arrives uses false.
        new Thread() {
            @Override
            public void run() {
                WebserviceManager.sharedManager().todayIsHoliday();
            }
        }.start();


        // streaming stays disabled whatever the HK streaming permission says
        if (WebserviceManager.sharedManager().stream_hk())
        {
            streamingIsEnable = false;
        }
        else
        {
            streamingIsEnable = false;
        }


        stockinput = (EditText) findViewById(R.id.stock);

        last_updated = (TextView) findViewById(R.id.last_updated);
        quote_title = (TextView) findViewById(R.id.quote_title);
        nominal_value = (TextView) findViewById(R.id.nominal_value);
        change = (TextView) findViewById(R.id.change);
        change_per = (TextView) findViewById(R.id.change_per);
        button_buy = (TextView) findViewById(R.id.button_buy);
        button_sell = (TextView) findViewById(R.id.button_sell);
        label_prev_close = (TextView) findViewById(R.id.label_prev_close);
        label_open = (TextView) findViewById(R.id.label_open);
        label_high = (TextView) findViewById(R.id.label_high);
        label_low = (TextView) findViewById(R.id.label_low);
        label_volume = (TextView) findViewById(R.id.label_volume);
        label_turnover = (TextView) findViewById(R.id.label_turnover);
        label_lot_size = (TextView) findViewById(R.id.label_lot_size);
        label_52w_high = (TextView) findViewById(R.id.label_52w_high);
        label_52w_low = (TextView) findViewById(R.id.label_52w_low);
        ma_10 = (TextView) findViewById(R.id.ma_10);
        rsi = (TextView) findViewById(R.id.rsi);
        flutuation = (TextView) findViewById(R.id.flutuation);

        rsi_t = (TextView) findViewById(R.id.rsi_t);
        flutuation_t = (TextView) findViewById(R.id.flutuation_t);
        rsi_layout = (LinearLayout) findViewById(R.id.rsi_layout);
        flutuation_layout = (LinearLayout) findViewById(R.id.flutuation_layout);
        ma10_layout = (LinearLayout) findViewById(R.id.ma10_layout);

        name_bar = (RelativeLayout) findViewById(R.id.name_bar);

        realTimeButton = (Button) findViewById(R.id.toggle_button_1);
        delayQuoteButton = (Button) findViewById(R.id.toggle_button_2);
        realTimeButton.setText(getString(R.string.real_time_quote_string));
        delayQuoteButton.setText(getString(R.string.delayed_quote_string));
        // With quote rights for either market the screen opens in real-time mode. Without them it
        // opens delayed, and the real-time button is removed so delayed is the only mode.
        if(!streamingIsEnable) {
            if (WebserviceManager.sharedManager().quote_hk() || WebserviceManager.sharedManager().quote_sh()) {
                swapUIToRealTime(true);
            } else {
                swapUIToRealTime(false);
                realTimeButton.setVisibility(View.GONE);
            }
        }
        else
        {
            swapUIToRealTime(true);
            realTimeButton.setText(getString(R.string.streaming_quote_string));
        }


        titlePrevClose = (TextView) findViewById(R.id.titlePrevClose);
        titleOpen = (TextView) findViewById(R.id.titleOpen);
        titleHigh = (TextView) findViewById(R.id.titleHigh);
        titleLow = (TextView) findViewById(R.id.titleLow);
        titleVolume = (TextView) findViewById(R.id.titleVolume);
        titleTurnover = (TextView) findViewById(R.id.titleTurnover);
        titleLotSize = (TextView) findViewById(R.id.titleLotSize);
        title52wHigh = (TextView) findViewById(R.id.title52wHigh);
        title52wLow = (TextView) findViewById(R.id.title52wLow);
        titleMA10 = (TextView) findViewById(R.id.titleMA10);
        btn_cas = (Button) findViewById(R.id.btn_cas);
        btn_vcm = (Button) findViewById(R.id.btn_vcm);
        btn_back = (Button) findViewById(R.id.btn_back);

        // Ignored while real-time is already selected. After switching, it re-requests only when
        // there is typed text and stock[0] is not "-1". With empty input it clears the fields and
        // shows the depth lists instead.
        realTimeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!realTimeButton.isSelected()) {
                    swapUIToRealTime(true);
                    updateAndResetUIForDelayQuote();
                    if(!stockinput.getText().toString().equals("") && !stock[0].equals("-1"))
                    {
                        requestForAMSData();
                        showChart();
                    }
                    if(stockinput.getText().toString().equals("")) {
                        clear_item();
                        listView.setVisibility(View.VISIBLE);
                        listView2.setVisibility(View.VISIBLE);
                        graph_dynamic.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // Mirrors the real-time handler, but first stops any load in the streaming page so it
        // can't keep updating the labels in delayed mode.
        delayQuoteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!delayQuoteButton.isSelected()) {
                    swapUIToRealTime(false);
                    streamingView.stopLoading();
                    Log.v("stopLoading", "webView");
                    updateAndResetUIForDelayQuote();
                    if(!stockinput.getText().toString().equals("") && !stock[0].equals("-1"))
                    {
                        requestForAMSData();
                        showChart();
                    }
                    if(stockinput.getText().toString().equals("")) {
                        clear_item();
                        listView.setVisibility(View.VISIBLE);
                        listView2.setVisibility(View.VISIBLE);
                        graph_dynamic.setVisibility(View.INVISIBLE);
                    }

                }
            }
        });

        quoteButton = (Button) findViewById(R.id.quote_button);
        listView = (ListView) findViewById(R.id.list1);
        listView2 = (ListView) findViewById(R.id.list2);
        gfull = (RelativeLayout) findViewById(R.id.gfull);
        rise_drop = (ImageView) findViewById(R.id.rise_drop);
        graph = (ImageView) findViewById(R.id.graphsmall);
        graph_full = (ImageView) findViewById(R.id.graph_full);
        graph_dynamic = (WebView) findViewById(R.id.xwalk_web_view);
        streamingView = (WebView) findViewById(R.id.xwalk_streaming_view);

        graph_dynamic.getSettings().setJavaScriptEnabled(true);
        streamingView.getSettings().setJavaScriptEnabled(true);
        progressBar = (ProgressBar) findViewById(R.id.loadingMiniWebViewProgressBar);
        close = (ImageView) findViewById(R.id.close);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.background_light, android.R.color.background_dark, android.R.color.background_light, android.R.color.background_dark);


        listView.setDivider(null);
        listView2.setDivider(null);


        // Pull-to-refresh is enabled only while the first visible row's top is at or below the
        // list's top edge (value 0 or more), so scrolling back up inside the list doesn't trigger
        // a refresh. An empty list counts as 0 and keeps it enabled. The second list applies the
        // same rule.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                swipeLayout.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        listView2.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int topRowVerticalPosition =
                        (listView2 == null || listView2.getChildCount() == 0) ?
                                0 : listView2.getChildAt(0).getTop();
                swipeLayout.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        footer();

        // Markets come from the user's rights, and the HK option is moved to the front when
        // present. Index 0 then becomes the default market shown on the button.
        dialogOptions = getAvailableStock();
        reorderOptionArray(getString(R.string.hk_stock));

        selectedItemPos = 0;
        selectedStockTitle = dialogOptions[selectedItemPos];
        quoteButton.setText(dialogOptions[selectedItemPos]);

        // Row taps in the dialog only move the highlight and selectedItemPos. Nothing changes
        // until OK, and Cancel discards the choice by resetting the position to 0.
        quoteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Dialog dialog = new Dialog(StockQuoteActivityV7.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog);
                dialog.setCancelable(false);

                ListView dialogChoices = (ListView) dialog.findViewById(R.id.choice_list);

                dialogListAdapter = new DialogListAdapter(StockQuoteActivityV7.this, dialogOptions);
                dialogListAdapter.selectItem(0);
                dialogChoices.setAdapter(dialogListAdapter);
                dialogChoices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                dialogChoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        dialogListAdapter.selectItem(position);
                        selectedItemPos = position;
                    }
                });

                TextView dialogOKBtn = (TextView) dialog.findViewById(R.id.dialog_ok_btn);
                dialogOKBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Order matters. setDisplayQuoteAndBackground reads the tapped row before
                        // reorderOptionArray moves it to index 0 and resets selectedItemPos to 0,
                        // so the title is then read from index 0. For example, with options [A, B]
                        // and row 1 tapped, B is displayed, the array becomes [B, A], and the
                        // title becomes B.
                        setDisplayQuoteAndBackground(selectedItemPos);
                        reorderOptionArray(dialogOptions[selectedItemPos]);
                        selectedStockTitle = dialogOptions[selectedItemPos];

                        // Needed again because clear_item, run inside
                        // setDisplayQuoteAndBackground, already called this while
                        // selectedStockTitle still held the previous market. This run labels the
                        // rows for the new one.
                        updateAndResetUIForDelayQuote();

                        dialog.dismiss();
                    }
                });

                TextView dialogCancelBtn = (TextView) dialog.findViewById(R.id.dialog_cancel_btn);
                dialogCancelBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        selectedItemPos = 0;
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        // An optional "quote" string array from the launching intent replaces stock. With no
        // extras, bundle is null, the exception is swallowed, and stock keeps "-1".
        bundle = getIntent().getExtras();
        try {
            String[] quote = bundle.getStringArray("quote");
            if (quote != null) stock = quote;
        } catch (Exception e) {

        }

        Log.v("quote check", stock[0]);

        // Codes containing "-", including the default "-1", skip the first query. A code of up to
        // 5 characters without HK quote rights, or a 6-character code with China quote rights,
        // takes the China path (sp_pos 1); the second case also colours the bar red and relabels
        // the rows.
        if (stock[0].indexOf("-") == -1) {
            stockinput.setText(stock[0]);
            if(stock[0].length()<=5 && !WebserviceManager.sharedManager().quote_hk()) { sp_pos=1;}
            else if(stock[0].length()==6 && WebserviceManager.sharedManager().quote_sh())
            {
                sp_pos=1;
                name_bar.setBackgroundColor(getResources().getColor(R.color.sh_red));
                rsi_t.setText(R.string.rise_stop);
                flutuation_t.setText(R.string.fall_stop);
            }

            // For example, "700" with HK rights stays on sp_pos 0 and is sent to ws_quote_getAMS.
            // A 6-character code with China rights goes to ws_quote_getshAMS. "5" without HK
            // rights has sp_pos 1 but length 1, so the invalid-stock alert is shown.
            if (sp_pos==0 && stock[0].length()<6) {
                if(!streamingIsEnable) {
                    WebserviceManager.sharedManager().ws_quote_getAMS(stock[0], 0);
                }
                else
                {
                    WebserviceManager.sharedManager().getStreamingToken();
                }
            }
            else if (sp_pos==1 && stock[0].length()==6) {
                WebserviceManager.sharedManager().ws_quote_getshAMS(stock[0], 0);
            }
            else {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.ws_error_invalid_stock)
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            }
        }

        graph.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // The chart stays hidden until a chart reply has been drawn. Overview mode with a wide
        // viewport scales the local page to the view's width.
        graph_dynamic.setVisibility(View.INVISIBLE);

        graph_dynamic.getSettings().setLoadWithOverviewMode(true);
        graph_dynamic.getSettings().setUseWideViewPort(true);
        graph_dynamic.loadUrl("file:///android_asset/miniwebview.html");

        // The streaming page is loaded once here, while javascript is still empty. The token reply
        // reloads it with a new call, and the page reaches back through the bridge under the name
        // NativeInterface.
        String url = "file:///android_asset/in2.html";
        streamingView.setWebViewClient(new ResourceClient(streamingView));
        streamingView.loadUrl(url);
        JSInterface = new JavaScriptInterface(this);
        streamingView.addJavascriptInterface(JSInterface, "NativeInterface");

        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gfull.setVisibility(View.INVISIBLE);
            }
        });

        // The bid and ask labels double as buy and sell buttons. Each opens order entry with the
        // current code under "entry" when the user can trade either market, and shows a
        // no-permission alert otherwise.
        TextView button_buy = (TextView) findViewById(R.id.button_buy);
        button_buy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (WebserviceManager.sharedManager().trading_hk() || WebserviceManager.sharedManager().trading_sh()) {
                    Bundle bundle = new Bundle();
                    String str[] = {stock[0]};
                    bundle.putStringArray("entry", str);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(StockQuoteActivityV7.this, OrderEntryActivity.class);
                    startActivity(intent);
                } else {
                    new AlertDialog.Builder(StockQuoteActivityV7.this)
                            .setMessage(R.string.no_permission)
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }
            }
        });

        TextView button_sell = (TextView) findViewById(R.id.button_sell);
        button_sell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (WebserviceManager.sharedManager().trading_hk() || WebserviceManager.sharedManager().trading_sh()) {
                    Bundle bundle = new Bundle();
                    String str[] = {stock[0]};
                    bundle.putStringArray("entry", str);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    intent.setClass(StockQuoteActivityV7.this, OrderEntryActivity.class);
                    startActivity(intent);
                } else {
                    new AlertDialog.Builder(StockQuoteActivityV7.this)
                            .setMessage(R.string.no_permission)
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }
            }
        });

        Button blueplusbutton = (Button) findViewById(R.id.blueplusbutton);
        blueplusbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (WebserviceManager.sharedManager().quote_hk() || WebserviceManager.sharedManager().quote_sh()) {

                    // Left-pads the typed code to 5 characters with zeros, so "700" becomes
                    // "00700". Empty input stays empty, and longer codes are left as they are.
                    while (stockinput.getText().toString().length() < 5 && stockinput.getText().toString().length() > 0) {
                        stockinput.setText("0" + stockinput.getText());
                    }

                    // The "no" answer is the positive button and does nothing, while "yes" is the
                    // negative button and runs the add.
                    new AlertDialog.Builder(StockQuoteActivityV7.this)
                            .setMessage(R.string.add_to_watchlist)
                            .setPositiveButton(R.string.no, null)
                            .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    ArrayList<String> stock_list = WatchListManager.sharedManager().getStockCodeListArray();
                                    // When any of the three watchlist checks returns true, the add
                                    // stops here. Otherwise the code goes through a delayed quote
                                    // request, whose GETDELAYQUOTE2 reply adds it.
                                    if (MessageManager.sharedManager(StockQuoteActivityV7.this).Watchlist_size(stock_list.size())
                                            || MessageManager.sharedManager(StockQuoteActivityV7.this).watchlist_stock(stockinput.getText().toString())
                                            || MessageManager.sharedManager(StockQuoteActivityV7.this).watchlist_same(stockinput.getText().toString()))
                                        ;
                                    else {
                                        watch_add = true;

                                        // Only the HK and China market titles can add to the
                                        // watchlist. Any other title gets the invalid-stock alert,
                                        // and watch_add is cleared again.
                                        if(selectedStockTitle.equals(getString(R.string.hk_stock)) || selectedStockTitle.equals(getString(R.string.cn_stock))) {
                                            WebserviceManager.sharedManager().ws_quote_getQuoteDelay(new String[]{stockinput.getText().toString()}, 0);
                                        }
                                        else {
                                            new AlertDialog.Builder(StockQuoteActivityV7.this)
                                                    .setMessage(R.string.ws_error_invalid_stock)
                                                    .setPositiveButton(android.R.string.ok, null)
                                                    .create().show();
                                            watch_add = false;
                                        }
                                    }
                                }
                            }).create().show();

                } else {
                    new AlertDialog.Builder(StockQuoteActivityV7.this)
                            .setMessage(R.string.no_permission)
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }
            }
        });

        // The depth/chart toggle only flips in real-time mode. In delayed mode showChart keeps the
        // chart on and this button hidden.
        depth_button = (Button)findViewById(R.id.order_depth);
        depth_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(isRealTime) showgraph = !showgraph;
                showChart();
            }
        });

        // Tapping or focusing the input empties it, so a new code is typed from scratch. stock[0]
        // keeps the old code until the editor action fires.
        stockinput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stockinput.setText("");
            }
        });

        stockinput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean arg1) {
                if (arg1) {
                    stockinput.setText("");
                }
            }

        });


        stockinput.setImeActionLabel(getString(R.string.quote_keyboard_label), EditorInfo.IME_ACTION_DONE);
        // Accepts Done, Next, IME_NULL or an Enter key-down as the search trigger. It returns true
        // for these so the editor doesn't apply its own handling, and false for other actions.
        stockinput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))

                {
                    WebserviceManager.sharedManager().setCallback(StockQuoteActivityV7.this, StockQuoteActivityV7.this);
                    // The typed text becomes stock[0] without padding. requestForAMSData pads it
                    // to the width of the selected market and writes it back to the input.
                    stock[0] = stockinput.getText().toString();
                    if(stockinput.getText()!=null) {
                        requestForAMSData();
                        showChart();
                        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    }
                    return true;
                }
                return false;
            }
        });



        // Refresh uses the token, HK or China request in real-time mode, by market. In delayed
        // mode it pads the code to 6 characters ("700" becomes "000700") before
        // ws_quote_getAMSDelay.
        ImageButton refresh = (ImageButton) findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(isRealTime){
                    if(streamingIsEnable) WebserviceManager.sharedManager().getStreamingToken();
                    else if(selectedStockTitle.equals(getString(R.string.hk_stock))) {
                        WebserviceManager.sharedManager().ws_quote_getAMS(stock[0], 0);
                    }
                    else {
                        WebserviceManager.sharedManager().ws_quote_getshAMS(stock[0], 0);
                    }
                }
                else {
                    while(stock[0].length() < 6){
                        stock[0] = "0" + stock[0];
                    }
                    WebserviceManager.sharedManager().ws_quote_getAMSDelay(stock[0], 0);
                }
                // While the chart is on, the depth lists and the chart are hidden behind the
                // spinner until the new chart reply has been drawn.
                if (showgraph && (stock[0] != null || stock[0] != "0")) {
                    listView.setVisibility(View.INVISIBLE);
                    listView2.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    graph_dynamic.setVisibility(View.INVISIBLE);
                    WebserviceManager.sharedManager().ws_quote_getNewAnalystChart(stock[0], "line", "INTRADAY", "intra_1_min", null, "json", 1, isRealTime);
                }
            }
        });


        ImageButton home_button = (ImageButton) findViewById(R.id.home);
        home_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(StockQuoteActivityV7.this, MainScreenActivity.class);
                startActivity(intent);
            }
        });

        // The disclaimer is built as a small inline HTML page from two string resources and shown
        // in a popup web window.
        TextView data_source_disclaimer_button = (TextView)findViewById(R.id.data_source_disclaimer_button);
        data_source_disclaimer_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String str = "<!DOCTYPE html>" +
                        "<html>" +
                        "<body>" +
                        "<h1>" + getString(R.string.title_disclaimer) + "</h1>" +
                        "<p>" + getString(R.string.data_source_disclaimer_details) + "</p>" +
                        "</body>" +
                        "</html> ";

                PopupUIHelper.showPopupWebWindow(StockQuoteActivityV7.this, str, true);
            }
        });


        btn_cas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changeToCAS();
            }
        });

        btn_vcm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                changeToVCM();
            }
        });

        // Back hides itself and sets fromBack before re-requesting. requestForAMSData restores the
        // normal grid at once, and the reply then skips the automatic VCM and CAS jump.
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                btn_back.setVisibility(View.INVISIBLE);
                fromBack = true;
                requestForAMSData();
            }
        });

        // All three panel buttons start hidden. A GETAMS reply reveals VCM or CAS when the server
        // marks them applicable.
        btn_vcm.setVisibility(View.INVISIBLE);
        btn_cas.setVisibility(View.INVISIBLE);
        btn_back.setVisibility(View.INVISIBLE);
    }



    /**
     * Builds the market list from trading rights, HK first. When neither trading right is granted,
     * the list is built from quote rights instead, and is empty only when none is granted.
     */
    private String[] getAvailableStock() {
        this.stockOptions = new ArrayList<String>();
        if (WebserviceManager.sharedManager().trading_hk()) {
            this.stockOptions.add(
                    getString(R.string.hk_stock)); // HK stock if the user can trade HK stocks
        }

        if (WebserviceManager.sharedManager().trading_sh()) {
            this.stockOptions.add(
                    getString(R.string.cn_stock)); // China stock if the user can trade China stocks
        }

        if (this.stockOptions.isEmpty()) {
            if (WebserviceManager.sharedManager().quote_hk()) this.stockOptions.add(getString(R.string.hk_stock));
            if (WebserviceManager.sharedManager().quote_sh()) this.stockOptions.add(getString(R.string.cn_stock));
        }

        // Copies the list in insertion order, so an HK entry comes before a China entry.
        // reorderOptionArray sorts it again anyway.
        String[] convertStringArray = new String[stockOptions.size()];
        for(int i=0; i<convertStringArray.length; i++)
        {
            convertStringArray[i] =  stockOptions.get(i);
        }

        return convertStringArray;
    }

    /**
     * Sorts the options and moves defaultString to index 0, shifting the entries before it down by
     * one. For example, sorted [A, B, C] with default C gives [C, A, B]. When the default is
     * absent, the sorted order is kept. Either way selectedItemPos returns to 0.
     */
    private void reorderOptionArray(String defaultString) {
        // Sorting first makes the result independent of the order that getAvailableStock added the
        // entries in.
        Arrays.sort(dialogOptions);
        String tempDialogOptions[] = new String[dialogOptions.length];
        int defaultStringIndex = -1;// if default string index is -1, do not any further reorder the dialog options

        for (int i = 0; i < dialogOptions.length; i++) {
            tempDialogOptions[i] = dialogOptions[i];

            if (dialogOptions[i].equals(defaultString)) {
                defaultStringIndex = i;
            }
        }

        if (defaultStringIndex != -1) {
            String temp = tempDialogOptions[defaultStringIndex];
            dialogOptions[0] = temp;
        }

        // Only slots 1 to defaultStringIndex are rewritten. Entries after the default keep their
        // sorted positions, because the default's own slot is taken by the entry shifted from just
        // before it.
        for (int j = 0; j < dialogOptions.length; j++) {
            if (j < defaultStringIndex) {
                dialogOptions[j + 1] = tempDialogOptions[j];
            }
        }

        selectedItemPos = 0;
    }

    /**
     * Applies a newly chosen market: sets the button text, wipes the quote through clear_item
     * (which also sets stock[0] to "-1" and empties the input), shows the depth lists and hides
     * both charts.
     */
    private void setDisplayQuoteAndBackground(int position) {
        String stockName = dialogOptions[position];
        quoteButton.setText(stockName);

        // Reset all stock quote ui elements
        clear_item();

        graph.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);
        listView2.setVisibility(View.VISIBLE);
        graph_dynamic.setVisibility(View.INVISIBLE);


        // Any option other than the HK string gets the red bar.
        if (stockName.equals(getString(R.string.hk_stock))) {
            name_bar.setBackgroundColor(getResources().getColor(R.color.hk_blue));
        } else {
            name_bar.setBackgroundColor(getResources().getColor(R.color.sh_red));
        }
    }

    /**
     * Shows the three indicator rows and sets their titles for the market. In real-time mode the
     * depth lists are shown; in delayed mode they are hidden.
     */
    private void updateAndResetUIForDelayQuote() {
        if(stockinput.getText()!=null) {
            rsi_layout.setVisibility(View.VISIBLE);
            flutuation_layout.setVisibility(View.VISIBLE);
            ma10_layout.setVisibility(View.VISIBLE);


            // In real-time mode the real-time button text reflects streamingIsEnable for HK. For
            // the China market it shows plain real-time and stops the streaming page, whose
            // callbacks only serve HK.
            if (isRealTime) {

                listView.setVisibility(View.VISIBLE);
                listView2.setVisibility(View.VISIBLE);

                if (selectedStockTitle.equals(getString(R.string.hk_stock))) {
                    rsi_t.setText(R.string.rsi);
                    flutuation_t.setText(R.string.flutuation);
                    if(!streamingIsEnable) realTimeButton.setText(getString(R.string.real_time_quote_string));
                    else realTimeButton.setText(getString(R.string.streaming_quote_string));
                } else {
                    rsi_t.setText(R.string.rise_stop);
                    flutuation_t.setText(R.string.fall_stop);
                    streamingView.stopLoading();
                    realTimeButton.setText(getString(R.string.real_time_quote_string));
                }
            } else {

                listView.setVisibility(View.INVISIBLE);
                listView2.setVisibility(View.INVISIBLE);

                if (selectedStockTitle.equals(getString(R.string.hk_stock))) {
                    rsi_t.setText(R.string.rsi);
                    flutuation_t.setText(R.string.flutuation);
                } else {
                    rsi_t.setText(R.string.rise_stop);
                    flutuation_t.setText(R.string.fall_stop);
                }
            }
        }
    }

    /**
     * resetAllUIToVisible runs first, so any VCM or CAS view is left and all three panel buttons
     * are hidden before the request goes out.
     */
    private void requestForAMSData() {
        resetAllUIToVisible();
        // HK codes are padded to 5 characters ("5" becomes "00005"). A 6-character or longer code
        // under HK falls through to the alert below.
        if (selectedStockTitle.equals(getString(R.string.hk_stock)) && stock[0].length()<6) {
            while (stock[0].length() < 5) {
                stock[0] = "0" + stock[0];
            }

            if(isRealTime){
                if(streamingIsEnable) WebserviceManager.sharedManager().getStreamingToken();
                else WebserviceManager.sharedManager().ws_quote_getAMS(stock[0], 0);
            }
            else {
                WebserviceManager.sharedManager().ws_quote_getAMSDelay(stock[0], 0);
            }

            stockinput.setText(stock[0]);

        } else if (selectedStockTitle.equals(getString(R.string.cn_stock))) {
            // China codes are padded to 6 characters ("1" becomes "000001"). Delayed mode uses the
            // same delayed service as HK.
            while (stock[0].length() < 6) {
                stock[0] = "0" + stock[0];
            }

            if(isRealTime) {
                WebserviceManager.sharedManager().ws_quote_getshAMS(stock[0], 0);
            }
            else {
                WebserviceManager.sharedManager().ws_quote_getAMSDelay(stock[0], 0);
            }
            stockinput.setText(stock[0]);

        } else {
            // Reached for an HK code of 6 or more characters, or when the title matches neither
            // market string.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.ws_error_invalid_stock)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }
    }

    /**
     * While the chart is on, swaps the lists and chart for the spinner, the same state that
     * refresh shows while a chart request is pending.
     */
    private void hideMiniChart() {
        if (showgraph) {
            listView.setVisibility(View.INVISIBLE);
            listView2.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            graph_dynamic.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Requests a one-minute intraday line chart as JSON for stock[0] in the current mode. The
     * GETNEWANALYSTCHART reply draws it.
     */
    private void reloadMiniChart() {
        WebserviceManager.sharedManager().ws_quote_getNewAnalystChart(stock[0], "line", "INTRADAY", "intra_1_min", null, "json", 1, isRealTime);
    }

    /**
     * Dispatches on the service tag. Each branch parses its reply and updates the views, and the
     * JSON branches swallow parse errors after printing them.
     */
    @Override
    public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
        // Real-time quote reply. It also decides whether the VCM or CAS panels apply and may
        // switch the grid to one of them.
        if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETAMS) {
            //parse json here
            Log.v("caller_tag", "caller_tag : " + _caller_tag);
            WebserviceManager.jsonObjectPrettyPrint(_responseObject);
            searched = true;

            try {
                JSONObject core_quote = _responseObject.getJSONObject("ams").getJSONObject("core_quote");

                // Tries the equity, warrant and CBBC extra blocks in that order. Each one found
                // overwrites the previous, so the last present key wins, and a reply with none
                // leaves the value null.
                JSONObject equity_extra_data = null;
                try {
                    equity_extra_data = _responseObject.getJSONObject("ams").getJSONObject("equity_extra_data");
                } catch (JSONException ex) {

                }
                try {
                    equity_extra_data = _responseObject.getJSONObject("ams").getJSONObject("warrant_extra_data");
                } catch (JSONException ex) {

                }
                try {
                    equity_extra_data = _responseObject.getJSONObject("ams").getJSONObject("cbbc_extra_data");
                } catch (JSONException ex) {

                }



                // VCM flags change only when vcm_applicable is present. vcm2 is preferred over
                // vcm1, and VCMisEnable follows that object's "active" value.
                if (_responseObject.getJSONObject("ams").has("vcm_applicable")) {
                    if (_responseObject.getJSONObject("ams").getBoolean("vcm_applicable")) {
                        btn_vcm.setVisibility(View.VISIBLE);
                        VCMIsApplicable = true;
                        if (_responseObject.getJSONObject("ams").has("vcm2")) {
                            vcm = _responseObject.getJSONObject("ams").getJSONObject("vcm2");
                        } else if (_responseObject.getJSONObject("ams").has("vcm1")) {
                            vcm = _responseObject.getJSONObject("ams").getJSONObject("vcm1");
                        }

                        if (vcm != null) {
                            if (vcm.getBoolean("active")) {
                                VCMisEnable = true;
                            } else {
                                VCMisEnable = false;
                            }
                        }
                    } else {
                        VCMIsApplicable = false;
                    }
                }
                // CAS follows the same pattern, but a false cas_applicable does not reset
                // CASisEnable or hide the button.
                if (_responseObject.getJSONObject("ams").has("cas_applicable")) {
                    if (_responseObject.getJSONObject("ams").getBoolean("cas_applicable")) {
                        btn_cas.setVisibility(View.VISIBLE);

                        if (_responseObject.getJSONObject("ams").has("cas")) {
                            cas = _responseObject.getJSONObject("ams").getJSONObject("cas");
                        }

                        if (cas != null) {
                            if (cas.getBoolean("active")) {
                                CASisEnable = true;
                            } else {
                                CASisEnable = false;
                            }
                        }
                    }
                }


                String ch = core_quote.getString("change"); // Check Changes value
                rise_drop.setVisibility(View.VISIBLE);

                SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(
                        CustomApplication.getAppContext().getPackageName(), MODE_PRIVATE);
                // REDGREEN 0, the default, shows a fall in red with a down arrow and a rise in
                // green with an up arrow. With 1, a fall uses the red up-arrow image with green
                // text and a rise the green down-arrow image with red text. Any other value keeps
                // the previous colours. A change with no sign hides the arrow and turns the text
                // white.
                int redgreen = _pref.getInt("REDGREEN",0);

                if(redgreen == 0){
                    if (ch.substring(0, 1).equals("-")) {  // Changes value add "-"
                        rise_drop.setImageResource(R.drawable.dalnenor_norminal_down_arrow);
                        change.setTextColor(getResources().getColor(R.color.red));
                        change_per.setTextColor(getResources().getColor(R.color.red));
                    }
                    else if (ch.substring(0, 1).equals("+")){  // Changes value add "+"
                        rise_drop.setImageResource(R.drawable.dalnenor_norminal_up_arrow);
                        change.setTextColor(getResources().getColor(R.color.green));
                        change_per.setTextColor(getResources().getColor(R.color.green));

                    }
                    else{  //Changes value without "-" & "+"
                        rise_drop.setVisibility(View.INVISIBLE);
                        change.setTextColor(getResources().getColor(R.color.white));
                        change_per.setTextColor(getResources().getColor(R.color.white));
                    }
                }else if(redgreen == 1){
                    if (ch.substring(0, 1).equals("-")) {  // Changes value add "-"
                        rise_drop.setImageResource(R.drawable.dalnenor_android_norminal_up_arrow_red);
                        change.setTextColor(getResources().getColor(R.color.green));
                        change_per.setTextColor(getResources().getColor(R.color.green));
                    }
                    else if (ch.substring(0, 1).equals("+")){  // Changes value add "+"
                        rise_drop.setImageResource(R.drawable.dalnenor_android_norminal_down_arrow_green);
                        change.setTextColor(getResources().getColor(R.color.red));
                        change_per.setTextColor(getResources().getColor(R.color.red));

                    }
                    else{  //Changes value without "-" & "+"
                        rise_drop.setVisibility(View.INVISIBLE);
                        change.setTextColor(getResources().getColor(R.color.white));
                        change_per.setTextColor(getResources().getColor(R.color.white));
                    }
                }


                // The server's symbol replaces stock[0], so later refreshes and chart requests use
                // the server's form of the code.
                stock[0] = core_quote.getString("stock_symbol");
                quote_title.setText(core_quote.getString("stock_name"));
                nominal_value.setText(core_quote.getString("nominal"));
                change.setText(core_quote.getString("change"));
                try {
                    change_per.setText(core_quote.getString("change_percent") + "%");
                } catch (JSONException e) {

                }
                button_buy.setText(core_quote.getString("bid_price"));
                button_sell.setText(core_quote.getString("ask_price"));
                label_prev_close.setText(core_quote.getString("previous_close"));
                label_open.setText(core_quote.getString("open"));
                label_high.setText(core_quote.getString("day_high"));
                label_low.setText(core_quote.getString("day_low"));
                label_volume.setText(StringHelper.addUnit(core_quote.getString("volume")));
                label_turnover.setText(StringHelper.addUnit(core_quote.getString("turnover")));
                label_52w_high.setText(core_quote.getString("year_high"));
                label_52w_low.setText(core_quote.getString("year_low"));
                // Lot size comes from the extra-data block here, but from core_quote in the
                // delayed reply.
                label_lot_size.setText(equity_extra_data.getString("lot_size"));
                previousCloseText = core_quote.getString("previous_close");

                // With sp_pos 0 the two rows show rsi9 and fluc_percent from the extra data;
                // otherwise they show rise_stop and fall_stop from core_quote. A missing key skips
                // the rest of this block only.
                try {
                    ma_10.setText(equity_extra_data.getString("ma10"));

                    if(sp_pos==0) {
                        rsi.setText(equity_extra_data.getString("rsi9"));
                        flutuation.setText(equity_extra_data.getString("fluc_percent"));
                    }
                    else {
                        rsi.setText(core_quote.getString("rise_stop"));
                        flutuation.setText(core_quote.getString("fall_stop"));
                    }
                } catch (JSONException e) {
                }


                // A relative chart path is made absolute with a fixed chart host prefix, but only
                // when the China market is selected.
                url = _responseObject.getJSONObject("ams").getString("mini_chart_url");
                if (!url.startsWith("http") && selectedStockTitle.equals(getString(R.string.cn_stock))){
                    url = "https://cnquote.example/shhk-chart"+url;
                }

                //get last update time
                String time = _responseObject.getJSONObject("ams").getString("last_updated");
                // The slicing assumes a compact timestamp with no separators inside the time, such
                // as "20160104T093015+0800", which shows as "09:30:15". The hour is the two
                // characters after "T", the minutes the next two, and the seconds the two after
                // those. A value without "T" throws an index error, not a JSONException.
                last_updated.setText(
                        getString(R.string.last_updated) + " " + time.substring(time.indexOf("T") + 1, time.indexOf("T") + 3) + ":" + time.substring(time.indexOf("T") + 3, time.indexOf("T") + 5) + ":" + time.substring(time.indexOf("T") + 5, time.indexOf("T") + 7)
                );

                //bid orders listview
                JSONArray jArray = _responseObject.getJSONObject("ams").getJSONArray("bid_orders");


                // One row per price level: {"volume":"2000","no_of_order":"3"} shows "2000" and
                // "(3)". The last adapter argument is false for the bid side and true for the ask
                // side.
                String volume[] = new String[jArray.length()];
                String order[] = new String[jArray.length()];

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);
                    volume[i] = json_data.getString("volume");
                    order[i] = "(" + json_data.getString("no_of_order") + ")";
                }
                listView.setAdapter(new StockQuoteAdapter(this, volume, order, false));

                //ask orders listview
                JSONArray jArray2 = _responseObject.getJSONObject("ams").getJSONArray("ask_orders");

                String volume2[] = new String[jArray2.length()];
                String order2[] = new String[jArray2.length()];

                for (int i = 0; i < jArray2.length(); i++) {
                    JSONObject json_data = jArray2.getJSONObject(i);
                    volume2[i] = json_data.getString("volume");
                    order2[i] = "(" + json_data.getString("no_of_order") + ")";
                }
                listView2.setAdapter(new StockQuoteAdapter(this, volume2, order2, true));

                // A pending watchlist add also completes on this reply, with no confirmation
                // alert, unlike the GETDELAYQUOTE2 path.
                if (watch_add) {
                    WatchListManager.sharedManager().addStockCode(stockinput.getText().toString());
                    watch_add = false;
                }
                if (showgraph) {
                    reloadMiniChart();
                }

                //jump to vcm page if VCM is enable
                if (VCMisEnable && !fromBack) {
                    changeToVCM();

                }

                // The CAS check runs after VCM, and changeToCAS begins with resetAllUIToVisible,
                // so when both are active the CAS view is the one left showing.
                if (CASisEnable && !fromBack) {
                    changeToCAS();
                }
                // Cleared here so that only the single reply after the back button skips the
                // automatic jump.
                fromBack = false;

            } catch (JSONException e) {
                // A missing required key stops the update at that point. Fields set before it keep
                // their new values, and the later ones keep the old stock's values.
                e.printStackTrace();
            }
        } else if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETANALYSTCHART) {
            Log.v("caller_tag", "caller_tag : " + _caller_tag);
            WebserviceManager.jsonObjectPrettyPrint(_responseObject);
            try {
                // The chart link is made absolute as in the quote reply, then fetched as raw bytes
                // with caller tag 1, which responseReceiveSucceeded puts into graph_full. A chart
                // dialog fragment is also shown for the typed code.
                String full_url = _responseObject.getString("chart_url");
                if (!full_url.startsWith("http") && selectedStockTitle.equals(getString(R.string.cn_stock))){
                    full_url = "https://cnquote.example/shhk-chart"+full_url;
                }
                WebserviceManager.sharedManager().rawDataGet(full_url, 1);

                bundle = new Bundle();
                bundle.putString("chart", stockinput.getText().toString());

                Intent intent = new Intent();
                intent.putExtras(bundle);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                getSupportFragmentManager().findFragmentByTag("dialog");

                // Create and show the dialog.
                DialogFragment newFragment = new StockQuoteChartFragment();
                newFragment.setArguments(intent.getExtras());
                newFragment.show(ft, "dialog");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETDELAYQUOTE2) {
            // Reply to the watchlist check. Any successful reply counts as valid, so the code is
            // added and confirmed without reading the response.
            if (watch_add) {
                WatchListManager.sharedManager().addStockCode(stockinput.getText().toString());

                new AlertDialog.Builder(StockQuoteActivityV7.this)
                        .setMessage(R.string.added_to_watchlist)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .create().show();
                watch_add = false;

            }
        } else if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETAMSDELAYQUOTE) {
            // Delayed quote as one object. It mirrors the GETAMS branch but reads extra data only
            // from equity_extra_data and always fills rsi9 and fluc_percent.
            searched = true;
            try {
                JSONObject core_quote = _responseObject.getJSONObject("ams").getJSONObject("core_quote");
                JSONObject extra = _responseObject.getJSONObject("ams").getJSONObject("equity_extra_data");
                String ch = core_quote.getString("change"); // Check Changes value
                rise_drop.setVisibility(View.VISIBLE);


                SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(
                        CustomApplication.getAppContext().getPackageName(), MODE_PRIVATE);
                int redgreen = _pref.getInt("REDGREEN",0);

                if(redgreen == 0){
                    if (ch.substring(0, 1).equals("-")) {  // Changes value add "-"
                        rise_drop.setImageResource(R.drawable.dalnenor_norminal_down_arrow);
                        change.setTextColor(getResources().getColor(R.color.red));
                        change_per.setTextColor(getResources().getColor(R.color.red));
                    }
                    else if (ch.substring(0, 1).equals("+")){  // Changes value add "+"
                        rise_drop.setImageResource(R.drawable.dalnenor_norminal_up_arrow);
                        change.setTextColor(getResources().getColor(R.color.green));
                        change_per.setTextColor(getResources().getColor(R.color.green));

                    }
                    else{  //Changes value without "-" & "+"
                        rise_drop.setVisibility(View.INVISIBLE);
                        change.setTextColor(getResources().getColor(R.color.white));
                        change_per.setTextColor(getResources().getColor(R.color.white));
                    }
                }else if(redgreen == 1){
                    if (ch.substring(0, 1).equals("-")) {  // Changes value add "-"
                        rise_drop.setImageResource(R.drawable.dalnenor_android_norminal_up_arrow_red);
                        change.setTextColor(getResources().getColor(R.color.green));
                        change_per.setTextColor(getResources().getColor(R.color.green));
                    }
                    else if (ch.substring(0, 1).equals("+")){  // Changes value add "+"
                        rise_drop.setImageResource(R.drawable.dalnenor_android_norminal_down_arrow_green);
                        change.setTextColor(getResources().getColor(R.color.red));
                        change_per.setTextColor(getResources().getColor(R.color.red));

                    }
                    else{  //Changes value without "-" & "+"
                        rise_drop.setVisibility(View.INVISIBLE);
                        change.setTextColor(getResources().getColor(R.color.white));
                        change_per.setTextColor(getResources().getColor(R.color.white));
                    }
                }


                stock[0] = core_quote.getString("stock_symbol");
                quote_title.setText(core_quote.getString("stock_name"));
                nominal_value.setText(core_quote.getString("nominal"));
                change.setText(core_quote.getString("change"));
                try {
                    change_per.setText(core_quote.getString("change_percent") + "%");
                } catch (JSONException e) {

                }
                button_buy.setText(core_quote.getString("bid_price"));
                button_sell.setText(core_quote.getString("ask_price"));
                label_prev_close.setText(core_quote.getString("previous_close"));
                label_open.setText(core_quote.getString("open"));
                label_high.setText(core_quote.getString("day_high"));
                label_low.setText(core_quote.getString("day_low"));
                label_volume.setText(StringHelper.addUnit(core_quote.getString("volume")));
                label_turnover.setText(StringHelper.addUnit(core_quote.getString("turnover")));
                label_52w_high.setText(core_quote.getString("year_high"));
                label_52w_low.setText(core_quote.getString("year_low"));
                label_lot_size.setText(core_quote.getString("lot_size"));
                previousCloseText = core_quote.getString("previous_close");
                ma_10.setText(extra.getString("ma10"));
                rsi.setText(extra.getString("rsi9"));
                flutuation.setText(extra.getString("fluc_percent"));


                String time = _responseObject.getJSONObject("ams").getString("last_updated");
                last_updated.setText(
                        getString(R.string.last_updated) + " " + time.substring(time.indexOf("T") + 1, time.indexOf("T") + 3) + ":" + time.substring(time.indexOf("T") + 3, time.indexOf("T") + 5) + ":" + time.substring(time.indexOf("T") + 5, time.indexOf("T") + 7)
                );

                // In delayed mode showChart keeps the chart on, so the chart is reloaded whether
                // or not showgraph is set.
                if (showgraph || !isRealTime) {
                    reloadMiniChart();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETNEWANALYSTCHART) {
            // Draws the intraday chart. The x-axis spans today from 09:30 to 16:00 for the HK
            // market or to 15:00 otherwise, parsed in the device's default time zone and passed as
            // epoch milliseconds.
            WebserviceManager.jsonObjectPrettyPrint(_responseObject);
            try {
                AnalystChartData analystChartData = new AnalystChartData(_responseObject);

                // "yyyyMMdd" plus "093000" gives a 14-digit string that the "yyyyMMddHHmmss"
                // format below parses back into today's session start.
                DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                Date date = new Date();
                String strDate = dateFormat.format(date);
                String startStrDate = strDate + "093000";
                String endStrDate;

                if (selectedStockTitle.equals(getString(R.string.hk_stock))) {
                    endStrDate = strDate + "160000";
                } else {
                    endStrDate = strDate + "150000";
                }

                DateFormat dateFormat1 = new SimpleDateFormat("yyyyMMddHHmmss");
                Date startTime = dateFormat1.parse(startStrDate);
                Date endTime = dateFormat1.parse(endStrDate);

                // The previous close is the value that an earlier quote reply stored. If that text
                // is empty or not a number, the parse throws, the catch below takes it, and the
                // progress bar stays up.
                double prevClose = Double.parseDouble(previousCloseText);

                // Arguments passed in order: line data and volume data as quoted strings, then the
                // previous close, the start time and the end time as numbers.
                String javascript;
                if(!isHoliday) {
                    javascript = "drawIntradayOHLC('"
                            + analystChartData.getLine(isHoliday, prevClose) + "','"
                            + analystChartData.getVolume(isHoliday) + "',"
                            + ((isRealTime) ? prevClose : prevClose) + ","
                            + startTime.getTime() + ","
                            + endTime.getTime() + ");";
                }
                else{
                    javascript = "drawIntradayOHLC('"
                            + analystChartData.getLine(isHoliday, prevClose) + "','"
                            + analystChartData.getVolume(isHoliday) + "',"
                            + prevClose + ","
                            + startTime.getTime() + ","
                            + endTime.getTime() + ");";
                }

                // The spinner is hidden and the chart shown only after the script has returned.
                // Any exception above leaves the spinner up and the chart hidden.
                graph_dynamic.evaluateJavascript(javascript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        progressBar.setVisibility(View.INVISIBLE);
                        graph_dynamic.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (_tag_service == WebserviceConstant.TAG_WS_HOLDIDAY_CHECK) {
            WebserviceManager.jsonObjectPrettyPrint(_responseObject);
            try {
                // Sets the flag read by the chart drawing. A reply without "is_holiday" leaves it
                // unchanged.
                isHoliday = _responseObject.getBoolean("is_holiday");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (_tag_service == WebserviceConstant.TAG_WS_GET_STREAMING_TOKEN){
            WebserviceManager.jsonObjectPrettyPrint(_responseObject);

            // The token falls back to an empty string when the reply lacks result.token, and the
            // streaming page is still reloaded.
            String token = "";
            try
            {
                token = _responseObject.getJSONObject("result").getString("token");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            String url = "file:///android_asset/in2.html";
            streamingView.loadUrl(url);
            // Builds the call with the token, the current code and the streaming endpoint with
            // "cometd" appended. ResourceClient evaluates it once the reload finishes.
            javascript = "receiveStreamingData(\""+token+"\",\"" + stock[0] + "\",\"" + WebserviceManager.sharedManager().streamingURL() + "cometd\");";
            Log.v("javasript = ", "receiveStreamingData for " + stock[0]);

        }
    }

    /**
     * Failure replies get no handling, so a spinner shown for a pending chart stays up.
     */
    @Override
    public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {

    }

    @Override
    public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {
        // Delayed quote delivered as an array. Only element 0 is read, and an empty array throws
        // JSONException, which is caught below.
        if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETAMSDELAYQUOTE){
            Log.d(TAG, "get delayed quote");
            WebserviceManager.jsonArrayPrettyPrint(_responseArray);
            try {

                label_52w_low.setText(_responseArray.getJSONObject(0).getString("yearLow"));

                label_lot_size.setText(_responseArray.getJSONObject(0).getString("lotSize"));
                label_prev_close.setText(_responseArray.getJSONObject(0).getString("pvClose"));
                previousCloseText = _responseArray.getJSONObject(0).getString("pvClose");

                // Turnover is read as a long and volume as an int before StringHelper.addUnit
                // formats them.
                String turn_over = Long.toString(_responseArray.getJSONObject(0).getLong("turnOver"));
                label_turnover.setText(StringHelper.addUnit(turn_over));
                label_52w_high.setText(_responseArray.getJSONObject(0).getString("yearHigh"));
                String volume = Integer.toString(_responseArray.getJSONObject(0).getInt("volume"));
                label_volume.setText(StringHelper.addUnit(volume));

                label_high.setText(_responseArray.getJSONObject(0).getString("high"));
                label_low.setText(_responseArray.getJSONObject(0).getString("low"));
                button_sell.setText(_responseArray.getJSONObject(0).getString("ask"));
                button_buy.setText(_responseArray.getJSONObject(0).getString("bid"));
                label_open.setText(_responseArray.getJSONObject(0).getString("open"));

                nominal_value.setText(_responseArray.getJSONObject(0).getString("lastPrice"));

                // updateTime is parsed as epoch milliseconds only for the log. This reply leaves
                // last_updated unchanged.
                String getTime = _responseArray.getJSONObject(0).getString("updateTime");
                long getTimeLong = Long.parseLong(getTime);
                Date currentDate = new Date(getTimeLong);
                DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                Log.d(TAG, "testing parse time = " + dateFormat.format(currentDate));

                rise_drop.setVisibility(View.VISIBLE);

                String changeValue = _responseArray.getJSONObject(0).getString("change");
                change.setText(changeValue);
                // The percentage shows three decimals: 1.23456 becomes "1.235%". The sign is read
                // from Double.toString, so 0.0 counts as a rise and both fields gain a "+", for
                // example "0.00" becoming "+0.00". REDGREEN is not read here.
                double changePercent = _responseArray.getJSONObject(0).getDouble("changePercentage");
                change_per.setText(String.format("%.3f", changePercent) + "%");
                if (Double.toString(changePercent).substring(0, 1).equals("-")) {
                    rise_drop.setImageResource(R.drawable.dalnenor_norminal_down_arrow);
                    change.setTextColor(getResources().getColor(R.color.red));
                    change_per.setTextColor(getResources().getColor(R.color.red));
                } else {
                    rise_drop.setImageResource(R.drawable.dalnenor_norminal_up_arrow);
                    change.setTextColor(getResources().getColor(R.color.green));
                    change.setText("+" + change.getText());
                    change_per.setTextColor(getResources().getColor(R.color.green));
                    change_per.setText("+" + change_per.getText());
                }

                // For the HK market ma10 is written here and again in the else branch below; for
                // the China market the two rows show limitUp and limitDown instead.
                if (selectedStockTitle.equals(getString(R.string.hk_stock))) {
                    ma_10.setText(_responseArray.getJSONObject(0).getString("ma10"));
                }

                // The name is picked from the webservice locale: zh_CN, then zh_TW, and en_US for
                // any other.
                String getCurrentLanguage = LanguageManager.sharedManager().getWebserviceLocale();
                if (getCurrentLanguage.equals("zh_CN")) {
                    quote_title.setText(_responseArray.getJSONObject(0).getJSONObject("name").getString("zh_CN"));
                } else if (getCurrentLanguage.equals("zh_TW")){
                    quote_title.setText(_responseArray.getJSONObject(0).getJSONObject("name").getString("zh_TW"));
                } else {
                    quote_title.setText(_responseArray.getJSONObject(0).getJSONObject("name").getString("en_US"));
                }

                if (selectedStockTitle.equals(getString(R.string.cn_stock))) {
                    rsi.setText(_responseArray.getJSONObject(0).getString("limitUp"));
                    flutuation.setText(_responseArray.getJSONObject(0).getString("limitDown"));
                } else {
                    ma_10.setText(_responseArray.getJSONObject(0).getString("ma10"));
                }

                if(showgraph) {
                    reloadMiniChart();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag, JSONArray _responseArray) {

    }

    @Override
    public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {
        // Caller tag 0 fills the small chart image. Tag 1, used by the chart-URL handler, fills
        // the full chart, turned 90 degrees and scaled by 1.5. Bytes that can't be decoded give a
        // null bitmap, which clears the image.
        if (_caller_tag == 0) {

            Bitmap bMap = BitmapFactory.decodeByteArray(_response_bytes, 0, _response_bytes.length);

            graph.setImageBitmap(bMap);
        } else if (_caller_tag == 1) {
            Bitmap bMap = BitmapFactory.decodeByteArray(_response_bytes, 0, _response_bytes.length);
            graph_full.setRotation(90);
            graph_full.setScaleX(1.5f);
            graph_full.setScaleY(1.5f);
            graph_full.setImageBitmap(bMap);

        }
    }

    @Override
    public void responseReceiveFailed(String error_code, int _caller_tag) {

    }


    /**
     * Builds the tab bar through the inherited footer method, then marks the quote tab as selected
     * in orange.
     */
    private void footer() {
        this.footer(this, 4);

        ImageView quote = (ImageView) findViewById(R.id.tabbtnquote);
        TextView tv = (TextView) findViewById(R.id.tab_stock_quote);

        tv.setTextColor(getResources().getColor(R.color.orange));
        quote.setImageResource(R.drawable.tabbtnquoteselected);
    }

    /**
     * Empties every quote field and the depth lists, and resets the stored code and pending flags.
     */
    private void clear_item() {
        stockinput.setText("");
        last_updated.setText("" + getString(R.string.last_updated2));
        quote_title.setText("");
        nominal_value.setText("");
        change.setText("");
        change_per.setText("");
        button_buy.setText("");
        button_sell.setText("");
        label_prev_close.setText("");
        previousCloseText = "";
        label_open.setText("");
        label_high.setText("");
        label_low.setText("");
        label_volume.setText("");
        label_turnover.setText("");
        label_lot_size.setText("");
        label_52w_high.setText("");
        label_52w_low.setText("");
        ma_10.setText("");
        rsi.setText("");
        flutuation.setText("");
        graph.setImageDrawable(null);
        rise_drop.setImageDrawable(null);
        listView.setAdapter(null);
        listView2.setAdapter(null);

        // With stock[0] back at "-1", the toggle handlers skip requests until a new code is
        // entered.
        stock[0] = "-1";
        watch_add = false;
        searched = false;

        btn_cas.setVisibility(View.INVISIBLE);
        btn_vcm.setVisibility(View.INVISIBLE);

        // Re-applies the row titles and depth-list visibility for the current market and mode
        // after the wipe.
        updateAndResetUIForDelayQuote();
    }

    public void startToStreaming(String javascript)
    {
    }


    /**
     * Switches the grid to VCM figures. The button is filled orange when VCM is active and
     * bordered otherwise. Unlike changeToCAS it does not reset the grid first.
     */
    public void changeToVCM(){

        if (VCMisEnable) {
            btn_vcm.setBackgroundColor(getResources().getColor(R.color.new_orange));
            btn_vcm.setTextColor(getResources().getColor(R.color.black));
        } else {
            btn_vcm.setBackgroundResource(R.drawable.dalnenor_border_btn_cancel);
            btn_vcm.setTextColor(getResources().getColor(R.color.orange));
        }

        btn_back.setVisibility(View.VISIBLE);

        // The first five rows are relabelled as start time, end time, upper, reference and lower
        // price. The rows below are hidden, and back stays visible to return to the quote.
        titlePrevClose.setText(R.string.start_time);
        titleOpen.setText(R.string.end_time);
        titleHigh.setText(R.string.upper_price);
        titleLow.setText(R.string.ref_price);
        titleVolume.setText(R.string.lower_price);

        titleTurnover.setVisibility(View.INVISIBLE);
        titleLotSize.setVisibility(View.INVISIBLE);
        title52wHigh.setVisibility(View.INVISIBLE);
        title52wLow.setVisibility(View.INVISIBLE);
        titleMA10.setVisibility(View.INVISIBLE);
        rsi_t.setVisibility(View.INVISIBLE);
        flutuation_t.setVisibility(View.INVISIBLE);

        label_turnover.setVisibility(View.INVISIBLE);
        label_lot_size.setVisibility(View.INVISIBLE);
        label_52w_high.setVisibility(View.INVISIBLE);
        label_52w_low.setVisibility(View.INVISIBLE);
        ma_10.setVisibility(View.INVISIBLE);
        rsi.setVisibility(View.INVISIBLE);
        flutuation.setVisibility(View.INVISIBLE);

        try {
            // With no VCM object on record, the five rows show "N/A".
            if (vcm != null) {
                label_prev_close.setText(vcm.getString("start_time"));
                label_open.setText(vcm.getString("end_time"));
                label_high.setText(vcm.getString("ref_upper_price"));
                label_low.setText(vcm.getString("ref_price"));
                label_volume.setText(vcm.getString("ref_lower_price"));
            } else {
                label_prev_close.setText("N/A");
                label_open.setText("N/A");
                label_high.setText("N/A");
                label_low.setText("N/A");
                label_volume.setText("N/A");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void changeToCAS() {
        // Starts from the normal grid, which also hides all three panel buttons, then shows VCM
        // again when applicable and always shows CAS and back.
        resetAllUIToVisible();

        if (VCMIsApplicable) {
            btn_vcm.setVisibility(View.VISIBLE);
        }

        if (CASisEnable) {
            btn_cas.setBackgroundColor(getResources().getColor(R.color.new_orange));
            btn_cas.setTextColor(getResources().getColor(R.color.black));
        } else {
            btn_cas.setBackgroundResource(R.drawable.dalnenor_border_btn_cancel);
            btn_cas.setTextColor(getResources().getColor(R.color.orange));
        }

        btn_back.setVisibility(View.VISIBLE);
        btn_cas.setVisibility(View.VISIBLE);

        // Seven rows are relabelled for CAS (upper, reference and lower price, IEP, IEV, imbalance
        // direction and quantity). The last five rows are hidden.
        titlePrevClose.setText(R.string.upper_price);
        titleOpen.setText(R.string.ref_price);
        titleHigh.setText(R.string.lower_price);
        titleLow.setText(R.string.iep);
        titleVolume.setText(R.string.iev);
        titleTurnover.setText(R.string.imbal_direction);
        titleLotSize.setText(R.string.imbal_qty);

        title52wHigh.setVisibility(View.INVISIBLE);
        title52wLow.setVisibility(View.INVISIBLE);
        titleMA10.setVisibility(View.INVISIBLE);
        rsi_t.setVisibility(View.INVISIBLE);
        flutuation_t.setVisibility(View.INVISIBLE);

        label_52w_high.setVisibility(View.INVISIBLE);
        label_52w_low.setVisibility(View.INVISIBLE);
        ma_10.setVisibility(View.INVISIBLE);
        rsi.setVisibility(View.INVISIBLE);
        flutuation.setVisibility(View.INVISIBLE);

        // With no CAS object on record, the seven rows show "N/A".
        if (cas != null) {
            try {
                label_prev_close.setText(cas.getString("ref_upper_price"));
                label_open.setText(cas.getString("ref_price"));
                label_high.setText(cas.getString("ref_lower_price"));
                label_low.setText(cas.getString("iep"));
                label_volume.setText(cas.getString("iev"));
                label_turnover.setText(cas.getString("imbalance_direction"));
                label_lot_size.setText(cas.getString("imbalance_qty"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            label_prev_close.setText("N/A");
            label_open.setText("N/A");
            label_high.setText("N/A");
            label_low.setText("N/A");
            label_volume.setText("N/A");
            label_volume.setText("N/A");
            label_turnover.setText("N/A");
            label_lot_size.setText("N/A");
        }
    }


    /**
     * Restores the standard titles and shows every row. The rsi and fluctuation titles are reset
     * to the HK wording whatever the market is.
     */
    public void resetAllUIToVisible() {
        titlePrevClose.setText(R.string.label_prev_close);
        titleOpen.setText(R.string.label_open);
        titleHigh.setText(R.string.label_high);
        titleLow.setText(R.string.label_low);
        titleVolume.setText(R.string.label_volume);
        titleTurnover.setText(R.string.label_turnover);
        titleLotSize.setText(R.string.label_lot_size);
        title52wHigh.setText(R.string.label_52w_high);
        title52wLow.setText(R.string.label_52w_low);
        titleMA10.setText(R.string.ma_10);
        rsi_t.setText(R.string.rsi);
        flutuation_t.setText(R.string.flutuation);


        titlePrevClose.setVisibility(View.VISIBLE);
        titleOpen.setVisibility(View.VISIBLE);
        titleHigh.setVisibility(View.VISIBLE);
        titleLow.setVisibility(View.VISIBLE);
        titleVolume.setVisibility(View.VISIBLE);
        titleTurnover.setVisibility(View.VISIBLE);
        titleLotSize.setVisibility(View.VISIBLE);
        title52wHigh.setVisibility(View.VISIBLE);
        title52wLow.setVisibility(View.VISIBLE);
        titleMA10.setVisibility(View.VISIBLE);
        rsi_t.setVisibility(View.VISIBLE);
        flutuation_t.setVisibility(View.VISIBLE);

        label_prev_close.setVisibility(View.VISIBLE);
        label_open.setVisibility(View.VISIBLE);
        label_high.setVisibility(View.VISIBLE);
        label_low.setVisibility(View.VISIBLE);
        label_volume.setVisibility(View.VISIBLE);
        label_turnover.setVisibility(View.VISIBLE);
        label_lot_size.setVisibility(View.VISIBLE);
        label_52w_high.setVisibility(View.VISIBLE);
        label_52w_low.setVisibility(View.VISIBLE);
        ma_10.setVisibility(View.VISIBLE);
        rsi.setVisibility(View.VISIBLE);
        flutuation.setVisibility(View.VISIBLE);

        // The panel buttons are hidden here, and a GETAMS reply or changeToCAS shows them again.
        btn_vcm.setVisibility(View.INVISIBLE);
        btn_cas.setVisibility(View.INVISIBLE);
        btn_back.setVisibility(View.INVISIBLE);
    }

    public void showChart()
    {
        // In real-time mode showgraph chooses between the depth lists and the chart, and the
        // button offers the other view. Showing the chart requests fresh data behind the spinner.
        if(isRealTime) {
            if (!showgraph) {
                listView.setVisibility(View.VISIBLE);
                listView2.setVisibility(View.VISIBLE);
                graph_dynamic.setVisibility(View.INVISIBLE);
                depth_button.setVisibility(View.VISIBLE);
                depth_button.setText(getString(R.string.chart));
            } else {
                listView.setVisibility(View.INVISIBLE);
                listView2.setVisibility(View.INVISIBLE);
                graph_dynamic.setVisibility(View.VISIBLE);
                depth_button.setVisibility(View.VISIBLE);
                depth_button.setText(getString(R.string.order_depth));
                if (stock[0] != null || stock[0] != "0") {
                    progressBar.setVisibility(View.VISIBLE);
                    graph_dynamic.setVisibility(View.INVISIBLE);
                    WebserviceManager.sharedManager().ws_quote_getNewAnalystChart(stock[0], "line", "INTRADAY", "intra_1_min", null, "json", 1, isRealTime);
                }
            }
        }
        else {
            // In delayed mode the depth lists are hidden and the toggle button removed, and a
            // chart is requested each time.
            listView.setVisibility(View.INVISIBLE);
            listView2.setVisibility(View.INVISIBLE);
            graph_dynamic.setVisibility(View.VISIBLE);
            depth_button.setText(getString(R.string.order_depth));
            depth_button.setVisibility(View.INVISIBLE);


            if (stock[0] != null || stock[0] != "0") {
                progressBar.setVisibility(View.VISIBLE);
                graph_dynamic.setVisibility(View.INVISIBLE);
                WebserviceManager.sharedManager().ws_quote_getNewAnalystChart(stock[0], "line", "INTRADAY", "intra_1_min", null, "json", 1, isRealTime);
            }

        }
    }


    /**
     * Handles base data from the streaming page. JSON is read on the calling thread, which for a
     * JavaScript bridge is not the UI thread, and the labels are set inside runOnUiThread.
     */
    public void configUIFromGetBase(JSONObject _responseObject) {
        DecimalFormat df = new DecimalFormat("0.000");
        try {
            final JSONObject content = _responseObject.getJSONObject("content");
            final JSONObject histStats = content.getJSONObject("histStats");

            final JSONObject stockInfo = content.getJSONObject("stockInfo");

            runOnUiThread(new Runnable() {
                public void run() {
                    try
                    {
                        String getCurrentLanguage = LanguageManager.sharedManager().getWebserviceLocale();
                        if(getCurrentLanguage.equals("zh_CN")) quote_title.setText(stockInfo.getString("chsName"));
                        else if(getCurrentLanguage.equals("zh_TW")) quote_title.setText(stockInfo.getString("chtName"));
                        else quote_title.setText(stockInfo.getString("engName"));
                        stockinput.setText(content.getString("code"));

                        // The year high and low are divided by 1000 and shown with three decimals:
                        // 123450 becomes "123.450". ma10 and rsi9 are formatted without scaling.
                        label_52w_high.setText(df.format( (histStats.getJSONObject("yrHighLow").getDouble("high"))/1000));
                        label_52w_low.setText(df.format((histStats.getJSONObject("yrHighLow").getDouble("low"))/1000));

                        label_lot_size.setText(String.valueOf(stockInfo.getInt("lotSize")));

                        ma_10.setText(df.format(histStats.getDouble("ma10")));
                        rsi.setText(df.format(histStats.getDouble("rsi9")));

                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Handles a quote from the streaming page. Streaming data sits under data.content and a direct
     * quote under content, and all views are set on the UI thread.
     */
    public void configUIfromGetQuote(final JSONObject _responseObject, Boolean fromStreaming) {
        DecimalFormat df = new DecimalFormat("0.000");
        final Boolean Streaming = fromStreaming;
        final StockQuoteActivityV7 activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                try
                {
                    JSONObject content = (!Streaming)? _responseObject.getJSONObject("content") : _responseObject.getJSONObject("data").getJSONObject("content");

                    String ch, ch_per;
                    // Prices are divided by 1000. For example, nominal 10500 and pvClose 10000
                    // give 10.500 and 10.000, a change of 0.5 shown as "+0.500", and a percentage
                    // of 5, which is computed from the unscaled values, shown as "+5.000%".
                    Double nominal = (content.getDouble("nominal"))/1000;
                    Double pvClose = (content.getDouble("pvClose"))/1000;
                    Double changes = nominal - pvClose;
                    Double changePercent = ((content.getDouble("nominal") - content.getDouble("pvClose"))/content.getDouble("pvClose")) * 100;

                    // Zero counts as a rise, so an unchanged price shows "+0.000" with the rise
                    // colour.
                    if (changes >= 0) {
                        ch = "+" + df.format(changes);
                        ch_per = "+" + df.format(changePercent) + "%";
                    }
                    else
                    {
                        ch = df.format(changes);
                        ch_per = df.format(changePercent) + "%";
                    }


                    rise_drop.setVisibility(View.VISIBLE);


                    SharedPreferences _pref = CustomApplication.getAppContext().getSharedPreferences(
                            CustomApplication.getAppContext().getPackageName(), MODE_PRIVATE);
                    int redgreen = _pref.getInt("REDGREEN", 0); // Default will be 0 (Green Rise)


                    if(redgreen == 0){
                        if (ch.substring(0, 1).equals("-")) {  // Change value add "-"
                            rise_drop.setImageResource(R.drawable.dalnenor_norminal_down_arrow);
                            change.setTextColor(getResources().getColor(R.color.red));
                            change_per.setTextColor(getResources().getColor(R.color.red));
                        }
                        else if (ch.substring(0, 1).equals("+")){  // Change value add "+"
                            rise_drop.setImageResource(R.drawable.dalnenor_norminal_up_arrow);
                            change.setTextColor(getResources().getColor(R.color.green));
                            change_per.setTextColor(getResources().getColor(R.color.green));

                        }
                        else{  // Change value without "-" & "+"
                            rise_drop.setVisibility(View.INVISIBLE);
                            change.setTextColor(getResources().getColor(R.color.white));
                            change_per.setTextColor(getResources().getColor(R.color.white));
                        }

                    }else if(redgreen == 1){
                        if (ch.substring(0, 1).equals("-")) {  // Change value add "-"
                            rise_drop.setImageResource(R.drawable.dalnenor_android_norminal_up_arrow_red);
                            change.setTextColor(getResources().getColor(R.color.green));
                            change_per.setTextColor(getResources().getColor(R.color.green));
                        }
                        else if (ch.substring(0, 1).equals("+")){  // Change value add "+"
                            rise_drop.setImageResource(R.drawable.dalnenor_android_norminal_down_arrow_green);
                            change.setTextColor(getResources().getColor(R.color.red));
                            change_per.setTextColor(getResources().getColor(R.color.red));

                        }
                        else{  //Changes value without "-" & "+"
                            rise_drop.setVisibility(View.INVISIBLE);
                            change.setTextColor(getResources().getColor(R.color.white));
                            change_per.setTextColor(getResources().getColor(R.color.white));
                        }

                    }


                    nominal_value.setText(df.format((content.getDouble("nominal"))/1000));
                    change.setText(ch);
                    change_per.setText(ch_per);
                    button_buy.setText(df.format(content.getDouble("bid")/1000));
                    button_sell.setText(df.format(content.getDouble("ask")/1000));
                    label_prev_close.setText(df.format(pvClose));
                    // The three-decimal text is kept as previousCloseText and later parsed for the
                    // chart baseline.
                    previousCloseText = df.format(pvClose);
                    label_open.setText(df.format(content.getDouble("open")/1000));
                    label_high.setText( df.format((content.getDouble("high"))/1000));
                    label_low.setText( df.format((content.getDouble("low"))/1000));
                    label_volume.setText( StringHelper.addUnit( Integer.toString(content.getInt("vol"))));
                    label_turnover.setText(StringHelper.addUnit( Long.toString(content.getLong("turnover"))));
                    // The fluctuation is the day range over the low: high 10600 and low 10000 give
                    // 6.000%.
                    flutuation.setText(df.format(((content.getDouble("high")-content.getDouble("low"))/content.getDouble("low"))*100)+"%");

                    // Quantities of 1000 or more are shown in thousands with up to two decimals
                    // (2500 becomes "2.5k"). Smaller ones show as a double, such as "500.0". A
                    // level with a null qty or orders shows "0" and "(0)".
                    DecimalFormat df2 = new DecimalFormat("#.##");

                    try
                    {
                        JSONArray jArray = content.getJSONArray("bidQ");

                        String volume[] = new String[jArray.length()];
                        String order[] = new String[jArray.length()];

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject json_data = jArray.getJSONObject(i);
                            if(!json_data.isNull("qty") && !json_data.isNull("orders"))
                            {
                                if(json_data.getDouble("qty")>= 1000)
                                {
                                    volume[i] = df2.format(json_data.getDouble("qty")/1000)+"k";
                                }
                                else
                                    volume[i] = String.valueOf(json_data.getDouble("qty"));

                                order[i] = "(" + json_data.getInt("orders") + ")";
                            }
                            else
                            {
                                volume[i] = "0";
                                order[i] = "(0)";
                            }
                        }
                        listView.setAdapter(new StockQuoteAdapter((Activity)activity, volume, order, false));

                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                    try
                    {
                        // The ask list and the time sit in their own try, so a bad bid array does
                        // not stop them.
                        JSONArray jArray2 = content.getJSONArray("askQ");

                        String volume2[] = new String[jArray2.length()];
                        String order2[] = new String[jArray2.length()];

                        for (int i = 0; i < jArray2.length(); i++) {
                            JSONObject json_data = jArray2.getJSONObject(i);
                            if(!json_data.isNull("qty") && !json_data.isNull("orders"))
                            {
                                if(json_data.getDouble("qty")>= 1000)
                                {
                                    volume2[i] = df2.format(json_data.getDouble("qty")/1000)+"k";
                                }
                                else
                                    volume2[i] = String.valueOf(json_data.getDouble("qty"));

                                order2[i] = "(" + json_data.getInt("orders") + ")";
                            }
                            else
                            {
                                volume2[i] = "0";
                                order2[i] = "(0)";
                            }
                        }
                        listView2.setAdapter(new StockQuoteAdapter((Activity)activity, volume2, order2, true));

                        // The text between "T" and the first "." is parsed as HH:mm:ss. A value
                        // with no "." throws, which is caught, and last_updated keeps its old
                        // text.
                        String time = content.getString("dateTime");
                        int start = time.indexOf("T");
                        int end = time.indexOf(".");
                        time = time.substring(start+1,end);

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                        Date date = simpleDateFormat.parse(time);

                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);

                        // server time is shifted by 8 hours for display
                        cal.add(Calendar.HOUR_OF_DAY, 8);

                        Date updateTime = cal.getTime();
                        time = simpleDateFormat.format(updateTime).toString();

                        last_updated.setText(""+getString(R.string.last_updated)+" "+ time);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onRefresh() {
        // The spinner stops at once, and the reply refreshes the fields. The market and mode here
        // follow the current selection.
        swipeLayout.setRefreshing(false);
        // The request follows the mode and market: delayed service, HK token or HK real-time, or
        // China real-time.
        if (!isRealTime) {
            WebserviceManager.sharedManager().ws_quote_getAMSDelay(stock[0], 0);
        }
        else if (selectedStockTitle.equals(getString(R.string.hk_stock))) {
            if(streamingIsEnable) {
                streamingView.stopLoading();
                Log.v("stopLoading", "webView");
                WebserviceManager.sharedManager().getStreamingToken();
            }
            else{
                WebserviceManager.sharedManager().ws_quote_getAMS(stock[0], 0);
            }
        }
        else {
            WebserviceManager.sharedManager().ws_quote_getshAMS(stock[0], 0);
        }
        // The chart is reloaded only while it is shown and a real code is set.
        if (showgraph && stock[0] != null && !stock[0].equals("-1")) {
            listView.setVisibility(View.INVISIBLE);
            listView2.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            graph_dynamic.setVisibility(View.INVISIBLE);
            WebserviceManager.sharedManager().ws_quote_getNewAnalystChart(stock[0], "line", "INTRADAY", "intra_1_min", null, "json", 1, isRealTime);
        }
    }

    /**
     * Sets the toggle styles and isRealTime together. The selected state is what the toggle
     * handlers check to ignore repeated taps.
     */
    private void swapUIToRealTime(Boolean realtime){
        if (realtime) {

            realTimeButton.setBackgroundResource(R.drawable.real_time_is_select);
            realTimeButton.setTextColor(getResources().getColor(R.color.black));

            delayQuoteButton.setBackgroundResource(R.drawable.delay_no_select);
            delayQuoteButton.setTextColor(getResources().getColor(R.color.orange));

            isRealTime = true;

            realTimeButton.setSelected(true);
            delayQuoteButton.setSelected(false);


        } else {

            realTimeButton.setBackgroundResource(R.drawable.real_time_no_select);
            realTimeButton.setTextColor(getResources().getColor(R.color.orange));

            delayQuoteButton.setBackgroundResource(R.drawable.delay_is_select);
            delayQuoteButton.setTextColor(getResources().getColor(R.color.black));

            isRealTime = false;

            realTimeButton.setSelected(false);
            delayQuoteButton.setSelected(true);

        }
    }

    /** WebViewClient that runs the streaming script once the page has loaded **/
    class ResourceClient extends WebViewClient {
        public ResourceClient(WebView WebView) {
        }

        public void onPageStarted(WebView view, String url)
        {//web view starts to load page
            super.onPageStarted(view, url, null);
            Log.d(TAG,"Load Started:"+url);
        }
        @Override
        public void onPageFinished(WebView view,String url)
        {//web view finishes loading
            // Each finished load runs the stored streaming call and keeps its result in
            // _objReturned.
            super.onPageFinished(view, url);


            try
            {
                Log.v("evaulateJS  at :", new Date().toString());
                final CountDownLatch jsLatch = new CountDownLatch(1);
                streamingView.evaluateJavascript(javascript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        _objReturned = s;
                        jsLatch.countDown();
                    }
                });
                jsLatch.wait(2000);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Bridge exposed to the streaming page as NativeInterface. Each method parses the page's
     * string as JSON and passes it on only when the mode allows, and strings that are not valid
     * JSON are printed and dropped.
     */
    public class JavaScriptInterface
    {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void callBackForStreaming(final String data)
        {
            String s = "javascript:" + data + "();";
            final Boolean fromStreaming = true;
            Log.v("  streaming at :", new Date().toString());
            try
            {
                JSONObject obj = new JSONObject(data);
                // Streaming updates apply only in real-time mode with the HK market selected, so
                // they stop as soon as either changes.
                if(isRealTime && selectedStockTitle.equals(getString(R.string.hk_stock))) {
                    configUIfromGetQuote(obj, fromStreaming);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void callBackForGetBase(final String data)
        {
            String s = "javascript:" + data + "();";
            Log.v("callback getbase  at :", new Date().toString());
            try
            {
                JSONObject obj = new JSONObject(data);
                // Base and direct-quote callbacks need only real-time mode, whatever market is
                // selected.
                if(isRealTime) configUIFromGetBase(obj);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void callBackForGetQuote(final String data)
        {
            String s = "javascript:" + data + "();";
            final Boolean fromStreaming = false;
            Log.v("getquote  at :", new Date().toString());
            try
            {
                JSONObject obj = new JSONObject(data);
                if(isRealTime) configUIfromGetQuote(obj, fromStreaming);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
}
