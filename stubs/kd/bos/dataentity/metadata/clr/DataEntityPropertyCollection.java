// Platform stand-in: the ordered properties of a type, with lookup by name
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    /** The property with that name, or null. */
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName() != null && p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** Appends the property; its ordinal becomes its position. */
    @Override
    public boolean add(IDataEntityProperty p) {
        if (p instanceof DynamicProperty) {
            ((DynamicProperty) p).setOrdinal(size());
        }
        return super.add(p);
    }
}
