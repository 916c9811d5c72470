// Sibling-module replacement (kd.wtc.wtbs): safe element access by index
package kd.wtc.wtbs.common.util;

import java.util.Optional;

public final class WTCCollectionIndexUtil {
    private WTCCollectionIndexUtil() {
    }

    public static <T> Optional<T> getEleFromArr(T[] arr, int index) {
        if (arr == null || index < 0 || index >= arr.length) {
            return Optional.empty();
        }
        return Optional.ofNullable(arr[index]);
    }
}
