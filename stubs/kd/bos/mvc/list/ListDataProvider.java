// Platform stand-in: fetches a list's rows from the in-memory store with the list's filters and order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    MainEntityType entityType;
    List<QFilter> filters = new ArrayList<>();
    String orderBy;
    List<String> fieldKeys = new ArrayList<>();

    public ListDataProvider() {
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    /** The fields to fetch: the primary key and the list's columns. */
    public List<ListField> getListFields() {
        List<ListField> fields = new ArrayList<>();
        for (String key : fieldKeys) {
            ListField f = new ListField(key);
            f.setEntityName(entityType.getName());
            fields.add(f);
        }
        return fields;
    }

    /** Rows start .. start+limit of the filtered, ordered rows (copies of the stored rows, all fields). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entityType);
        List<DynamicObject> all = Store.query(entityType.getName(), filters, orderBy);
        for (int i = Math.max(start, 0); i < all.size() && i - start < limit; i++) {
            rows.add(all.get(i));
        }
        return rows;
    }
}
