// Platform stand-in: a reference to a row of another entity
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        setName(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** A row is kept; an id (number or text) is kept as a Long and resolved on read; empty ids give null. */
    @Override
    public Object toValue(Object v) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        long id = DynamicSimpleProperty.toLong(v);
        return id == 0 ? null : (Object) id;
    }

    /** The stored row with that id (shared: read only), or a row of the target type holding only the id. */
    public DynamicObject resolve(Object id) {
        DynamicObject row = Store.stored(baseEntityId, id);
        if (row == null) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(baseEntityId);
            row = new DynamicObject(type != null ? type : EntityMetadataCache.bareType(baseEntityId));
            row.set("id", id);
        }
        return row;
    }
}
