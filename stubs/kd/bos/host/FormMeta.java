// Platform stand-in: the metadata of one form/entity number, read from a metadata/*.json resource
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class FormMeta {
    public String number, name, kind, store;
    public List<String> plugins = new ArrayList<>(), listPlugins = new ArrayList<>();
    /** Operation plugin class -> the operation keys it is registered for. */
    public Map<String, List<String>> opPlugins = new LinkedHashMap<>();
    /** Field keys (also of entries) + entry keys + listed controls. */
    public Set<String> controls = new LinkedHashSet<>();
    /** Operation key -> name, ordered. */
    public Map<String, String> operations = new LinkedHashMap<>();
    /** Operation key -> its type where they differ (a standard key such as "save", or "donothing"). */
    public Map<String, String> opTypes = new LinkedHashMap<>();
    /** Field key -> type text, or an entry key -> its fields (a Map); those of "extends" first. */
    public Map<String, Object> fields = new LinkedHashMap<>();
    /** Field key -> the default value a new record starts with; those of "extends" first. */
    public Map<String, Object> defaults = new LinkedHashMap<>();

    /** Type text of a header or entry field as in the file, "entry" for an entry key, null when unknown. */
    public String fieldType(String key) {
        return fieldType(fields, key);
    }

    /** Key of the top-level entry holding that field; null for a header field or an unknown key. */
    public String entryOf(String field) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            if (e.getValue() instanceof Map && fieldType((Map<String, Object>) e.getValue(), field) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    private static String fieldType(Map<String, Object> fields, String key) {
        Object v = fields.get(key);
        if (v != null) {
            return v instanceof Map ? "entry" : v.toString();
        }
        for (Object sub : fields.values()) {
            String t = sub instanceof Map ? fieldType((Map<String, Object>) sub, key) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    public MainEntityType type() {
        return EntityMetadataCache.getDataEntityType(number);
    }
}
