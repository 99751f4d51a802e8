/*
 * Holds chart rows as JSON arrays whose element 0 is a timestamp in epoch milliseconds, and maps
 * named time windows to the row index where each window starts. Each fill method appends rows and
 * computes cutoffs by stepping back from lastDate. It then records, for each window, the first row
 * whose timestamp is later than that window's cutoff. getDataInJsonWithRange serializes the rows
 * from that index to the end, so the windows are correct only when the rows are in ascending time
 * order.
 */
package hk.com.dalnenor.imobility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class AnalystData {


    /**
     * All rows appended by either fill method, in arrival order; indexes stored in dataRange point
     * into this list.
     */
    private List<JSONArray> dataArray = new ArrayList<JSONArray>();
    /**
     * Maps a window name to its start index. A later fill call rescans the combined list from 0
     * and overwrites the keys it matches, while keys it never matches keep their earlier values.
     */
    private Map<String, Integer> dataRange = new HashMap<String, Integer>();
    private Date lastDate;

    public AnalystData(Date date){
        lastDate = date;
    }

    public String getDataInJson(){
        JSONArray jsonArray = new JSONArray();
        for (JSONArray subJsonArray : dataArray) {
            jsonArray.put(subJsonArray);
        }
        return jsonArray.toString();
    }

    public String getDataInJsonWithRange(String range){
        Integer index = dataRange.get(range);
        String ret = null;
        // An unknown or not-yet-set range returns null rather than an empty array. For example,
        // rows stamped 100, 200 and 300 with the range stored at index 1 produce the rows stamped
        // 200 and 300.
        if(index != null) {
            List<JSONArray> subList =  dataArray.subList(index,dataArray.size());
            JSONArray jsonArray = new JSONArray();
            for (JSONArray subJsonArray : subList) {
                jsonArray.put(subJsonArray);
            }
            ret = jsonArray.toString();
        }
        return ret;
    }

    /**
     * Shifts lastDate by amount units of the Calendar field in the default time zone and returns
     * epoch milliseconds; Calendar clamps the day, so one month back from day 31 lands on the last
     * day of a shorter month.
     */
    private long calculateTime(int type, int amount){
        Calendar cal = Calendar.getInstance();
        cal.setTime(lastDate);
        cal.add(type,amount);
        return cal.getTime().getTime();
    }

    public void fillDataArrayByMonth(List<JSONArray> jsonArray){
        dataArray.addAll(jsonArray);
        boolean dateRange1MonthAdded = false;
        boolean dateRange3MonthAdded = false;
        boolean dateRange6MonthAdded = false;
        boolean dateRange12MonthAdded = false;
        boolean dateRange24MonthAdded = false;
        long dateRange1Month = calculateTime(Calendar.MONTH, -1);
        long dateRange3Month = calculateTime(Calendar.MONTH, -3);
        long dateRange6Month = calculateTime(Calendar.MONTH, -6);
        long dateRange12Month = calculateTime(Calendar.MONTH, -12);
        long dateRange24Month = calculateTime(Calendar.MONTH, -24);
        // Indexes are relative to the whole list, not just the rows appended in this call. A
        // single row can set several keys when no earlier row fell after those cutoffs.
        for (int i=0; i<dataArray.size(); i++) {
            try {
                // A row whose element 0 is missing or not numeric throws here, and the empty catch
                // skips it, so it never becomes a window start.
                long dateRange = dataArray.get(i).getLong(0);

                if(dateRange24MonthAdded == false && dateRange > dateRange24Month) {
                    dataRange.put("2_year_daily",i);
                    dateRange24MonthAdded = true;
                }

                if(dateRange12MonthAdded == false && dateRange > dateRange12Month) {
                    dataRange.put("1_year_daily",i);
                    dateRange12MonthAdded = true;
                }

                if(dateRange6MonthAdded == false && dateRange > dateRange6Month) {
                    dataRange.put("6_month_daily",i);
                    dateRange6MonthAdded = true;
                }

                if(dateRange3MonthAdded == false && dateRange > dateRange3Month) {
                    dataRange.put("3_month_daily", i);
                    dateRange3MonthAdded = true;
                }

                if(dateRange1MonthAdded == false && dateRange > dateRange1Month) {
                    dataRange.put("1_month_daily", i);
                    dateRange1MonthAdded = true;
                }

                // Once all five windows are set, the remaining rows are not inspected.
                if(dateRange1MonthAdded && dateRange3MonthAdded && dateRange6MonthAdded && dateRange12MonthAdded && dateRange24MonthAdded){
                    return;
                }

            }catch (Exception e){

            }
        }
    }

    public void fillDataArrayByYear(List<JSONArray> jsonArray){
        dataArray.addAll(jsonArray);
        boolean dateRange1YearAdded = false;
        boolean dateRange2YearAdded = false;
        boolean dateRange3YearAdded = false;
        boolean dateRange5YearAdded = false;
        boolean dateRange6MonthAdded = false;
        long dateRange6Month = calculateTime(Calendar.MONTH, -6);
        long dateRange1Year = calculateTime(Calendar.YEAR, -1);
        long dateRange2Year = calculateTime(Calendar.YEAR, -2);
        long dateRange3Year = calculateTime(Calendar.YEAR, -3);
        long dateRange5Year = calculateTime(Calendar.YEAR, -5);
        for (int i=0; i<dataArray.size(); i++) {
            try {
                long dateRange = dataArray.get(i).getLong(0);

                if(dateRange5YearAdded == false && dateRange > dateRange5Year) {
                    dataRange.put("5_year_weekly",i);
                    dateRange5YearAdded = true;
                }

                if(dateRange3YearAdded == false && dateRange > dateRange3Year) {
                    dataRange.put("3_year_weekly",i);
                    dateRange3YearAdded = true;
                }

                if(dateRange2YearAdded == false && dateRange > dateRange2Year) {
                    dataRange.put("2_year_weekly",i);
                    dateRange2YearAdded = true;
                }

                if(dateRange1YearAdded == false && dateRange > dateRange1Year) {
                    dataRange.put("1_year_weekly",i);
                    dateRange1YearAdded = true;
                }

                if(dateRange6MonthAdded == false && dateRange > dateRange6Month) {
                    dataRange.put("6_month_weekly",i);
                    dateRange6MonthAdded = true;
                }

                // This is the same early exit as the monthly scan, applied to the five weekly
                // keys.
                if(dateRange5YearAdded && dateRange3YearAdded && dateRange2YearAdded && dateRange1YearAdded && dateRange6MonthAdded){
                    return;
                }

            }catch (Exception e){

            }
        }
    }
}
