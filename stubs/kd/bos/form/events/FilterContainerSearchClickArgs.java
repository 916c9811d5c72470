// Platform stand-in: the search click of a list's filter panel, with the values searched per field.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, List<Object>> filterValues;

    public FilterContainerSearchClickArgs(Map<String, List<Object>> filterValues) {
        this.filterValues = filterValues;
    }

    /** Per filter field the values searched (a date range as [from, to]); the list queries with them as left here. */
    public Map<String, List<Object>> getFilterValues() {
        return filterValues;
    }
}
