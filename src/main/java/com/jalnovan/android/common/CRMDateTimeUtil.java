/*
 * Converts and formats dates using a time zone name stored in shared preferences and a table of
 * UTC offsets that is unarchived from an app file. A "local" time is shown as a Date shifted by
 * the zone's offset and then formatted or read in GMT, so its GMT fields equal the local
 * wall-clock time. For example, with an offset of 9.0, an instant at 00:00 UTC becomes a Date
 * whose GMT time reads 09:00. The parse and format helpers swallow errors and return null.
 */
package com.jalnovan.android.common;

import android.content.SharedPreferences;

import com.jalnovan.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 日付時刻関連ユーティリティ。
 */
public class CRMDateTimeUtil {

    /**
     * 現在設定されているタイムゾーン名取得。
     */
    public static String getCurrentTimeZoneString() {
        SharedPreferences sharedPreference = CRMSystemPropertyUtil.getCRMSharedPreference();
        String timeZone = sharedPreference.getString("SPKEY_TIME_ZONE", null);
        // A missing or empty preference falls back to the resource default and writes that default
        // back, so later calls read the stored value.
        if (timeZone == null || timeZone.length() == 0) {
            // デフォルトのタイムゾーンを利用
            timeZone = CRMApplication.getContext().getString(R.string.default_time_zone);

            SharedPreferences.Editor editor = sharedPreference.edit();
            editor.putString("SPKEY_TIME_ZONE", timeZone);
            editor.apply();
        }
        return timeZone;
    }

    /**
     * 現在登録されているタイムゾーンとUTCの時差取得。
     */
    public static float getCurrentTimeZoneDiff() {
        // タイムゾーン
        String timeZone = getCurrentTimeZoneString();
        CRMTimeZone object = getTimeZoneObject(timeZone);
        if (object == null) {
            // With no matching zone entry, or no table file, the offset comes from a string
            // resource parsed as hours.
            return Float.parseFloat(CRMApplication.getContext().getResources().getString(R.string.default_time_zone_diff));
        }
        return object.getUTCDiff();
    }

    /**
     * タイムゾーン名から、時差など対応する情報を取得。<br>
     *
     * @param timeZone タイムゾーン名。
     * @return タイムゾーン情報。
     */
    public static CRMTimeZone getTimeZoneObject(String timeZone) {
        @SuppressWarnings("unchecked")
        Map<String, CRMTimeZone> timeZones = (Map<String, CRMTimeZone>) CRMFileManager.unarchiveObjectFromFilesDir("timeZoneList.dat");
        if (timeZones == null) {
            return null;
        }
        return timeZones.get(timeZone);
    }

    /**
     * タイムゾーン指定から、UTCタイムへ変換。<br>
     * 日付をタイムゾーンの時差分移動させる。<br>
     *
     * @param date     変換対象日付。
     * @param timeZone 基準となるタイムゾーン名
     * @return UTC変換済み日付。
     */
    public static Date convertToUTC(Date date, String timeZone) {
        if (date == null) {
            return null;
        }
        CRMTimeZone object = getTimeZoneObject(timeZone);
        if (object == null) {
            return date;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The offset is in hours, converted to whole minutes. For example, 9.0 gives 540 and 5.5
        // gives 330, and the cast drops any fraction of a minute. Here it is subtracted to go back
        // to UTC.
        int offset = (int)(object.getUTCDiff() * 60);
        cal.add(Calendar.MINUTE, offset * -1);
        return cal.getTime();
    }

    /**
     * UTCタイムから、タイムゾーン時間へ変換。<br>
     * 日付をタイムゾーンの時差分移動させる。<br>
     *
     * @param date     変換対象日付。
     * @param timeZone 指定されたタイムゾーン
     * @return タイムゾーン変換済み日付。
     */
    public static Date convertFromUTC(Date date, String timeZone) {
        if (date == null) {
            return null;
        }
        CRMTimeZone object = getTimeZoneObject(timeZone);
        if (object == null) {
            return date;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The same minute offset is added, so convertFromUTC(convertToUTC(d, z), z) returns d.
        cal.add(Calendar.MINUTE, (int)(object.getUTCDiff() * 60));
        return cal.getTime();
    }

    /**
     * 文字列から日時を取得。
     */
    public static Date getDateTimeFromString(String dateTime, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            // A null string, an unparseable string or a bad pattern all yield null.
            return sdf.parse(dateTime);
        }
        catch(Exception e) {
            return null;
        }
    }

    public static Date getDateTimeFromString(String dateTime) {
        String dateTimeFormat = CRMApplication.getContext().getString(R.string.date_time_format);
        return getDateTimeFromString(dateTime, dateTimeFormat);
    }

    /**
     * 日時から文字列を取得。
     */
    public static String getDateTimeString(Date date, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            // A null date makes format throw, and that is returned as null.
            return sdf.format(date);
        }
        catch(Exception e) {
            return null;
        }
    }

