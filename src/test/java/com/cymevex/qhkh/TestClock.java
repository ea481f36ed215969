package com.cymevex.qhkh;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Moves the local wall clock to a given weekday and time by choosing the default time zone's
 * offset, so that code reading the real clock (Calendar, new Date()) sees that moment.
 */
public final class TestClock {

    /**
     * Captured when the class loads, before any at(), so reset() restores the zone in force then.
     */
    private static final TimeZone saved = TimeZone.getDefault();

    public static void at(DayOfWeek day, int hour, int minute) {
        long now = System.currentTimeMillis();
        // nextOrSame keeps today even when the hour is already past. Example: Monday 10:00 UTC
        // with at(MONDAY, 9, 0) gives an offset of minus one hour.
        LocalDateTime target = LocalDateTime.ofEpochSecond(now / 1000, 0, ZoneOffset.UTC)
                .with(TemporalAdjusters.nextOrSame(day)).withHour(hour).withMinute(minute).withSecond(0);
        // The offset stays under a week, about 6.05e8 ms, so it fits the int cast.
        long offset = target.toEpochSecond(ZoneOffset.UTC) * 1000 - now;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "TestClock"));
    }

    public static void reset() {
        TimeZone.setDefault(saved);
    }
}
