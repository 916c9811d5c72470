// Sibling-module replacement (kd.wtc.wtbs): null-safe string checks
package kd.wtc.wtbs.common.util;

public final class WTCStringUtils {
    private WTCStringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
