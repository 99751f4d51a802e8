/*
 * Shows a landscape stock chart screen. A WebView page draws candlestick OHLC data with an overlay
 * indicator group in a top panel and one indicator in a bottom panel, while text labels show the
 * day's high, low, open, nominal, previous close and volume. Three spinners pick an intraday
 * interval, a daily range or a weekly range; each pick sends requests through the shared
 * WebserviceManager, and the results come back to this activity through its callback methods.
 * Range histories are cached in analystRangeChart, so later picks within the same daily or weekly
 * family are sliced locally instead of fetched again. Indicator series are held as JS-ready
 * strings in fields filled by createAnalystCharts, and the
 * currentTopChartName/currentBottomChartName lists record which series names are on screen, so the
 * page can remove them before drawing a replacement.
 */
package hk.com.dalnenor.imobility;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import hk.com.dalnenor.imobility.custui.DisableFirstItemArrayAdapter;
import hk.com.dalnenor.imobility.manager.WebserviceConstant;
import hk.com.dalnenor.imobility.manager.WebserviceManager;
import hk.com.dalnenor.imobility.manager.WebserviceManagerInterface;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts both as the screen and as the WebserviceManagerInterface listener; the callbacks below read
 * and write the same chart fields that the UI listeners use.
 */
public class LandscapeWebviewActivityV7 extends ExtendedFragmentActivity implements WebserviceManagerInterface {

    private String stockCode, type, chartTitle;
    /**
     * Position names are spliced into JS function names, e.g. "add" + "Top" + "Chart" gives
     * addTopChart, so their exact spelling and case matter.
     */
    private static final String LANDSCAPECHART_POSITION_TOP = "Top";
    private static final String LANDSCAPECHART_POSITION_BOTTOM = "Bottom";
    /**
     * Current indicator key for each panel, holding literal keys set in this class such as "SMA"
     * or "VOLUME"; the getters below turn it into a series string and a button id on every redraw.
     */
    String taTopOption, taBottomOption;

    /**
     * Series strings produced by createAnalystCharts. The *_full fields and the single-indicator
     * fields are brace-wrapped for the page, e.g. sma_full is "{" plus the five SMA series joined
     * by commas plus "}".
     */
    String sma10, sma30, sma50, sma100, sma250, sma_full;
    String ema10, ema30, ema50, ema100, ema250, ema_full;
    String wma10, wma30, wma50, wma100, wma250, wma_full;
    String boll, sar, mom, wil, obv, roc, mfi, rsi, macd, kdj, vol, dm, plus_dm, minus_dm, plus_di, minus_di;

    //Range Chart
    private boolean isRealTime = false;
    /**
     * Last intraday dataset, rebuilt from every INTRADAY response.
     */
    private AnalystChartData analystChart;
    /**
     * Cached historical dataset; it is reset to null whenever a new daily or weekly fetch starts
     * and becomes non-null only once that response is parsed. All indicator buttons do nothing
     * while it is null.
     */
    private AnalystRangeChart analystRangeChart;
    /**
     * Active dataset family: DAILY after a minute pick, MONTHLY after a daily-range fetch, YEARLY
     * after a weekly fetch. The day and week listeners compare against it to choose between
     * slicing the cache and fetching again.
     */
    private AnalystRangeChart.FillMode fillMode;
    /**
     * Names of the series now drawn in each panel; they are serialised and passed to the page so
     * it can remove exactly those series.
     */
    private ArrayList<String> currentTopChartName, currentBottomChartName;
    /**
     * Interval keys last picked in the day and week spinners, used as arguments to
     * retrieveChartByInterval.
     */
    private String dayString, wekString;

    /**
     * Button ids are per panel: top ids 1-5 (SMA, EMA, WMA, BOLL, SAR) and bottom ids 1-10 (MOM to
     * VOL) reuse the same numbers, so a value has meaning only when passed to the matching
     * setTopBtnColor or setBottomBtnColor.
     */
    private static final int BTN_SMA = 1;
    private static final int BTN_MOM = 1;
    private static final int BTN_WIL = 2;

    private static final int BTN_EMA = 2;
    private static final int BTN_OBV = 3;
    private static final int BTN_WMA = 3;
    private static final int BTN_ROC = 4;
    private static final int BTN_BOLL = 4;
    private static final int BTN_MFI = 5;
    private static final int BTN_SAR = 5;
    private static final int BTN_DM = 6;
    private static final int BTN_RSI = 7;
    private static final int BTN_MACD = 8;
    private static final int BTN_KDJ = 9;
    private static final int BTN_VOL = 10;

    /**
     * Price labels written by both quote callbacks, each one prefixed with its own string
     * resource.
     */
    TextView currentHigh, currentLow, currentOpen, currentNorm, currentPrvClose, currentVol;
    TextView optSMA, optEMA, optWMA, optSAR, optBOLL;
    TextView optMOM, optWIL, optOBV, optROC, optMFI;
    TextView optDM, optRSI, optMACD, optKDJ, optVOL;
    ImageView backBtn;
    Spinner spinnerMin, spinnerDay, spinnerWek;
    WebView ohlcView;
    ProgressBar progressBar;


