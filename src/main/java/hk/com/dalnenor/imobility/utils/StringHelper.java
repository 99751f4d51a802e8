/*
 * Formats and compares numeric text for display: fixed decimal truncation, dotted version
 * ordering, JSON reads with a fallback, comma removal and K, M or B suffixes.
 */
package hk.com.dalnenor.imobility.utils;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class StringHelper {

    /**
     * Truncates without rounding: "12.3456%" with dp 2 gives "12.34%", keeping the tail from the
     * first non-digit. Without a dot, the text survives only if it is longer than two characters
     * and has a digit among its first two; otherwise, or when the string is too short for dp (as
     * with "1.5" and dp 3), the result is "--".
     */
    public static String forceDP(String data, int dp) {
        try {
            int indexDp = data.indexOf(".");
            if (indexDp > -1) {
                // truncate
                int numEnd = indexDp + 1 + dp;
                if (numEnd < data.length()) {
                    for (int i = numEnd; i < data.length(); i++) {
                        if (!Character.isDigit(data.charAt(i))) {
                            data = data.substring(0, numEnd) + data.substring(i);
                            return data;
                        }
                    }
                }
                data = data.substring(0, numEnd);
                return data;
            } else {
                if (data.length() > 2
                        && (Character.isDigit(data.charAt(0)) || Character.isDigit(data.charAt(1)))) {
                    return data;
                } else {
                    return "--";
                }
            }
        } catch (Exception e) {
            return "--";
        }
    }

    /**
     * Parts are compared numerically, so "1.10" beats "1.9". When the part counts differ, it falls
     * back to plain text order, where "1.10.0" sorts before "1.9".
     */
    public static int versionCompare(String v1, String v2) {
        String[] arrV1 = normalizeVersion(v1);
        String[] arrV2 = normalizeVersion(v2);
        if (arrV1.length == arrV2.length) {
            for (int i = 0; i < arrV1.length; i++) {
                int s = numStrComp(arrV1[i], arrV2[i]);
                if (s != 0) {
                    return s;
                }
            }
            return 0;
        } else {
            return v1.compareTo(v2);
        }
    }

    /**
     * Leading digit runs are compared as ints, and ties are settled by the remaining text. If
     * either part starts with a non-digit, the result is the difference of the run lengths.
     */
    private static int numStrComp(String s1, String s2) {
        int i = indexFirstNDigit(s1);
        int j = indexFirstNDigit(s2);

        if (i == 0 || j == 0) {
            return i - j;
        } else {
            int int1 = Integer.parseInt(s1.substring(0, i));
            int int2 = Integer.parseInt(s2.substring(0, j));

            if (int1 == int2) {
                return s1.substring(i).compareTo(s2.substring(j));
            } else {
                return int1 - int2;
            }
        }
    }

    private static int indexFirstNDigit(String s1) {
        int i;
        for (i = 0; i < s1.length(); i++) {
            if (!Character.isDigit(s1.charAt(i)))
                break;
        }
        return i;
    }

    public static String jsonSafeGetString(JSONObject jsonObject, String field) {
        return jsonSafeGetString(jsonObject, field, "nil");
    }

    /**
     * Any throwable, such as a missing field or a null object, yields def.
     */
    public static String jsonSafeGetString(JSONObject jsonObject, String field, String def) {
        try {
            return jsonObject.getString(field);
        } catch (Throwable t) {
            return def;
        }
    }

    private static String[] normalizeVersion(String version) {
        int dash = version.indexOf('-');
        if (dash > -1) {
            version = version.substring(0, dash);
        }
        return version.split("[.]");
    }

    /**
     * The index is not advanced because the next character shifts into the removed comma's place,
     * so "1,234,567" becomes "1234567".
     */
    public static String takepoint(String q) {

        int index = 0;
        while (true) {
            index = q.indexOf(",", index);
            if (index < 0) {
                return q;
            }
            q = q.substring(0, index) + q.substring(index + 1, q.length());
        }
    }

    /**
     * For example, 1500000 gives "1.5M", while exactly 1000 stays "1000". Past B it stops
     * dividing, so 2e12 gives "2000B". Non-numeric input throws.
     */
    public static String addUnit(String largeNumber) {
        DecimalFormat df = new DecimalFormat("#.###");
        double number = Double.valueOf(largeNumber);
        String[] unitArray = {"", "K", "M", "B"};
        int powerOfThousand = 0;
        // stop at the largest available unit
        while (number > 1000.0 && powerOfThousand < unitArray.length - 1) {
            number = number / 1000.0;
            powerOfThousand++;
        }

        return df.format(number) + unitArray[powerOfThousand];
    }
}
