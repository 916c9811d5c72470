// Sibling-module replacement (kd.hr.hbp): immutable sets in insertion order.
package kd.hr.hbp.common.util.guava;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ImmutableSetUtil {
    @SafeVarargs
    public static <E> Set<E> of(E... elements) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(elements)));
    }
}
