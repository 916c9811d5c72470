// Platform stand-in: entity types and operation metadata built from the metadata files
package kd.bos.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.FormMeta;
import kd.bos.host.Metadata;
import kd.bos.lang.Lang;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    /** The type of that entity/form number, or null when it has no metadata. */
    public static synchronized MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        FormMeta meta = type == null ? Metadata.get(number) : null;
        if (meta != null) {
            type = new MainEntityType(number);
            addFields(type, meta.fields);
            TYPES.put(number, type);
        }
        return type;
    }

    /** A type holding only the id, for references to entities without metadata. */
    public static synchronized MainEntityType bareType(String number) {
        return TYPES.computeIfAbsent("#" + number, k -> {
            MainEntityType t = new MainEntityType(number);
            t.getProperties().add(new DynamicSimpleProperty("id", "long"));
            return t;
        });
    }

    /** {key, name: {lang: text}} of that operation of that form; empty when unknown. */
    public static Map<String, Object> getDataEntityOperate(String number, String operateKey) {
        Map<String, Object> op = new LinkedHashMap<>();
        FormMeta meta = Metadata.get(number);
        if (meta != null && meta.operations.containsKey(operateKey)) {
            Map<String, String> name = new LinkedHashMap<>();
            name.put(Lang.get().toString(), meta.operations.get(operateKey));
            op.put("key", operateKey);
            op.put("name", name);
        }
        return op;
    }

    private static void addFields(DynamicObjectType type, Map<String, Object> fields) {
        type.getProperties().add(new DynamicSimpleProperty("id", "long"));
        if (!(type instanceof MainEntityType)) {
            type.getProperties().add(new DynamicSimpleProperty("seq", "int"));
        }
        fields.forEach((key, spec) -> {
            if (spec instanceof Map) {
                DynamicObjectType rowType = new DynamicObjectType(key);
                addFields(rowType, (Map<String, Object>) spec);
                type.getProperties().add(new EntryProp(key, rowType));
                return;
            }
            String s = String.valueOf(spec);
            String kind = s.contains(":") ? s.substring(0, s.indexOf(':')) : s;
            String arg = s.substring(s.indexOf(':') + 1);
            switch (kind) {
                case "combo":
                    ComboProp combo = new ComboProp(key);
                    for (String item : arg.split(",")) {
                        String[] vn = item.split("=", 2);
                        combo.getItems().put(vn[0].trim(), vn.length > 1 ? vn[1].trim() : vn[0].trim());
                    }
                    type.getProperties().add(combo);
                    break;
                case "basedata":
                    type.getProperties().add(new BasedataProp(key, arg));
                    break;
                case "mulbasedata":
                    type.getProperties().add(new MulBasedataProp(key, arg));
                    break;
                case "text":
                case "long":
                case "int":
                case "decimal":
                case "boolean":
                case "date":
                case "datetime":
                    type.getProperties().add(new DynamicSimpleProperty(key, kind));
                    break;
                default:
                    throw new IllegalArgumentException(type.getName() + "." + key + ": unknown field type " + s);
            }
        });
    }
}
