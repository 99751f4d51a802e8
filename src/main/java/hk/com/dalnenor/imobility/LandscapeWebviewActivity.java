/*
 * Shows one stock's price chart in landscape inside an embedded XWalkView page, with one overlay
 * indicator drawn on the top chart and one oscillator on the bottom chart. The three spinners pick
 * an intraday, daily or weekly range. Each pick sends a chart request and a quote request through
 * the shared WebserviceManager, and the replies come back through actionSucceeded and
 * actionSucceededForReceiveJSONArray. A chart reply is split into per-indicator strings by
 * createAnalystCharts, the price series is drawn with a JavaScript call, and that call's callback
 * then adds the top and bottom charts. The fields taTopOption/taBottomOption, the drawn-name
 * lists, fillMode and analystRangeChart hold the state shared between handlers and replies.
 */
package hk.com.dalnenor.imobility;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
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
import org.xwalk.core.XWalkView;

/**
 * Implements WebserviceManagerInterface so it can be registered as the shared manager's callback
 * in onCreate and onResume; every reply for this screen arrives through the action and response
 * methods at the end.
 */
public class LandscapeWebviewActivity extends ExtendedFragmentActivity implements WebserviceManagerInterface {

    // Top Technical Analysis Options
    private final static int BTN_SMA = 1;
    private final static int BTN_EMA = 2;
    private final static int BTN_WMA = 3;
    private final static int BTN_BOLL = 4;
    private final static int BTN_SAR = 5;

    // Bottom Technical Analysis Options
    private final static int BTN_MOM = 1;
    /**
     * The bottom values 1 to 5 repeat the top ones. They never collide, because setTopBtnColor and
     * getTATopOptionBtn work only with the top set, and setBottomBtnColor and getTABottomOptionBtn
     * work only with this one.
     */
    private final static int BTN_WIL = 2;
    private final static int BTN_OBV = 3;
    private final static int BTN_ROC = 4;
    private final static int BTN_MFI = 5;
    private final static int BTN_DM = 6;
    private final static int BTN_RSI = 7;
    private final static int BTN_MACD = 8;
    private final static int BTN_KDJ = 9;
    private final static int BTN_VOL = 10;

    // Top or Bottom Chart
    private static final String LANDSCAPECHART_POSITION_TOP = "Top";
    /**
     * These values are spliced into JavaScript function names: "add" + position + "Chart" gives
     * addTopChart or addBottomChart, and the remove path gives removeAndAddTopChart or
     * removeAndAddBottomChart. The draw callbacks also compare against LANDSCAPECHART_POSITION_TOP
     * to decide which name list to update.
     */
    private static final String LANDSCAPECHART_POSITION_BOTTOM = "Bottom";

    // The title for the OHLC Chart
    private String chartTitle;

    // The stock code
    private String stockCode;

    // The switch between real time data and historical data
    private boolean isRealTime;

    private String type;

    // Quote labels (high, low, open, norm, previous close, volume) and technical analysis option buttons
    TextView currentHigh, currentLow, currentOpen, currentNorm,
            currentPrvClose, currentVol, optSMA, optEMA, optWMA, optSAR,
            optBOLL, optMOM, optWIL, optOBV, optROC, optMFI,
            optDM, optRSI, optMACD, optKDJ, optVOL;


    // Analyst Chart
    private AnalystRangeChart analystRangeChart;
    /**
     * DAILY after a minute-spinner request, MONTHLY after a day-spinner request, YEARLY after a
     * week-spinner request. It is passed to the AnalystRangeChart constructor, and the day and
     * week handlers use it to decide whether cached range data can be reused.
     */
    private AnalystRangeChart.FillMode fillMode;
    /**
     * Holds only the parsed intraday reply; daily and weekly replies go into analystRangeChart
     * instead.
     */
    private AnalystChartData analystChart;

    // Store all the String of SMA
    String sma10,sma30,sma50,sma100,sma250,sma_full;

    // Store all the String of EMA
    String ema10,ema30,ema50,ema100,ema250,ema_full;

    // Store all the String of WMA
    String wma10,wma30,wma50,wma100,wma250,wma_full;

    // Store all the String of BOLL
    String boll;

    // Store all the String of SAR
    String sar;

    // Store all the String of MOM
    String mom;

    // Store all the String of WIL
    String wil;

    // Store all the String of OBV
    String obv;

    // Store all the String of ROC
    String roc;

    // Store all the String of MFI
    String mfi;

    // Store all the String of DM
    String plus_dm, minus_dm, plus_di, minus_di, dm;

    // Store all the String of RSI
    String rsi;

    // Store all the String of MACD
    String macd;

    // Store all the String of KDJ
    String kdj;

    // Store all the String of VOL
    String vol;

    // Names of the charts currently drawn and the selected options
    private ArrayList<String> currentTopChartName, currentBottomChartName;
    /**
     * Names of the selected top and bottom indicators, starting as "SMA" and "VOLUME". When new
     * data is drawn, these names are mapped to the matching data strings and button constants, so
     * the user's choice survives a range change.
     */
    String taTopOption, taBottomOption;
    Spinner spinnerMin;
    Spinner spinnerDay;
    Spinner spinnerWek;
    /**
     * The interval key last chosen on the week spinner; the reply handler reads it to slice the
     * cached weekly range.
     */
    private String wekString;
    /**
     * The interval key last chosen on the day spinner, read the same way for the daily range.
     */
    private String dayString;
    ImageView backBtn;

