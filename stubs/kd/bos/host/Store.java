// Platform stand-in: the in-memory database (entity store number -> rows by id)
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;

/**
 * Keeps rows in static maps keyed by store, which is found by following each FormMeta's store link
 * until a form's store is itself or has no metadata; forms sharing a store therefore share one
 * table and one code counter. save assigns missing ids, and a 1-based seq on entry rows, then
 * stores a copy: basedata references become ids, entries are deep-copied and dates are cloned. If
 * the stored row's type has more properties, only the saved type's matching columns overwrite it.
 * find and query return fresh copies typed as the requested number. query keeps rows that pass
 * every non-null QFilter and sorts by comma-separated fields, each optionally desc. put builds a
 * row from JSON, first saving nested basedata objects, and rejects unknown keys. clear resets
 * tables, counters, the id sequence and held DataMutex locks.
 */
public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, Integer> CODES = new HashMap<>();
    private static long lastId = 1000000000L;
    /** Gets "saved <number> <id>" and "deleted <number> <id>". */
    public static Consumer<String> listener;

    private Store() {
    }

    /** A new unique id. */
    public static synchronized long newId() {
        return ++lastId;
    }

    /** The next plain code of that entity's store (forms sharing a store share it): 1, 2, ... counted on from the rows stored when first asked. */
    public static synchronized int nextCode(String number) {
        String store = store(number);
        int next = CODES.getOrDefault(store, table(store).size()) + 1;
        CODES.put(store, next);
        return next;
    }

    private static String store(String number) {
        String store = number;
        FormMeta m = Metadata.get(store);
        while (m != null && !m.store.equals(store)) {
            store = m.store;
            m = Metadata.get(store);
        }
        return store;
    }

    private static Map<Long, DynamicObject> table(String number) {
        return TABLES.computeIfAbsent(store(number), k -> new LinkedHashMap<>());
    }

    /** The stored rows themselves, in insertion order: read them, do not change them. */
    public static List<DynamicObject> rows(String number) {
        return new ArrayList<>(table(number).values());
    }

    /** The stored row itself (read it, do not change it), or null; references resolve to these. */
    public static DynamicObject stored(String number, Object pk) {
        long id = DynamicSimpleProperty.toLong(pk);
        return id == 0 ? null : table(number).get(id);
    }

    /** A copy of the stored row typed as number, which the caller may change, or null. */
    public static DynamicObject find(String number, Object pk) {
        DynamicObject row = stored(number, pk);
        return row == null ? null : copy(row, type(number));
    }

    /** Copies of the rows passing all filters (null entries skipped), typed as number, sorted by orderBy ("f1 desc,f2.id"). */
    public static List<DynamicObject> query(String number, List<QFilter> filters, String orderBy) {
        MainEntityType type = type(number);
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : rows(number)) {
            if (filters == null || filters.stream().allMatch(f -> f == null || f.test(row))) {
                list.add(copy(row, type));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] w = part.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> QFilter.compare(a.get(w[0]), b.get(w[0]));
                c = w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            list.sort(order);
        }
        return list;
    }

    /** Gives ids to the row and its entry rows where 0, and stores a copy (inserted or replaced). */
    public static void save(DynamicObject row) {
        assignIds(row);
        String number = row.getDataEntityType().getName();
        DynamicObject dst = copy(row, row.getDataEntityType());
        DynamicObject was = table(number).get((Long) row.getPkValue());
        if (was != null && was.getDataEntityType().getProperties().size() > dst.getDataEntityType().getProperties().size()) {
            // a narrower entity sharing the store keeps the wider row's other columns
            DynamicObject wide = copy(was, was.getDataEntityType());
            DynamicObject narrow = copy(dst, wide.getDataEntityType());
            for (IDataEntityProperty p : dst.getDataEntityType().getProperties()) {
                if (wide.getDataEntityType().getProperties().get(p.getName()) != null) {
                    wide.set(p.getName(), narrow.get(p.getName()));
                }
            }
            dst = wide;
        }
        table(number).put((Long) row.getPkValue(), dst);
        row.getDataEntityState().clearBizChanged();
        if (listener != null) {
            listener.accept("saved " + number + " " + row.getPkValue());
        }
    }

    public static void delete(String number, Object pk) {
        if (table(number).remove(DynamicSimpleProperty.toLong(pk)) != null && listener != null) {
            listener.accept("deleted " + number + " " + pk);
        }
    }

    /** A JSON row (basedata: id or {..}; dates "yyyy-MM-dd[ HH:mm:ss]"; entries: arrays) typed and saved. */
    public static DynamicObject put(String number, JSONObject json) {
        DynamicObject row = fromJson(type(number), json);
        save(row);
        return stored(number, row.getPkValue());
    }

    public static synchronized void clear() {
        TABLES.clear();
        CODES.clear();
        DataMutex.releaseAll();
        lastId = 1000000000L;
    }

    /** A copy typed as type (properties matched by name); entries are copied, references kept as ids. */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            IDataEntityProperty sp = src.getDataEntityType().getProperties().get(p.getName());
            if (sp == null) {
                continue;
            }
            Object v = src.get(sp);
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType());
                for (DynamicObject r : (List<DynamicObject>) v) {
                    rows.add(copy(r, rows.getDynamicObjectType()));
                }
                v = rows;
            } else if (v instanceof DynamicObject && p instanceof BasedataProp && DynamicSimpleProperty.toLong(v) != 0) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            dst.set(p, v);
        }
        dst.getDataEntityState().clearBizChanged();
        return dst;
    }

    static void assignIds(DynamicObject row) {
        if (row.getLong("id") == 0) {
            row.set("id", newId());
        }
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                List<DynamicObject> rows = (List<DynamicObject>) row.get(p);
                for (int i = 0; i < rows.size(); i++) {
                    if (p instanceof EntryProp && rows.get(i).getDataEntityType().getProperties().get("seq") != null) {
                        rows.get(i).set("seq", i + 1);
                    }
                    assignIds(rows.get(i));
                }
            }
        }
    }

    private static MainEntityType type(String number) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(number);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + number);
        }
        return type;
    }

    private static DynamicObject fromJson(DynamicObjectType type, Map<?, ?> json) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<?, ?> e : json.entrySet()) {
            IDataEntityProperty p = type.getProperties().get(String.valueOf(e.getKey()));
            if (p == null) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no property " + e.getKey());
            }
            Object v = e.getValue();
            if (p instanceof EntryProp && v instanceof List) {
                List<DynamicObject> rows = new ArrayList<>();
                for (Object item : (List<?>) v) {
                    rows.add(fromJson(((EntryProp) p).getItemType(), (Map<?, ?>) item));
                }
                v = rows;
            } else if (p instanceof BasedataProp && v instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) v;
                v = m.size() == 1 && m.containsKey("id") ? m.get("id")
                        : put(((BasedataProp) p).getBaseEntityId(), new JSONObject((Map<String, Object>) m)).getPkValue();
            }
            row.set(p, v);
        }
        return row;
    }
}