    @Override
    protected void onResume() {
        // Registers with the shared manager again on each resume, as well as in onCreate; the
        // background colour is posted to the WebView's message queue so it is applied on a later
        // pass of the UI thread.
        super.onResume();
        WebserviceManager.sharedManager().setCallback(this,this);
        if (ohlcView != null) {
            ohlcView.post(new Runnable() {
                @Override
                public void run() {
                    ohlcView.setBackgroundColor(Color.BLACK);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to landscape for the chart layout set next.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.landscape_webviewv7);

        WebserviceManager.sharedManager().setCallback(this,this);

        currentHigh = findViewById(R.id.land_high_current);
        currentLow = findViewById(R.id.land_low_current);
        currentOpen = findViewById(R.id.land_open_current);
        currentNorm = findViewById(R.id.land_norm_current);
        currentPrvClose = findViewById(R.id.land_prvclose_current);
        currentVol = findViewById(R.id.land_vol_current);

        backBtn = findViewById(R.id.landscape_back_btn);

        optSMA = findViewById(R.id.land_sma);
        optEMA = findViewById(R.id.land_ema);
        optWMA = findViewById(R.id.land_wma);
        optSAR = findViewById(R.id.land_sar);
        optBOLL = findViewById(R.id.land_boll);

        optMOM = findViewById(R.id.land_mom);
        optWIL = findViewById(R.id.land_wil);
        optOBV = findViewById(R.id.land_obv);
        optROC = findViewById(R.id.land_roc);
        optMFI = findViewById(R.id.land_mfi);

        optDM = findViewById(R.id.land_dm);
        optRSI = findViewById(R.id.land_rsi);
        optMACD = findViewById(R.id.land_macd);
        optKDJ = findViewById(R.id.land_kdj);
        optVOL = findViewById(R.id.land_vol);

        // Created empty before any draw, so a removeAndAdd call made before the first draw
        // callback sends the text "[]".
        currentTopChartName = new ArrayList<String>();
        currentBottomChartName = new ArrayList<String>();

        spinnerMin = (Spinner) findViewById(R.id.min_spinner);
        spinnerDay = (Spinner) findViewById(R.id.day_spinner);
        spinnerWek = (Spinner) findViewById(R.id.wek_spinner);

        // The extras supply stock_code, the title passed to every OHLC draw, and real_time, which
        // selects AMS or quote-list requests for the price labels.
        Bundle b = getIntent().getExtras();
        stockCode = b.getString("stock_code");
        chartTitle = b.getString("chart_title");
        isRealTime = b.getBoolean("real_time");

        // Position 0 of each spinner is a placeholder ("MIN", "DAY" and "WEK" in the switches
        // below); the listeners ignore it, so resetting a spinner to 0 sends no request.
        DisableFirstItemArrayAdapter adapter = DisableFirstItemArrayAdapter.createFromResource(this, R.array.min_array, R.layout.custom_spinner_item);
        adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spinnerMin.setAdapter(adapter);
        spinnerMin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, View view, int intervalMin, long l) {
                String minString;
                switch(intervalMin) {
                    case 1:
                        minString = "intra_1_min";
                        break;
                    case 2:
                        minString = "2_day_5_min";
                        break;
                    case 3:
                        minString = "5_day_10_min";
                        break;
                    case 4:
                        minString = "5_day_15_min";
                        break;
                    default:
                        minString = "MIN";
                        break;
                }
                if (intervalMin != 0) {
                    // Set before the stock check, so even a minute pick with no stock makes the
                    // next day or week pick take its fetch branch instead of reusing the cache.
                    fillMode = AnalystRangeChart.FillMode.DAILY;
                    try{
                        // A null or "0" stock code means no quote is loaded, so nothing is
                        // requested and the chart keeps its current state.
                        if(stockCode==null||stockCode.equals("0"))
                        {
                            //NO_Stock
                        }else{
                            //hide chart & show Progress Bar
                            ohlcView.setVisibility(View.INVISIBLE);
                            // The chart stays hidden until the drawChartForTopAndBottom callback
                            // makes it visible again after the new data has been drawn.
                            progressBar.setVisibility(View.VISIBLE);

                            // The response carries type INTRADAY and is handled by the first
                            // branch of actionSucceeded.
                            WebserviceManager.sharedManager().ws_quote_getNewAnalystChart(stockCode,"candlestick","INTRADAY",minString,null,"json",0,isRealTime);

                            // In real-time sessions the price labels come from the AMS service;
                            // otherwise the quote list request is sent.
                            if(isRealTime)
                            {
                                WebserviceManager.sharedManager().ws_quote_getAMS(stockCode,0);
                            }else{
                                WebserviceManager.sharedManager().ws_quote_getQuoteList(stockCode,0);
                            }
                            // Highlights SMA and VOL for the new load. actionSucceeded later
                            // re-highlights both buttons from taTopOption and taBottomOption.
                            setTopBtnColor(BTN_SMA);
                            setBottomBtnColor(BTN_VOL);
                            // Resetting the other spinners to position 0 fires their listeners
                            // with 0, which do nothing, so only this spinner shows a selection.
                            spinnerDay.setSelection(0);
                            spinnerWek.setSelection(0);
                            ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.orange));


                        }
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        DisableFirstItemArrayAdapter adapter1 = DisableFirstItemArrayAdapter.createFromResource(this, R.array.day_array, R.layout.custom_spinner_item);
        adapter1.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spinnerDay.setAdapter(adapter1);
        spinnerDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, View view, int month, long l) {

                switch (month) {
                    case 1:
                        dayString = "1_month_daily";
                        break;
                    case 2:
                        dayString = "3_month_daily";
                        break;
                    case 3:
                        dayString = "6_month_daily";
                        break;
                    case 4:
                        dayString = "1_year_daily";
                        break;
                    default:
                        dayString = "DAY";
                        break;
                }

                if (month != 0) {
                    // Cache hit: for example, picking "1_month_daily" after the 2-year daily fetch
                    // only re-slices the held data and redraws, with no network call.
                    if (fillMode == AnalystRangeChart.FillMode.MONTHLY && analystRangeChart != null){
                        // The returned map holds the OHLC string and per-indicator series under
                        // keys such as "SMA10" and "+DM14"; the Map overload of
                        // createAnalystCharts reads them.
                        Map<String, String> analystCharts = analystRangeChart.retrieveChartByInterval(dayString);
                        createAnalystCharts(analystCharts);

                        // Both values go through toJsString, so the page receives them as quoted
                        // JS string literals.
                        String stringScript = toJsString(analystCharts.get("OHLC")) + ", " + toJsString(chartTitle);

                        final CountDownLatch scriptLatch = new CountDownLatch(1);

                        // The indicator panels are added only in this callback, after drawOHLC has
                        // run in the page, so they sit on the freshly drawn price chart and use
                        // the options already chosen.
                        ohlcView.evaluateJavascript("drawOHLC(" + stringScript + ");", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                //DrawTAChart
                                drawChartForTopAndBottom(getTATopOption(), LANDSCAPECHART_POSITION_TOP, getTATopOptionString());
                                drawChartForTopAndBottom(getTABottomOption(), LANDSCAPECHART_POSITION_BOTTOM, getTABottomOptionString());
                                scriptLatch.countDown();
                            }
                        });

                        try {
                            scriptLatch.wait();
                        } catch (Exception e) {
                        }

                    } else {
                        // Starting the daily family discards any weekly cache, so the indicator
                        // buttons do nothing until the daily response arrives.
                        fillMode = AnalystRangeChart.FillMode.MONTHLY;
                        analystRangeChart = null;
                        try {
                            if (stockCode == null || stockCode.equals("0")) {
                                //NO_Stock
                            } else {
                                //hide chart & show Progress Bar
                                ohlcView.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                                // Always fetches 2 years of daily data, whatever slice was picked;
                                // actionSucceeded then cuts the slice named by dayString.
                                WebserviceManager.sharedManager().ws_quote_getNewAnalystChart(stockCode, "candlestick", "HISTORICAL", "2_year_daily", null, "json", 0,isRealTime);

                                if(isRealTime) {
                                    WebserviceManager.sharedManager().ws_quote_getAMS(stockCode,0);
                                }else{
                                    WebserviceManager.sharedManager().ws_quote_getQuoteList(stockCode,0);
                                }
                                setTopBtnColor(BTN_SMA);
                                setBottomBtnColor(BTN_VOL);
                                spinnerMin.setSelection(0);
                                spinnerWek.setSelection(0);
                                ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.orange));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        DisableFirstItemArrayAdapter adapter2 = DisableFirstItemArrayAdapter.createFromResource(this, R.array.wek_array, R.layout.custom_spinner_item);
        adapter2.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spinnerWek.setAdapter(adapter2);
        spinnerWek.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, View view, int year, long l) {

                switch (year) {
                    case 1:
                        wekString = "6_month_weekly";
                        break;
                    case 2:
                        wekString = "1_year_weekly";
                        break;
                    case 3:
                        wekString = "2_year_weekly";
                        break;
                    case 4:
                        wekString = "3_year_weekly";
                        break;
                    default:
                        wekString = "WEK";
                        break;
                }

                if (year != 0) {
                    // Cache hit for the weekly family: for example, picking "1_year_weekly" after
                    // the 5-year weekly fetch redraws from the held data without a request.
                    if (fillMode == AnalystRangeChart.FillMode.YEARLY && analystRangeChart != null){
                        Map<String, String> analystCharts = analystRangeChart.retrieveChartByInterval(wekString);
                        createAnalystCharts(analystCharts);

                        String stringScript = toJsString(analystCharts.get("OHLC")) + ", " + toJsString(chartTitle);

                        final CountDownLatch scriptLatch = new CountDownLatch(1);

                        ohlcView.evaluateJavascript("drawOHLC(" + stringScript + ");", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                //DrawTAChart
                                drawChartForTopAndBottom(getTATopOption(), LANDSCAPECHART_POSITION_TOP, getTATopOptionString());
                                drawChartForTopAndBottom(getTABottomOption(), LANDSCAPECHART_POSITION_BOTTOM, getTABottomOptionString());
                                scriptLatch.countDown();
                            }
                        });

                        try {
                            scriptLatch.wait();
                        } catch (Exception e) {
                        }


                    } else {
                        // Starting the weekly family discards the cached daily history.
                        fillMode = AnalystRangeChart.FillMode.YEARLY;
                        analystRangeChart = null;
                        try {
                            if (stockCode == null || stockCode.equals("0")) {
                                //NO_Stock
                            } else {
                                //hide chart & show Progress Bar
                                ohlcView.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                                // The weekly history covers 5 years, longer than the largest
                                // slice, 3_year_weekly; the slice named by wekString is cut when
                                // the response arrives.
                                WebserviceManager.sharedManager().ws_quote_getNewAnalystChart(stockCode, "candlestick", "HISTORICAL", "5_year_weekly", null, "json", 0,isRealTime);


                                if(isRealTime) {
                                    WebserviceManager.sharedManager().ws_quote_getAMS(stockCode,0);
                                }else{
                                    WebserviceManager.sharedManager().ws_quote_getQuoteList(stockCode,0);
                                }
                                setTopBtnColor(BTN_SMA);
                                setBottomBtnColor(BTN_VOL);
                                spinnerDay.setSelection(0);
                                spinnerMin.setSelection(0);
                                ((TextView) adapterView.getChildAt(0)).setTextColor(getResources().getColor(R.color.orange));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The default panels are SMA on top and VOLUME at the bottom. setSelection(3) picks
        // "6_month_daily", and because fillMode is still null, the day listener takes its fetch
        // branch and loads the 2-year daily history.
        setTATopOption("SMA");
        setTaBottomOption("VOLUME");
        setTopBtnColor(BTN_SMA);
        setBottomBtnColor(BTN_VOL);
        spinnerDay.setSelection(3);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Locale locale = getResources().getConfiguration().locale;
                finish();
            }
        });



        progressBar = (ProgressBar) findViewById(R.id.loadingWebViewProgressBar);

        //initiate ohlcView
        ohlcView = (WebView) findViewById(R.id.landscape_xwalk_web_view);
        // JavaScript must be enabled for the evaluateJavascript calls to run the page functions
        // drawOHLC, drawIntradayOHLC, addTopChart, addBottomChart and their removeAndAdd forms.
        ohlcView.getSettings().setJavaScriptEnabled(true);
        // Loads the bundled chart page that receives all of those script calls.
        ohlcView.loadUrl("file:///android_asset/ohlc_volume.html", null);

        //onClick For Top Button of TA
        optSMA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A top button redraws only the top panel through
                // removeAndDrawChartForTopAndBottom and then highlights itself; it requires the
                // range dataset and all five component series to be present.
                if(analystRangeChart!=null&&sma10!=null&&sma30!=null&&sma50!=null&&sma100!=null&&sma250!=null)
                {
                    taTopOption = "SMA";
                    removeAndDrawChartForTopAndBottom(taTopOption,LANDSCAPECHART_POSITION_TOP, sma_full);
                    setTopBtnColor(BTN_SMA);
                }
            }
        });

