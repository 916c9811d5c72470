// Sibling-module replacement (kd.wtc.wtbs): date conversions in the system default time zone
package kd.wtc.wtbs.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

public final class WTCDateUtils {
    private WTCDateUtils() {
    }

    public static Date getZeroDate(Date date) {
        return date == null ? null : toDate(toLocalDate(date));
    }

    public static Date toDate(LocalDateTime dateTime) {
        return dateTime == null ? null : Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static Date toDate(LocalDate date) {
        return date == null ? null : toDate(date.atStartOfDay());
    }

    public static LocalDate toLocalDate(Date date) {
        return date == null ? null : toLocalDateTime(date).toLocalDate();
    }

    public static LocalDateTime toLocalDateTime(Date date) {
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /** The formatted date, or "" for null. */
    public static String date2Str(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** The date moved by that many days, keeping the time of day. */
    public static Date getCustomDate(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /** The parsed date, or null when the text does not parse. */
    public static Date str2Date(String text, String pattern) {
        try {
            return parseDate(text, pattern);
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text);
    }
}
