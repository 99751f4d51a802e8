/*
 * Turns a JSON chart payload into per-bar price and volume columns, then serves price, volume and
 * TA-Lib indicator series as JSON text. The constructor reads the chart type first, flattens
 * "chart_data.data" into strings, and splits them into bars at a fixed stride. It parses each
 * price and volume into doubles and turns each date into epoch milliseconds. Every getter reads
 * only those arrays; the indicator getters pass the whole bar range to one shared Core and pair
 * each result with the timestamp of the bar it belongs to. Each point is built by createSubArray
 * as [time, value...].
 */
package hk.com.dalnenor.imobility;

import com.tictactec.ta.lib.Core;
import com.tictactec.ta.lib.MAType;
import com.tictactec.ta.lib.MInteger;
import com.tictactec.ta.lib.RetCode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one chart's bars in parallel arrays. All of them are sized together by
 * initializeDataArray, so index i in any array refers to the same bar.
 */
public class AnalystChartData {
    private String type;
    private String stock_symbol;
    private String stock_name;
    /**
     * Flat list of every field in chart_data.data, as strings, before it is grouped into bars.
     */
    private String[] data;
    private String[] raw_date;
    private String[] open;
    private String[] high;
    private String[] low;
    private String[] close;
    private String[] volume;
    /**
     * Parsed numeric copies of the string columns. TA-Lib and the JSON writers read only these and
     * utc_time.
     */
    private double[] c_open;
    private double[] c_high;
    private double[] c_low;
    private double[] c_close;
    private double[] c_volume;
    /**
     * Epoch milliseconds for each bar, used as the x value of every emitted point.
     */
    private long[] utc_time;
    /**
     * Result of the latest indicator call. Each getter overwrites it and tests it at once, so no
     * value carries over between calls.
     */
    private RetCode retCode;
    private Core core;

    public static final String TA_SMA = "SMA";
    public static final String TA_EMA = "EMA";
    public static final String TA_WMA = "WMA";
    public static final String TA_BOLL = "BOLLINGER";
    public static final String TA_SAR = "SAR";
    public static final String TA_MOM = "MOMENTUM";
    public static final String TA_WIL = "WILLIAMR";
    public static final String TA_OBV = "OBV";
    public static final String TA_RSI = "RSI";
    public static final String TA_ROC = "ROC";
    public static final String TA_MFI = "MFI";
    public static final String TA_MACD = "MACD";
    public static final String TA_KDJ = "KDJ";
    public static final String TA_VOL = "VOLUME";
    public static final String TA_DM = "DM";

    //constructure
    public AnalystChartData(JSONObject obj) throws JSONException {
        // type must be set before splitData runs, because both the stride and the date pattern
        // branch on it.
        this.type = obj.getString("type");

        JSONObject chartData = obj.getJSONObject("chart_data");
        // A missing "chart_data" object or "data" array makes org.json throw JSONException, which
        // leaves the constructor.
        JSONArray jsonArray = chartData.getJSONArray("data");

        //copy json array to string array
        convertData(jsonArray);

        //split data
        splitData(data);

        // Read after the bars are built. A missing symbol or name still throws JSONException, so
        // no object is returned.
        this.stock_symbol = obj.getString("stock_symbol");
        this.stock_name = obj.getJSONObject("chart_data").getString("stock_name");

        // Every indicator getter uses this Core.
        this.core = new Core();
    }


