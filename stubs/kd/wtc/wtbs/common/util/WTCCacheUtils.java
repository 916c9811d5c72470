// Sibling-module replacement (kd.wtc.wtbs): app-scoped keys of a shared in-memory cache
package kd.wtc.wtbs.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WTCCacheUtils {
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private WTCCacheUtils() {
    }

    public static String getKey(String appId, String key) {
        return appId + "_" + key;
    }

    public static Map<String, String> getCache() {
        return CACHE;
    }
}
