// Sibling-module replacement (kd.wtc.wtbs): null/empty checks on objects
package kd.wtc.wtbs.common.util.third.util;

import kd.hr.hbp.common.util.HRObjectUtils;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean isNotEmpty(Object obj) {
        return !HRObjectUtils.isEmpty(obj);
    }

    public static boolean anyNull(Object... values) {
        if (values == null) {
            return true;
        }
        for (Object value : values) {
            if (value == null) {
                return true;
            }
        }
        return false;
    }
}
