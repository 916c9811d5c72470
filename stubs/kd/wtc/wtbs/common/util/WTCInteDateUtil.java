// Sibling-module replacement (kd.wtc.wtbs): date-time text in the system time zone
package kd.wtc.wtbs.common.util;

import java.util.Date;

public final class WTCInteDateUtil {
    private WTCInteDateUtil() {
    }

    /** The user date-time format is not configurable here, so the default "yyyy-MM-dd HH:mm:ss" is used. */
    public static String formatBySysTzAndUserFmt(Date date) {
        return WTCDateUtils.date2Str(date, "yyyy-MM-dd HH:mm:ss");
    }
}
