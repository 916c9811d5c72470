// Sibling-module replacement (kd.wtc.wtbs): string comparisons
package kd.wtc.wtbs.common.util.third.util;

import java.util.Objects;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean equalsAny(CharSequence str, CharSequence... candidates) {
        if (candidates == null) {
            return false;
        }
        for (CharSequence candidate : candidates) {
            if (Objects.equals(str == null ? null : str.toString(), candidate == null ? null : candidate.toString())) {
                return true;
            }
        }
        return false;
    }
}
