/*
 * Static helpers shared across the client: date formatting and parsing in fixed patterns (some
 * forced to UTC, others in the device zone), lenient JSON accessors that log or fall back instead
 * of throwing, key=value extraction from line-based messages, host name and IPv4 checks, a
 * screen-size test, and parsers for time zone offsets and leading integers. Each method builds its
 * own SimpleDateFormat, so no formatter state is shared between calls.
 */
package com.melmetec.secureguardclient;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 각종 유틸리티 함수와 필요한 데이터를 저장하는 필드를 구현함.
 */
public final class Util {
    public static final String DATE_FORMAT_ISO_UTC_IN  = "yyyy-MM-dd'T'HH:mm:ssX";
    private static final String DATE_FORMAT_ISO_UTC_OUT = "yyyy-MM-dd'T'HH:mm:ssX";
    public static final String DATE_FORMAT_Jenny2 = "yy-M-d-H-m-s";
    private static final String DATE_FORMAT_Jenny4 = "yyyy-M-d-H-m-s";
    public static final String DATE_FORMAT_Tank = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT_Playback = "yyyy-MM-dd HH:mm:ss";
    private static final String TIME_FORMAT_Playback = "%02d:%02d:%02d";
    public static final String DATE_FORMAT_yyyyMMdd = "yyyy-MM-dd";
    public static final String TIME_FORMAT_HHmmss = "HH:mm:ss";
    /**
     * Uses the raw offset, which excludes daylight saving. It is read once when the class loads,
     * so a later change to the device zone is not picked up.
     */
    public static final long GMT_OFFSET_SECONDS = TimeZone.getDefault().getRawOffset() / 1000;

    /**
     * Date 타임 스탬프를 Jenny 대화 메시지에서 선언된 형식의 UTC 상대 날짜 문자열로 변환함.
     * @param date (Date 객체) 변환할 날짜 시간
     * @return (String) Jenny 대화 메시지에서 사용될 날짜 스트링
     */
    public static String formatDateJenny(Date date) {
        // No field is zero-padded, so hour 9, minute 5, second 3 end the string as -9-5-3.
        SimpleDateFormat objFormat = new SimpleDateFormat(DATE_FORMAT_Jenny4, Locale.US);
        objFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return objFormat.format(date);
    }

    /**
     * 타임 스탬프를 ISO 8601 형식의 UTC 날짜 문자열로 변환함.
     * @param timestamp (long) 변환할 날짜 시간
     * @return (String) ISO 8601 형식의 날짜 스트링
     */
    public static String formatDateISO(long timestamp) {
        SimpleDateFormat objFormat = new SimpleDateFormat(DATE_FORMAT_ISO_UTC_OUT, Locale.US);
        Date date = new Date(timestamp);
        // With the zone set to UTC, the X letter prints Z instead of a numeric offset.
        objFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return objFormat.format(date);
    }
    public static String formatDatePlayback(Calendar calendar) {
        // Same pattern as formatDateTimeTank, but formatted in the device default zone rather than
        // UTC.
        SimpleDateFormat objFormat = new SimpleDateFormat(DATE_FORMAT_Playback, Locale.US);
        return objFormat.format(calendar.getTime());
    }
    public static String formatDate(Date date) {
        SimpleDateFormat objFormat = new SimpleDateFormat(DATE_FORMAT_yyyyMMdd, Locale.US);
        return objFormat.format(date);
    }

    public static String formatDateTimeTank(Calendar calendar) {
        SimpleDateFormat objFormat = new SimpleDateFormat(DATE_FORMAT_Tank, Locale.US);
        objFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return objFormat.format(calendar.getTime());
    }

    public static String formatTime(Date date) {
        SimpleDateFormat objFormat = new SimpleDateFormat(TIME_FORMAT_HHmmss, Locale.US);
        return objFormat.format(date);
    }

    /**
     * Splits a count of seconds, and hours are not capped at 24: 3725 gives h=1,
     * m=(3725-3600)/60=2, s=5, so 01:02:05. 90000 gives 25:00:00.
     */
    static String formatTime(int timeval) {
        int h = timeval / 3600;
        int m = (timeval - 3600 * h) / 60;
        int s = timeval % 60;
        return String.format(Locale.getDefault(), TIME_FORMAT_Playback, h, m, s);
    }

    /**
     * Returns null, after logging under tag, when the key is missing or its value is not an array,
     * so callers must check for null.
     */
    public static JSONArray getJSONArray(String tag, JSONObject jo, String name) {
        JSONArray r;
        try {
            r = jo.getJSONArray(name);
        } catch (Throwable t) {
            Log.e(tag, t.getLocalizedMessage());
            r = null;
        }
        return r;
    }

