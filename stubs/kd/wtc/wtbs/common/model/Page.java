// Sibling-module replacement (kd.wtc.wtbs): one page of query records
package kd.wtc.wtbs.common.model;

import java.util.ArrayList;
import java.util.List;

public class Page<T> {
    private final List<T> listRecords;

    public Page(List<T> listRecords) {
        this.listRecords = listRecords == null ? new ArrayList<>() : listRecords;
    }

    public List<T> getListRecords() {
        return listRecords;
    }
}
