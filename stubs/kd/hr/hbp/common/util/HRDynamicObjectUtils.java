// Sibling-module replacement (kd.hr.hbp): copies the property values of one data object into another.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {
    /** Copies every property that dest also has, except the primary key and entry collections. */
    public static void copy(DynamicObject src, DynamicObject dest) {
        for (IDataEntityProperty prop : src.getDataEntityType().getProperties()) {
            String name = prop.getName();
            Object value = src.get(name);
            if (!"id".equals(name) && !(value instanceof DynamicObjectCollection)
                    && dest.getDataEntityType().getProperties().get(name) != null) {
                dest.set(name, value);
            }
        }
    }
}