    public static String getDateString(Date date) {
        String format = CRMApplication.getContext().getString(R.string.date_format);
        return getDateTimeString(date, format);
    }

    public static String getDateString2(Date date) {
        String format = CRMApplication.getContext().getString(R.string.date_format2);
        return getDateTimeString(date, format);
    }

    public static String getDateYearMonthString(Date date) {
        String format = CRMApplication.getContext().getString(R.string.date_year_month_format);
        return getDateTimeString(date, format);
    }

    public static String getDateYearString(Date date) {
        String format = CRMApplication.getContext().getString(R.string.date_year_format);
        return getDateTimeString(date, format);
    }

    public static String getDateTimeString(Date date) {
        String format = CRMApplication.getContext().getString(R.string.date_time_format);
        return getDateTimeString(date, format);
    }

    public static String getDateShortTimeString(Date date) {
        String format = CRMApplication.getContext().getString(R.string.date_short_time_format);
        return getDateTimeString(date, format);
    }

    public static String getTimeString(Date date) {
        String format = CRMApplication.getContext().getString(R.string.time_format);
        return getDateTimeString(date, format);
    }

    public static String getShortTimeString(Date date) {
        String format = CRMApplication.getContext().getString(R.string.short_time_format);
        return getDateTimeString(date, format);
    }

    /**
     * 現在時刻取得（設定されたタイムゾーン基準）
     */
    public static Date getCurrentDate() {
        // This is the shifted "local" Date that the GMT formatters print as the zone's wall-clock
        // time.
        return convertFromUTC(new Date(), getCurrentTimeZoneString());
    }

    public static String getCurrentDateString() {
        return getDateString(getCurrentDate());
    }

    public static String getCurrentDateTimeString() {
        return getDateTimeString(getCurrentDate());
    }

    public static String getCurrentDateTimeUTCString() {
        // The unshifted current instant is formatted in GMT, so this string gives the UTC
        // wall-clock time.
        return getDateTimeString(new Date());
    }

    /**
     * 現在時刻の曜日ロケール文字列取得
     */
    public static String getCurrentDayOfTheWeekString() {
        String result = "";

        Date currentDate = getCurrentDate();
        if (currentDate == null) {
            return result;
        }

        // A GMT calendar reads the weekday from the shifted Date, so the weekday follows the
        // configured zone's local day.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(currentDate);
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                result = CRMApplication.getContext().getString(R.string.day_of_the_week_sun);
                break;
            case Calendar.MONDAY:
                result = CRMApplication.getContext().getString(R.string.day_of_the_week_mon);
                break;
            case Calendar.TUESDAY:
                result = CRMApplication.getContext().getString(R.string.day_of_the_week_tue);
                break;
            case Calendar.WEDNESDAY:
                result = CRMApplication.getContext().getString(R.string.day_of_the_week_wed);
                break;
            case Calendar.THURSDAY:
                result = CRMApplication.getContext().getString(R.string.day_of_the_week_thu);
                break;
            case Calendar.FRIDAY:
                result = CRMApplication.getContext().getString(R.string.day_of_the_week_fri);
                break;
            case Calendar.SATURDAY:
                result = CRMApplication.getContext().getString(R.string.day_of_the_week_sat);
                break;
        }

        return result;
    }
}