    /**
     * Sizes data to the JSON array length and fills it element by element. If getString throws
     * partway, the exception is printed and the remaining slots stay null.
     */
    private void convertData(JSONArray jsonArray) {
        try {
            data = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                data[i] = jsonArray.getString(i);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Allocates all twelve column arrays at one length, replacing any earlier ones. A length of 0
     * makes every getter below emit an empty series.
     */
    private void initializeDataArray(int length) {
        raw_date = new String[length];
        open = new String[length];
        high = new String[length];
        low = new String[length];
        close = new String[length];
        volume = new String[length];
        c_open = new double[length];
        c_high = new double[length];
        c_low = new double[length];
        c_close = new double[length];
        c_volume = new double[length];
        utc_time = new long[length];
    }

    /**
     * Groups the flat fields into bars by a fixed stride: 7 per bar for INTRADAY (date, time,
     * open, high, low, close, volume) and 6 otherwise (date, then the same five values). The whole
     * list is rejected, not truncated, when it is empty or not a multiple of the stride. For
     * example, 14 INTRADAY fields give 2 bars, the second starting at index 7; 15 fields give 0
     * bars.
     */
    private void splitData(String[] data) {

        if (type.equalsIgnoreCase("INTRADAY")) {
            if (data.length > 0 && data.length % 7 == 0) {
                int totalNumberOfData = data.length / 7;

                //initialize all the data arrays
                initializeDataArray(totalNumberOfData);

                for (int i = 0; i < totalNumberOfData; i++) {
                    int idx = i * 7;
                    // The date and time fields are concatenated so that one yyyyMMddHHmmss pattern
                    // can parse them, for example an 8-digit date followed by a 6-digit time.
                    raw_date[i] = data[idx] + data[idx + 1];
                    open[i] = data[idx + 2];
                    high[i] = data[idx + 3];
                    low[i] = data[idx + 4];
                    close[i] = data[idx + 5];
                    volume[i] = data[idx + 6];
                    // Double.parseDouble throws NumberFormatException on non-numeric text. Nothing
                    // here catches it, so it propagates out of the constructor.
                    c_open[i] = Double.parseDouble(open[i]);
                    c_high[i] = Double.parseDouble(high[i]);
                    c_low[i] = Double.parseDouble(low[i]);
                    c_close[i] = Double.parseDouble(close[i]);
                    c_volume[i] = Double.parseDouble(volume[i]);

                    utc_time[i] = convertDateToUTCMilliseconds(raw_date[i]);
                }
            } else {
                initializeDataArray(0);
            }

        } else {
            if (data.length > 0 && data.length % 6 == 0) {
                int totalNumberOfData = data.length / 6;

                //initialize all the data arrays
                initializeDataArray(totalNumberOfData);
                for (int i = 0; i < totalNumberOfData; i++) {
                    int idx = i * 6;
                    // In daily-style data the date is the bar's first field on its own, parsed
                    // later with the yyyyMMdd pattern.
                    raw_date[i] = data[idx];
                    open[i] = data[idx + 1];
                    high[i] = data[idx + 2];
                    low[i] = data[idx + 3];
                    close[i] = data[idx + 4];
                    volume[i] = data[idx + 5];
                    c_open[i] = Double.parseDouble(open[i]);
                    c_high[i] = Double.parseDouble(high[i]);
                    c_low[i] = Double.parseDouble(low[i]);
                    c_close[i] = Double.parseDouble(close[i]);
                    c_volume[i] = Double.parseDouble(volume[i]);

                    utc_time[i] = convertDateToUTCMilliseconds(raw_date[i]);
                }
            } else {
                initializeDataArray(0);
            }
        }
    }

    /**
     * Chooses the pattern by chart type. No time zone is set on the formatter, so the text is read
     * in the JVM's default zone. Unparseable text is printed and gives 0.
     */
    private long convertDateToUTCMilliseconds(String date)
    {
        long timestamp = 0;
        SimpleDateFormat sdf;
        if(type.equalsIgnoreCase("INTRADAY")) {
            sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        }else {
            sdf = new SimpleDateFormat("yyyyMMdd");
        }

        try {
            Date d = sdf.parse(date);
            timestamp = d.getTime();
        } catch (Exception ex ) {
            ex.printStackTrace();
        }
        return timestamp;
    }

    /**
     * On a holiday every point carries the previous close in place of the close, one per timestamp.
     */
    public String getLine( boolean isholiday , double prevClose )
    {
        JSONArray json = new JSONArray();

        if ( !isholiday )
        {
            // One [time, close] point per bar, in bar order.
            for (int i = 0; i < utc_time.length; i++) {
                json.put(createSubArray(utc_time[i], c_close[i]));
            }
        } else {
            for (int i = 0; i < utc_time.length; i++) {
                json.put(createSubArray(utc_time[i], prevClose));
            }
        }
        return json.toString();
    }

    public String getOHLC()
    {
        // Each point is [time, open, high, low, close]; every value is rounded to two decimals by
        // createSubArray.
        JSONArray json = new JSONArray();

        for (int i = 0; i < utc_time.length; i++) {
            json.put(createSubArray(utc_time[i], c_open[i], c_high[i], c_low[i], c_close[i]));
        }

        return json.toString();
    }

    public String getFullTitle(){return  stock_symbol + "," + stock_name;}

    /**
     * Simple moving average of closes. TA-Lib fills real from index 0, where real[i] belongs to
     * input bar beg+i. For example, with period 5 over 10 bars, beg is 4 and length is 6, so the
     * average of closes 0..4 is plotted at utc_time[4].
     */
    public String getSMA( int period )
    {
        JSONArray json = new JSONArray();

        MInteger beg = new MInteger();
        MInteger length = new MInteger();

        double[] real = new double[raw_date.length];

        // Start index 0 and end index length-1 ask for the full series. beg and length are outputs
        // that report where valid results start and how many there are.
        retCode = core.movingAverage( 0, raw_date.length-1, c_close, period, MAType.Sma, beg, length, real );

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                json.put(createSubArray(utc_time[beg.value+i],real[i]));
            }
        }

        // Returns the key SMA plus the period, then the array text wrapped in double quotes, for
        // example "SMA5":"[[t,v],...]". This is a fragment with no enclosing braces.
        return "\"SMA" + period + "\":\"" + json.toString() + "\"";
    }

