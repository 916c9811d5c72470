// Platform stand-in: a data entity (record or entry row) of a dynamic type
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /**
     * Value by name. Dotted paths go through referenced rows ("org.id") and give null at an empty link;
     * "x_id" gives the id of basedata field x; unknown names give null.
     */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null && name.endsWith("_id")
                && type.getProperties().get(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            return DynamicSimpleProperty.toLong(get(name.substring(0, name.length() - 3)));
        }
        return p == null ? null : get(p);
    }

    public Object get(IDataEntityProperty p) {
        String name = p.getName();
        Object v = values.get(name);
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            return ((BasedataProp) p).resolve(v);
        }
        if (v == null && p instanceof DynamicCollectionProperty) {
            v = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType());
            values.put(name, v);
        }
        if (v == null && !values.containsKey(name) && p instanceof DynamicProperty) {
            return ((DynamicProperty) p).getDefault();
        }
        return v;
    }

    /** Sets a property of the type ("x_id" sets basedata field x by id); flags it as changed on a new value. */
    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null && name.endsWith("_id")) {
            p = type.getProperties().get(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        set(p, value);
    }

    public void set(IDataEntityProperty p, Object value) {
        Object v = p instanceof DynamicProperty ? ((DynamicProperty) p).toValue(value) : value;
        Object old = values.put(p.getName(), v);
        if (!Objects.equals(old, v)) {
            state.setBizChanged(p.getOrdinal(), true);
        }
    }

    public Object getPkValue() {
        return get("id");
    }

    public long getLong(String name) {
        return DynamicSimpleProperty.toLong(get(name));
    }

    public int getInt(String name) {
        return DynamicSimpleProperty.toLong(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        return DynamicSimpleProperty.toBoolean(get(name));
    }

    /** Text of the value; a number gives its decimal text, a row its id. */
    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** Rows of an entry or multi-basedata field; never null. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v
                : new DynamicObjectCollection(new DynamicObjectType(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : v == null ? null : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = values.get(p.getName());
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (v != null && !"".equals(v) && !(v instanceof List && ((List<?>) v).isEmpty())) {
                parts.add(p.getName() + "=" + v);
            }
        }
        return type.getName() + parts;
    }
}