    public static JSONObject getJSONArrayItem(String tag, JSONArray ja, int index) {
        JSONObject r;
        try {
            r = ja.getJSONObject(index);
        } catch (Throwable t) {
            Log.e(tag, t.getLocalizedMessage());
            r = null;
        }
        return r;
    }

    /**
     * These getters return defaultValue for a missing key or a value that cannot be converted.
     * org.json coerces compatible values, so the string "5" still reads as 5.
     */
    public static boolean getJSONBool(JSONObject jo, String name, boolean defaultValue) {
        try {
            return jo.getBoolean(name);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    public static int getJSONInt(JSONObject jo, String name, int defaultValue) {
        try {
            return jo.getInt(name);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    public static String getJSONString(JSONObject jo, String name, String defaultValue) {
        try {
            return jo.getString(name);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * Only the first plain-substring occurrence of key is examined. If '=' does not follow it
     * directly, the result is empty even when a later occurrence would match. For
     * "port=554\r\nname=x" and key "port", the value stops at the CR, giving 554.
     */
    public static String getValue(String msg, String key) {
        int vp, ep;
        if ((vp = msg.indexOf(key)) < 0)
            return "";
        vp += key.length();
        if (vp >= msg.length() || msg.charAt(vp) != '=')
            return "";
        vp++;
        ep = msg.indexOf('\r', vp);
        int lf = msg.indexOf('\n', vp);
        int len = msg.length();
        if (ep < 0) ep = len;
        if (lf >= 0 && lf < ep)
            ep = lf;
        return msg.substring(vp, ep);
    }

    /**
     * Every character must be an ASCII letter, a digit, or one of - . _ ~, and an empty string
     * passes.
     */
    public static boolean isDDNSNameValid(String value) {
        String valid = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~";
        int len = value.length();
        for (int i = 0; i < len; i++)
            if (!valid.contains(String.format("%c", value.charAt(i))))
                return false;
        return true;
    }

    /**
     * Needs exactly four dot-separated decimal parts, each 0 to 255. When reserved is true, a
     * first part of 0, 127 or 255 is also rejected. Any unparsable part returns false through the
     * catch.
     */
    public static boolean isIPV4Address(String value, boolean reserved) {
        String[] octets = value.split("[.]");
        if (octets.length == 4) {
            for (int i = 0; i < 4; i++) {
                try {
                    int n = Integer.parseInt(octets[i], 10);
                    if (!reserved)
                        ;
                    else if (i == 0) {
                        if (n == 0 || n == 127 || n == 255)
                            return false;
                    }
                    if (n < 0 || n > 255)
                        return false;
                } catch (Throwable t) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    static boolean isTablet(Activity activity) {
        boolean r;
        DisplayMetrics metrics;
        double ppi;
        float x, y;
        metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Pixels divided by dots per inch give physical inches, so ppi holds the diagonal length.
        // For example, 1200x1920 at 240 dpi gives 5 and 8, a diagonal of about 9.43, which counts
        // as a tablet.
        x = metrics.widthPixels / metrics.xdpi;
        y = metrics.heightPixels / metrics.ydpi;
        ppi = Math.sqrt(x * x + y * y);
        r = ppi >= 7.0;
        return r;
    }

    /**
     * JSON 형식 문자열에서 JSONObject를 생성함.
     */
    public static JSONObject jsonObjectFromString(String msg) {
        JSONObject r;
        try {
            // Malformed or null input is logged and turned into a null result.
            r = new JSONObject(msg);
        } catch (Throwable t) {
            Log.e("FRAG_SERVER", t.getLocalizedMessage());
            r = null;
        }
        return r;
    }

    /**
     * The instant is read in the zone of the given format, then placed in a Calendar in the
     * default zone. Any parse failure yields null.
     */
    public static Calendar parseDate(String dt, SimpleDateFormat format) {
        Calendar calendar;
        try {
            Date date = format.parse(dt);
            calendar = GregorianCalendar.getInstance();
            calendar.setTime(date);
        } catch (Throwable t) {
            calendar = null;
        }
        return calendar;
    }
    public static Calendar parseDate(String dt, String strformat) {
        SimpleDateFormat format = new SimpleDateFormat(strformat, Locale.US);
        return parseDate(dt, format);
    }

    public static int parseInt(String msg, int defaultValue) {
        try {
            return Integer.parseInt(msg);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * The sign is inverted: a leading '-' gives a positive result, and anything else gives a
     * negative one. tzo must be non-empty, since charAt(0) is read first.
     */
    public static long parseTimeZoneOffset(String tzo) {
        int sign;
        int slen;
        long offs;
        if (tzo.charAt(0) == '-') {
            sign = 1;
            tzo = tzo.substring(1);  // 부호 제거
        }
        else
            sign = -1;
        String[] tz = tzo.split("[:]");
        if ((slen = tz.length) == 1) {
            long n = parseInt(tzo, 0);
            // A single field under 15 counts as hours. Larger values are read as hhmm: "-0830"
            // parses to 830, giving 8*3600+30*60=30600.
            if (n < 15)
                offs = n * 3600;  // 시간이 15보다 작으면 시간 *60*60
            else {
                long h = n / 100 * 60 * 60;  // 인덱스가 2개 이상이면 앞 두개는 시간으로
                offs = h + (n % 100 * 60);  // 나머지는 분으로
            }
        }
        else {
            // Fields are hours, minutes, then seconds, and anything past the third is ignored.
            // "-8:30:13" gives 28800+1800+13=30613, and a non-numeric field adds 0.
            if (slen > 3)
                slen = 3;
            offs = 0;
            long mul = 3600;
            for (int i = 0; i < slen; i++) {
                int n = parseInt(tz[i], 0);
                offs += n * mul;
                mul /= 60;
            }
        }
        return offs * sign;
    }

    /**
     * Time Zone Offset 문자열에서 각 항목을 분리함.
     * @param tzo 알려진 형식의 GMT Time Zone Offset 문자열(예 : -8:30:13, -0830, +9)
     * @return (String[]) 첫 숫자 앞의 문자열, 부호와 콜론을 포함한 숫자열, 그 뒤의 문자열,
     *                    다음 숫자부터의 나머지 문자열의 4개 항목. 만일 리턴된 문자열의 길이가 0이면
     *                    해당 항목이 문자열에 없었으므로 적절하게 초기화해야 함.
     */
    public static String[] splitTimeZone(String tzo) {
        char c;
        String[] rc;
        int epos, len, mul, spos;
        len = tzo.length();
        spos = 0;
        mul = 0;
        for (epos = 0; epos < len; epos++) {
            c = tzo.charAt(epos);
            if (c == '-')
                mul = -1;
            else if (c >= '0' && c <= '9') {  // 부호 또는 숫자가 나타날 때까지 반복
                // mul is -1 only when the '-' sits directly before the digit, because any other
                // character resets it. Stepping back one place puts the sign into the numeric
                // part. For "GMT-8:30", epos lands on 3, so rc[0] is "GMT".
                epos += mul;  // 숫자가 나타날 때 부호가 있었으면 부호 하나 건너뛰어야 함
                break;
            }
            else
                mul = 0;
        }
        rc = new String[4];
        rc[0] = tzo.substring(spos, epos);
        spos = epos;
        // Subtracting mul restarts the scan after the sign. It collects digits and colons, so
        // "GMT-8:30" gives rc[1]="-8:30", and rc[2] and rc[3] are empty.
        for (epos = spos - mul; epos < len; epos++) {
            c = tzo.charAt(epos);
            if (c == ':')
                ;
            else if (c < '0' || c > '9')  // 콜론이나 숫자가 아니면 중단
                break;
        }
        rc[1] = tzo.substring(spos, epos);
        mul = 0;
        for (spos = epos; spos < len; spos++) {
            c = tzo.charAt(spos);
            if (c == '-')
                mul = -1;
            else if (c >= '0' && c <= '9') {  // 부호 또는 숫자가 나타날 때까지 반복
                spos += mul;  // 숫자가 나타날 때 부호가 있었으면 부호 하나 건너뛰어야 함
                break;
            }
            else
                mul = 0;
        }
        rc[2] = tzo.substring(epos, spos);
        rc[3] = tzo.substring(spos, len);
        return rc;
    }

    /**
     * Parses the longest leading run of digits, allowing a sign only as the first character.
     * "12ab" gives 12 and "-7x" gives -7. "x5", a lone "+", or a run too long for int fails in
     * parseInt and returns defaultValue.
     */
    public static int stringToInt(String value, int defaultValue) {
        char[] digits = value.toCharArray();
        int len = 0;
        for (char d : digits) {
            if (d >= '0' && d <= '9')
                ;
            else if (len > 0)
                break;
            else if (d == '+' || d == '-')  // 맨 앞의 한 번만 +/-기호가 허용됨
                ;
            else
                break;
            len++;
        }
        return parseInt(value.substring(0, len), defaultValue);
    }

}
