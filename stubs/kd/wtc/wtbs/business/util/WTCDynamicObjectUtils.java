// Sibling-module replacement (kd.wtc.wtbs): reads on dynamic objects
package kd.wtc.wtbs.business.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class WTCDynamicObjectUtils {
    private WTCDynamicObjectUtils() {
    }

    /** Id of the basedata at path (a reference or an ".id" path); 0 when the object or value is empty. */
    public static long getBaseDataId(DynamicObject obj, String path) {
        if (obj == null) {
            return 0L;
        }
        Object value = obj.get(path);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
