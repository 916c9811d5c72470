// Platform stand-in: a multi-select reference; each row holds the referenced row in fbasedataid
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, new DynamicObjectType(name));
        this.baseEntityId = baseEntityId;
        getItemType().getProperties().add(new DynamicSimpleProperty("id", "long"));
        getItemType().getProperties().add(new BasedataProp("fbasedataid", baseEntityId));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** A row of this field is kept; a referenced row, an id or a {fbasedataid|id: ..} map becomes a new row. */
    @Override
    protected DynamicObject toRow(Object item) {
        if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == getItemType()) {
            return (DynamicObject) item;
        }
        DynamicObject row = new DynamicObject(getItemType());
        if (item instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) item;
            item = m.containsKey("fbasedataid") ? m.get("fbasedataid") : m.get("id");
        }
        row.set("fbasedataid", item);
        return row;
    }
}
