// Sibling-module replacement (kd.wtc.wtbs): null-safe collection checks
package kd.wtc.wtbs.common.util;

import java.util.Collection;

public final class WTCCollections {
    private WTCCollections() {
    }

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> coll) {
        return !isEmpty(coll);
    }
}
