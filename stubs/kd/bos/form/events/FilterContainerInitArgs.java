// Platform stand-in: the list's common filter columns while its filter panel is built.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> columns;

    public FilterContainerInitArgs(List<FilterColumn> columns) {
        this.columns = columns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return columns;
    }
}
