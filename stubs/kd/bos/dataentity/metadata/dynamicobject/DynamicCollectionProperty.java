// Platform stand-in: a property holding a collection of rows (entry or multi-basedata)
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        setName(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** Rows of another collection are taken over; other values are turned into rows by toRow. */
    @Override
    public Object toValue(Object v) {
        if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType() == itemType) {
            return v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
        Iterable<?> items = v instanceof Iterable ? (Iterable<?>) v
                : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : java.util.Collections.emptyList();
        for (Object item : items) {
            rows.add(toRow(item));
        }
        return rows;
    }

    protected DynamicObject toRow(Object item) {
        return (DynamicObject) item;
    }
}