    // XWalkView
    XWalkView ohlcView;
    // Progress Bar
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For Landscape View Only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.landscape_webview);

        // Registration happens before any spinner selection can send a request, so the first reply
        // already has a receiver.
        WebserviceManager.sharedManager().setCallback(this, this);

        currentHigh = (TextView) findViewById(R.id.land_high_current);
        currentLow = (TextView) findViewById(R.id.land_low_current);
        currentOpen = (TextView) findViewById(R.id.land_open_current);
        currentNorm = (TextView) findViewById(R.id.land_norm_current);
        currentPrvClose = (TextView) findViewById(R.id.land_prvclose_current);
        currentVol = (TextView) findViewById(R.id.land_vol_current);

        backBtn = (ImageView) findViewById(R.id.landscape_back_btn);

        optSMA = (TextView) findViewById(R.id.land_sma);
        optEMA = (TextView) findViewById(R.id.land_ema);
        optWMA = (TextView) findViewById(R.id.land_wma);
        optSAR = (TextView) findViewById(R.id.land_sar);
        optBOLL = (TextView) findViewById(R.id.land_boll);
        optMOM = (TextView) findViewById(R.id.land_mom);
        optWIL = (TextView) findViewById(R.id.land_wil);
        optOBV = (TextView) findViewById(R.id.land_obv);
        optROC = (TextView) findViewById(R.id.land_roc);
        optMFI = (TextView) findViewById(R.id.land_mfi);
        optDM = (TextView) findViewById(R.id.land_dm);
        optRSI = (TextView) findViewById(R.id.land_rsi);
        optMACD = (TextView) findViewById(R.id.land_macd);
        optKDJ = (TextView) findViewById(R.id.land_kdj);
        optVOL = (TextView) findViewById(R.id.land_vol);

        // Both lists must exist before any draw callback runs, because those callbacks clear them
        // and append to them.
        currentTopChartName = new ArrayList<String>();
        currentBottomChartName = new ArrayList<String>();

        spinnerMin = (Spinner) findViewById(R.id.min_spinner);
        spinnerDay = (Spinner) findViewById(R.id.day_spinner);
        spinnerWek = (Spinner) findViewById(R.id.wek_spinner);

        /** Retrieve the stock code, chart title and real time flag from the intent extras **/
        Bundle extras = getIntent().getExtras();
        // A null stock code or "0" makes every spinner handler return before it sends a request or
        // touches the views.
        stockCode = extras.getString("stock_code");
        chartTitle = extras.getString("chart_title");
        isRealTime = extras.getBoolean("real_time");

        // Position 0 of each spinner array is a placeholder. All three handlers do nothing for it,
        // and the handlers select it on the other two spinners to clear them.
        final DisableFirstItemArrayAdapter arrayAdapterMin = DisableFirstItemArrayAdapter.createFromResource(this,
                R.array.min_array, R.layout.custom_spinner_item);
        arrayAdapterMin.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spinnerMin.setAdapter(arrayAdapterMin);
        spinnerMin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                String minString;

                // Maps the chosen row to the interval sent with the INTRADAY request; for example,
                // position 3 sends "5_day_10_min". The default "MIN" is set for position 0 but
                // never sent.
                switch (position){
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
                }

                if (position != 0) {
                    // Setting DAILY makes the next day or week pick miss its cache test and send a
                    // fresh request instead of slicing older range data.
                    fillMode = AnalystRangeChart.FillMode.DAILY;

                    try {
                        if (stockCode == null || stockCode.equals("0")) {
                            return;
                        } else {
                            // The chart stays hidden behind the progress bar until
                            // drawChartForTopAndBottom's callback makes it visible again.
                            ohlcView.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            // The reply comes back to actionSucceeded with type INTRADAY and is
                            // drawn with drawIntradayOHLC.
                            WebserviceManager.sharedManager()
                                    .ws_quote_getNewAnalystChart(
                                            stockCode, "candlestick",
                                            "INTRADAY", minString, null, "json",
                                            0, isRealTime);
                            // isRealTime picks the quote source. The AMS reply is read in
                            // actionSucceeded, and the array reply in
                            // actionSucceededForReceiveJSONArray; both fill the six quote labels.
                            if (isRealTime)
                                WebserviceManager.sharedManager().ws_quote_getAMS(stockCode, 0);
                            else
                                WebserviceManager.sharedManager().ws_quote_getQuoteList(stockCode, 0);

                            // Only the highlight is reset here; taTopOption and taBottomOption
                            // keep the user's choice, which is redrawn once the data arrives.
                            setTopBtnColor(BTN_SMA);
                            setBottomBtnColor(BTN_VOL);
                            // Moving the other two spinners to position 0 fires their listeners
                            // with the placeholder, and those listeners return without sending a
                            // request.
                            spinnerDay.setSelection(0);
                            spinnerWek.setSelection(0);
                            // Child 0 is the spinner's displayed item view; it is coloured orange
                            // to mark which range spinner is active.
                            TextView selected = (TextView) adapterView.getChildAt(0);
                            selected.setTextColor(getResources().getColor(R.color.orange));
                        }
                    } catch (Exception e) {
                    e.printStackTrace();
                }
                } else {
                    return;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        final DisableFirstItemArrayAdapter arrayAdapterDay = DisableFirstItemArrayAdapter.createFromResource(this,
                R.array.day_array, R.layout.custom_spinner_item);

        arrayAdapterDay.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spinnerDay.setAdapter(arrayAdapterDay);
        spinnerDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {

                // For example, position 4 stores "1_year_daily". The value is kept in the field
                // because the reply handler also needs it when it slices the range.
                switch (position) {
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
                }

                    if (position != 0) {

                        // If the previous fillMode was Monthly, just retrieve the data from AnalystCharts //
                        if (fillMode == AnalystRangeChart.FillMode.MONTHLY && analystRangeChart != null) {
                            Map<String, String> analystCharts = analystRangeChart.retrieveChartByInterval(dayString);


                                createAnalystCharts(analystCharts);
                                // Builds the two JavaScript arguments, giving a call of the form
                                // drawOHLC("<series>", "<title>").
                                String stringScript = jsString(analystCharts.get("OHLC")) + ", " + jsString(chartTitle);
                                final CountDownLatch scriptLatch = new CountDownLatch(1);
                                // The top and bottom indicators are added only inside the
                                // callback, so they are drawn after the page has finished
                                // drawOHLC.
                                ohlcView.evaluateJavascript("drawOHLC(" + stringScript + ");", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {

                                    drawChartForTopAndBottom(getTATopOption(), LANDSCAPECHART_POSITION_TOP, getTATopOptionString());
                                    drawChartForTopAndBottom(getTABottomOption(), LANDSCAPECHART_POSITION_BOTTOM, getTABottomOptionString());

                                    scriptLatch.countDown();
                                }
                                    }
                                );

                                try {
                                    scriptLatch.wait();
                                } catch (Exception e) {

                            }

                        } else {
                            // Clearing analystRangeChart keeps the cache branch from being taken
                            // until the new reply has built a fresh range chart in
                            // actionSucceeded.
                            fillMode = AnalystRangeChart.FillMode.MONTHLY;
                            analystRangeChart = null;

                            try {
                                if (stockCode == null || stockCode.equals("0")) {
                                    return;
                                } else {
                                    ohlcView.setVisibility(View.INVISIBLE);
                                    progressBar.setVisibility(View.VISIBLE);
                                    // The widest daily range, two years, is fetched once; every
                                    // day-spinner span up to "1_year_daily" is later sliced from
                                    // it.
                                    WebserviceManager.sharedManager().ws_quote_getNewAnalystChart(stockCode, "candlestick", "HISTORICAL", "2_year_daily", null, "json", 0, isRealTime);
                                    if (isRealTime)
                                        WebserviceManager.sharedManager().ws_quote_getAMS(stockCode, 0);
                                    else
                                        WebserviceManager.sharedManager().ws_quote_getQuoteList(stockCode, 0);

                                    setTopBtnColor(BTN_SMA);
                                    setBottomBtnColor(BTN_VOL);
                                    // Clears the minute and week spinners by selecting their
                                    // placeholders, which leaves them without a request.
                                    spinnerMin.setSelection(0);
                                    spinnerWek.setSelection(0);
                                    TextView selected = (TextView) adapterView.getChildAt(0);
                                    selected.setTextColor(getResources().getColor(R.color.orange));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
                        return;
                    }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });

        final DisableFirstItemArrayAdapter arrayAdapterWek = DisableFirstItemArrayAdapter.createFromResource(this,
                R.array.wek_array, R.layout.custom_spinner_item);
        arrayAdapterWek.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
        spinnerWek.setAdapter(arrayAdapterWek);
        spinnerWek.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,long id) {

                // For example, position 2 stores "1_year_weekly". The default "WEK" marks the
                // placeholder.
                switch (position){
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
                }
                if (position != 0) {

                    // If the previous fillMode was Yearly, just retrieve the data from AnalystCharts //
                    if (fillMode == AnalystRangeChart.FillMode.YEARLY && analystRangeChart != null) {
                        Map<String, String> analystCharts = analystRangeChart.retrieveChartByInterval(wekString);

                        // Rebuilds every indicator string from the sliced map before drawing, so
                        // the top and bottom charts match the new span.
                        createAnalystCharts(analystCharts);
                        String stringScript = jsString(analystCharts.get("OHLC")) + ", " + jsString(chartTitle);
                        final CountDownLatch scriptLatch = new CountDownLatch(1);
                        ohlcView.evaluateJavascript("drawOHLC(" + stringScript + ");", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                                // Redraws the currently selected indicators on top of the new
                                // price series.
                                drawChartForTopAndBottom(getTATopOption(), LANDSCAPECHART_POSITION_TOP, getTATopOptionString());
                                drawChartForTopAndBottom(getTABottomOption(), LANDSCAPECHART_POSITION_BOTTOM, getTABottomOptionString());
                                scriptLatch.countDown();
                            }});

                        try {
                            scriptLatch.wait();
                        } catch (Exception e) {

                        }

                    } else {

                        // The week spinner owns YEARLY mode. Dropping the old range chart forces
                        // the reply handler to build one from the five-year weekly response.
                        fillMode = AnalystRangeChart.FillMode.YEARLY;
                        analystRangeChart = null;

                        try {
                            if (stockCode == null || stockCode.equals("0")) {
                                return;
                            } else {
                                ohlcView.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                                // A single five-year weekly request backs every option on the week
                                // spinner.
                                WebserviceManager.sharedManager().ws_quote_getNewAnalystChart(stockCode, "candlestick", "HISTORICAL", "5_year_weekly", null, "json", 0, isRealTime);
                                if (isRealTime)
                                    WebserviceManager.sharedManager().ws_quote_getAMS(stockCode, 0);
                                else
                                    WebserviceManager.sharedManager().ws_quote_getQuoteList(stockCode, 0);

                                setTopBtnColor(BTN_SMA);
                                setBottomBtnColor(BTN_VOL);
                                // Resets the day and minute spinners to their placeholders, which
                                // send no request.
                                spinnerDay.setSelection(0);
                                spinnerMin.setSelection(0);
                                TextView selected = (TextView) adapterView.getChildAt(0);
                                selected.setTextColor(getResources().getColor(R.color.orange));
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

        // Starts with SMA on top and volume on the bottom, matching the defaults that the spinner
        // handlers restore in the highlight.
        setTATopOption("SMA");
        setTaBottomOption("VOLUME");
        setTopBtnColor(BTN_SMA);
        setBottomBtnColor(BTN_VOL);

        // Selecting "6_month_daily" on the day spinner starts the first load through that
        // spinner's handler: a two-year daily request and a quote request.
        spinnerDay.setSelection(3);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Locale currentLocale = getResources().getConfiguration().locale;
                finish();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.loadingWebViewProgressBar);
        ohlcView = (XWalkView) findViewById(R.id.landscape_xwalk_web_view);
        // Loads the local page that the evaluateJavascript calls in this activity invoke functions
        // in.
        ohlcView.load("file:///android_asset/ohlc_volume.html", null);

        optSMA.setOnClickListener((new View.OnClickListener() {
            public void onClick(final View v) {
                // Every option button does nothing until a daily or weekly reply has set
                // analystRangeChart. Intraday data on its own does not enable them.
                if (analystRangeChart != null) {
                    // All five SMA series must be present. sma_full is not checked, because it is
                    // always a non-null string once built.
                    if (sma10 != null && sma30 != null && sma50 != null && sma100 != null && sma250 != null) {
                        taTopOption = "SMA";
                        // Replaces whatever top series are currently drawn, named by
                        // currentTopChartName, with the five SMA series.
                        removeAndDrawChartForTopAndBottom("SMA", LANDSCAPECHART_POSITION_TOP, sma_full);
                        setTopBtnColor(BTN_SMA);
                    } else return;
                } else return;
            }
        }));

        optEMA.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (analystRangeChart != null) {
                    if (ema10 != null && ema30 != null && ema50 != null && ema100 != null && ema250 != null) {
                        taTopOption = "EMA";
                        removeAndDrawChartForTopAndBottom("EMA", LANDSCAPECHART_POSITION_TOP, ema_full);
                        setTopBtnColor(BTN_EMA);
                    } else return;
                } else return;
            }
        });

        optWMA.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (analystRangeChart != null) {
                    if (wma10 != null && wma30 != null && wma50 != null && wma100 != null && wma250 != null) {
                        taTopOption = "WMA";
                        removeAndDrawChartForTopAndBottom("WMA", LANDSCAPECHART_POSITION_TOP, wma_full);
                        setTopBtnColor(BTN_WMA);
                    } else return;
                } else return;
            }
        });

        optSAR.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (analystRangeChart != null) {
                    if (sar != null) {
                        taTopOption = "SAR";
                        removeAndDrawChartForTopAndBottom("SAR", LANDSCAPECHART_POSITION_TOP, sar);
                        setTopBtnColor(BTN_SAR);
                    } else return;
                } else return;
            }
        });

        optBOLL.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (analystRangeChart != null) {
                    // createAnalystCharts wraps boll in braces, so it is non-null after any load.
                    // This check therefore only matters before the first reply; the single-series
                    // checks below behave the same way.
                    if (boll != null) {
                        taTopOption = "BOLLINGER";
                        removeAndDrawChartForTopAndBottom("BOLLINGER", LANDSCAPECHART_POSITION_TOP, boll);
                        setTopBtnColor(BTN_BOLL);
                    } else return;
                } else return;
            }
        });

        optMOM.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (analystRangeChart != null) {
                    if (mom != null) {
                        taBottomOption = "MOMENTUM";
                        removeAndDrawChartForTopAndBottom("MOMENTUM", LANDSCAPECHART_POSITION_BOTTOM, mom);
                        setBottomBtnColor(BTN_MOM);
                    } else return;
                } else return;
            }
        });

        optWIL.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (analystRangeChart != null) {
                    if (wil != null) {
                        taBottomOption = "WILLIAMR";
                        removeAndDrawChartForTopAndBottom("WILLIAMR", LANDSCAPECHART_POSITION_BOTTOM, wil);
                        setBottomBtnColor(BTN_WIL);
                    } else return;
                } else return;
            }
        });

        optOBV.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (analystRangeChart != null) {
                    if (obv != null) {
                        taBottomOption = "OBV";
                        removeAndDrawChartForTopAndBottom("OBV", LANDSCAPECHART_POSITION_BOTTOM, obv);
                        setBottomBtnColor(BTN_OBV);
                    } else return;
                } else return;
            }
        });

        optROC.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (analystRangeChart != null) {
                    if (roc != null) {
                        taBottomOption = "ROC";
                        removeAndDrawChartForTopAndBottom("ROC", LANDSCAPECHART_POSITION_BOTTOM, roc);
                        setBottomBtnColor(BTN_ROC);
                    } else return;
                } else return;
            }
        });

        optMFI.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (analystRangeChart != null) {
                    if (mfi != null) {
                        taBottomOption = "MFI";
                        removeAndDrawChartForTopAndBottom("MFI", LANDSCAPECHART_POSITION_BOTTOM, mfi);
                        setBottomBtnColor(BTN_MFI);
                    } else return;
                } else return;
            }
        });

        optDM.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (analystRangeChart != null) {
                    // DM is enabled only when all four of its component series are present; dm
                    // itself is their braced join.
                    if (plus_dm != null && plus_di != null && minus_dm != null && minus_di != null) {
                        taBottomOption = "DM";
                        removeAndDrawChartForTopAndBottom("DM", LANDSCAPECHART_POSITION_BOTTOM, dm);
                        setBottomBtnColor(BTN_DM);
                    } else return;
                } else return;
            }
        });

        optRSI.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (analystRangeChart != null) {
                    if (rsi != null) {
                        taBottomOption = "RSI";
                        removeAndDrawChartForTopAndBottom("RSI", LANDSCAPECHART_POSITION_BOTTOM, rsi);
                        setBottomBtnColor(BTN_RSI);
                    } else return;
                } else return;
            }
        });

        optMACD.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (analystRangeChart != null) {
                    if (macd != null) {
                        taBottomOption = "MACD";
                        removeAndDrawChartForTopAndBottom("MACD", LANDSCAPECHART_POSITION_BOTTOM, macd);
                        setBottomBtnColor(BTN_MACD);
                    } else return;
                } else return;
            }
        });

        optKDJ.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (analystRangeChart != null) {
                    if (kdj != null) {
                        taBottomOption = "KDJ";
                        removeAndDrawChartForTopAndBottom("KDJ", LANDSCAPECHART_POSITION_BOTTOM, kdj);
                        setBottomBtnColor(BTN_KDJ);
                    } else return;
                } else return;
            }
        });

        optVOL.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // There is no data check here; vol is a braced, non-null string once
                // createAnalystCharts has run.
                if (analystRangeChart != null) {
                    taBottomOption = "VOLUME";
                    removeAndDrawChartForTopAndBottom("VOLUME", LANDSCAPECHART_POSITION_BOTTOM, vol);
                    setBottomBtnColor(BTN_VOL);
                } else return;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set the callback when resumed
        WebserviceManager.sharedManager().setCallback(this, this);

        if (ohlcView != null) {
            // Posting runs the colour change on the view's thread after the work already queued
            // for it.
            ohlcView.post(new Runnable(){
                public void run(){
                    ohlcView.setBackgroundColor(Color.BLACK);
                }
            });
        }
    }

    /**
     * Asks the page to add one set of series, through addTopChart or addBottomChart, without
     * removing anything first. The callback then resets the drawn-name list to the names for this
     * type and brings the chart back from behind the progress bar.
     */
    private void drawChartForTopAndBottom(final String type, final String position, String data) {
        final CountDownLatch scriptLatch = new CountDownLatch(1);
        ohlcView.evaluateJavascript("add" + position + "Chart(" + jsString(type) + "," + jsString(data) + ");", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

                // The list is cleared before the new names are appended, because
                // setCurrentTopChartName and setCurrentBottomChartName only append. For a bottom
                // "KDJ" the list ends up as K, D, J.
                if (position.equals(LANDSCAPECHART_POSITION_TOP)){
                    removeTopChartName();
                    setCurrentTopChartName(type);
                }
                else{
                    removeBottomChartName();
                    setCurrentBottomChartName(type);
                }

                ohlcView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                scriptLatch.countDown();
            }});

        try {
            scriptLatch.wait();
        } catch (Exception ex) {

        }

    }

    /**
     * Swaps an indicator in one call. The names drawn now are sent so the page can remove them
     * before it adds the new type; for example, switching from SMA sends
     * ["SMA10","SMA30","SMA50","SMA100","SMA250"] as the first argument.
     */
    private void removeAndDrawChartForTopAndBottom(final String type, final String position, String data) {

        String chartName;

        if (position.equals(LANDSCAPECHART_POSITION_TOP))
            chartName = getCurrentTopChartName();
        else
            chartName = getCurrentBottomChartName();

        // chartName is already array text, but it goes through jsString too, so the page receives
        // it as a quoted string rather than as an array literal.
        ohlcView.evaluateJavascript("removeAndAdd" + position + "Chart(" + jsString(chartName) + "," + jsString(type) + "," + jsString(data) + ");", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // The name list is updated only when the callback runs; until then it still
                // describes the series that were replaced.
                if (position.equals(LANDSCAPECHART_POSITION_TOP)){
                    removeTopChartName();
                    setCurrentTopChartName(type);
                }
                else{
                    removeBottomChartName();
                    setCurrentBottomChartName(type);
                }
            }});
    }

    // Encode a value as a JavaScript string literal
    private static String jsString(String value) {
        // JSONObject.quote wraps the value in double quotes and escapes quotes, backslashes and
        // control characters. U+2028 and U+2029 are valid inside JSON strings but end a line in
        // older JavaScript source, so they are escaped as well. A null value becomes the quoted
        // text "null".
        return JSONObject.quote(String.valueOf(value))
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    private void setTATopOption(String setTAOption) {
        this.taTopOption = setTAOption;
    }

    private void setTaBottomOption(String setTAOption) {
        this.taBottomOption = setTAOption;
    }

    private String getTATopOption() {
        return this.taTopOption;
    }

    private String getTABottomOption() {
        return this.taBottomOption;
    }

    /**
     * Maps the top option to its button constant; any value that matches none of the first four
     * falls through to BTN_SAR.
     */
    private int getTATopOptionBtn() {
        return (this.taTopOption == "SMA") ? BTN_SMA : (this.taTopOption == "EMA") ? BTN_EMA : (this.taTopOption == "WMA") ? BTN_WMA : (this.taTopOption == "BOLLINGER") ? BTN_BOLL : BTN_SAR;
    }

    /**
     * Picks the data string to draw for the top option; the same fallback applies, returning sar.
     */
    private String getTATopOptionString() {
        return (this.taTopOption == "SMA") ? sma_full : (this.taTopOption == "EMA") ? ema_full : (this.taTopOption == "WMA") ? wma_full : (this.taTopOption == "BOLLINGER") ? boll : sar;
    }

    /**
     * Maps the bottom option to its button constant, with BTN_VOL as the fallback for "VOLUME" or
     * any value that does not match.
     */
    private int getTABottomOptionBtn() {
        return (this.taBottomOption == "MOMENTUM") ? BTN_MOM : (this.taBottomOption == "WILLIAMR") ? BTN_WIL : (this.taBottomOption == "OBV") ? BTN_OBV : (this.taBottomOption == "ROC") ? BTN_ROC : (this.taBottomOption == "MFI") ? BTN_MFI : (this.taBottomOption == "DM") ? BTN_DM : (this.taBottomOption == "RSI") ? BTN_RSI : (this.taBottomOption == "MACD") ? BTN_MACD : (this.taBottomOption == "KDJ") ? BTN_KDJ : BTN_VOL;
    }

    /**
     * Picks the bottom data string. "DM" maps to the four-part dm join, and the fallback is vol.
     */
    private String getTABottomOptionString() {
        return (this.taBottomOption == "MOMENTUM") ? mom : (this.taBottomOption == "WILLIAMR") ? wil : (this.taBottomOption == "OBV") ? obv : (this.taBottomOption == "ROC") ? roc : (this.taBottomOption == "MFI") ? mfi : (this.taBottomOption == "DM") ? dm : (this.taBottomOption == "RSI") ? rsi : (this.taBottomOption == "MACD") ? macd : (this.taBottomOption == "KDJ") ? kdj : vol;
    }

    /**
     * Appends the series names drawn for a top option so that a later removeAndAddTopChart call
     * can name them. Any option other than the first four is treated as SAR.
     */
    private void setCurrentTopChartName(String taOption) {

        if (taOption == "SMA") {
            currentTopChartName.add("SMA10");
            currentTopChartName.add("SMA30");
            currentTopChartName.add("SMA50");
            currentTopChartName.add("SMA100");
            currentTopChartName.add("SMA250");
        } else if (taOption == "EMA") {
            currentTopChartName.add("EMA10");
            currentTopChartName.add("EMA30");
            currentTopChartName.add("EMA50");
            currentTopChartName.add("EMA100");
            currentTopChartName.add("EMA250");
        } else if (taOption == "WMA") {
            currentTopChartName.add("WMA10");
            currentTopChartName.add("WMA30");
            currentTopChartName.add("WMA50");
            currentTopChartName.add("WMA100");
            currentTopChartName.add("WMA250");
        } else if (taOption == "BOLLINGER") {
            currentTopChartName.add("UPPER");
            currentTopChartName.add("MID");
            currentTopChartName.add("LOWER");
        } else {
            currentTopChartName.add("SAR(0.02, 0.2)");
        }
    }

    /**
     * Same as the top version. "VOLUME" has its own branch, so the final else, the four DM series,
     * covers "DM" and any unmatched value.
     */
    private void setCurrentBottomChartName(String taOption) {
        if (taOption == "MOMENTUM") {
            currentBottomChartName.add("Moentum(14)");
        } else if (taOption == "WILLIAMR") {
            currentBottomChartName.add("WilliamsPctR(14)");
        } else if (taOption == "OBV") {
            currentBottomChartName.add("OBV");
        } else if (taOption == "ROC") {
            currentBottomChartName.add("ROC(14)");
        } else if (taOption == "MFI") {
            currentBottomChartName.add("MFI(14)");
        } else if (taOption == "RSI") {
            currentBottomChartName.add("RSI14");
        } else if (taOption == "MACD") {
            currentBottomChartName.add("MACD");
            currentBottomChartName.add("Signal Line");
            currentBottomChartName.add("HistogramU");
            currentBottomChartName.add("HistogramD");
        } else if (taOption == "KDJ") {
            currentBottomChartName.add("K");
            currentBottomChartName.add("D");
            currentBottomChartName.add("J");
        } else if (taOption == "VOLUME") {
            currentBottomChartName.add("VOL");
        } else {
            currentBottomChartName.add("+DM14");
            currentBottomChartName.add("-DM14");
            currentBottomChartName.add("+DI14");
            currentBottomChartName.add("-DI14");
        }
    }

    /**
     * Formats the list as array text, for example ["UPPER","MID","LOWER"]. An empty list gives
     * "[]", and a null list gives an empty string. The names are not escaped, which only works
     * while they contain no double quotes.
     */
    private String getCurrentTopChartName() {
        String array = "";
        if (currentTopChartName != null) {
            array += "[";
            for (int i = 0; i < currentTopChartName.size(); i++) {
                if (i != currentTopChartName.size() - 1) {
                    array += "\"" + currentTopChartName.get(i) + "\",";
                } else {
                    array += "\"" + currentTopChartName.get(i) + "\"";
                }
            }
            array += "]";
            return array;
        } else {
            return array;
        }
    }

    private String getCurrentBottomChartName() {
        String array = "";
        if (currentBottomChartName != null) {
            array += "[";
            for (int i = 0; i < currentBottomChartName.size(); i++) {
                if (i != currentBottomChartName.size() - 1) {
                    array += "\"" + currentBottomChartName.get(i) + "\",";
                } else {
                    array += "\"" + currentBottomChartName.get(i) + "\"";
                }
            }
            array += "]";
            return array;
        } else {
            return array;
        }

    }

    private void removeTopChartName() {
        currentTopChartName.clear();
    }

    private void removeBottomChartName() {
        currentBottomChartName.clear();
    }

    /**
     * Resets all five top buttons to white, then colours the chosen one orange. A value outside 1
     * to 5 leaves all of them white.
     */
    private void setTopBtnColor(int btnInt){
        optSMA.setTextColor(getResources().getColor(R.color.white));
        optEMA.setTextColor(getResources().getColor(R.color.white));
        optWMA.setTextColor(getResources().getColor(R.color.white));
        optBOLL.setTextColor(getResources().getColor(R.color.white));
        optSAR.setTextColor(getResources().getColor(R.color.white));

        switch(btnInt){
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
            default:
                break;
        }
    }

    /**
     * Same scheme for the ten bottom buttons: all are set to white, then only the matching one
     * turns orange.
     */
    private void setBottomBtnColor(int btnInt){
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

        switch(btnInt){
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
            default:
                break;
        }
    }

    // Highlight the first item of the minute spinner when it is selected
    private void setSpinnerColor() {

        // Acts only while the minute spinner shows its placeholder; otherwise the colours are left
        // unchanged.
        if (spinnerMin.getSelectedItemPosition() == 0) {
            TextView selected = (TextView) spinnerMin.getChildAt(0);
            selected.setTextColor(getResources().getColor(R.color.orange));
            for (int i = 1; i < 5; i++) {
                TextView unSelected = (TextView) spinnerMin.getChildAt(i);
                unSelected.setTextColor(getResources().getColor(R.color.white));
            }
        }
    }

    /*
     * Create all the String of AnalystChart
     */
    private void createAnalystCharts(AnalystChartData analystChart) {
        // Builds every indicator string from intraday data. The five moving-average lengths are
        // joined inside braces, for example "{s10,s30,s50,s100,s250}", and each single-series
        // indicator is wrapped alone, as in "{b}".
        sma10 = analystChart.getSMA(10);
        sma30 = analystChart.getSMA(30);
        sma50 = analystChart.getSMA(50);
        sma100 = analystChart.getSMA(100);
        sma250 = analystChart.getSMA(250);
        sma_full = "{" + sma10 + "," + sma30 + "," + sma50 + "," + sma100 + "," + sma250 + "}";

        ema10 = analystChart.getEMA(10);
        ema30 = analystChart.getEMA(30);
        ema50 = analystChart.getEMA(50);
        ema100 = analystChart.getEMA(100);
        ema250 = analystChart.getEMA(250);
        ema_full = "{" + ema10 + "," + ema30 + "," + ema50 + "," + ema100 + "," + ema250 + "}";

        wma10 = analystChart.getWMA(10);
        wma30 = analystChart.getWMA(30);
        wma50 = analystChart.getWMA(50);
        wma100 = analystChart.getWMA(100);
        wma250 = analystChart.getWMA(250);
        wma_full = "{" + wma10 + "," + wma30 + "," + wma50 + "," + wma100 + "," + wma250 + "}";

        // If the getter returns null, the result is the text "{null}", not a null field.
        boll = "{" + analystChart.getBOLL() + "}";

        sar = "{" + analystChart.getSAR() + "}";

        mom = "{" + analystChart.getMOM() + "}";

        wil = "{" + analystChart.getWIL() + "}";

        obv = "{" + analystChart.getOBV() + "}";

        roc = "{" + analystChart.getROC() + "}";

        mfi = "{" + analystChart.getMFI() + "}";

        rsi = "{" + analystChart.getRSI() + "}";

        macd = "{" + analystChart.getMACD() + "}";

        kdj = "{" + analystChart.getKDJ() + "}";

        vol = "{" + analystChart.getVOL() + "}";

        plus_dm = analystChart.getPlusDM();
        minus_dm = analystChart.getMinusDM();
        plus_di = analystChart.getPlusDI();
        minus_di = analystChart.getMinusDI();
        dm = "{" + plus_dm + "," + minus_dm + "," + plus_di + "," + minus_di + "}";
    }

    /**
     * Same output from a sliced range map, where each series is looked up by its key. A missing
     * key leaves the individual SMA, EMA, WMA and DM fields null, which the option-button checks
     * catch. The braced single-series fields become "{null}" instead.
     */
    private void createAnalystCharts(Map<String, String> analystChart) {
        sma10 = (String) analystChart.get("SMA10");
        sma30 = (String) analystChart.get("SMA30");
        sma50 = (String) analystChart.get("SMA50");
        sma100 = (String) analystChart.get("SMA100");
        sma250 = (String) analystChart.get("SMA250");
        sma_full = "{" + sma10 + "," + sma30 + "," + sma50 + "," + sma100 + "," + sma250 + "}";

        ema10 = (String) analystChart.get("EMA10");
        ema30 = (String) analystChart.get("EMA30");
        ema50 = (String) analystChart.get("EMA50");
        ema100 = (String) analystChart.get("EMA100");
        ema250 = (String) analystChart.get("EMA250");
        ema_full = "{" + ema10 + "," + ema30 + "," + ema50 + "," + ema100 + "," + ema250 + "}";

        wma10 = (String) analystChart.get("WMA10");
        wma30 = (String) analystChart.get("WMA30");
        wma50 = (String) analystChart.get("WMA50");
        wma100 = (String) analystChart.get("WMA100");
        wma250 = (String) analystChart.get("WMA250");
        wma_full = "{" + wma10 + "," + wma30 + "," + wma50 + "," + wma100 + "," + wma250 + "}";

        boll = "{" + (String) analystChart.get("BOLL") + "}";

        sar = "{" + (String) analystChart.get("SAR") + "}";

        mom = "{" + (String) analystChart.get("MOM") + "}";

        wil = "{" + (String) analystChart.get("WIL") + "}";

        obv = "{" + (String) analystChart.get("OBV") + "}";

        roc = "{" + (String) analystChart.get("ROC") + "}";

        mfi = "{" + (String) analystChart.get("MFI") + "}";

        rsi = "{" + (String) analystChart.get("RSI") + "}";

        macd = "{" + (String) analystChart.get("MACD") + "}";

        kdj = "{" + (String) analystChart.get("KDJ") + "}";

        vol = "{" + (String) analystChart.get("VOL") + "}";

        // These keys match the bottom chart names that setCurrentBottomChartName records for DM.
        plus_dm = analystChart.get("+DM14");
        minus_dm = analystChart.get("-DM14");
        plus_di = analystChart.get("+DI14");
        minus_di = analystChart.get("-DI14");
        dm = "{" + plus_dm + "," + minus_dm + "," + plus_di + "," + minus_di + "}";
    }

    @Override
    public void actionSucceeded(int _tag_service, JSONObject _responseObject, int _caller_tag) {
        // 5007: technical chart data
        if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETNEWANALYSTCHART) {

            WebserviceManager.jsonObjectPrettyPrint(_responseObject);

            try {
                // The reply's "type" field decides between intraday drawing and range slicing.
                String type = _responseObject.getString("type");

                if ("INTRADAY".equalsIgnoreCase(type)) {
                    // analystRangeChart is left as it was, so after an intraday load the option
                    // buttons stay enabled only if a daily or weekly load happened earlier.
                    analystChart = new AnalystChartData(_responseObject);
                    String stringScript = jsString(analystChart.getOHLC())
                            + ", " + jsString(chartTitle);

                    createAnalystCharts(analystChart);
                    final CountDownLatch scriptLatch = new CountDownLatch(1);
                    ohlcView.evaluateJavascript("drawIntradayOHLC(" + stringScript + ");", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                            drawChartForTopAndBottom(getTATopOption(), LANDSCAPECHART_POSITION_TOP, getTATopOptionString());
                            drawChartForTopAndBottom(getTABottomOption(), LANDSCAPECHART_POSITION_BOTTOM, getTABottomOptionString());
                            // Both highlights are restored from taTopOption and taBottomOption; the
                            // spinner handlers had reset them to SMA and VOL.
                            setTopBtnColor(getTATopOptionBtn());
                            setBottomBtnColor(getTABottomOptionBtn());

                            scriptLatch.countDown();
                        }});
                    scriptLatch.wait();

                } else {

                    // fillMode was set by the spinner that sent this request, so MONTHLY slices by
                    // dayString and anything else slices by wekString. For example, MONTHLY with
                    // "1_month_daily" draws the last month of the two-year data.
                    analystRangeChart = new AnalystRangeChart(_responseObject, fillMode);

                    Map<String, String> analystChart;

                    if (fillMode == AnalystRangeChart.FillMode.MONTHLY) {
                        analystChart = analystRangeChart.retrieveChartByInterval(dayString);
                    } else {
                        analystChart = analystRangeChart.retrieveChartByInterval(wekString);
                    }

                    String stringScript = jsString(analystChart.get("OHLC")) + ", " + jsString(chartTitle);


                    createAnalystCharts(analystChart);
                    final CountDownLatch scriptLatch = new CountDownLatch(1);
                    ohlcView.evaluateJavascript("drawOHLC(" + stringScript + ");", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                            drawChartForTopAndBottom(getTATopOption(), LANDSCAPECHART_POSITION_TOP, getTATopOptionString());
                            drawChartForTopAndBottom(getTABottomOption(), LANDSCAPECHART_POSITION_BOTTOM, getTABottomOptionString());
                            setTopBtnColor(getTATopOptionBtn());
                            setBottomBtnColor(getTABottomOptionBtn());

                            scriptLatch.countDown();
                        }});

                    scriptLatch.wait();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETAMS) {
            // 5000: real time quote
            WebserviceManager.jsonObjectPrettyPrint(_responseObject);
            try {
                // The real-time quote sits under ams.core_quote. Each label shows its resource
                // prefix followed by the raw string value, with no scaling.
                JSONObject core_quote = _responseObject.getJSONObject("ams").getJSONObject("core_quote");
                currentHigh.setText(getString(R.string.land_current_high) + core_quote.getString("day_high"));
                currentLow.setText(getString(R.string.land_current_low) + core_quote.getString("day_low"));
                currentOpen.setText(getString(R.string.land_current_open) + core_quote.getString("open"));
                currentNorm.setText(getString(R.string.land_current_norm) + core_quote.getString("nominal"));
                currentPrvClose.setText(getString(R.string.land_current_prvclose) + core_quote.getString("previous_close"));
                currentVol.setText(getString(R.string.land_current_vol) + core_quote.getString("volume"));
            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Failures are ignored, so the view state set before the request, a hidden chart and a visible
     * progress bar, stays as it is.
     */
    @Override
    public void actionFailed(int _tag_service, String error_code,
                             int _caller_tag, JSONObject _responseObject) {

    }

    @Override
    public void actionSucceededForReceiveJSONArray(
            final int _tag_service, final JSONArray _responseArray,
            int _caller_tag) {
        // 5004: quote list, prices are scaled by 1000
        if (_tag_service == WebserviceConstant.TAG_WS_QUOTE_GETAMSDELAYQUOTE) {
            WebserviceManager.jsonArrayPrettyPrint(_responseArray);

            try {
                // Only the first array element is read. Prices are divided by 1000, so a pvClose
                // of "12340" shows as 12.34, while volume is shown as an unscaled integer.
                currentPrvClose.setText(getString(R.string.land_current_prvclose) + Double.parseDouble(_responseArray.getJSONObject(0).getString("pvClose")) / 1000);
                currentVol.setText(getString(R.string.land_current_vol) + Integer.toString(_responseArray.getJSONObject(0).getInt("volume")));
                currentHigh.setText(getString(R.string.land_current_high) + Double.parseDouble(_responseArray.getJSONObject(0).getString("high")) / 1000);
                currentLow.setText(getString(R.string.land_current_low) + Double.parseDouble(_responseArray.getJSONObject(0).getString("low")) / 1000);
                currentOpen.setText(getString(R.string.land_current_open) + Double.parseDouble(_responseArray.getJSONObject(0).getString("open")) / 1000);
                currentNorm.setText(getString(R.string.land_current_norm) + Double.parseDouble(_responseArray.getJSONObject(0).getString("lastPrice")) / 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void actionFailedForReceiveJSONArray(
            int _tag_service, String error_code, int _caller_tag,
            JSONArray _responseArray) {

    }

    /**
     * Raw byte responses are not used by this screen.
     */
    @Override
    public void responseReceiveSucceeded(byte[] _response_bytes, int _caller_tag) {

    }

    @Override
    public void responseReceiveFailed(String error_code, int _caller_tag) {

    }
}
