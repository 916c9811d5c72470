// Platform stand-in: deletes records from the in-memory store
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes every row of the entity's store passing all filters; returns the count. */
    public static int delete(String entityNumber, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityNumber, filters == null ? null : Arrays.asList(filters), null);
        rows.forEach(row -> Store.delete(entityNumber, row.getPkValue()));
        return rows.size();
    }
}
