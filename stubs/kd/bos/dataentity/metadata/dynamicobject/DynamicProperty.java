// Platform stand-in: base of the properties of a dynamic type
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private int ordinal;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /** The value stored when v is set. */
    public Object toValue(Object v) {
        return v;
    }

    /** The value read when none was set. */
    public Object getDefault() {
        return null;
    }
}
