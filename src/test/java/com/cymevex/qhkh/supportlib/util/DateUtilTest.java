package com.cymevex.qhkh.supportlib.util;

import static org.junit.Assert.assertEquals;

import com.cymevex.qhkh.model.IntevalTime;
import com.cymevex.qhkh.supportlib.ext.CommonExtKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The date and text rules the screens format with, on a device whose week starts on Monday, east of UTC. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    /**
     * Captured when JUnit builds the test instance, before any test changes them, so restore() can
     * put back the JVM defaults for later tests in the run.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    public void weekdaysDurationsSpansAndOldTimesReadRight() throws Exception {
        // France starts its week on Monday and Shanghai is UTC+8. The expected texts hold only
        // under these defaults, which restore() undoes.
        Locale.setDefault(Locale.FRANCE);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // 2024-06-01 was a Saturday
        assertEquals("星期六", DateUtil.getWeek("2024-06-01", "yyyy-MM-dd"));
        // This is the Sunday right after, so the weekday names must not depend on the locale's
        // Monday week start.
        assertEquals("星期日", DateUtil.getWeek("2024-06-02", "yyyy-MM-dd"));
        // a duration, not a time of day
        assertEquals("01:01:01", DateUtil.transDateByMills(3661000));

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 2024 is a leap year, so 1 January to 1 March is 31 + 29 = 60 whole days, plus 5:06:07.
        IntevalTime span = DateUtil.getIntevalTime(format.parse("2024-01-01 00:00:00"), format.parse("2024-03-01 05:06:07"));
        assertEquals(Arrays.asList(60, 5, 6, 7), Arrays.asList(span.getDays(), span.getHours(), span.getMinutes(), span.getSeconds()));

        // more than a week ago, in the afternoon
        assertEquals("3月7日 15:30", DateUtil.getMonthAndDay("2024-03-07 15:30:00", "yyyy-MM-dd HH:mm:ss"));

        // An empty needle matches at every index, including the one past the end, so "ab" gives 0,
        // 1 and 2.
        assertEquals(Arrays.asList(0, 1, 2), CommonExtKt.indexOfAll("ab", ""));
    }
}
