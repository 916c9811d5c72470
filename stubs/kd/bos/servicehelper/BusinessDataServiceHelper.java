// Platform stand-in: loads and creates records over the in-memory store (selected fields: whole records come back)
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.FormMeta;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** A new record with the field defaults of its metadata. */
    public static DynamicObject newDynamicObject(String entityNumber) {
        DynamicObject row = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityNumber));
        FormMeta meta = Metadata.get(entityNumber);
        if (meta != null) {
            meta.defaults.forEach(row::set);
        }
        return row;
    }

    /** A copy of the record with that pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return Store.find(entityNumber, pk);
    }

    /** The first matching record, or null. */
    public static DynamicObject loadSingle(String entityNumber, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entityNumber, filters == null ? null : Arrays.asList(filters), null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.stored(type.getName(), pk);
            if (row != null) {
                rows.add(Store.copy(row, type));
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityNumber, String selectFields, QFilter[] filters) {
        return load(entityNumber, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityNumber, filters == null ? null : Arrays.asList(filters), orderBy).toArray(new DynamicObject[0]);
    }
}
