/*
 * Turns a JSON price history into chart-ready series: the flat data array is split into per-bar
 * date, open, high, low, close and volume arrays, dates become epoch milliseconds, and TA-Lib
 * computes moving averages, SAR, Bollinger bands, RSI, MACD, stochastic K and D with a derived J,
 * momentum, OBV, ROC, MFI and the DM and DI lines. Each series is a list of [time, value...]
 * arrays handed to an AnalystData created with the last bar's date, filled by year when the fill
 * mode is YEARLY and by month otherwise. All computation happens once in the constructor, in a
 * fixed order. Afterwards retrieveChartByInterval records the requested interval and formats each
 * stored series for it into string fragments keyed by indicator name.
 */
package hk.com.dalnenor.imobility;

import com.tictactec.ta.lib.Core;
import com.tictactec.ta.lib.MAType;
import com.tictactec.ta.lib.MInteger;
import com.tictactec.ta.lib.RetCode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalystRangeChart {

	/**
	 * Only YEARLY is tested anywhere below; DAILY and MONTHLY both take the month fill path.
	 */
	public enum FillMode {
		DAILY, MONTHLY, YEARLY
	}

	/**
	 * Metadata copied as-is from the top-level JSON and its chart_data object; the code shown
	 * never reads these fields back except interval, which retrieveChartByInterval overwrites.
	 */
	private String stock_symbol;
	private String type;
	private String stock_name;
	private String chart_type;
	private String ta_options;
	private String interval;
	private String last_updated;

	/**
	 * Shared result of the most recent TA-Lib call; each indicator method overwrites it and checks
	 * it before building output, so it only means anything right after that call.
	 */
	private RetCode retCode;
	/**
	 * One TA-Lib Core instance reused for every indicator; it must exist before the first get*
	 * call in the constructor.
	 */
	private Core core;

	/**
	 * Flat list of every field as a string, six per bar, exactly as read from chart_data.data.
	 */
	private String[] data;
	/**
	 * Per-bar string columns, all of length data.length / 6; index k in each refers to the same
	 * bar.
	 */
	private String[] raw_date;
	private String[] open;
	private String[] high;
	private String[] low;
	private String[] close;
	private String[] volume;
	/**
	 * Epoch milliseconds per bar, parallel to raw_date; TA-Lib output index i pairs with
	 * utc_time[outBeg + i].
	 */
	private long[] utc_time;

	/**
	 * Numeric copies of the string columns; these are the arrays fed to TA-Lib and to
	 * createSubArray.
	 */
	private double[] c_open;
	private double[] c_high;
	private double[] c_low;
	private double[] c_close;
	private double[] c_volume;

	/**
	 * Date of the final record, passed to every AnalystData constructor; it stays null if date
	 * parsing fails before the final record.
	 */
	private Date lastDate;
	private FillMode fillMode;

	/**
	 * Each computed series; an indicator field is null when its TA-Lib call did not return
	 * Success, which rangeOf and the map checks in retrieveChartByInterval allow for.
	 */
	private AnalystData ohlcData;
	private AnalystData lineData;
	private AnalystData sma10Data;
	private AnalystData sma30Data;
	private AnalystData sma50Data;
	private AnalystData sma100Data;
	private AnalystData sma250Data;
	private AnalystData ema10Data;
	private AnalystData ema30Data;
	private AnalystData ema50Data;
	private AnalystData ema100Data;
	private AnalystData ema250Data;
	private AnalystData wma10Data;
	private AnalystData wma30Data;
	private AnalystData wma50Data;
	private AnalystData wma100Data;
	private AnalystData wma250Data;
	private AnalystData sarData;
	/**
	 * Keys UPPER, MID and LOWER, or null when the Bollinger calculation failed.
	 */
	private Map<String, AnalystData> bollData;
	private AnalystData rsiData;
	/**
	 * Keys MACD, Signal Line, HistogramU and HistogramD, or null on failure.
	 */
	private Map<String, AnalystData> macdData;
	private AnalystData volumeData;
	private AnalystData momentumData;
	private AnalystData williamrData;
	/**
	 * Keys K, D and J, or null on failure.
	 */
	private Map<String, AnalystData> kdjData;
	private AnalystData obvData;
	private AnalystData procData;
	private AnalystData mfiData;
	private AnalystData plusDmData;
	private AnalystData minusDmData;
	private AnalystData plusDiData;
	private AnalystData minusDiData;

	/**
	 * The order matters: the string data must be converted and split before any series is built,
	 * because every builder reads utc_time, lastDate and the c_ arrays, and core must be set
	 * before the first TA-Lib based builder. A missing key makes the org.json getters throw
	 * JSONException out of the constructor.
	 */
	public AnalystRangeChart(JSONObject importedData, FillMode fillMode)
			throws JSONException {
		this.fillMode = fillMode;

		JSONArray arrayData = importedData.getJSONObject("chart_data")
				.getJSONArray("data");
		convertData(arrayData);
		splitData(data);
		this.stock_symbol = importedData.getString("stock_symbol");
		this.type = importedData.getString("type");
		this.stock_name = importedData.getJSONObject("chart_data").getString(
				"stock_name");
		this.chart_type = importedData.getString("chart_type");
		this.ta_options = importedData.getString("ta_options");
		this.interval = importedData.getString("interval");
		this.last_updated = importedData.getString("last_updated");

		// Indicator periods are fixed here: 10, 30, 50, 100 and 250 for the three moving-average
		// kinds and 14 for RSI, momentum, Williams %R, ROC, MFI and the DM and DI lines.
		this.core = new Core();
		this.ohlcData = getOHLC();
		this.lineData = getLine();
		this.sma10Data = getSMA(10);
		this.sma30Data = getSMA(30);
		this.sma50Data = getSMA(50);
		this.sma100Data = getSMA(100);
		this.sma250Data = getSMA(250);
		this.ema10Data = getEMA(10);
		this.ema30Data = getEMA(30);
		this.ema50Data = getEMA(50);
		this.ema100Data = getEMA(100);
		this.ema250Data = getEMA(250);
		this.wma10Data = getWMA(10);
		this.wma30Data = getWMA(30);
		this.wma50Data = getWMA(50);
		this.wma100Data = getWMA(100);
		this.wma250Data = getWMA(250);
		this.sarData = getSAR();
		this.bollData = getBOLL();
		this.rsiData = getRSI(14);
		this.macdData = getMACD();
		this.volumeData = getVOL();
		this.momentumData = getMOM(14);
		this.williamrData = getWIL(14);
		this.kdjData = getKDJ();
		this.obvData = getOBV();
		this.procData = getROC(14);
		this.mfiData = getMFI(14);
		this.plusDmData = getPlusDM(14);
		this.minusDmData = getMinusDM(14);
		this.plusDiData = getPlusDI(14);
		this.minusDiData = getMinusDI(14);
	}

	private void convertData(JSONArray arrayData) {
		try {
			// The array is sized first, so if reading stops partway the remaining slots stay null.
			data = new String[arrayData.length()];
			for (int i = 0; i < arrayData.length(); i++) {
				data[i] = arrayData.getString(i);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Each record is six consecutive fields: date, open, high, low, close, volume.
	private void splitData(String[] importedData) {
		int j = 0;
		// Expects the field count to be a multiple of six; for example 12 fields give dateLength
		// 2, with bar 1 taken from fields 6 through 11.
		int dateLength = importedData.length / 6;
		raw_date = new String[dateLength];
		open = new String[dateLength];
		high = new String[dateLength];
		low = new String[dateLength];
		close = new String[dateLength];
		volume = new String[dateLength];
		for (int i = 0; i < data.length; i += 6) {
			raw_date[j] = importedData[i];
			open[j] = importedData[i + 1];
			high[j] = importedData[i + 2];
			low[j] = importedData[i + 3];
			close[j] = importedData[i + 4];
			volume[j] = importedData[i + 5];
			j++;
		}
		this.c_open = new double[dateLength];
		this.c_high = new double[dateLength];
		this.c_low = new double[dateLength];
		this.c_close = new double[dateLength];
		this.c_volume = new double[dateLength];
		// Double.parseDouble throws NumberFormatException on a non-numeric field, and nothing here
		// catches it, so the constructor fails.
		for (int k = 0; k < dateLength; k++) {
			c_open[k] = Double.parseDouble(open[k]);
			c_high[k] = Double.parseDouble(high[k]);
			c_low[k] = Double.parseDouble(low[k]);
			c_close[k] = Double.parseDouble(close[k]);
			c_volume[k] = Double.parseDouble(volume[k]);
		}
		// Allocated before the conversion call because that method writes into it by index instead
		// of creating it.
		this.utc_time = new long[dateLength];
		convertDateToUTCMilliseconds(raw_date);
	}

	// Dates arrive as yyyyMMdd.
	private void convertDateToUTCMilliseconds(String[] date) {
		try {
			for (int i = 0; i < date.length; i++) {
				String year = date[i].substring(0, 4);
				String month = date[i].substring(4, 6);
				String day = date[i].substring(6, 8);
				String formattedDate = year + "-" + month + "-" + day;
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				Date mDate = simpleDateFormat.parse(formattedDate);
				// lastDate is the most recent date only when records arrive in ascending date
				// order.
				if (i == date.length - 1)
					lastDate = mDate;
				long UTCMilliseconds = mDate.getTime();
				utc_time[i] = UTCMilliseconds;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses every bar with no lookback, so the list has one [time, close] entry per bar.
	 */
	private AnalystData getLine() {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();
		for (int i = 0; i < utc_time.length; i++) {
			dataArray.add(createSubArray(utc_time[i], c_close[i]));
		}
		if (fillMode == FillMode.YEARLY)
			data.fillDataArrayByYear(dataArray);
		else
			data.fillDataArrayByMonth(dataArray);
		return data;
	}

	/**
	 * Each entry is [time, open, high, low, close], all rounded by createSubArray.
	 */
	private AnalystData getOHLC() {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();
		for (int i = 0; i < utc_time.length; i++) {
			dataArray.add(createSubArray(utc_time[i], c_open[i], c_high[i],
					c_low[i], c_close[i]));
		}
		if (fillMode == FillMode.YEARLY)
			data.fillDataArrayByYear(dataArray);
		else
			data.fillDataArrayByMonth(dataArray);
		return data;
	}

	/**
	 * TA-Lib skips the first period - 1 bars it cannot average. For example with 30 closes and
	 * period 10, outBeg is 9 and outNbeElement is 21, so outReal[0], the mean of closes 0 to 9, is
	 * stamped with utc_time[9].
	 */
	private AnalystData getSMA(int period) {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();

		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outReal = new double[raw_date.length];

		// With an empty series the end index is -1, which TA-Lib reports as an error, so the
		// method returns null instead of an empty series.
		retCode = core.movingAverage(0, raw_date.length - 1, c_close, period,
				MAType.Sma, outBeg, outNbeElement, outReal);
		if (retCode == RetCode.Success) {
			for (int i = 0; i < outNbeElement.value; i++) {
				dataArray.add(createSubArray(utc_time[outBeg.value + i],
						outReal[i]));
			}

			if (fillMode == FillMode.YEARLY)
				data.fillDataArrayByYear(dataArray);
			else
				data.fillDataArrayByMonth(dataArray);
		} else {
			data = null;
		}

		return data;
	}

	/**
	 * Same flow as getSMA but with an exponential average; outReal is compact from index 0 and
	 * aligned to the bars through outBeg.
	 */
	private AnalystData getEMA(int period) {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();

		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outReal = new double[raw_date.length];

		retCode = core.movingAverage(0, raw_date.length - 1, c_close, period,
				MAType.Ema, outBeg, outNbeElement, outReal);
		if (retCode == RetCode.Success) {
			for (int i = 0; i < outNbeElement.value; i++) {
				dataArray.add(createSubArray(utc_time[outBeg.value + i],
						outReal[i]));
			}
			if (fillMode == FillMode.YEARLY)
				data.fillDataArrayByYear(dataArray);
			else
				data.fillDataArrayByMonth(dataArray);
		} else {
			data = null;
		}

		return data;
	}

	/**
	 * Same flow as getSMA with a weighted average, where recent closes weigh more within each
	 * window.
	 */
	private AnalystData getWMA(int period) {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();

		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outReal = new double[raw_date.length];

		retCode = core.movingAverage(0, raw_date.length - 1, c_close, period,
				MAType.Wma, outBeg, outNbeElement, outReal);
		if (retCode == RetCode.Success) {
			for (int i = 0; i < outNbeElement.value; i++) {
				dataArray.add(createSubArray(utc_time[outBeg.value + i],
						outReal[i]));
			}
			if (fillMode == FillMode.YEARLY)
				data.fillDataArrayByYear(dataArray);
			else
				data.fillDataArrayByMonth(dataArray);
		} else {
			data = null;
		}

		return data;
	}

	/**
	 * Default Bollinger settings: a 20-bar simple average with bands two standard deviations above
	 * and below.
	 */
	private Map<String, AnalystData> getBOLL() {
		return getBOLL(20, 2.0, 2.0);
	}

	// Builds [date, value...] with each value rounded to two decimals.
	private JSONArray createSubArray(long date, double... arguments) {
		JSONArray subArray = new JSONArray();
		subArray.put(date);
		try {
			DecimalFormat df = new DecimalFormat("#0.00",
					DecimalFormatSymbols.getInstance(Locale.US));
			for (double argument : arguments) {
				subArray.put(Double.parseDouble(df.format(argument)));
			}
		} catch (Exception ex) {
		}
		return subArray;
	}

	/**
	 * All three bands share one outBeg and count, so the loop stamps each band with the same time,
	 * keeping the three series the same length and aligned.
	 */
	private Map<String, AnalystData> getBOLL(int period, double optInNbDevUp,
			double optInNbDevDn) {
		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outRealUpperBand = new double[raw_date.length];
		double[] outRealMiddleBand = new double[raw_date.length];
		double[] outRealLowerBand = new double[raw_date.length];
		List<JSONArray> upperBandArray = new ArrayList<JSONArray>();
		List<JSONArray> middleBandArray = new ArrayList<JSONArray>();
		List<JSONArray> lowerBandArray = new ArrayList<JSONArray>();
		retCode = core.bbands(0, raw_date.length - 1, c_close, period,
				optInNbDevUp, optInNbDevDn, MAType.Sma, outBeg, outNbeElement,
				outRealUpperBand, outRealMiddleBand, outRealLowerBand);
		if (retCode == RetCode.Success) {
			AnalystData upperBandAnalystData = new AnalystData(lastDate);
			AnalystData middleBandAnalystData = new AnalystData(lastDate);
			AnalystData lowerBandAnalystData = new AnalystData(lastDate);
			for (int i = 0; i < outNbeElement.value; i++) {
				upperBandArray.add(createSubArray(utc_time[outBeg.value + i],
						outRealUpperBand[i]));
				middleBandArray.add(createSubArray(utc_time[outBeg.value + i],
						outRealMiddleBand[i]));
				lowerBandArray.add(createSubArray(utc_time[outBeg.value + i],
						outRealLowerBand[i]));
			}
			if (fillMode == FillMode.YEARLY) {
				upperBandAnalystData.fillDataArrayByYear(upperBandArray);
				middleBandAnalystData.fillDataArrayByYear(middleBandArray);
				lowerBandAnalystData.fillDataArrayByYear(lowerBandArray);
			} else {
				upperBandAnalystData.fillDataArrayByMonth(upperBandArray);
				middleBandAnalystData.fillDataArrayByMonth(middleBandArray);
				lowerBandAnalystData.fillDataArrayByMonth(lowerBandArray);
			}
			Map<String, AnalystData> map = new HashMap<String, AnalystData>();
			map.put("UPPER", upperBandAnalystData);
			map.put("MID", middleBandAnalystData);
			map.put("LOWER", lowerBandAnalystData);
			return map;
		} else {
			return null;
		}
	}

	/**
	 * Parabolic SAR with acceleration step 0.02 and maximum 0.2, computed from highs and lows
	 * only; TA-Lib needs one earlier bar, so the first output belongs to bar 1.
	 */
	private AnalystData getSAR() {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();

		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outReal = new double[raw_date.length];

		retCode = core.sar(0, raw_date.length - 1, c_high, c_low, 0.02, 0.2,
				outBeg, outNbeElement, outReal);
		if (retCode == RetCode.Success) {
			for (int i = 0; i < outNbeElement.value; i++) {
				dataArray.add(createSubArray(utc_time[outBeg.value + i],
						outReal[i]));
			}

			if (fillMode == FillMode.YEARLY)
				data.fillDataArrayByYear(dataArray);
			else
				data.fillDataArrayByMonth(dataArray);
		} else {
			data = null;
		}

		return data;
	}

	/**
	 * Momentum is close[i] - close[i - period]; with period 14 the first value is at bar 14, so
	 * outBeg is 14.
	 */
	private AnalystData getMOM(int period) {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();

		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outReal = new double[raw_date.length];

		retCode = core.mom(0, raw_date.length - 1, c_close, period, outBeg,
				outNbeElement, outReal);
		if (retCode == RetCode.Success) {
			for (int i = 0; i < outNbeElement.value; i++) {
				dataArray.add(createSubArray(utc_time[outBeg.value + i],
						outReal[i]));
			}

			if (fillMode == FillMode.YEARLY)
				data.fillDataArrayByYear(dataArray);
			else
				data.fillDataArrayByMonth(dataArray);
		} else {
			data = null;
		}

		return data;
	}

	/**
	 * Williams %R over highs, lows and closes; the values lie between -100 and 0.
	 */
	private AnalystData getWIL(int period) {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();

		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outReal = new double[raw_date.length];

		retCode = core.willR(0, raw_date.length - 1, c_high, c_low, c_close,
				period, outBeg, outNbeElement, outReal);
		if (retCode == RetCode.Success) {
			for (int i = 0; i < outNbeElement.value; i++) {
				dataArray.add(createSubArray(utc_time[outBeg.value + i],
						outReal[i]));
			}

			if (fillMode == FillMode.YEARLY)
				data.fillDataArrayByYear(dataArray);
			else
				data.fillDataArrayByMonth(dataArray);
		} else {
			data = null;
		}

		return data;
	}

	/**
	 * OBV has no lookback, so outBeg is 0 and every bar gets a value, accumulated from volume
	 * signed by the close-to-close direction.
	 */
	private AnalystData getOBV() {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();

		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outReal = new double[raw_date.length];

		retCode = core.obv(0, raw_date.length - 1, c_close, c_volume, outBeg,
				outNbeElement, outReal);
		if (retCode == RetCode.Success) {
			for (int i = 0; i < outNbeElement.value; i++) {
				dataArray.add(createSubArray(utc_time[outBeg.value + i],
						outReal[i]));
			}

			if (fillMode == FillMode.YEARLY)
				data.fillDataArrayByYear(dataArray);
			else
				data.fillDataArrayByMonth(dataArray);
		} else {
			data = null;
		}

		return data;
	}

	/**
	 * Rate of change as a percentage, ((close / close 14 bars earlier) - 1) * 100; for closes 100
	 * then 110 the value is 10.
	 */
	private AnalystData getROC(int period) {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();

		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outReal = new double[raw_date.length];

		retCode = core.roc(0, raw_date.length - 1, c_close, period, outBeg,
				outNbeElement, outReal);
		if (retCode == RetCode.Success) {
			for (int i = 0; i < outNbeElement.value; i++) {
				dataArray.add(createSubArray(utc_time[outBeg.value + i],
						outReal[i]));
			}

			if (fillMode == FillMode.YEARLY)
				data.fillDataArrayByYear(dataArray);
			else
				data.fillDataArrayByMonth(dataArray);
		} else {
			data = null;
		}

		return data;
	}

	/**
	 * Money flow index needs volume as well as prices; its output lies between 0 and 100.
	 */
	private AnalystData getMFI(int period) {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();

		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outReal = new double[raw_date.length];

		retCode = core.mfi(0, raw_date.length - 1, c_high, c_low, c_close,
				c_volume, period, outBeg, outNbeElement, outReal);
		if (retCode == RetCode.Success) {
			for (int i = 0; i < outNbeElement.value; i++) {
				dataArray.add(createSubArray(utc_time[outBeg.value + i],
						outReal[i]));
			}

			if (fillMode == FillMode.YEARLY)
				data.fillDataArrayByYear(dataArray);
			else
				data.fillDataArrayByMonth(dataArray);
		} else {
			data = null;
		}

		return data;
	}

	/**
	 * RSI over closing prices; the first value appears only after period bars of price changes.
	 */
	private AnalystData getRSI(int period) {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();

		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outReal = new double[raw_date.length];

		retCode = core.rsi(0, raw_date.length - 1, c_close, period, outBeg,
				outNbeElement, outReal);
		if (retCode == RetCode.Success) {
			for (int i = 0; i < outNbeElement.value; i++) {
				dataArray.add(createSubArray(utc_time[outBeg.value + i],
						outReal[i]));
			}

			if (fillMode == FillMode.YEARLY)
				data.fillDataArrayByYear(dataArray);
			else
				data.fillDataArrayByMonth(dataArray);
		} else {
			data = null;
		}

		return data;
	}

	/**
	 * Default MACD settings: fast 12, slow 26, signal 9.
	 */
	private Map<String, AnalystData> getMACD() {
		return getMACD(12, 26, 9);
	}

	private Map<String, AnalystData> getMACD(int optInFastPeriod,
			int optInSlowPeriod, int optInSignalPeriod) {
		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outMACD = new double[raw_date.length];
		double[] outMACDSignal = new double[raw_date.length];
		double[] outMACDHist = new double[raw_date.length];
		List<JSONArray> macdArray = new ArrayList<JSONArray>();
		List<JSONArray> macdSignalArray = new ArrayList<JSONArray>();
		List<JSONArray> macdUpHistArray = new ArrayList<JSONArray>();
		List<JSONArray> macdDownHistArray = new ArrayList<JSONArray>();

		retCode = core.macd(0, raw_date.length - 1, c_close, optInFastPeriod,
				optInSlowPeriod, optInSignalPeriod, outBeg, outNbeElement,
				outMACD, outMACDSignal, outMACDHist);

		if (retCode == RetCode.Success) {
			AnalystData macdAnalystData = new AnalystData(lastDate);
			AnalystData macdSignalAnalystData = new AnalystData(lastDate);
			AnalystData macdUpHistAnalystData = new AnalystData(lastDate);
			AnalystData macdDownHistAnalystData = new AnalystData(lastDate);
			for (int i = 0; i < outNbeElement.value; i++) {
				macdArray.add(createSubArray(utc_time[outBeg.value + i],
						outMACD[i]));
				macdSignalArray.add(createSubArray(utc_time[outBeg.value + i],
						outMACDSignal[i]));
				// The histogram is split by sign so each part can be drawn on its own; zero goes
				// to the up series, so a value of -0.3 lands in HistogramD and 0.0 in HistogramU.
				// The two lists together hold one entry per output bar.
				if (outMACDHist[i] >= 0d) {
					macdUpHistArray.add(createSubArray(
							utc_time[outBeg.value + i], outMACDHist[i]));
				} else {
					macdDownHistArray.add(createSubArray(
							utc_time[outBeg.value + i], outMACDHist[i]));
				}
			}
			if (fillMode == FillMode.YEARLY) {
				macdAnalystData.fillDataArrayByYear(macdArray);
				macdSignalAnalystData.fillDataArrayByYear(macdSignalArray);
				macdUpHistAnalystData.fillDataArrayByYear(macdUpHistArray);
				macdDownHistAnalystData.fillDataArrayByYear(macdDownHistArray);
			} else {
				macdAnalystData.fillDataArrayByMonth(macdArray);
				macdSignalAnalystData.fillDataArrayByMonth(macdSignalArray);
				macdUpHistAnalystData.fillDataArrayByMonth(macdUpHistArray);
				macdDownHistAnalystData.fillDataArrayByMonth(macdDownHistArray);
			}
			Map<String, AnalystData> map = new HashMap<String, AnalystData>();
			map.put("MACD", macdAnalystData);
			map.put("Signal Line", macdSignalAnalystData);
			map.put("HistogramU", macdUpHistAnalystData);
			map.put("HistogramD", macdDownHistAnalystData);
			return map;
		} else {
			return null;
		}
	}

	/**
	 * Stochastic with a 14-bar fast K, smoothed by 3-bar simple averages for slow K and for D.
	 */
	private Map<String, AnalystData> getKDJ() {
		return getKDJ(14, 3, 3);
	}

	private Map<String, AnalystData> getKDJ(int optInFastK_Period,
			int optInSlowK_Period, int optInSlowD_Period) {
		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outSlowK = new double[raw_date.length];
		double[] outSlowD = new double[raw_date.length];
		List<JSONArray> kArray = new ArrayList<JSONArray>();
		List<JSONArray> dArray = new ArrayList<JSONArray>();
		List<JSONArray> jArray = new ArrayList<JSONArray>();
		retCode = core.stoch(0, raw_date.length - 1, c_high, c_low, c_close,
				optInFastK_Period, optInSlowK_Period, MAType.Sma,
				optInSlowD_Period, MAType.Sma, outBeg, outNbeElement, outSlowK,
				outSlowD);
		if (retCode == RetCode.Success) {
			AnalystData kAnalystData = new AnalystData(lastDate);
			AnalystData dAnalystData = new AnalystData(lastDate);
			AnalystData jAnalystData = new AnalystData(lastDate);
			for (int i = 0; i < outNbeElement.value; i++) {
				kArray.add(createSubArray(utc_time[outBeg.value + i],
						outSlowK[i]));
				dArray.add(createSubArray(utc_time[outBeg.value + i],
						outSlowD[i]));
				// J is derived here rather than by TA-Lib: for K 80 and D 70 it is 3 * 80 - 2 * 70
				// = 100, so J can go above 100 or below 0.
				jArray.add(createSubArray(utc_time[outBeg.value + i],
						(3 * outSlowK[i] - 2 * outSlowD[i])));
			}
			if (fillMode == FillMode.YEARLY) {
				kAnalystData.fillDataArrayByYear(kArray);
				dAnalystData.fillDataArrayByYear(dArray);
				jAnalystData.fillDataArrayByYear(jArray);
			} else {
				kAnalystData.fillDataArrayByMonth(kArray);
				dAnalystData.fillDataArrayByMonth(dArray);
				jAnalystData.fillDataArrayByMonth(jArray);
			}
			Map<String, AnalystData> map = new HashMap<String, AnalystData>();
			map.put("K", kAnalystData);
			map.put("D", dAnalystData);
			map.put("J", jAnalystData);
			return map;
		} else {
			return null;
		}
	}

	/**
	 * Raw volume per bar; like getLine it runs no TA-Lib call and cannot return null.
	 */
	private AnalystData getVOL() {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();
		for (int i = 0; i < raw_date.length; i++) {
			dataArray.add(createSubArray(utc_time[i], c_volume[i]));
		}

		if (fillMode == FillMode.YEARLY)
			data.fillDataArrayByYear(dataArray);
		else
			data.fillDataArrayByMonth(dataArray);
		return data;
	}

	/**
	 * Plus directional movement from highs and lows over 14 bars; minus DM below mirrors it with
	 * the low-side move.
	 */
	private AnalystData getPlusDM(int period) {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();

		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outReal = new double[raw_date.length];

		retCode = core.plusDM(0, raw_date.length - 1, c_high, c_low, period,
				outBeg, outNbeElement, outReal);
		if (retCode == RetCode.Success) {
			for (int i = 0; i < outNbeElement.value; i++) {
				dataArray.add(createSubArray(utc_time[outBeg.value + i],
						outReal[i]));
			}

			if (fillMode == FillMode.YEARLY)
				data.fillDataArrayByYear(dataArray);
			else
				data.fillDataArrayByMonth(dataArray);
		} else {
			data = null;
		}

		return data;
	}

	private AnalystData getMinusDM(int period) {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();

		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outReal = new double[raw_date.length];

		retCode = core.minusDM(0, raw_date.length - 1, c_high, c_low, period,
				outBeg, outNbeElement, outReal);
		if (retCode == RetCode.Success) {
			for (int i = 0; i < outNbeElement.value; i++) {
				dataArray.add(createSubArray(utc_time[outBeg.value + i],
						outReal[i]));
			}

			if (fillMode == FillMode.YEARLY)
				data.fillDataArrayByYear(dataArray);
			else
				data.fillDataArrayByMonth(dataArray);
		} else {
			data = null;
		}

		return data;
	}

	/**
	 * Plus DI also uses closes because it divides directional movement by the true range; minus DI
	 * below is its counterpart.
	 */
	private AnalystData getPlusDI(int period) {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();

		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outReal = new double[raw_date.length];

		retCode = core.plusDI(0, raw_date.length - 1, c_high, c_low, c_close,
				period, outBeg, outNbeElement, outReal);
		if (retCode == RetCode.Success) {
			for (int i = 0; i < outNbeElement.value; i++) {
				dataArray.add(createSubArray(utc_time[outBeg.value + i],
						outReal[i]));
			}

			if (fillMode == FillMode.YEARLY)
				data.fillDataArrayByYear(dataArray);
			else
				data.fillDataArrayByMonth(dataArray);
		} else {
			data = null;
		}

		return data;
	}

	private AnalystData getMinusDI(int period) {
		AnalystData data = new AnalystData(lastDate);
		List<JSONArray> dataArray = new ArrayList<JSONArray>();

		MInteger outBeg = new MInteger();
		MInteger outNbeElement = new MInteger();
		double[] outReal = new double[raw_date.length];

		retCode = core.minusDI(0, raw_date.length - 1, c_high, c_low, c_close,
				period, outBeg, outNbeElement, outReal);
		if (retCode == RetCode.Success) {
			for (int i = 0; i < outNbeElement.value; i++) {
				dataArray.add(createSubArray(utc_time[outBeg.value + i],
						outReal[i]));
			}

			if (fillMode == FillMode.YEARLY)
				data.fillDataArrayByYear(dataArray);
			else
				data.fillDataArrayByMonth(dataArray);
		} else {
			data = null;
		}

		return data;
	}

	/**
	 * Null-safe wrapper: returns null for an indicator whose calculation failed, so the caller can
	 * substitute an empty string.
	 */
	private String rangeOf(AnalystData series, String interval) {
		return series != null ? series.getDataInJsonWithRange(interval) : null;
	}

	/**
	 * Every entry except OHLC and LINE is a fragment of the form "LABEL":"range", where range is
	 * inserted as-is, so a caller can join fragments with commas inside braces. A failed indicator
	 * gives an empty string, except MACD and KDJ, whose keys are left out of the map entirely when
	 * their data is null.
	 */
	public Map<String, String> retrieveChartByInterval(String interval) {
		this.interval = interval;
		Map<String, String> dataDict = new HashMap<String, String>();
		// OHLC, LINE and VOL are always built in the constructor, so they are called directly
		// without rangeOf; only a null range string is replaced.
		String ohlc = ohlcData.getDataInJsonWithRange(interval);
		dataDict.put("OHLC", (ohlc != null ? ohlc : ""));

		String line = lineData.getDataInJsonWithRange(interval);
		dataDict.put("LINE", (line != null ? line : ""));

		String sma10 = rangeOf(sma10Data, interval);
		String sma30 = rangeOf(sma30Data, interval);
		String sma50 = rangeOf(sma50Data, interval);
		String sma100 = rangeOf(sma100Data, interval);
		String sma250 = rangeOf(sma250Data, interval);
		// For example sma10 = X produces the entry "SMA10":"X" under key SMA10.
		dataDict.put("SMA10", (sma10 != null ? "\"SMA10\":\"" + sma10 + "\""
				: ""));
		dataDict.put("SMA30", (sma30 != null ? "\"SMA30\":\"" + sma30 + "\""
				: ""));
		dataDict.put("SMA50", (sma50 != null ? "\"SMA50\":\"" + sma50 + "\""
				: ""));
		dataDict.put("SMA100", (sma100 != null ? "\"SMA100\":\"" + sma100
				+ "\"" : ""));
		dataDict.put("SMA250", (sma250 != null ? "\"SMA250\":\"" + sma250
				+ "\"" : ""));

		String ema10 = rangeOf(ema10Data, interval);
		String ema30 = rangeOf(ema30Data, interval);
		String ema50 = rangeOf(ema50Data, interval);
		String ema100 = rangeOf(ema100Data, interval);
		String ema250 = rangeOf(ema250Data, interval);
		dataDict.put("EMA10", (ema10 != null ? "\"EMA10\":\"" + ema10 + "\""
				: ""));
		dataDict.put("EMA30", (ema30 != null ? "\"EMA30\":\"" + ema30 + "\""
				: ""));
		dataDict.put("EMA50", (ema50 != null ? "\"EMA50\":\"" + ema50 + "\""
				: ""));
		dataDict.put("EMA100", (ema100 != null ? "\"EMA100\":\"" + ema100
				+ "\"" : ""));
		dataDict.put("EMA250", (ema250 != null ? "\"EMA250\":\"" + ema250
				+ "\"" : ""));

		String wma10 = rangeOf(wma10Data, interval);
		String wma30 = rangeOf(wma30Data, interval);
		String wma50 = rangeOf(wma50Data, interval);
		String wma100 = rangeOf(wma100Data, interval);
		String wma250 = rangeOf(wma250Data, interval);
		dataDict.put("WMA10", (wma10 != null ? "\"WMA10\":\"" + wma10 + "\""
				: ""));
		dataDict.put("WMA30", (wma30 != null ? "\"WMA30\":\"" + wma30 + "\""
				: ""));
		dataDict.put("WMA50", (wma50 != null ? "\"WMA50\":\"" + wma50 + "\""
				: ""));
		dataDict.put("WMA100", (wma100 != null ? "\"WMA100\":\"" + wma100 + "\""
				: ""));
		dataDict.put("WMA250", (wma250 != null ? "\"WMA250\":\"" + wma250 + "\""
				: ""));

		String sar = rangeOf(sarData, interval);
		// The label carries the SAR parameters, so the fragment reads "SAR(0.02, 0.2)":"..." while
		// the map key stays SAR.
		dataDict.put("SAR", (sar != null ? "\"SAR(0.02, 0.2)\":\"" + sar + "\""
				: ""));

		// Only the map itself is checked: all three bands are created together on success, so each
		// get returns a series.
		if (bollData != null) {
			String upper = bollData.get("UPPER").getDataInJsonWithRange(
					interval);
			String mid = bollData.get("MID").getDataInJsonWithRange(interval);
			String lower = bollData.get("LOWER").getDataInJsonWithRange(
					interval);
			String upperBandString = "\"UPPER\":\"" + upper + "\"";
			String middleBandString = "\"MID\":\"" + mid + "\"";
			String lowerBandString = "\"LOWER\":\"" + lower + "\"";
			// The three band fragments share one BOLL entry, joined with commas.
			dataDict.put(
					"BOLL",
					(upperBandString + "," + middleBandString + ","
							+ lowerBandString));
		} else {
			dataDict.put("BOLL", "");
		}

		String rsi = rangeOf(rsiData, interval);
		dataDict.put("RSI", (rsi != null ? "\"RSI14\":\"" + rsi + "\"" : ""));

		// A non-null map always has all four keys, set together in getMACD.
		if (macdData != null) {
			String macd = "\"MACD\":\""
					+ macdData.get("MACD").getDataInJsonWithRange(interval)
					+ "\"";
			String macdSignal = "\"Signal Line\":\""
					+ macdData.get("Signal Line").getDataInJsonWithRange(
							interval) + "\"";
			String macdUpHist = "\"HistogramU\":\""
					+ macdData.get("HistogramU").getDataInJsonWithRange(
							interval) + "\"";
			String macdDownHist = "\"HistogramD\":\""
					+ macdData.get("HistogramD").getDataInJsonWithRange(
							interval) + "\"";
			dataDict.put("MACD", (macd + "," + macdSignal + "," + macdUpHist
					+ "," + macdDownHist));
		}

		// As with MACD, the three KDJ series are combined into one comma-separated entry.
		if (kdjData != null) {
			String k = "\"K\":\"" + kdjData.get("K").getDataInJsonWithRange(interval) + "\"";
			String d = "\"D\":\"" + kdjData.get("D").getDataInJsonWithRange(interval) + "\"";
			String j = "\"J\":\"" + kdjData.get("J").getDataInJsonWithRange(interval) + "\"";
			dataDict.put("KDJ", (k + "," + d + "," + j));
		}

		String mom = rangeOf(momentumData, interval);
		// The label text differs from the key MOM; a consumer of the fragment sees the label
		// exactly as written here.
		dataDict.put("MOM", (mom != null ? "\"Moentum(14)\":\"" + mom + "\""
				: ""));
		
		String vol = volumeData.getDataInJsonWithRange(interval);
		dataDict.put("VOL", (vol != null ? "\"VOL\":\"" + vol + "\""
				: ""));

		String roc = rangeOf(procData, interval);
		dataDict.put("ROC", (roc != null ? "\"ROC(14)\":\"" + roc + "\"" : ""));

		String mfi = rangeOf(mfiData, interval);
		dataDict.put("MFI", (mfi != null ? "\"MFI(14)\":\"" + mfi + "\"" : ""));

		String plusDm = rangeOf(plusDmData, interval);
		// Keys for the directional lines keep their sign and period, such as +DM14 and -DI14, and
		// match their labels.
		dataDict.put("+DM14", (plusDm != null ? "\"+DM14\":\"" + plusDm + "\""
				: ""));

		String minusDm = rangeOf(minusDmData, interval);
		dataDict.put("-DM14", (minusDm != null ? "\"-DM14\":\"" + minusDm
				+ "\"" : ""));
		
		String plusDi = rangeOf(plusDiData, interval);
		dataDict.put("+DI14", (plusDi != null ? "\"+DI14\":\"" + plusDi + "\""
				: ""));

		String minusDi = rangeOf(minusDiData, interval);
		dataDict.put("-DI14", (minusDi != null ? "\"-DI14\":\"" + minusDi
				+ "\"" : ""));

		String wil = rangeOf(williamrData, interval);
		// The Williams %R fragment is keyed WIL but labelled WilliamsPctR(14).
		dataDict.put("WIL", (wil != null ? "\"WilliamsPctR(14)\":\"" + wil
				+ "\"" : ""));

		String obv = rangeOf(obvData, interval);
		dataDict.put("OBV", (obv != null ? "\"OBV\":\"" + obv + "\"" : ""));

		return dataDict;
	}
}
