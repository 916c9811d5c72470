// Platform stand-in: a combo (drop-down) field with its items
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name) {
        super(name, "combo");
    }

    /** Stored value -> display name, in order. */
    public Map<String, String> getItems() {
        return items;
    }

    /** Display name of the item whose stored value is value. */
    public String getItemByName(String value) {
        return items.get(value);
    }
}
