// Sibling-module replacement (kd.hr.hbp): immutable maps in insertion order.
package kd.hr.hbp.common.util.guava;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImmutableMapUtil {
    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3) {
        return ofPairs(k1, v1, k2, v2, k3, v3);
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5) {
        return ofPairs(k1, v1, k2, v2, k3, v3, k4, v4, k5, v5);
    }

    @SafeVarargs
    public static <K, V> Map<K, V> ofEntries(Map.Entry<K, V>... entries) {
        Map<K, V> map = new LinkedHashMap<>();
        for (Map.Entry<K, V> e : entries) {
            map.put(e.getKey(), e.getValue());
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Nulls and repeated keys pass here, the last value winning; Guava's ImmutableMap.of throws on
     * either.
     */
    @SuppressWarnings("unchecked")
    private static <K, V> Map<K, V> ofPairs(Object... kv) {
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((K) kv[i], (V) kv[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }
}
