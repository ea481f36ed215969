/*
 * Static helpers that parse, format, shift and compare dates held as strings, Date objects, epoch
 * milliseconds or packed integers, and turn them into Chinese relative labels such as minutes or
 * days ago. Nearly every method builds a new SimpleDateFormat per call, mostly in the default
 * locale and time zone. Many methods swallow parse errors and return "", null, 0, false, -1, the
 * input text or the epoch instead of throwing. Several build on each other: getMonthFirstDay and
 * getMonthLastDay go through getDateFromNow on yyyyMMdd strings, the isDayAfter checks use
 * strToDate, and isWorkingHours and isTradeTime use isBetweenTwoTimes. Working hours are read from
 * the "qhkh" SharedPreferences keys "starttime" and "endtime", stored as HHmm digits.
 */
package com.cymevex.qhkh.supportlib.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cymevex.qhkh.model.IntevalTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    private static final String TAG = DateUtil.class.getSimpleName();
    /**
     * Shared by isSameWeek and isSameMonth through formatDateInt. It is created once when the
     * class loads, so each reuse overwrites its year, month and day but keeps the time of day it
     * was created with.
     */
    private static Calendar sCalendar = Calendar.getInstance();

    /**
     * 时间日期格式转字符串
     *
     * @param date   日期
     * @param format 字符串格式
     * @return date和format不合法的话，返回空串
     */
    public static String DateToStr(Date date, String format) {
        if (date == null || TextUtils.isEmpty(format)) {
            return "";
        }
        // Only null and empty are screened. An illegal pattern makes the SimpleDateFormat
        // constructor throw IllegalArgumentException, which is not caught here, unlike dateToStr,
        // which returns "" on any exception.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }

    /**
     * 字符串转时间日期格式
     *
     * @param strDate   日期字符串
     * @param formatStr 字符串格式
     * @return strDate和formatStr不合法的话，返回null
     */
    public static Date StrToDate(String strDate, String formatStr) {
        if (TextUtils.isEmpty(strDate) || TextUtils.isEmpty(formatStr)) {
            return null;
        }
        Date date = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatStr);
        try {
            // Only ParseException is caught, so unparsable text prints a stack trace and yields
            // null; e.g. "2024/03/05" against "yyyy-MM-dd" gives null.
            date = simpleDateFormat.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 字符串转时间日期格式
     *
     * @param strDate       String,日期字符串
     * @param strDateFormat String,日期格式
     * @return Date
     */
    public static Date StringToDate(String strDate, String strDateFormat) {
        // Works like StrToDate but without the empty-input guard: an empty string raises
        // ParseException and returns null, while any other exception reaches the caller.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(strDateFormat);
        Date date = null;
        try {
            date = simpleDateFormat.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 计算两个日期之间相差的天数
     *
     * @param smdate 较小的时间
     * @param bdate  较大的时间
     * @return 相差天数
     */
    public static int calDaysWithTwoDate(String smdate, String bdate) {
        if (TextUtils.isEmpty(smdate) || TextUtils.isEmpty(bdate)) {
            return 0;
        }
        long between_days = 0;
        // Both strings must be yyyyMMdd; if either fails to parse, between_days stays 0 and 0 is
        // returned.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Date sdate = sdf.parse(smdate);
            Date edate = sdf.parse(bdate);
            //毫秒ms
            long between_ms = edate.getTime() - sdate.getTime();
            // The millisecond difference is divided by 86,400,000 and truncated toward zero, so
            // "20240101" to "20240111" gives 10 and swapping the arguments gives -10.
            between_days = between_ms / (1000 * 3600 * 24);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return (int) between_days;
    }

    /**
     * 用来全局比较时间
     *
     * @param nowTime   当前时间
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param formatStr 格式
     * @param type      0 不含边界   1 含边界
     * @return 是否在时间段内
     */
    public static boolean compareToTime(String nowTime, String startTime, String endTime, String formatStr, int type) {
        try {
            boolean flag = false;
            // All three strings go through this one format. Any failure, including a null
            // argument, lands in the catch and yields false.
            SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
            Calendar date = Calendar.getInstance();
            date.setTime(sdf.parse(nowTime));

            //设置开始时间
            Calendar begin = Calendar.getInstance();
            begin.setTime(sdf.parse(startTime));

            //设置结束时间
            Calendar end = Calendar.getInstance();
            end.setTime(sdf.parse(endTime));

            // type 0 excludes both bounds, type 1 includes them, and any other type falls through
            // to the final false; e.g. nowTime equal to startTime is true only with type 1.
            if (0 == type) {
                // 处于开始时间之后和结束时间之前为true
                if (date.after(begin) && date.before(end)) {
                    flag = true;
                }
                return flag;
            } else if (1 == type) {
                if ((date.equals(begin) || date.after(begin)) && (date.equals(end) || date.before(end))) {
                    flag = true;
                }
                return flag;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean compareTwoTime(String time1, String time2, String formatStr) {

        // Empty inputs give false, the same answer as when time1 is later. Locale.CHINA below
        // makes locale-dependent fields parse the same on any device.
        if (TextUtils.isEmpty(time1) || TextUtils.isEmpty(time2) || TextUtils.isEmpty(formatStr)) {
            return false;
        }

        SimpleDateFormat df = new SimpleDateFormat(formatStr, Locale.CHINA);

        try {
            Date date1 = df.parse(time1);
            Date date2 = df.parse(time2);

            // Equal instants count as in order, so "10:00" against "10:00" returns true; a parse
            // failure returns false.
            return !date1.after(date2);//date1在date2前或相等

        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String dateToStamp(String s) {
        Date d = null;
        // The result is epoch milliseconds as a decimal string, read in the default time zone.
        // Unparsable input leaves d null, which yields "0".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            d = format.parse(s);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long l = d != null ? d.getTime() : 0;
        return String.valueOf(l);
    }

    /**
     * d2减d1的天数差
     *
     * @param d1 Date
     * @param d2 Date
     * @return long 天数
     */
    @SuppressLint("SimpleDateFormat")
    public static long getDateDiff(Date d1, Date d2) {
        try {
            Calendar tmpCal = Calendar.getInstance();
            // The round trip through Calendar keeps the millisecond values as they are. A null
            // date throws inside the try, and the method then returns 0. The result is d2 minus d1
            // in whole days, truncated toward zero.
            tmpCal.setTime(d1);
            long time1 = tmpCal.getTimeInMillis();
            tmpCal.setTime(d2);
            long time2 = tmpCal.getTimeInMillis();
            return (time2 - time1) / (1000 * 3600 * 24);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * 日期类型转化的字符串
     *
     * @param dt      Date
     * @param pattern DTFormat
     * @return String 输入的dt为null或pattern为null, 则输出""; dt为非null,pattern不为null,正常转化
     */
    @SuppressLint("SimpleDateFormat")
    public static String dateToStr(Date dt, String pattern) {
        try {
            // Any exception, including a null date or pattern, is caught and turned into "".
            DateFormat sdf = new SimpleDateFormat(pattern);
            return sdf.format(dt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";

    }

    public static String dateToWeek(Date datetime) {
        final String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(datetime);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes this
        // Sunday-first array; a Wednesday gives 4 - 1 = 3.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0)
            w = 0;

        return weekDays[w];
    }

    /**
     * 获取前一天的日期
     *
     * @param dt Date
     * @return Date
     */
    public static Date getPreviousDay(Date dt) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        // Calendar.add moves across month and year ends, so 1 March 2024 becomes 29 February 2024.
        cal.add(Calendar.DATE, -1);
        return cal.getTime();

    }

    /**
     * 获取若干天之前的日期
     *
     * @param date 日期
     * @param days 往前的天数
     * @return Date
     */
    public static Date getPreDay(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // A negative days value moves the date forward instead.
        cal.add(Calendar.DATE, -days);
        return cal.getTime();
    }

    /**
     * 获得下一天的日期
     *
     * @param currentDate
     * @return
     */
    public static Date getNextDay(Date currentDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        cal.add(Calendar.DATE, 1);
        return cal.getTime();
    }

    /**
     * 获取相隔若干月的日期
     *
     * @param month int
     * @return Date
     */
    public static Date getNextMonth(Date dt, int month) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(dt);
        // Calendar.add clamps the day to the length of the target month, so 31 January plus one
        // month gives the last day of February. A negative month goes back.
        cal.add(Calendar.MONTH, month);
        return cal.getTime();
    }

    /**
     * 获取下一月
     *
     * @param yearMonth 日期
     * @return
     */
    public static Date getNextMonth(Date yearMonth) {
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(yearMonth);
        // Behaves like getNextMonth(dt, 1), including the clamp to the end of the month.
        rightNow.add(Calendar.MONTH, 1);
        return rightNow.getTime();
    }

    /**
     * 某年某月的天数
     *
     * @param date
     * @return int
     */
    public static int getDaysOfMonth(Date date) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(date);
        // getActualMaximum accounts for leap years, so any date in February 2024 gives 29.
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取毫秒时间对应的月份(不补0)
     *
     * @param millis 毫秒时间
     * @return 月份
     */
    public static String getMonth(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // Calendar.MONTH is zero-based, hence the +1; a millisecond value in March gives "3".
        return String.valueOf(cal.get(Calendar.MONTH) + 1);
    }

    /**
     * 某年某月的某天是周几
     *
     * @param date   日期字符串
     * @param format 日期格式
     * @return 星期序号, 解析失败返回 -1
     */
    public static int getWeekDay(String date, String format) {
        int weekday = -1;
        try {
            Calendar rightNow = Calendar.getInstance(TimeZone.getDefault());
            // Any exception, including a null or unparsable date, returns -1 from the catch.
            Date today = new SimpleDateFormat(format).parse(date);
            Date now = new Date();

            rightNow.setTime(today);
            // DAY_OF_WEEK is read in the default time zone, from 1 for Sunday to 7 for Saturday.
            // Both recognised week starts below subtract one, so a Friday, 6, becomes 5.
            weekday = rightNow.get(Calendar.DAY_OF_WEEK);

            // This second setTime only serves to read getFirstDayOfWeek, which comes from the
            // default locale and not from either date.
            rightNow.setTime(now);
            int firstDayOfWeek = rightNow.getFirstDayOfWeek();
            if (firstDayOfWeek == Calendar.SUNDAY) {
                weekday -= 1;
            } else if (firstDayOfWeek == Calendar.MONDAY) {
                // DAY_OF_WEEK does not depend on the week start, so a Monday-start locale gives the
                // same Sunday-first index that getWeek's array expects.
                weekday -= 1;
            }
        } catch (Exception e) {
            return -1;
        }

        return weekday;
    }

    public static String getWeek(String date, String format) {
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(format)) {
            return "";
        }
        // Empty inputs and a -1 from getWeekDay both give "".
        int pos = getWeekDay(date, format);

        if (pos < 0) {
            return "";
        }

        final String[] dayNames = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        // pos is within 0..6, Sunday first.
        return dayNames[pos];
    }

    /**
     * 日期格式化
     *
     * @param date
     * @param informatStr
     * @param outformatStr
     * @return
     */
    public static String formatStrDate(String date, String informatStr, String outformatStr) {
        String resultStr = "";
        try {
            // A blank date, an empty format or any exception, such as a parse failure or a null
            // format, gives ""; e.g. "20240305" read as "yyyyMMdd" and written as "yyyy-MM-dd"
            // gives "2024-03-05".
            if (null != date && !"".equals(date.trim())) {
                if (!"".equals(informatStr) && !"".equals(outformatStr)) {
                    SimpleDateFormat inputsdf = new SimpleDateFormat(informatStr);
                    SimpleDateFormat outputsdf = new SimpleDateFormat(outformatStr);
                    Date inDate = inputsdf.parse(date);
                    resultStr = outputsdf.format(inDate);
                } else {
                    return resultStr;
                }
            } else {
                return resultStr;
            }
        } catch (Exception e) {
            return resultStr;
        }

        return resultStr;

    }

    /**
     * 是否是同年同月同日
     *
     * @param date
     * @param nowDate
     * @return
     */
    public static boolean isSameDate(Date date, Date nowDate) {

        boolean isSame = false;
        // A null on either side gives false. Year, month and day are read in the default time
        // zone.
        if (null != date && null != nowDate) {
            Calendar dateC = Calendar.getInstance();
            dateC.setTime(date);
            Calendar nowDateC = Calendar.getInstance();
            nowDateC.setTime(nowDate);
            boolean sameYear = dateC.get(Calendar.YEAR) == nowDateC.get(Calendar.YEAR);
            boolean sameMonth = dateC.get(Calendar.MONTH) == nowDateC.get(Calendar.MONTH);
            boolean sameDay = dateC.get(Calendar.DAY_OF_MONTH) == nowDateC.get(Calendar.DAY_OF_MONTH);
            if (sameYear && sameMonth && sameDay) {
                isSame = true;
            }
        }
        return isSame;
    }


    public static boolean isSameYear(Date date, Date nowDate) {

        boolean isSame = false;
        if (null != date && null != nowDate) {
            Calendar dateC = Calendar.getInstance();
            dateC.setTime(date);
            Calendar nowDateC = Calendar.getInstance();
            nowDateC.setTime(nowDate);
            // Only the year is compared, and any null argument gives false; getDetailTime uses
            // this to decide whether to print the year.
            boolean sameYear = dateC.get(Calendar.YEAR) == nowDateC.get(Calendar.YEAR);
            if (sameYear) {
                isSame = true;
            }
        }
        return isSame;
    }

    /**
     * 两个日期之间的天数
     *
     * @param startDateStr
     * @param endDateStr
     * @return
     */
    public static int daysBetween(String startDateStr, String endDateStr) {
        int days = 0;
        long start = 0;
        long end = 0;
        Calendar cal = Calendar.getInstance();
        // Both strings must be yyyyMMdd.
        SimpleDateFormat inputsdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Date startDate = inputsdf.parse(startDateStr);
            cal.setTime(startDate);
            start = cal.getTimeInMillis();

            Date endDate = inputsdf.parse(endDateStr);
            cal.setTime(endDate);
            end = cal.getTimeInMillis();
        } catch (ParseException e) {
            // A failure in either parse resets both values, so the result is 0 rather than a
            // partial difference.
            start = 0;
            end = 0;
        }
        // The result is start minus end, so it is positive when startDateStr is the later date;
        // e.g. "20240110" and "20240101" give 9. Integer.parseInt on the long's text throws
        // NumberFormatException if the count leaves the int range.
        long between_days = (start - end) / (1000 * 3600 * 24);
        days = Integer.parseInt(String.valueOf(between_days));

        return days;
    }

    public static int daysBetweenTwoDates(String dateStr1, String dateStr2, String format) {
        if (TextUtils.isEmpty(dateStr1) || TextUtils.isEmpty(dateStr2) || TextUtils.isEmpty(format)) {
            return 0;
        }
        int days = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            Calendar cal = Calendar.getInstance();
            cal.setTime(sdf.parse(dateStr1));
            long time1 = cal.getTimeInMillis();
            cal.setTime(sdf.parse(dateStr2));
            long time2 = cal.getTimeInMillis();
            // The absolute value makes argument order irrelevant. A parse failure partway through
            // leaves days at 0, and 0 is returned.
            days = Integer.parseInt(String.valueOf(Math.abs(time1 - time2) / (1000 * 3600 * 24)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return days;
    }

    /**
     * 与现在相隔几个月的那个月的第一天
     *
     * @param month
     * @return
     */
    public static String getMonthFirstDay(int month) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String rtnStr = "";
        Date date = null;
        try {
            Calendar c = Calendar.getInstance();
            // Today's yyyyMMdd is shifted by month months, then the day is pinned to 1; with today
            // 20240315 and month -1, getDateFromNow gives 20240215 and this returns 20240201.
            rtnStr = getDateFromNow(getCurrentDate(), "month", month);
            date = sdf.parse(rtnStr);
            c.setTime(date);
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
            rtnStr = sdf.format(c.getTime());
        } catch (ParseException e) {
            return "";
        }
        return rtnStr;
    }

    /**
     * 与现在相隔几个月的那个月的最后一天
     *
     * @param month
     * @return
     */
    public static String getMonthLastDay(int month) {
        String rtnStr = "";
        // Takes the first day of the following month and goes back one day; with today 20240315
        // and month 0 that is 20240401 minus one day, giving 20240331.
        rtnStr = getMonthFirstDay(month + 1);
        if (TextUtils.isEmpty(rtnStr)) {
            return "";
        }

        rtnStr = getDateFromNow(rtnStr, "day", -1);
        return rtnStr;
    }

    /**
     * 与现在相隔几个月的月份
     *
     * @param month
     * @return (不补0)
     */
    public static String getOneMonth(String dateStr, int month) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // dateStr must be an 8-character yyyyMMdd string; otherwise getDateFromNow returns "",
            // its parse fails and this returns "". E.g. "20241120" with 2 gives "20250120" and
            // then "1".
            dateStr = getDateFromNow(dateStr, "month", month);
            Date date = sdf.parse(dateStr);
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            return String.valueOf(c.get(Calendar.MONTH) + 1);
        } catch (ParseException e) {
        }
        return "";
    }

    /**
     * 获取与起始日期相隔若干年/月/日的日期
     *
     * @param beginDateterm 起始日期 yyyyMMdd
     * @param intertalType  year/month/day
     * @param lenght        相隔的数量
     * @return
     */
    public static String getDateFromNow(String beginDateterm, String intertalType, int lenght) {
        String dateStr = "";
        // Only the length is checked here. The content is checked by the parse below, and a
        // failure there also yields "".
        if (TextUtils.isEmpty(beginDateterm) || beginDateterm.length() != 8) {
            return "";
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date date = sdf.parse(beginDateterm);
            Calendar rightNow = Calendar.getInstance();
            rightNow.setTimeInMillis(date.getTime());
            // Any interval type other than these three leaves the date unchanged, so the input
            // comes back reformatted. "day" uses DAY_OF_YEAR, which Calendar.add carries across
            // year ends: "20241231" plus one day gives "20250101".
            switch (intertalType) {
                case "year":
                    rightNow.add(Calendar.YEAR, lenght);
                    break;
                case "month":
                    rightNow.add(Calendar.MONTH, lenght);
                    break;
                case "day":
                    rightNow.add(Calendar.DAY_OF_YEAR, lenght);
                    break;

            }
            dateStr = sdf.format(rightNow.getTime());
        } catch (ParseException e) {
            return "";
        }
        return dateStr;
    }

    /**
     * d2 是否在 day 之后的日子
     *
     * @param day
     * @param d2
     * @return
     */
    public static boolean isDayAfterSelectDay(String day, String d2) {
        boolean flag = false;
        try {
            // Compares the last second of day with the first second of d2, so true needs d2 to be
            // at least the next calendar day: "20240101" then "20240102" gives true, and the same
            // day twice gives false. strToDate returns the epoch instead of throwing on unparsable
            // text.
            long dl1 = strToDate(day + " 23:59:59", "yyyyMMdd HH:mm:ss").getTime();
            long dl2 = strToDate(d2 + " 00:00:00", "yyyyMMdd HH:mm:ss").getTime();

            if (dl1 < dl2) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * d2 是否在今天之后的日子
     *
     * @param d2
     * @return
     */
    public static boolean isDayAfterCurrentDay(String d2) {
        boolean flag = false;
        try {
            // Runs the same test with today's date, read from the clock in the default time zone,
            // as the first day.
            long dl1 = strToDate(getCurrentDate("yyyyMMdd") + " 23:59:59", "yyyyMMdd HH:mm:ss").getTime();
            long dl2 = strToDate(d2 + " 00:00:00", "yyyyMMdd HH:mm:ss").getTime();

            if (dl1 < dl2) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Longs convert to HM.
     *
     * @param time
     * @return
     */

    public static String getDay_OnlyHM(int time) {
        // Only the low 11 bits matter here: the minute sits in bits 0-5 and the hour in bits 6-10.
        // E.g. time 581 is (9 << 6) | 5 and prints "09:05".
        int minute = time & 0x3F;
        int hour = (time >>> 6) & 0x1F;
        int date = (time >>> 11) & 0x1F;
        int month = (time >>> 16) & 0x0F;
        int year = (time >>> 20) & 0xFFF;
        StringBuffer sBuf = new StringBuffer();

        sBuf.append(formatNumber(hour));
        sBuf.append(":").append(formatNumber(minute));

        return sBuf.toString();
    }

    public static String getDay_OnlyMD(int time) {
        int minute = time & 0x3F;
        int hour = (time >>> 6) & 0x1F;
        // Reads the date from bits 11-15 and the month from bits 16-19, using the layout noted in
        // getDay; e.g. (3 << 16) | (7 << 11) = 210944 prints "03/07".
        int date = (time >>> 11) & 0x1F;
        int month = (time >>> 16) & 0x0F;
        int year = (time >>> 20) & 0xFFF;
        StringBuffer sBuf = new StringBuffer();

        sBuf.append(formatNumber(month));
        sBuf.append("/").append(formatNumber(date));

        return sBuf.toString();
    }

    public static String getDay(int time) {
        int minute = time & 0x3F;//6bits 0-5
        int hour = (time >>> 6) & 0x1F;//5bits 6-10
        int date = (time >>> 11) & 0x1F;//5bits 11-15
        int month = (time >>> 16) & 0x0F;//4bits 16-19
        int year = (time >>> 20) & 0xFFF;//12bits 20-31
        StringBuffer sBuf = new StringBuffer();

        // Month and date are joined with no separator, so month 3, date 7, hour 9, minute 5 print
        // "0307 09:05".
        sBuf.append(formatNumber(month));
        sBuf.append(formatNumber(date));
        sBuf.append(" ");
        sBuf.append(formatNumber(hour));
        sBuf.append(":").append(formatNumber(minute));

        return sBuf.toString();
    }


    public static String formatNumber(int num) {
        // Values 0 to 9 get a leading zero, e.g. 7 becomes "07", and 10 and above print unchanged.
        if (num < 10) {
            return new StringBuffer("0").append(num).toString();
        } else {
            return Integer.toString(num);
        }
    }

    /**
     * 将数字时间补零到8位后, 取前六位格式化为 HH:mm:ss
     *
     * @param time 数字时间
     * @return
     */
    public static String getCTTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        String zeros = "";
        // The input is left-padded to eight characters, then its first six are read as hours,
        // minutes and seconds; e.g. "9300000" becomes "09300000" and gives "09:30:00". After
        // padding the text always has the six characters the substrings need, and input longer
        // than eight is read from its first six.
        int padding = 8 - time.length();
        if (padding > 0) {
            for (int i = 0; i < padding; i++) {
                zeros = zeros + "0";
            }
        }
        String fullTime = zeros + time;
        return fullTime.substring(0, 2) + ":" + fullTime.substring(2, 4) + ":" + fullTime.substring(4, 6);
    }


    public static String getCurrDate(String fmt) {
        SimpleDateFormat sdf = new SimpleDateFormat(fmt);

        // DateFormat.format(Object) accepts a Number as epoch milliseconds, so the long is
        // formatted without building a Date.
        return sdf.format((System.currentTimeMillis()));
    }

    public static String getFormatedCurrTime(String format) {
        if (TextUtils.isEmpty(format)) {
            return "";
        }
        // Passes the current time to getFormatedDate as a millisecond string; an empty format
        // gives "".
        return getFormatedDate(String.valueOf(System.currentTimeMillis()), format);
    }

    /**
     * 毫秒时间字符串按格式转换
     *
     * @param millis 毫秒时间
     * @param format 格式
     * @return
     */
    public static String getFormatedDate(String millis, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // millis must be a decimal long. Any other text makes Long.valueOf throw
        // NumberFormatException, which is not caught here.
        return sdf.format(Long.valueOf(millis));
    }


    /**
     * get current date.
     *
     * @param pattern 时间格式
     * @return
     */
    @SuppressLint("SimpleDateFormat")
    public static String getCurrentDate(String pattern) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            return dateFormat.format(new Date());
        } catch (Exception e) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            return dateFormat.format(new Date());
        }
    }

    public static String getCurrentDate() {
        DateFormat dateFmt = new SimpleDateFormat("yyyyMMdd");   //设置日期格式

        // Today's date in the default time zone as yyyyMMdd; getMonthFirstDay starts from this
        // value.
        return dateFmt.format(System.currentTimeMillis());
    }

    public static Date getCurrDate() {
        return new Date(System.currentTimeMillis());
    }

    /**
     * 今天的日期, 如 20110831
     *
     * @return
     */
    public static int getTodayInt() {
        Calendar cal = Calendar.getInstance();
        // Packs the local date as year*10000 + month*100 + day, with the zero-based month
        // corrected; e.g. 5 March 2024 gives 20240305.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 按长度识别输入格式(yyyyMMdd 或 yyyy-MM-dd), 转换为指定格式
     *
     * @param date         日期字符串
     * @param outformatStr 输出格式
     * @return 无法识别格式或解析失败时返回原字符串
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatStrDate(String date, String outformatStr) {
        String informatStr = "";
        String resultStr = date;
        try {
            if (null == date) {
                return "";
            }

            if ("".equals(date.trim())) {
                return "";
            }
            // E.g. "2024-03-05" is 10 characters, so it is read as yyyy-MM-dd; with output
            // "yyyyMMdd" it gives "20240305".
            if (date.length() == 8) {
                informatStr = "yyyyMMdd";
            } else if (date.length() == 10) {
                informatStr = "yyyy-MM-dd";
            } else {
                return resultStr;
            }

            // A null outformatStr passes this check, then makes the SimpleDateFormat constructor
            // throw; the catch returns the input unchanged.
            if ("".equals(informatStr) || "".equals(outformatStr)) {
                return "";
            }
            SimpleDateFormat inputsdf = new SimpleDateFormat(informatStr);
            SimpleDateFormat outputsdf = new SimpleDateFormat(outformatStr);
            Date inDate = inputsdf.parse(date);
            resultStr = outputsdf.format(inDate);
            return resultStr;
        } catch (Exception e) {
            return resultStr;
        }

    }

    /**
     * 获取平均时间
     *
     * @param s1
     * @param s2
     * @return
     */
    public static String getAverageDate(String s1, String s2) {
        if (TextUtils.isEmpty(s1) || TextUtils.isEmpty(s2)) {
            return "";
        }

        Date d1 = null;
        Date d2 = null;

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        try {
            d1 = format.parse(s1);
            d2 = format.parse(s2);

            long ms = d1.getTime() + d2.getTime();
            // Adds the two midnight instants and halves the sum with a right shift to get the
            // midpoint; e.g. "20240101" and "20240105" give "20240103".
            String mid = format.format(ms >> 1);
            // A midpoint that formats to either input returns "", as for the same day or adjacent
            // days such as "20240101" and "20240102". A parse failure also returns "".
            if (!s1.equals(mid) && !s2.equals(mid)) {

                return mid;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String getTime(String TimeLong) {
        if (TimeLong == null) {
            TimeLong = "";
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // E.g. "2024-03-05 14:07:09" becomes "03-05 14:07". Text that does not parse is
            // returned unchanged, and null comes back as "".
            Date date = sdf.parse(TimeLong);
            sdf = new SimpleDateFormat("MM-dd HH:mm");
            TimeLong = sdf.format(date);
        } catch (ParseException e) {
        }
        return TimeLong;
    }

    public static String getDetailTime(String TimeLong) {
        if (TimeLong == null) TimeLong = "";

        try {
            Date dateNow = new Date(System.currentTimeMillis());
            //毫秒级timestamp String类型转换成日期String类型
            Date date;
            // Any '-' or ':' marks a formatted date, and strToDate gives the epoch rather than
            // throwing on unparsable text. Other input is read as epoch milliseconds; non-numeric
            // text, including "", throws inside the try, so the input text is returned.
            if (TimeLong.contains("-") || TimeLong.contains(":")) {
                date = strToDate(TimeLong, "yyyy-MM-dd HH:mm:ss");
            } else {
                long timestamp = Long.valueOf(TimeLong);
                date = new Date(timestamp);
            }

            // A date in the current year drops the year and zero padding, so "2024-03-05 14:07:09"
            // seen in 2024 gives "3-5 14:07"; other years get a two-digit year in front.
            if (isSameYear(date, dateNow)) {
                TimeLong = dateToStr(date, "M-d HH:mm");
            } else {
                TimeLong = dateToStr(date, "yy-M-d HH:mm");
            }
        } catch (Exception e) {
        }
        return TimeLong;
    }

    public static String transDateByMills(long mils) {
        if (mils < 1000) {
            return "00:00";
        } else {
            // Cuts the value to whole seconds; anything under one second has already been answered
            // with "00:00".
            mils = mils - mils % 1000;
        }
        // The duration is formatted as a time of day in UTC, so no zone offset is added.
        Calendar newDate = Calendar.getInstance();
        newDate.setTimeInMillis(mils);
        // One hour or more shows hours. E.g. 3,725,400 ms is cut to 3,725,000 and prints
        // "01:02:05", while 125,000 ms prints "02:05".
        if (mils >= 1000 * 60 * 60) {
            SimpleDateFormat dateF = new SimpleDateFormat("HH:mm:ss");
            dateF.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateF.format(newDate.getTime());
        } else {
            SimpleDateFormat dateF = new SimpleDateFormat("mm:ss");
            dateF.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateF.format(newDate.getTime());
        }

    }

    /**
     * 与当前时间相差
     */
    public static String getIntevalToNow(String dateStr, String format) {
        try {
            if (dateStr == null || "".equals(dateStr) || "".equals(format)
                    || format == null) {
                return "";
            }
            // A plain string comparison on the raw input, not on the parsed date: any text that
            // sorts at or below "19700101000000", such as one starting with "1969" or "0", returns
            // "".
            if ("19700101000000".compareTo(dateStr) >= 0) {
                // 格式不对或异常数据,直接返回
                return "";
            }

            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            Date dateBegin = sdf.parse(dateStr);
            Date dateEnd = new Date();

            calendar.setTime(dateBegin);
            long time1 = calendar.getTimeInMillis();
            // The 1900 offset is applied to both years, so it cancels in the comparisons below.
            int year1 = calendar.get(Calendar.YEAR) - 1900;
            int month1 = calendar.get(Calendar.MONTH);
            int day1 = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.setTime(dateEnd);
            long time2 = calendar.getTimeInMillis();
            int year2 = calendar.get(Calendar.YEAR) - 1900;
            int month2 = calendar.get(Calendar.MONTH);
            int day2 = calendar.get(Calendar.DAY_OF_MONTH);
            long seconds = (time2 - time1) / 1000;
            int minMons = year1 < year2 ? year1 : year2;
            // year2 differs from minMons only when the date lies in an earlier year than now. A
            // different month, an earlier year or an earlier day of the month gives a date label:
            // "yy-MM-dd" for earlier years and "MM-dd" otherwise. In the remaining case, same
            // month and year, the label is minutes under an hour and "HH:mm" after that.
            if (day2 > day1 || month1 != month2 || year2 != minMons) {
                if (year2 > minMons) {
                    return new SimpleDateFormat("yy-MM-dd")
                            .format(dateBegin);
                }
                return new SimpleDateFormat("MM-dd").format(dateBegin);
            } else {
                if (seconds < 60 * 60) {
                    return String.valueOf(seconds / 60) + "分钟前";
                }
                return new SimpleDateFormat("HH:mm").format(dateBegin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 与当前时间相差
     */
    public static String getMonthAndDay(String dateStr, String format) {
        try {
            if (dateStr == null || "".equals(dateStr) || "".equals(format)
                    || format == null) {
                return "";
            }
            if ("19700101000000".compareTo(dateStr) >= 0) {
                // 格式不对或异常数据,直接返回
                return "";
            }

            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            Date dateBegin = sdf.parse(dateStr);
            Date dateEnd = new Date();

            calendar.setTime(dateBegin);
            long time1 = calendar.getTimeInMillis();
            calendar.setTime(dateEnd);
            long time2 = calendar.getTimeInMillis();
            long seconds = (time2 - time1) / 1000;
            // The thresholds are in seconds. Under 60 gives "刚刚", and a future date's negative
            // difference also lands here. Under 3,600 gives whole minutes; under 86,400 gives
            // hours plus the remaining minutes, so 12,300 s gives "3小时25分钟前". Under 604,800 gives
            // whole days.
            if (seconds < 60) {
                return "刚刚";
            } else if (seconds < 60 * 60) {
                return String.valueOf(seconds / 60) + "分钟前";
            } else if (seconds < 60 * 60 * 24) {
                return String.valueOf(seconds / (60 * 60)) + "小时"
                        + String.valueOf((seconds % (60 * 60)) / 60)
                        + "分钟前";
            } else if (seconds < 60 * 60 * 24 * 7) {
                return String.valueOf(seconds / (60 * 60 * 24)) + "天前";
            } else {
                // HH is the 24-hour clock, so 15:30 stays 15:30. Leading zeros are then removed
                // from month and day, for example "3月7日 15:30".
                String dateTime = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss").format(dateBegin);
                String[] dealTime = dateTime.split(" ");
                String dealDate = dealTime[0];
                String dateDate[] = dealDate.split("-");
                if (!TextUtils.isEmpty(dateDate[1])) {
                    if (dateDate[1].startsWith("0")) {
                        dateDate[1] = dateDate[1].substring(1, dateDate[1].length());
                    }
                }
                if (!TextUtils.isEmpty(dateDate[2])) {
                    if (dateDate[2].startsWith("0")) {
                        dateDate[2] = dateDate[2].substring(1, dateDate[2].length());
                    }
                }
                String dealTimeReal = dealTime[1];
                // lastIndexOf(':') cuts off the seconds, so "15:30:45" keeps "15:30".
                return dateDate[1] + "月" + dateDate[2] + "日 "
                        + dealTimeReal.substring(0, dealTimeReal.lastIndexOf(":"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 与当前时间相差
     */
    @SuppressLint("SimpleDateFormat")
    public static String getIntevalOffNow(String dateStr, String format) {
        try {
            if (dateStr == null || "".equals(dateStr) || "".equals(format)
                    || format == null) {
                return "";
            }
            if ("19700101000000".compareTo(dateStr) >= 0) {
                // 格式不对或异常数据,直接返回
                return "";
            }

            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            Date dateBegin = sdf.parse(dateStr);
            Date dateEnd = new Date();

            calendar.setTime(dateBegin);
            long time1 = calendar.getTimeInMillis();

            calendar.setTime(dateEnd);
            long time2 = calendar.getTimeInMillis();
            long seconds = (time2 - time1) / 1000;
            // Uses the same ladder as getMonthAndDay, except that the hour step drops the minutes,
            // so 20,400 s gives "5小时前", and a week or more prints yyyy-MM-dd.
            if (seconds < 60) {
                return "刚刚";
            } else if (seconds < 60 * 60) {
                return String.valueOf(seconds / 60) + "分钟前";
            } else if (seconds < 60 * 60 * 24) {
                String hour = String.valueOf(seconds / (60 * 60));
                String min = String.valueOf((seconds % (60 * 60)) / 60);
                return hour + "小时前";
            } else if (seconds < 60 * 60 * 24 * 7) {
                String day = String.valueOf(seconds / (60 * 60 * 24));
                return day + "天前";
            } else {
                return new SimpleDateFormat("yyyy-MM-dd").format(dateBegin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @SuppressLint("SimpleDateFormat")
    public static String getNewsTimeIntervalToNow(String dateTime, String format) {
        // An empty dateTime gives "", and an empty format returns dateTime unchanged.
        if (TextUtils.isEmpty(dateTime)) {
            return "";
        } else if (TextUtils.isEmpty(format)) {
            return dateTime;
        }

        try {
            // Converts to yyyyMMddHHmmss so the epoch check compares the parsed value. If parsing
            // fails, parseDate hands back the raw text, and that is compared instead.
            String dtStr = parseDate(dateTime, format, "yyyyMMddHHmmss");
            String min = "19700101000000";
            if (min.compareTo(dtStr) >= 0) {
                return dateTime;
            }
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat(format);

            Date dateBegin = sdf.parse(dateTime);
            Date dateEnd = new Date();

            calendar.setTime(dateBegin);
            long time1 = calendar.getTimeInMillis();
            int year1 = calendar.get(Calendar.YEAR);
            int day1 = calendar.get(Calendar.DAY_OF_YEAR);

            calendar.setTime(dateEnd);
            long time2 = calendar.getTimeInMillis();
            int year2 = calendar.get(Calendar.YEAR);
            int day2 = calendar.get(Calendar.DAY_OF_YEAR);

            boolean isSameYear = false;
            boolean isSameDay = false;

            if (year1 == year2) {
                isSameYear = true;
                if (day1 == day2) {
                    isSameDay = true;
                }
            }

            // The absolute difference treats future and past alike. Past the first hour the label
            // follows the calendar: the same day of the same year gives "HH:mm", the same year
            // gives "MM-dd HH:mm", and otherwise "yyyy-MM-dd".
            long timeInterval = Math.abs(time2 - time1) / 1000;

            if (timeInterval < 60) {
                return "刚刚";
            } else if (timeInterval < 60 * 60) {
                return String.valueOf(timeInterval / 60) + "分钟前";
            } else {
                if (isSameDay) {
                    return new SimpleDateFormat("HH:mm")
                            .format(dateBegin);
                } else if (isSameYear) {
                    return new SimpleDateFormat("MM-dd HH:mm")
                            .format(dateBegin);
                } else {
                    return new SimpleDateFormat("yyyy-MM-dd")
                            .format(dateBegin);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception returns the input text unchanged.
        return dateTime;
    }

    /**
     * 临近发布时间相差几小时
     */
    @SuppressLint("SimpleDateFormat")
    public static String getInteval2ToNow(String dateStr, String format) {
        try {
            if (dateStr == null || "".equals(dateStr) || "".equals(format)
                    || format == null) {
                return "";
            }
            if ("19700101000000".compareTo(dateStr) >= 0) {
                // 格式不对或异常数据,直接返回
                return "";
            }

            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            Date dateBegin = sdf.parse(dateStr);
            Date dateEnd = new Date();

            calendar.setTime(dateBegin);
            long time1 = calendar.getTimeInMillis();

            calendar.setTime(dateEnd);
            long time2 = calendar.getTimeInMillis();
            long seconds = (time2 - time1) / 1000;
            // Uses the same ladder as getMonthAndDay, ending with "yyyy-MM-dd" for a week or more.
            if (seconds < 60) {
                return "刚刚";
            } else if (seconds < 60 * 60) {
                return String.valueOf(seconds / 60) + "分钟前";
            } else if (seconds < 60 * 60 * 24) {
                return String.valueOf(seconds / (60 * 60)) + "小时"
                        + String.valueOf((seconds % (60 * 60)) / 60)
                        + "分钟前";
            } else if (seconds < 60 * 60 * 24 * 7) {
                return String.valueOf(seconds / (60 * 60 * 24)) + "天前";
            } else {
                return new SimpleDateFormat("yyyy-MM-dd").format(dateBegin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 按是否与当前同年格式化时间
     */
    public static String getInteval1ToNow(String dateStr, String format) {
        try {
            if (dateStr == null || "".equals(dateStr) || "".equals(format)
                    || format == null) {
                return "";
            }
            if ("19700101000000".compareTo(dateStr) >= 0) {
                // 格式不对或异常数据,直接返回
                return "";
            }

            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            Date dateBegin = sdf.parse(dateStr);
            Date dateEnd = new Date();

            calendar.setTime(dateBegin);
            int year1 = calendar.get(Calendar.YEAR) - 1900;
            calendar.setTime(dateEnd);
            int year2 = calendar.get(Calendar.YEAR) - 1900;

            // minMons ends as the smaller of the two years, so the two-digit-year form appears
            // only for a date in an earlier year than now; 5 March 2023 14:07 seen in 2024 prints
            // "23-03-05 14:07", and a future year prints like the current one.
            int minMons = year2;
            if (year2 > year1) {
                minMons = year1;
            }
            if (minMons < year2) {
                return new SimpleDateFormat("yy-MM-dd HH:mm")
                        .format(dateBegin);
            }
            return new SimpleDateFormat("MM-dd HH:mm").format(dateBegin);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    public static int getMonthNum(int startYeay, int startMonth, int endYeay, int endMonth) {
        int monthnum = -1;
        try {
            Calendar calena = Calendar.getInstance();
            Calendar calenb = Calendar.getInstance();

            // The month is not zero-padded. With yyyyMM the year field takes exactly four digits
            // because the numeric fields are adjacent, so "20243" still parses as March 2024.
            String dateStr1 = String.valueOf(startYeay) + String.valueOf(startMonth);
            String dateStr2 = String.valueOf(endYeay) + String.valueOf(endMonth);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
            Date dateBegin = dateFormat.parse(dateStr1);
            calena.setTime(dateBegin);

            Date dateEnd = dateFormat.parse(dateStr2);
            calenb.setTime(dateEnd);

            int countYear = calenb.get(Calendar.YEAR) - calena.get(Calendar.YEAR);
            int countMonth = calenb.get(Calendar.MONTH) - calena.get(Calendar.MONTH);

            monthnum = countYear * 12 + countMonth;
            monthnum = Math.abs(monthnum);
            // Counts both end months and ignores their order: 2024/3 to 2024/5 and 2024/5 to
            // 2024/3 both give 3. Any exception gives -1.
            monthnum = monthnum + 1;
        } catch (Exception e) {
            return -1;
        }
        return monthnum;
    }

    /**
     * 在某年某月基础上加减若干月, 返回 yyyyMM
     *
     * @param year        年
     * @param month       月
     * @param offsetMonth 加减的月数
     * @return 解析失败返回空串
     */
    public static String getTimeByMonthNum(int year, int month, int offsetMonth) {
        try {
            Calendar cal = Calendar.getInstance();
            String dateStr = String.valueOf(year) + String.valueOf(month);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
            cal.setTime(dateFormat.parse(dateStr));
            // E.g. year 2024, month 11, offset 3 gives "202502"; the output is zero-padded yyyyMM
            // even though the inputs are not.
            cal.add(Calendar.MONTH, offsetMonth);
            return dateFormat.format(cal.getTime());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 日期字符串格式转换, 解析失败返回原字符串
     */
    public static String parseDate(String dateStr, String informat, String outformat) {
        if (dateStr == null) {
            dateStr = "";
        }

        try {
            // Only ParseException is caught; a null or illegal pattern reaches the caller.
            SimpleDateFormat sdf = new SimpleDateFormat(informat);
            Date date = sdf.parse(dateStr);
            sdf = new SimpleDateFormat(outformat);
            dateStr = sdf.format(date);
        } catch (ParseException e) {
        }
        return dateStr;
    }

    /**
     * 去除时分秒 验证
     *
     * @param srcdate 原来的时间
     * @return
     */
    public static String removeInvalidHourMinSecond(String srcdate) {
        if (TextUtils.isEmpty(srcdate)) {
            return "";
        }
        String[] strArr = srcdate.split(" ");
        boolean isNeedFixTime = false;
        if (strArr != null && strArr.length >= 2) {
            // Only an exact "00:00:00" after the first space is removed: "2024-03-05 00:00:00"
            // becomes "2024-03-05", while "2024-03-05 08:00:00" and text without a space come back
            // unchanged.
            if (TextUtils.equals("00:00:00", strArr[1])) {
                isNeedFixTime = true;
            } else {
                isNeedFixTime = false;
            }
        }

        if (isNeedFixTime) {
            srcdate = strArr[0];
        }

        return srcdate;
    }

    @SuppressLint("SimpleDateFormat")
    public static Date strToDate(String str, String dateFormat) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            if (TextUtils.isEmpty(str)) {
                // An empty str parses "19700101" with the caller's format, which only succeeds for
                // yyyyMMdd and then gives local midnight of 1 January 1970. Any failure falls
                // through to new Date(0), so the method never returns null.
                return format.parse("19700101");
            } else {
                return format.parse(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Date(0);
    }

    @SuppressLint("SimpleDateFormat")
    public static String transDateOffDay(String dateStr, String fmt, int offDay) {
        String retStr = "";
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(fmt);

            cal.setTime(sdf.parse(dateStr));
            // Parses with fmt, shifts by offDay days and formats back with the same fmt; e.g.
            // "20240228", "yyyyMMdd", 2 gives "20240301". Any failure gives "".
            cal.add(Calendar.DAY_OF_MONTH, offDay);
            retStr = sdf.format(cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retStr;
    }

    @SuppressLint("SimpleDateFormat")
    public static String transDateOffField(String dateStr, int field, String fmt, int offDay) {
        String retStr = "";
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(fmt);

            cal.setTime(sdf.parse(dateStr));
            // field is a Calendar constant such as Calendar.MONTH, and offDay is the amount added
            // to that field.
            cal.add(field, offDay);
            retStr = sdf.format(cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retStr;
    }

    /**
     * 根据时间获取间隔时间
     *
     * @return
     */
    public static IntevalTime getIntevalTime(Date startTime, Date endTime) {
        // 1.1获取时间间隔
        long timeDiff = endTime.getTime() - startTime.getTime();
        // The day count comes from the whole difference, then the hour and minute from what
        // remains; the second is total seconds minus the other parts. E.g. 93,784,000 ms gives 1
        // day, 2 hours, 3 minutes and 4 seconds. A negative difference gives parts of zero or less
        // because division truncates toward zero.
        int day = (int) (timeDiff / (24 * 60 * 60 * 1000));
        timeDiff = timeDiff - day * (24L * 60 * 60 * 1000);
        int hour = (int) (timeDiff / (60 * 60 * 1000));
        timeDiff = timeDiff - hour * (60 * 60 * 1000);
        int minute = (int) (timeDiff / (60 * 1000));
        int second = (int) ((endTime.getTime() - startTime.getTime()) / 1000 - day
                * 24
                * 60
                * 60
                - hour * 60 * 60 - minute * 60);
        return new IntevalTime(day, hour, minute, second);
    }

    public static IntevalTime getIntevalTime(Context mContext, int selectDate) {
        IntevalTime intevalTime = new IntevalTime();
        try {
            SharedPreferences spf = mContext.getSharedPreferences("qhkh", Context.MODE_PRIVATE);
            // The value is stored as HHmm digits with default "845". 845 becomes "8:45:00" and 905
            // becomes "9:5:00", which HH:mm:ss still parses because a field may have fewer digits
            // when a separator follows. Non-digit values go to the parse as they are.
            String startTime = spf.getString("starttime", "845");
            if (startTime != null && TextUtils.isDigitsOnly(startTime)) {
                int startInt = Integer.parseInt(startTime);
                int startHour = startInt / 100;
                int startMin = startInt % 100;
                startTime = startHour + ":" + startMin + ":00";
            }
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
            // selectDate is a yyyyMMdd integer. Now is the start of the interval, so the parts are
            // positive when that day's start time lies ahead. A parse failure returns the empty
            // IntevalTime built at the top.
            Date startDate = fmt.parse(selectDate + " " + startTime);
            intevalTime = getIntevalTime(new Date(), startDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return intevalTime;
    }


    /**
     * 返回是否为同一周
     *
     * @param dateInt  如：20110831
     * @param dateNext 如：20110831
     * @return flase为不同周 true为同一周
     */
    public static boolean isSameWeek(int dateInt, int dateNext) {
        // The start fields must be read before the second formatDateInt call overwrites sCalendar.
        formatDateInt(dateInt, sCalendar);
        int startYear = sCalendar.get(Calendar.YEAR);
        int startWeek = sCalendar.get(Calendar.WEEK_OF_YEAR);

        formatDateInt(dateNext, sCalendar);
        int endYear = sCalendar.get(Calendar.YEAR);
        int endWeek = sCalendar.get(Calendar.WEEK_OF_YEAR);
        int weekOfEnd = sCalendar.get(Calendar.DAY_OF_WEEK);
        int dayOfEnd = sCalendar.get(Calendar.DAY_OF_MONTH);

        // False when the years or WEEK_OF_YEAR differ, or when dateNext falls on a Monday; e.g.
        // 20240305 and 20240304 give false because 4 March 2024 is a Monday. WEEK_OF_YEAR follows
        // the default locale's week rules.
        return !((startYear != endYear || startWeek != endWeek) || weekOfEnd == Calendar.MONDAY);
    }

    public static boolean isSameMonth(int dateInt, int dateNext) {
        formatDateInt(dateInt, sCalendar);
        int startYear = sCalendar.get(Calendar.YEAR);
        int startMonth = sCalendar.get(Calendar.MONTH);

        formatDateInt(dateNext, sCalendar);
        int endYear = sCalendar.get(Calendar.YEAR);
        int endMonth = sCalendar.get(Calendar.MONTH);
        int weekOfEnd = sCalendar.get(Calendar.DAY_OF_WEEK);
        int dayOfEnd = sCalendar.get(Calendar.DAY_OF_MONTH);

        // False when the year or month differ, when dateNext is the 1st, or when dateNext is a
        // Monday between the 1st and 3rd. E.g. 20240601 and 20240603 give false because 3 June
        // 2024 is a Monday, while 20240601 and 20240604 give true.
        return !((startYear != endYear || startMonth != endMonth) || (((dayOfEnd <= 3 && weekOfEnd == Calendar.MONDAY) || dayOfEnd == 1)));
    }

    private static void formatDateInt(int dateInt, Calendar calendar) {
        // E.g. 20240305 gives year 2024, month 2 (zero-based March) and day 5. Only these three
        // fields are set, and a lenient Calendar rolls out-of-range values over.
        int year = dateInt / 10000;
        int month = dateInt / 100 % 100 - 1;
        int day = dateInt % 100;
        calendar.set(year, month, day);
    }

    /**
     * 判断是否过了工作时间
     *
     * @return
     */
    public static boolean isAfterWorkingTime(Context mContext) {
        boolean endFlg = false;
        SharedPreferences spf = mContext.getSharedPreferences("qhkh", Context.MODE_PRIVATE);
        String endTime = spf.getString("endtime", "1745");

        int endInt = 1745;
        // Non-digit settings keep the default 1745.
        if (endTime != null && TextUtils.isDigitsOnly(endTime)) {
            endInt = Integer.parseInt(endTime);
        }

        int sysHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int sysMin = Calendar.getInstance().get(Calendar.MINUTE);
        // The current time is packed as HHmm to match the stored value: 17:45 gives 1745, which
        // counts as after hours because the test is >=.
        int sysTime = sysHour * 100 + sysMin;

        if (sysTime >= endInt) {
            endFlg = true;
        }
        return endFlg;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getMsgCommonTimeDescription(String srcDateTime, String format) {
        if (TextUtils.isEmpty(srcDateTime)) {
            return "";
        } else if (TextUtils.isEmpty(format)) {
            return srcDateTime;
        }

        try {
            String dtStr = parseDate(srcDateTime, format, "yyyyMMddHHmmss");
            String min = "19700101000000";
            if (min.compareTo(dtStr) >= 0) {
                // 格式不对或异常数据,直接返回
                return srcDateTime;
            }
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            Date dateBegin = sdf.parse(srcDateTime);
            Date dateEnd = new Date();

            calendar.setTime(dateBegin);
            long time1 = calendar.getTimeInMillis();
            int year1 = calendar.get(Calendar.YEAR);
            int day1 = calendar.get(Calendar.DAY_OF_YEAR);
            calendar.setTime(dateEnd);
            long time2 = calendar.getTimeInMillis();
            int year2 = calendar.get(Calendar.YEAR);
            int day2 = calendar.get(Calendar.DAY_OF_YEAR);

            boolean isSameYear = (year1 == year2);

            long seconds = (time2 - time1) / 1000;
            // Unlike getNewsTimeIntervalToNow the difference is signed, so future dates read "刚刚".
            // From one hour to one day the label is "HH:mm" even when the date fell on the
            // previous calendar day; beyond that the year appears only for a different year.
            if (seconds < 60) {
                return "刚刚";
            } else if (seconds < 60 * 60) {
                return String.valueOf(seconds / 60) + "分钟前";
            } else if (seconds < 60 * 60 * 24) {
                return new SimpleDateFormat("HH:mm")
                        .format(dateBegin);
            } else {
                if (isSameYear) {
                    return new SimpleDateFormat("MM-dd HH:mm")
                            .format(dateBegin);
                } else {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm")
                            .format(dateBegin);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return srcDateTime;
    }

    /**
     * 判断是否是周末
     */
    @SuppressLint("SimpleDateFormat")
    public static boolean isWeekend(String bDate, String format) {
        boolean isWeekend = false;
        try {
            Date date = new SimpleDateFormat(format).parse(bDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // A parse failure or null input leaves the result false.
            isWeekend = Calendar.SATURDAY == cal.get(Calendar.DAY_OF_WEEK) ||
                    Calendar.SUNDAY == cal.get(Calendar.DAY_OF_WEEK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isWeekend;
    }

    public static String getLatestTime(String time1, String time2, String format) {
        if (TextUtils.isEmpty(time1) || TextUtils.isEmpty(time2) || TextUtils.isEmpty(format)) {
            return "";
        }

        SimpleDateFormat df = new SimpleDateFormat(format, Locale.CHINA);

        try {
            Date date1 = df.parse(time1);
            Date date2 = df.parse(time2);

            // Returns the caller's own text for the later time; equal times return time2, and a
            // parse failure returns "".
            if (date1.after(date2)) {
                return time1;
            } else {
                return time2;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 计算两个时间相差的小时数, 出错返回0
     */
    public static int hoursBetween2(String startTime, String endTime, String format) {
        int hours = 0;
        Calendar cal = Calendar.getInstance();
        try {
            SimpleDateFormat inputsdf = new SimpleDateFormat(format);
            Date startDate = inputsdf.parse(startTime);
            cal.setTime(startDate);
            long start = cal.getTimeInMillis();

            Date endDate = inputsdf.parse(endTime);
            cal.setTime(endDate);
            long end = cal.getTimeInMillis();
            //间隔时间，毫秒
            long betweenTime = end - start;
            // 获得小时数
            long between_hours = betweenTime / (1000 * 60 * 60);
            // The result is end minus start in whole hours, truncated toward zero; e.g. "08:00" to
            // "10:59" with "HH:mm" gives 2. Any exception gives 0.
            hours = Integer.parseInt(String.valueOf(between_hours));
        } catch (Exception e) {
            e.printStackTrace();
            hours = 0;
        }
        return hours;
    }

    /**
     * 计算两个 yyyy-MM-dd HH:mm:ss 格式时间相差的小时数
     */
    public static int hoursBetween2(String startTime, String endTime) {
        SimpleDateFormat inputsdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        long end = 0;
        long start = 0;
        try {
            cal.setTime(inputsdf.parse(startTime));
            start = cal.getTimeInMillis();
            cal.setTime(inputsdf.parse(endTime));
            end = cal.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Whole hours of end minus start, truncated; e.g. "2024-03-05 08:00:00" to "2024-03-05
        // 17:30:00" gives 9.
        return Integer.parseInt(String.valueOf((end - start) / (1000 * 60 * 60)));
    }

    /**
     * 判断当前系统时间是否在指定时间的范围内
     * format : 如 beginTime = "10:00:00" , endTime = "20:05:15".
     */
    public static boolean isBetweenTwoTimes(String beginTime, String endTime) {
        boolean flag = false;
        try {
            String formatStr = "HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
            Calendar date = Calendar.getInstance();
            // Formatting now and parsing it back keeps only the time of day, on the same epoch
            // date the two bounds parse to, so the three values can be compared.
            date.setTime(sdf.parse(sdf.format(new Date())));

            //设置开始时间
            Calendar begin = Calendar.getInstance();
            begin.setTime(sdf.parse(beginTime));

            //设置结束时间
            Calendar end = Calendar.getInstance();
            end.setTime(sdf.parse(endTime));

            // 处于开始时间之后，和结束时间之前的判断
            if ((date.after(begin) || date.equals(begin)) && date.before(end)) {
                flag = true;
            }

        } catch (Exception e) {

        }

        return flag;
    }

    public static boolean isBetweenTwoTimes(String beginTime, String endTime, String formatStr) {
        boolean flag = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
            Calendar date = Calendar.getInstance();
            // Now is cut to the precision of formatStr in the same way. Here both bounds are
            // exclusive, and any exception gives false.
            date.setTime(sdf.parse(sdf.format(new Date())));

            //设置开始时间
            Calendar begin = Calendar.getInstance();
            begin.setTime(sdf.parse(beginTime));

            //设置结束时间
            Calendar end = Calendar.getInstance();
            end.setTime(sdf.parse(endTime));

            // 处于开始时间之后，和结束时间之前的判断
            if ((date.after(begin)) && date.before(end)) {
                flag = true;
            }

            return flag;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 判断指定日期的时刻是否在当天的两个时间(HH:mm:ss)之间, 含边界
     */
    public static boolean isDuringTime(Date date, String startTime, String endTime) {
        try {
            String dateStr = DateToStr(date, "yyyy-MM-dd HH:mm:ss");
            if (!TextUtils.isEmpty(dateStr) && dateStr.length() == 19 && !TextUtils.isEmpty(startTime)
                    && startTime.length() == 8 && !TextUtils.isEmpty(endTime) && endTime.length() == 8) {
                // Takes the first 11 characters, "yyyy-MM-dd ", and appends each HH:mm:ss bound,
                // so the bounds apply to the given date's own day. E.g. 2024-03-05 10:30:00 with
                // "09:00:00" and "15:00:00" is true. A null date or a bound not exactly 8
                // characters long gives false.
                String dayPrefix = dateStr.substring(0, 11);
                long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dayPrefix + startTime).getTime();
                long end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dayPrefix + endTime).getTime();
                long current = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr).getTime();
                if (current >= start && current <= end) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 判断当前时间是否在 9:00-15:00 之间
     */
    public static boolean isTradeTime() {
        // Goes through the two-argument isBetweenTwoTimes, so 9:00:00 itself counts and 15:00:00
        // does not.
        return isBetweenTwoTimes("9:00:00", "15:00:00");
    }


    /**
     * 判断当前时间是否是工作时间(工作日, 且在配置的开始时间与结束时间之间)
     */
    public static boolean isWorkingHours(Context mContext) {
        boolean flag = false;

        long nowTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nowTime);
        int nowDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        boolean isWeekend = (nowDayOfWeek == Calendar.SUNDAY
                || nowDayOfWeek == Calendar.SATURDAY);
        boolean isWorking = !isWeekend;

        SharedPreferences spf = mContext.getSharedPreferences("qhkh", Context.MODE_PRIVATE);
        String startTime = spf.getString("starttime", "845");
        String endTime = spf.getString("endtime", "1745");

        if (startTime != null && TextUtils.isDigitsOnly(startTime)) {
            int startInt = Integer.parseInt(startTime);
            int startHour = startInt / 100;
            int startMin = startInt % 100;
            // Uses the same HHmm conversion as getIntevalTime: the default "845" becomes "8:45:00"
            // and "1745" becomes "17:45:00".
            startTime = startHour + ":" + startMin + ":00";
        }

        if (endTime != null && TextUtils.isDigitsOnly(endTime)) {
            int endInt = Integer.parseInt(endTime);
            int endHour = endInt / 100;
            int endMin = endInt % 100;
            endTime = endHour + ":" + endMin + ":00";
        }

        // With the defaults, a Monday at 12:00 is true, while 17:45:00 itself is outside because
        // the end bound is exclusive.
        flag = isWorking && DateUtil.isBetweenTwoTimes(startTime, endTime);

        return flag;
    }

    /**
     * 天数差函数
     */
    @SuppressLint("SimpleDateFormat")
    public static long getDateDiff(String fDate, String oDate, String dateFormat) {
        long diff = 0;
        try {
            if (fDate == null || oDate == null || dateFormat == null) {
                return diff;
            }

            // Each date must have as many characters as the pattern, so "2024-3-5" with
            // "yyyy-MM-dd" returns 0 without parsing.
            if (fDate.length() != dateFormat.length() || oDate.length() != dateFormat.length()) {
                return 0;
            }
            DateFormat sdf = new SimpleDateFormat(dateFormat);

            Date d1 = sdf.parse(fDate);
            Date d2 = sdf.parse(oDate);

            Calendar tmpCal = Calendar.getInstance();
            tmpCal.setTime(d1);
            long time1 = tmpCal.getTimeInMillis();
            tmpCal.setTime(d2);
            long time2 = tmpCal.getTimeInMillis();
            // oDate minus fDate in whole days, truncated toward zero; any exception leaves the
            // result at 0.
            diff = (time2 - time1) / (24 * 3600 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return diff;
    }

    /**
     * 小时差函数
     */
    @SuppressLint("SimpleDateFormat")
    public static long getHourDiff(String fDate, String oDate, String dateFormat) {
        long diff = 0;
        try {
            if (fDate == null || oDate == null || dateFormat == null) {
                return diff;
            }

            if (fDate.length() != dateFormat.length() || oDate.length() != dateFormat.length()) {
                return 0;
            }
            DateFormat sdf = new SimpleDateFormat(dateFormat);

            Date d1 = sdf.parse(fDate);
            Date d2 = sdf.parse(oDate);

            Calendar tmpCal = Calendar.getInstance();
            tmpCal.setTime(d1);
            long time1 = tmpCal.getTimeInMillis();
            tmpCal.setTime(d2);
            long time2 = tmpCal.getTimeInMillis();
            // Same guards as getDateDiff, but counted in hours; e.g. "2024030508" to "2024030517"
            // with "yyyyMMddHH" gives 9.
            diff = (time2 - time1) / (3600 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return diff;
    }
}
