// AR/AP library replacement: date arithmetic in the JVM's time zone.
package kd.fi.arapcommon.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateUtils {
    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Whole days from one date to another, times of day ignored. */
    public static int getDiffDaysIgnoreTime(Date from, Date to) {
        return (int) ChronoUnit.DAYS.between(day(from), day(to));
    }

    /** The date the given number of days before the given one. */
    public static Date getLastDay(Date date, int days) {
        return new Date(date.getTime() - days * 24L * 3600L * 1000L);
    }

    /** The date itself, or its start of day when the time is to be dropped. */
    public static Date getDataFormat(Date date, boolean dropTime) {
        return dropTime ? Date.from(day(date).atStartOfDay(ZoneId.systemDefault()).toInstant()) : date;
    }

    /** The start of the date's day. */
    public static Date truncateDate(Date date) {
        return getDataFormat(date, true);
    }
}