        optEMA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(analystRangeChart!=null&&ema10!=null&&ema30!=null&&ema50!=null&&ema100!=null&&ema250!=null)
                {
                    taTopOption = "EMA";
                    removeAndDrawChartForTopAndBottom(taTopOption,LANDSCAPECHART_POSITION_TOP, ema_full);
                    setTopBtnColor(BTN_EMA);
                }
            }
        });

        optWMA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(analystRangeChart!=null&&wma10!=null&&wma30!=null&&wma50!=null&&wma100!=null&&wma250!=null)
                {
                    taTopOption = "WMA";
                    removeAndDrawChartForTopAndBottom(taTopOption,LANDSCAPECHART_POSITION_TOP, wma_full);
                    setTopBtnColor(BTN_WMA);
                }
            }
        });

        optSAR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // sar is brace-wrapped, so once createAnalystCharts has run it is never null, even
                // with no SAR data (it becomes "{null}"); this check only blocks clicks before the
                // first load.
                if(analystRangeChart!=null&&sar!=null)
                {
                    taTopOption = "SAR";
                    removeAndDrawChartForTopAndBottom(taTopOption,LANDSCAPECHART_POSITION_TOP, sar);
                    setTopBtnColor(BTN_SAR);
                }
            }
        });

        optBOLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(analystRangeChart!=null&&boll!=null)
                {
                    taTopOption = "BOLLINGER";
                    removeAndDrawChartForTopAndBottom(taTopOption,LANDSCAPECHART_POSITION_TOP, boll);
                    setTopBtnColor(BTN_BOLL);
                }
            }
        });


        //onClick For Bottom Button of TA
        optMOM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Bottom buttons follow the same pattern as the top ones but replace only the
                // bottom panel and write taBottomOption.
                if(analystRangeChart!=null&&mom!=null)
                {
                    taBottomOption = "MOMENTUM";
                    removeAndDrawChartForTopAndBottom(taBottomOption,LANDSCAPECHART_POSITION_BOTTOM, mom);
                    setBottomBtnColor(BTN_MOM);
                }
            }
        });

        optWIL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(analystRangeChart!=null&&wil!=null)
                {
                    taBottomOption = "WILLIAMR";
                    removeAndDrawChartForTopAndBottom(taBottomOption,LANDSCAPECHART_POSITION_BOTTOM, wil);
                    setBottomBtnColor(BTN_WIL);
                }
            }
        });

        optOBV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(analystRangeChart!=null&&obv!=null)
                {
                    taBottomOption = "OBV";
                    removeAndDrawChartForTopAndBottom(taBottomOption,LANDSCAPECHART_POSITION_BOTTOM, obv);
                    setBottomBtnColor(BTN_OBV);
                }
            }
        });

        optROC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(analystRangeChart!=null&&roc!=null)
                {
                    taBottomOption = "ROC";
                    removeAndDrawChartForTopAndBottom(taBottomOption,LANDSCAPECHART_POSITION_BOTTOM, roc);
                    setBottomBtnColor(BTN_ROC);
                }
            }
        });

        optMFI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(analystRangeChart!=null&&mfi!=null)
                {
                    taBottomOption = "MFI";
                    removeAndDrawChartForTopAndBottom(taBottomOption,LANDSCAPECHART_POSITION_BOTTOM, mfi);
                    setBottomBtnColor(BTN_MFI);
                }
            }
        });

        optDM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The check looks at the four raw components, but the value drawn is dm, their
                // brace-wrapped join built in createAnalystCharts.
                if(analystRangeChart!=null&&plus_dm!=null&&plus_di!=null&&minus_dm!=null&&minus_di!=null)
                {
                    taBottomOption = "DM";
                    removeAndDrawChartForTopAndBottom(taBottomOption,LANDSCAPECHART_POSITION_BOTTOM, dm);
                    setBottomBtnColor(BTN_DM);
                }
            }
        });

        optRSI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(analystRangeChart!=null&&rsi!=null)
                {
                    taBottomOption = "RSI";
                    removeAndDrawChartForTopAndBottom(taBottomOption,LANDSCAPECHART_POSITION_BOTTOM, rsi);
                    setBottomBtnColor(BTN_RSI);
                }
            }
        });

        optMACD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(analystRangeChart!=null&&macd!=null)
                {
                    taBottomOption = "MACD";
                    removeAndDrawChartForTopAndBottom(taBottomOption,LANDSCAPECHART_POSITION_BOTTOM, macd);
                    setBottomBtnColor(BTN_MACD);
                }
            }
        });

        optKDJ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(analystRangeChart!=null&&kdj!=null)
                {
                    taBottomOption = "KDJ";
                    removeAndDrawChartForTopAndBottom(taBottomOption,LANDSCAPECHART_POSITION_BOTTOM, kdj);
                    setBottomBtnColor(BTN_KDJ);
                }
            }
        });

        optVOL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Volume needs only the range dataset; vol itself is not checked.
                if(analystRangeChart!=null)
                {
                    taBottomOption = "VOLUME";
                    removeAndDrawChartForTopAndBottom(taBottomOption,LANDSCAPECHART_POSITION_BOTTOM, vol);
                    setBottomBtnColor(BTN_VOL);
                }
            }
        });

    }

    /**
     * Adds one panel's series by calling addTopChart or addBottomChart with the indicator key and
     * its series string. The callback replaces the matching name list with that indicator's series
     * names, then shows the WebView and hides the progress bar, so this is the step that ends a
     * load. Each load calls it twice, once per panel, from the drawOHLC or drawIntradayOHLC
     * callback.
     */
    private void drawChartForTopAndBottom(String type, String position, String data)
    {
        final String _type = type;
        final String _position = position;

        final CountDownLatch scriptLatch = new CountDownLatch(1);

        ohlcView.evaluateJavascript("add"+position+"Chart("+toJsString(type)+","+toJsString(data)+");", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

                // The name list is replaced only after the page has run the script, so it reflects
                // what the page was last asked to draw.
                if(_position.equals(LANDSCAPECHART_POSITION_TOP))
                {
                    removeTopChartName();
                    setCurrentTopChartName(_type);
                }else{
                    removeBottomChartName();
                    setCurrentBottomChartName(_type);
                }

                ohlcView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);

                scriptLatch.countDown();
            }
        });

        try{
            scriptLatch.wait();
        }catch (Exception e)
        {

        }

    }

    /**
     * Replaces one panel's indicator by sending the serialised names now on screen, the new key
     * and its data to removeAndAddTopChart or removeAndAddBottomChart, then records the new names
     * in the callback. For example, switching the top panel from SMA to EMA sends
     * ["SMA10",...,"SMA250"], and afterwards the list holds EMA10 to EMA250. Unlike
     * drawChartForTopAndBottom, it does not change the visibility of the WebView or the progress
     * bar.
     */
    private void removeAndDrawChartForTopAndBottom(String type, String position, String data)
    {
        final String _type = type;
        final String _position = position;
        String currentChartName;

        if(_position.equals(LANDSCAPECHART_POSITION_TOP))
        {
            currentChartName = getCurrentTopChartName();
        }else{
            currentChartName = getCurrentBottomChartName();
        }

        // currentChartName is already JSON array text, so toJsString wraps it again and the page
        // receives it as a string, e.g. ["VOL"] is sent as "[\"VOL\"]".
        ohlcView.evaluateJavascript("removeAndAdd"+_position+"Chart("+toJsString(currentChartName)+","+toJsString(type)+","+toJsString(data)+");", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

                if(_position.equals(LANDSCAPECHART_POSITION_TOP))
                {
                    removeTopChartName();
                    setCurrentTopChartName(_type);
                }else{
                    removeBottomChartName();
                    setCurrentBottomChartName(_type);
                }


            }
        });
    }

    /**
     * Turns any value into a double-quoted, escaped JS string literal with JSONObject.quote.
     * String.valueOf turns null into the text "null", so a missing series is sent as the string
     * "null" instead of throwing.
     */
    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    private void setTATopOption(String setTAOption) {taTopOption = setTAOption;}

    private void setTaBottomOption(String setTAOption) {taBottomOption = setTAOption;}

    private String getTATopOption() {return taTopOption;}

    private String getTABottomOption() {return taBottomOption;}

    /**
     * Maps the top key to its button id; any key other than SMA, EMA, WMA or BOLLINGER falls
     * through to BTN_SAR, so "SAR" and an unset key both highlight SAR.
     */
    private int getTATopOptionBtn() {
        String temp = taTopOption;
        return temp == "SMA" ? BTN_SMA : temp == "EMA" ? BTN_EMA : temp == "WMA" ? BTN_WMA : temp == "BOLLINGER" ? BTN_BOLL : BTN_SAR;
    }

    /**
     * Picks the top series string with the same fallback: any unmatched key draws sar.
     */
    private String getTATopOptionString() {
        String temp = taTopOption;
        return temp == "SMA" ? sma_full : temp == "EMA" ? ema_full : temp == "WMA" ? wma_full : temp == "BOLLINGER" ? boll : sar;
    }

    /**
     * The bottom mapping falls back to BTN_VOL, so "VOLUME", the default set in onCreate, is
     * matched only by that fallback.
     */
    private int getTABottomOptionBtn() {
        String temp = taBottomOption;
        return temp == "MOMENTUM" ? BTN_MOM : temp == "WILLIAMR" ? BTN_WIL : temp == "OBV" ? BTN_OBV : temp == "ROC" ? BTN_ROC : temp == "MFI" ? BTN_MFI : temp == "DM" ? BTN_DM : temp == "RSI" ? BTN_RSI : temp == "MACD" ? BTN_MACD : temp == "KDJ" ? BTN_KDJ : BTN_VOL;
    }

    /**
     * Same order and fallback as getTABottomOptionBtn; it returns vol for VOLUME or for any other
     * unmatched key.
     */
    private String getTABottomOptionString() {
        String temp = taBottomOption;
        return temp == "MOMENTUM" ? mom : temp == "WILLIAMR" ? wil : temp == "OBV" ? obv : temp == "ROC" ? roc : temp == "MFI" ? mfi : temp == "DM" ? dm : temp == "RSI" ? rsi : temp == "MACD" ? macd : temp == "KDJ" ? kdj : vol;
    }

    /**
     * Appends the series names the page uses for the given top indicator. Callers clear the list
     * first, because add alone would pile names up across draws. Any key other than SMA, EMA, WMA
     * or BOLLINGER is treated as SAR.
     */
    private void setCurrentTopChartName(String taname) {

        //mapping Full Chart name to String

        if(taname == "SMA")
        {
            currentTopChartName.add("SMA10");
            currentTopChartName.add("SMA30");
            currentTopChartName.add("SMA50");
            currentTopChartName.add("SMA100");
            currentTopChartName.add("SMA250");
        }else if(taname == "EMA"){
            currentTopChartName.add("EMA10");
            currentTopChartName.add("EMA30");
            currentTopChartName.add("EMA50");
            currentTopChartName.add("EMA100");
            currentTopChartName.add("EMA250");
        }else if(taname == "WMA"){
            currentTopChartName.add("WMA10");
            currentTopChartName.add("WMA30");
            currentTopChartName.add("WMA50");
            currentTopChartName.add("WMA100");
            currentTopChartName.add("WMA250");
        }else if(taname == "BOLLINGER"){
            currentTopChartName.add("UPPER");
            currentTopChartName.add("MID");
            currentTopChartName.add("LOWER");
        }else{
            currentTopChartName.add("SAR(0.02, 0.2)");
        }
    }

    /**
     * Bottom counterpart: VOLUME is matched explicitly here, and the final else covers DM and any
     * other key by adding the four directional series names.
     */
    private void setCurrentBottomChartName(String taname) {

        if(taname == "MOMENTUM")
        {
            currentBottomChartName.add("Moentum(14)");
        }else if(taname == "WILLIAMR"){
            currentBottomChartName.add("WilliamsPctR(14)");
        }else if(taname == "OBV"){
            currentBottomChartName.add("OBV");
        }else if(taname == "ROC"){
            currentBottomChartName.add("ROC(14)");
        }else if(taname == "MFI"){
            currentBottomChartName.add("MFI(14)");
        }
        else if(taname == "RSI"){
            currentBottomChartName.add("RSI14");
        }else if(taname == "MACD"){
            currentBottomChartName.add("MACD");
            currentBottomChartName.add("Signal Line");
            currentBottomChartName.add("HistogramU");
            currentBottomChartName.add("HistogramD");
        }else if(taname == "KDJ"){
            currentBottomChartName.add("K");
            currentBottomChartName.add("D");
            currentBottomChartName.add("J");
        }else if(taname == "VOLUME"){
            currentBottomChartName.add("VOL");
        }else{
            currentBottomChartName.add("+DM14");
            currentBottomChartName.add("-DM14");
            currentBottomChartName.add("+DI14");
            currentBottomChartName.add("-DI14");
        }
    }

    /**
     * Serialises the top names as JSON array text, e.g. SMA10 and SMA30 give ["SMA10","SMA30"];
     * the last element gets no trailing comma, and an empty list gives "[]".
     */
    private String getCurrentTopChartName() {

        String currentTopChartList = "";

        if(currentTopChartName != null)
        {
            currentTopChartList = "[";

            for (int i = 0 ; i < currentTopChartName.size() ; i++)
            {
                if(i != (currentTopChartName.size()-1))
                    currentTopChartList += ("\""+currentTopChartName.get(i) + "\",");
                else
                    currentTopChartList += ("\""+currentTopChartName.get(i) + "\"");
            }
            currentTopChartList += "]";
        }
        return currentTopChartList;
    }

    /**
     * Same serialisation for the bottom list, e.g. ["K","D","J"] after a KDJ draw.
     */
    private String getCurrentBottomChartName() {

        String currentBottomChartList = "";

        if(currentBottomChartName != null)
        {
            currentBottomChartList = "[";
            for (int i = 0 ; i < currentBottomChartName.size() ; i++)
            {
                if(i != (currentBottomChartName.size()-1))
                    currentBottomChartList += ("\""+currentBottomChartName.get(i) + "\",");
                else
                    currentBottomChartList += ("\""+currentBottomChartName.get(i) + "\"");
            }
            currentBottomChartList += "]";
        }

        return currentBottomChartList;
    }

    /**
     * Emptied in each draw callback just before the new names are added.
     */
    private void removeTopChartName() { currentTopChartName.clear();}

    private void removeBottomChartName() { currentBottomChartName.clear();}

    /**
     * Resets all five top buttons to white, then colours the one matching btnInt orange; an id
     * outside 1-5 leaves all five white.
     */
    private void setTopBtnColor(int btnInt)
    {

        optSMA.setTextColor(getResources().getColor(R.color.white));
        optEMA.setTextColor(getResources().getColor(R.color.white));
        optWMA.setTextColor(getResources().getColor(R.color.white));
        optBOLL.setTextColor(getResources().getColor(R.color.white));
        optSAR.setTextColor(getResources().getColor(R.color.white));


        switch(btnInt)
        {

            case BTN_SMA:
                optSMA.setTextColor(getResources().getColor(R.color.orange));
                break;

            case BTN_EMA:
                optEMA.setTextColor(getResources().getColor(R.color.orange));
                break;

            case BTN_WMA:
                optWMA.setTextColor(getResources().getColor(R.color.orange));
                break;

            case BTN_BOLL:
                optBOLL.setTextColor(getResources().getColor(R.color.orange));
                break;

            case BTN_SAR:
                optSAR.setTextColor(getResources().getColor(R.color.orange));
                break;

        }
    }

    /**
     * Same for the ten bottom buttons, using ids 1-10.
     */
    private void setBottomBtnColor(int btnInt)
    {
        optMOM.setTextColor(getResources().getColor(R.color.white));
        optWIL.setTextColor(getResources().getColor(R.color.white));
        optOBV.setTextColor(getResources().getColor(R.color.white));
        optROC.setTextColor(getResources().getColor(R.color.white));
        optMFI.setTextColor(getResources().getColor(R.color.white));
        optDM.setTextColor(getResources().getColor(R.color.white));
        optRSI.setTextColor(getResources().getColor(R.color.white));
        optMACD.setTextColor(getResources().getColor(R.color.white));
        optKDJ.setTextColor(getResources().getColor(R.color.white));
        optVOL.setTextColor(getResources().getColor(R.color.white));

        switch(btnInt)
        {

            case BTN_MOM:
                optMOM.setTextColor(getResources().getColor(R.color.orange));
                break;

            case BTN_WIL:
                optWIL.setTextColor(getResources().getColor(R.color.orange));
                break;

            case BTN_OBV:
                optOBV.setTextColor(getResources().getColor(R.color.orange));
                break;

            case BTN_ROC:
                optROC.setTextColor(getResources().getColor(R.color.orange));
                break;

            case BTN_MFI:
                optMFI.setTextColor(getResources().getColor(R.color.orange));
                break;

            case BTN_DM:
                optDM.setTextColor(getResources().getColor(R.color.orange));
                break;

            case BTN_RSI:
                optRSI.setTextColor(getResources().getColor(R.color.orange));
                break;

            case BTN_MACD:
                optMACD.setTextColor(getResources().getColor(R.color.orange));
                break;

            case BTN_KDJ:
                optKDJ.setTextColor(getResources().getColor(R.color.orange));
                break;

            case BTN_VOL:
                optVOL.setTextColor(getResources().getColor(R.color.orange));
                break;

        }
    }

    /**
     * When the minute spinner shows its placeholder, colours child 0 orange and children 1 to 4
     * white, matching the four interval entries handled by its listener.
     */
    private void setSpinnerColor()
    {
        if(spinnerMin.getSelectedItemPosition()==0)
        {
            ((TextView) spinnerMin.getChildAt(0)).setTextColor(getResources().getColor(R.color.orange));
            for(int i = 1 ; i < 5; i++)
                ((TextView) spinnerMin.getChildAt(i)).setTextColor(getResources().getColor(R.color.white));

        }
    }

    /**
     * Fills every series field from an intraday dataset. Moving averages use periods 10, 30, 50,
     * 100 and 250; the *_full strings and dm join their parts inside braces, e.g. "{" + s10 + ","
     * + ... + "}", and each single indicator is wrapped as "{" + value + "}". A null part appears
     * as the text "null" inside the braces.
     */
    private void createAnalystCharts(AnalystChartData analystChart)
    {
        sma10 = analystChart.getSMA(10); sma30 = analystChart.getSMA(30); sma50 = analystChart.getSMA(50); sma100 = analystChart.getSMA(100); sma250 = analystChart.getSMA(250);
        sma_full = "{"+sma10+","+sma30+","+sma50+","+sma100+","+sma250+"}";
        ema10 = analystChart.getEMA(10); ema30 = analystChart.getEMA(30); ema50 = analystChart.getEMA(50); ema100 = analystChart.getEMA(100); ema250 = analystChart.getEMA(250);
        ema_full = "{"+ema10+","+ema30+","+ema50+","+ema100+","+ema250+"}";
        wma10 = analystChart.getWMA(10); wma30 = analystChart.getWMA(30); wma50 = analystChart.getWMA(50); wma100 = analystChart.getWMA(100); wma250 = analystChart.getWMA(250);
        wma_full = "{"+wma10+","+wma30+","+wma50+","+wma100+","+wma250+"}";
        boll = "{" + analystChart.getBOLL() + "}"; sar = "{" + analystChart.getSAR() + "}";
        mom = "{" + analystChart.getMOM() + "}"; wil = "{" + analystChart.getWIL() + "}"; obv = "{" + analystChart.getOBV() + "}";
        roc = "{" + analystChart.getROC() + "}"; mfi = "{" + analystChart.getMFI() + "}"; rsi = "{" + analystChart.getRSI() + "}";
        macd = "{" + analystChart.getMACD() + "}"; kdj = "{" + analystChart.getKDJ() + "}"; vol = "{" + analystChart.getVOL() + "}";
        plus_dm = analystChart.getPlusDM() ; minus_dm = analystChart.getMinusDM(); plus_di = analystChart.getPlusDI() ; minus_di = analystChart.getMinusDI();
        dm = "{"+plus_dm+","+minus_dm+","+plus_di+","+minus_di+"}";
    }

    /**
     * Same field layout built from a range slice map keyed by names such as "SMA10", "BOLL", "VOL"
     * and "+DM14"; a missing key leaves the raw part null and makes the wrapped field "{null}".
     */
    private void createAnalystCharts(Map<String, String> analystChart){

        sma10 = analystChart.get("SMA10"); sma30 = analystChart.get("SMA30"); sma50 = analystChart.get("SMA50"); sma100 = analystChart.get("SMA100"); sma250 = analystChart.get("SMA250");
        sma_full = "{"+sma10+","+sma30+","+sma50+","+sma100+","+sma250+"}";
        ema10 = analystChart.get("EMA10"); ema30 = analystChart.get("EMA30"); ema50 = analystChart.get("EMA50"); ema100 = analystChart.get("EMA100"); ema250 = analystChart.get("EMA250");
        ema_full = "{"+ema10+","+ema30+","+ema50+","+ema100+","+ema250+"}";
        wma10 = analystChart.get("WMA10"); wma30 = analystChart.get("WMA30"); wma50 = analystChart.get("WMA50"); wma100 = analystChart.get("WMA100"); wma250 = analystChart.get("WMA250");
        wma_full = "{"+wma10+","+wma30+","+wma50+","+wma100+","+wma250+"}";
        boll = "{" + analystChart.get("BOLL") + "}"; sar = "{" + analystChart.get("SAR") + "}";
        mom = "{" + analystChart.get("MOM") + "}"; wil = "{" + analystChart.get("WIL") + "}"; obv = "{" + analystChart.get("OBV") + "}";
        roc = "{" + analystChart.get("ROC") + "}"; mfi = "{" + analystChart.get("MFI") + "}"; rsi = "{" + analystChart.get("RSI") + "}";
        macd = "{" + analystChart.get("MACD") + "}"; kdj = "{" + analystChart.get("KDJ") + "}"; vol = "{" + analystChart.get("VOL") + "}";
        plus_dm = analystChart.get("+DM14") ; minus_dm = analystChart.get("-DM14"); plus_di = analystChart.get("+DI14") ; minus_di = analystChart.get("-DI14");
        dm = "{"+plus_dm+","+minus_dm+","+plus_di+","+minus_di+"}";
    }

    @Override
    public void actionSucceeded(int _tag_service, final JSONObject _responseObject, int _caller_tag) {

        if(_tag_service==WebserviceConstant.TAG_WS_QUOTE_GETNEWANALYSTCHART){
            WebserviceManager.jsonObjectPrettyPrint(_responseObject);

            try {
                final String type = _responseObject.getString("type");
                if ("INTRADAY".equalsIgnoreCase(type)) {
                    analystChart = new AnalystChartData(_responseObject);
                    // The OHLC string is read before createAnalystCharts runs; both take their
                    // data from the same new dataset.
                    String stringScript = toJsString(analystChart.getOHLC()) + ", " + toJsString(chartTitle);
                    createAnalystCharts(analystChart);

                    final CountDownLatch scriptLatch = new CountDownLatch(1);

                    // After the page draws the candles, both panels are redrawn from the stored
                    // options and the buttons are re-highlighted from them, so a panel choice made
                    // before the reload is kept.
                    ohlcView.evaluateJavascript("drawIntradayOHLC(" + stringScript + ");", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            //DrawTAChart
                            drawChartForTopAndBottom(getTATopOption(), LANDSCAPECHART_POSITION_TOP, getTATopOptionString());
                            drawChartForTopAndBottom(getTABottomOption(), LANDSCAPECHART_POSITION_BOTTOM, getTABottomOptionString());
                            setTopBtnColor(getTATopOptionBtn());
                            setBottomBtnColor(getTABottomOptionBtn());
                            scriptLatch.countDown();
                        }
                    });

                    scriptLatch.wait();

                } else {

                    // fillMode decides how the history is split and which key selects the slice:
                    // dayString for MONTHLY, and wekString for any other mode.
                    analystRangeChart = new AnalystRangeChart(_responseObject, fillMode);

                    Map<String, String> analystChart;
                    if (fillMode == AnalystRangeChart.FillMode.MONTHLY) {
                        analystChart = analystRangeChart.retrieveChartByInterval(dayString);
                    }else {
                        analystChart = analystRangeChart.retrieveChartByInterval(wekString);
                    }

                    String stringScript = toJsString(analystChart.get("OHLC")) + ", " + toJsString(chartTitle);
                    createAnalystCharts(analystChart);

                    final CountDownLatch scriptLatch = new CountDownLatch(1);

                    ohlcView.evaluateJavascript("drawOHLC(" + stringScript + ");", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            //DrawTAChart
                            drawChartForTopAndBottom(getTATopOption(), LANDSCAPECHART_POSITION_TOP, getTATopOptionString());
                            drawChartForTopAndBottom(getTABottomOption(), LANDSCAPECHART_POSITION_BOTTOM, getTABottomOptionString());
                            setTopBtnColor(getTATopOptionBtn());
                            setBottomBtnColor(getTABottomOptionBtn());
                            scriptLatch.countDown();
                        }
                    });

                    scriptLatch.wait();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        else if (_tag_service==WebserviceConstant.TAG_WS_QUOTE_GETAMS){
            WebserviceManager.jsonObjectPrettyPrint(_responseObject);
            try {
                // Real-time labels read ams.core_quote; each label shows its string resource
                // prefix followed by the raw field text, e.g. day_high.
                JSONObject ams = _responseObject.getJSONObject("ams");
                JSONObject core_quote = ams.getJSONObject("core_quote");

                currentHigh.setText(getString(R.string.land_current_high) + core_quote.getString("day_high"));
                currentLow.setText(getString(R.string.land_current_low) + core_quote.getString("day_low"));
                currentOpen.setText(getString(R.string.land_current_open) + core_quote.getString("open"));
                currentNorm.setText(getString(R.string.land_current_norm) + core_quote.getString("nominal"));
                currentPrvClose.setText(getString(R.string.land_current_prvclose) + core_quote.getString("previous_close"));
                currentVol.setText(getString(R.string.land_current_vol) + core_quote.getString("volume"));

            }
            catch (Exception e){e.printStackTrace();}

        }
    }

    /**
     * Failures are not handled, so the progress bar shown by a spinner pick is hidden only by a
     * later successful draw.
     */
    @Override
    public void actionFailed(int _tag_service, String error_code, int _caller_tag, JSONObject _responseObject) {

    }

    @Override
    public void actionSucceededForReceiveJSONArray(int _tag_service, JSONArray _responseArray, int _caller_tag) {

        // Delayed quotes arrive as an array, and only element 0 is read. Price fields are divided
        // by 1000 for display, e.g. a pvClose of "12345" shows as 12.345, while volume is shown as
        // an integer.
        if(_tag_service==WebserviceConstant.TAG_WS_QUOTE_GETAMSDELAYQUOTE){
            WebserviceManager.jsonArrayPrettyPrint(_responseArray);
            try {
                currentPrvClose.setText(getString(R.string.land_current_prvclose) + ((Double.parseDouble(_responseArray.getJSONObject(0).getString("pvClose")))/1000));
                currentVol.setText(getString(R.string.land_current_vol) + Integer.toString(_responseArray.getJSONObject(0).getInt("volume")));
                currentHigh.setText(getString(R.string.land_current_high) + ((Double.parseDouble(_responseArray.getJSONObject(0).getString("high")))/1000));
                currentLow.setText(getString(R.string.land_current_low) + ((Double.parseDouble(_responseArray.getJSONObject(0).getString("low")))/1000));
                currentOpen.setText(getString(R.string.land_current_open) + ((Double.parseDouble(_responseArray.getJSONObject(0).getString("open")))/1000));
                currentNorm.setText(getString(R.string.land_current_norm) + ((Double.parseDouble(_responseArray.getJSONObject(0).getString("lastPrice")))/1000));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Array failures are not handled here.
     */
    @Override
    public void actionFailedForReceiveJSONArray(int _tag_service, String error_code, int _caller_tag, JSONArray _responseArray) {

    }

    /**
     * Raw byte responses, successful or failed, are ignored by this screen.
     */
    @Override
    public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {

    }

    @Override
    public void responseReceiveFailed(String error_code, int _caller_tag) {

    }
}
