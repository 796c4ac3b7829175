/*
 * Date helpers built on Calendar in the default time zone. Each method copies its input into a
 * fresh Calendar, shifts or truncates it and returns a new Date, leaving the input untouched.
 */
package kd.tmc.fbp.common.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * A fresh Calendar per call, so callers share no state.
     */
    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Moves the given calendar to midnight in place, and also returns the result.
     */
    private static Date startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** 当天零点 */
    public static Date getCurrentDate() {
        return startOfDay(Calendar.getInstance());
    }

    /** 当前时刻 */
    public static Timestamp getCurrentTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** 日期前推 days 天 */
    public static Date getLastDay(Date date, int days) {
        Calendar calendar = calendar(date);
        // Negative days move the date forward instead.
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    /** 日期前推 months 个月 */
    public static Date getLastMonth(Date date, int months) {
        Calendar calendar = calendar(date);
        // Calendar.add clamps the day, so the 31st moved back one month lands on the 30th when the
        // earlier month has 30 days.
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTime();
    }

    /** 所在月第一天零点 */
    public static Date getFirstDayOfMonth(Date date) {
        Calendar calendar = calendar(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return startOfDay(calendar);
    }

    /** 所在月最后一天的最后一刻 */
    public static Date getLastDayOfMonth(Date date) {
        Calendar calendar = calendar(date);
        // getActualMaximum gives 28, 29, 30 or 31 for that particular month, so leap years come
        // out right.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return getDataFormat(calendar.getTime(), false);
    }

    /** 相对所在月偏移 offset 个月的那个月第一天零点 */
    public static Date getFirstDateOfAnyMonth(Date date, int offset) {
        Calendar calendar = calendar(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // The shift can cross a year, so offset 1 from any December date gives the first of the
        // next January.
        calendar.add(Calendar.MONTH, offset);
        return startOfDay(calendar);
    }

    /** isStart 为 true 取当天零点，否则取当天 23:59:59 */
    public static Date getDataFormat(Date date, boolean isStart) {
        Calendar calendar = calendar(date);
        // Clears every time field including milliseconds, so the end-of-day result is
        // 23:59:59.000.
        startOfDay(calendar);
        if (!isStart) {
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
        }
        return calendar.getTime();
    }

    public static boolean isSameDay(Date date1, Date date2) {
        // Gives false if either date is null, and true for two times on the same calendar day.
        return date1 != null && date2 != null && getDataFormat(date1, true).equals(getDataFormat(date2, true));
    }

    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** 月份，1-12 */
    public static int getMonth(Date date) {
        // Calendar months run from 0 to 11, hence the +1.
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public static String formatString(Date date, String pattern) {
        // Creates a new SimpleDateFormat on each call, since that class is not thread-safe; a null
        // date gives null.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            // parse(String) accepts a match at the start and ignores trailing text, and the
            // default lenient mode rolls out-of-range fields over, so month 13 becomes a later
            // year.
            return text == null ? null : new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // A parse failure surfaces as a business exception carrying the text that failed.
            throw new KDBizException(String.format("日期格式错误：%s", text));
        }
    }
}