    /**
     * Same flow as getSMA with an exponential average; the key is EMA plus the period.
     */
    public String getEMA( int period )
    {
        JSONArray json = new JSONArray();

        MInteger beg = new MInteger();
        MInteger length = new MInteger();

        double[] real = new double[raw_date.length];

        retCode = core.movingAverage( 0, raw_date.length-1, c_close, period, MAType.Ema, beg, length, real );

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                json.put(createSubArray(utc_time[beg.value+i],real[i]));
            }
        }

        return "\"EMA" + period + "\":\"" + json.toString() + "\"";
    }

    /**
     * Same flow as getSMA with a weighted average; the key is WMA plus the period.
     */
    public String getWMA( int period )
    {
        JSONArray json = new JSONArray();

        MInteger beg = new MInteger();
        MInteger length = new MInteger();

        double[] real = new double[raw_date.length];

        retCode = core.movingAverage( 0, raw_date.length-1, c_close, period, MAType.Wma, beg, length, real );

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                json.put(createSubArray(utc_time[beg.value+i],real[i]));
            }
        }

        return "\"WMA" + period + "\":\"" + json.toString() + "\"";
    }

    /**
     * Defaults: a 20-bar SMA middle band, with upper and lower bands 2 standard deviations away.
     */
    public String getBOLL()
    {
        return getBOLL( 20,2,2 );
    }

    /**
     * Each point is [time, v1, v2, ...], with values rounded to two decimals by formatting and
     * reparsing. For example, 3.14159 becomes 3.14 and 5 becomes 5.0. DecimalFormat uses US
     * symbols, so a dot is the decimal separator. Any exception stops further values from being added and is ignored, so a
     * point may hold only its timestamp.
     */
    private JSONArray createSubArray(long time, double... values)
    {
        JSONArray json = new JSONArray();
        json.put(time);

        try
        {
            DecimalFormat f = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));
            for ( double v : values )
                json.put(Double.parseDouble(f.format(v)));
        }
        catch ( Exception ex )
        {}

        return json;
    }

    /**
     * The three bands share beg and length, so their points line up on the same timestamps. The
     * result is three quoted fragments joined by commas.
     */
    private String getBOLL( int period, double nbDevUp, double nbDevDn )
    {
        MInteger beg = new MInteger();
        MInteger length = new MInteger();

        double[] real_up = new double[raw_date.length];
        double[] real_mid = new double[raw_date.length];
        double[] real_lo = new double[raw_date.length];

        JSONArray upJson = new JSONArray();
        JSONArray midJson = new JSONArray();
        JSONArray loJson = new JSONArray();

        retCode = core.bbands( 0, raw_date.length-1, c_close, period, nbDevUp, nbDevDn, MAType.Sma, beg, length, real_up, real_mid, real_lo );

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                upJson.put(createSubArray(utc_time[beg.value+i],real_up[i]));
                midJson.put(createSubArray(utc_time[beg.value+i],real_mid[i]));
                loJson.put(createSubArray(utc_time[beg.value+i],real_lo[i]));
            }
        }

        String upper = "\"UPPER\":\"" + upJson.toString() + "\"";
        String mid = "\"MID\":\"" + midJson.toString() + "\"";
        String lo = "\"LOWER\":\"" + loJson.toString() + "\"";

        return upper + "," + mid + "," + lo;
    }

    /**
     * Parabolic SAR over highs and lows, with an acceleration step of 0.02 capped at 0.2. Both
     * numbers are fixed and written into the key.
     */
    public String getSAR()
    {
        JSONArray json = new JSONArray();
        MInteger beg = new MInteger();
        MInteger length = new MInteger();
        double[] real = new double[raw_date.length];

        retCode = core.sar( 0, raw_date.length-1, c_high, c_low, 0.02, 0.2, beg, length, real );

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                json.put(createSubArray(utc_time[beg.value+i],real[i]));
            }
        }

        return "\"SAR(0.02, 0.2)\":\"" + json.toString() + "\"";
    }

    /**
     * Default look-back of 14 bars.
     */
    public String getMOM()
    {
        return getMOM( 14 );
    }

    /**
     * Momentum is the close minus the close period bars earlier, so output starts at bar period.
     * For example, period 14 over 20 bars gives beg 14 and 6 values.
     */
    public String getMOM( int period )
    {
        JSONArray json = new JSONArray();
        MInteger beg = new MInteger();
        MInteger length = new MInteger();
        double[] real = new double[raw_date.length];

        retCode = core.mom( 0, raw_date.length-1, c_close, period, beg, length, real );

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {

                json.put(createSubArray(utc_time[beg.value+i],real[i]));
            }
        }

        return "\"Moentum(" + period + ")\":\"" + json.toString() + "\"";
    }

    public String getWIL()
    {
        return getWIL( 14 );
    }

    /**
     * Williams %R over highs, lows and closes. The key puts the period in parentheses.
     */
    public String getWIL( int period )
    {
        JSONArray json = new JSONArray();
        MInteger beg = new MInteger();
        MInteger length = new MInteger();
        double[] real = new double[raw_date.length];

        retCode = core.willR( 0, raw_date.length-1, c_high, c_low, c_close, period, beg, length, real );

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                json.put(createSubArray(utc_time[beg.value+i],real[i]));
            }
        }

        return "\"WilliamsPctR(" + period + ")\":\"" + json.toString() + "\"";
    }

    /**
     * On-balance volume takes no period and reads closes and volumes.
     */
    public String getOBV()
    {
        JSONArray json = new JSONArray();
        MInteger beg = new MInteger();
        MInteger length = new MInteger();
        double[] real = new double[raw_date.length];

        retCode = core.obv( 0, raw_date.length-1, c_close, c_volume, beg, length, real );

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                json.put(createSubArray(utc_time[beg.value+i],real[i]));
            }
        }

        return "\"OBV\":\"" + json.toString() + "\"";
    }

    public String getROC()
    {
        return getROC( 14 );
    }

    /**
     * Rate of change of closes over period bars. The key puts the period in parentheses.
     */
    public String getROC( int period )
    {
        JSONArray json = new JSONArray();
        MInteger beg = new MInteger();
        MInteger length = new MInteger();
        double[] real = new double[raw_date.length];

        retCode = core.roc( 0, raw_date.length-1, c_close, period, beg, length, real );

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                json.put(createSubArray(utc_time[beg.value+i],real[i]));
            }
        }

        return "\"ROC(" + period + ")\":\"" + json.toString() + "\"";
    }

    public String getMFI()
    {
        return getMFI( 14 );
    }

    /**
     * Money flow index, the only period-based indicator here that reads high, low, close and
     * volume together.
     */
    public String getMFI( int period )
    {
        JSONArray json = new JSONArray();
        MInteger beg = new MInteger();
        MInteger length = new MInteger();
        double[] real = new double[raw_date.length];

        retCode = core.mfi(0, raw_date.length-1, c_high, c_low, c_close, c_volume, period, beg, length, real  );

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                json.put(createSubArray(utc_time[beg.value+i],real[i]));
            }
        }

        return "\"MFI(" + period + ")\":\"" + json.toString() + "\"";
    }

    public String getRSI()
    {
        return getRSI( 14 );
    }

    /**
     * RSI of closes. Unlike ROC and MFI, the key appends the period without parentheses.
     */
    public String getRSI( int period )
    {
        JSONArray json = new JSONArray();
        MInteger beg = new MInteger();
        MInteger length = new MInteger();
        double[] real = new double[raw_date.length];


        retCode = core.rsi( 0, raw_date.length-1, c_close, period, beg, length, real );
        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                json.put(createSubArray(utc_time[beg.value+i],real[i]));
            }
        }

        return  "\"RSI" + period + "\":\"" + json.toString() + "\"";

    }

    public String getMACD()
    {
        return getMACD( 12,26,9 );
    }

    /**
     * The MACD line, the signal line and the histogram share beg and length. The histogram is
     * split by sign into two series, so each point lands in exactly one of them.
     */
    private String getMACD(  int fastPeriod, int slowPeriod, int sigPeriod )
    {

        MInteger beg = new MInteger();
        MInteger length = new MInteger();

        double[] macd = new double[raw_date.length];
        double[] signal = new double[raw_date.length];
        double[] hist = new double[raw_date.length];

        JSONArray json_macd = new JSONArray();
        JSONArray json_signal = new JSONArray();
        JSONArray json_hist_up = new JSONArray();
        JSONArray json_hist_down = new JSONArray();

        retCode = core.macd(0, raw_date.length-1, c_close, fastPeriod, slowPeriod, sigPeriod, beg, length, macd, signal, hist);

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                json_macd.put(createSubArray(utc_time[beg.value+i],macd[i]));
                json_signal.put(createSubArray(utc_time[beg.value+i],signal[i]));

                // Zero counts as up. For example, a histogram value of 0.5 or 0 goes to
                // HistogramU, and -0.3 goes to HistogramD.
                if(hist[i]>=0)
                    json_hist_up.put(createSubArray(utc_time[beg.value + i], hist[i]));
                else
                    json_hist_down.put(createSubArray(utc_time[beg.value + i], hist[i]));
            }
        }

        String JSON_MACD = "\"MACD\":\"" + json_macd.toString() + "\"";
        String JSON_SIGNAL = "\"Signal Line\":\"" + json_signal.toString() + "\"";
        String JSON_HISTU = "\"HistogramU\":\"" + json_hist_up.toString() + "\"";
        String JSON_HISTD = "\"HistogramD\":\"" + json_hist_down.toString() + "\"";

        return JSON_MACD + "," + JSON_SIGNAL + "," + JSON_HISTU + "," + JSON_HISTD;
    }

    public String getKDJ()
    {
        return getKDJ( 14,3,3 );
    }

    /**
     * Stochastic with the arguments in order: fast-K period, slow-K period and slow-D period, both
     * smoothings using SMA. The defaults are 14, 3 and 3.
     */
    private String getKDJ( int FastK, int SlowK, int Slowd )
    {
        MInteger beg = new MInteger();
        MInteger length = new MInteger();

        double[] k = new double[raw_date.length];
        double[] d = new double[raw_date.length];

        JSONArray json_k = new JSONArray();
        JSONArray json_d = new JSONArray();
        JSONArray json_j = new JSONArray();

        retCode = core.stoch(0, raw_date.length-1, c_high, c_low, c_close, FastK, SlowK, MAType.Sma, Slowd, MAType.Sma, beg, length, k, d);

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                json_k.put(createSubArray(utc_time[beg.value+i],k[i]));
                json_d.put(createSubArray(utc_time[beg.value+i],d[i]));
                // J is derived as 3K minus 2D. For example, K = 80 and D = 70 give 240 - 140 =
                // 100, which can fall outside the 0 to 100 range of K and D.
                json_j.put(createSubArray(utc_time[beg.value + i], 3 * k[i] - 2 * d[i]));
            }
        }

        String JSON_K = "\"K\":\"" + json_k.toString() + "\"";
        String JSON_D = "\"D\":\"" + json_d.toString() + "\"";
        String JSON_J = "\"J\":\"" + json_j.toString() + "\"";

        return JSON_K + "," + JSON_D + "," + JSON_J;
    }

    /**
     * On a holiday each bar's volume is replaced by 0 but its timestamp is kept. A null Boolean
     * throws NullPointerException when unboxed by the test.
     */
    public String getVolume(Boolean isHoliday) {
        JSONArray json = new JSONArray();

        if (!isHoliday) {
            for (int i = 0; i < raw_date.length; i++) {
                json.put(createSubArray(utc_time[i], c_volume[i]));
            }
        } else {
            for (int i = 0; i < raw_date.length; i++) {
                json.put(createSubArray(utc_time[i], 0));
            }
        }

        return json.toString();
    }

    /**
     * Same points as getVolume(false), but wrapped as a "VOL" fragment like the indicator getters.
     */
    public String getVOL()
    {
        JSONArray json = new JSONArray();

        for (int i = 0; i < raw_date.length; i++) {
            json.put(createSubArray(utc_time[i],c_volume[i]));
        }

        return  "\"VOL\":\"" + json.toString() + "\"";
    }

    public String getPlusDM()
    {
        return getPlusDM( 14 );
    }

    /**
     * Plus directional movement over highs and lows. The key is +DM plus the period.
     */
    public String getPlusDM( int period )
    {
        JSONArray json = new JSONArray();
        MInteger beg = new MInteger();
        MInteger length = new MInteger();
        double[] real = new double[raw_date.length];

        retCode = core.plusDM( 0, raw_date.length-1, c_high, c_low, period, beg, length, real );

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                json.put(createSubArray(utc_time[beg.value+i],real[i]));
            }
        }

        return "\"+DM" + period + "\":\"" + json.toString() + "\"";
    }

    public String getMinusDM()
    {
        return getMinusDM( 14 );
    }

    /**
     * Minus directional movement over highs and lows. The key is -DM plus the period.
     */
    public String getMinusDM( int period )
    {
        JSONArray json = new JSONArray();
        MInteger beg = new MInteger();
        MInteger length = new MInteger();
        double[] real = new double[raw_date.length];

        retCode = core.minusDM( 0, raw_date.length-1, c_high, c_low, period, beg, length, real );

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                json.put(createSubArray(utc_time[beg.value+i],real[i]));
            }
        }

        return "\"-DM" + period + "\":\"" + json.toString() + "\"";
    }

    public String getPlusDI()
    {
        return getPlusDI( 14 );
    }

    /**
     * Plus directional indicator, which also reads closes. The key is +DI plus the period.
     */
    public String getPlusDI( int period )
    {
        JSONArray json = new JSONArray();
        MInteger beg = new MInteger();
        MInteger length = new MInteger();
        double[] real = new double[raw_date.length];

        retCode = core.plusDI( 0, raw_date.length-1, c_high, c_low, c_close, period, beg, length, real );

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                json.put(createSubArray(utc_time[beg.value+i],real[i]));
            }
        }

        return "\"+DI" + period + "\":\"" + json.toString() + "\"";
    }

    public String getMinusDI()
    {
        return getMinusDI( 14 );
    }

    /**
     * Minus directional indicator, which also reads closes. The key is -DI plus the period.
     */
    public String getMinusDI( int period )
    {
        JSONArray json = new JSONArray();
        MInteger beg = new MInteger();
        MInteger length = new MInteger();
        double[] real = new double[raw_date.length];

        retCode = core.minusDI( 0, raw_date.length-1, c_high, c_low, c_close, period, beg, length, real );

        if ( retCode == RetCode.Success )
        {
            for (int i = 0; i < length.value; i++) {
                json.put(createSubArray(utc_time[beg.value+i],real[i]));
            }
        }

        return "\"-DI" + period + "\":\"" + json.toString() + "\"";
    }
}
