// Platform stand-in: the model behind a form view: the record, its entry rows, focus rows, init and dirty flags.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

public abstract class AbstractFormDataModel implements IDataModel {
    protected final BaseView view;
    private DynamicObject data;
    private boolean init;
    private boolean changed;
    private final Map<String, Integer> focus = new HashMap<>();

    public AbstractFormDataModel(BaseView view) {
        this.view = view;
    }

    /** Puts a new or loaded record into the model (host side). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        focus.clear();
        setDataChanged(false);
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The argument is ignored here and the same record is returned either way, unlike the platform
     * model, where true asks for the record with all of its entry rows loaded.
     */
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    private String entryOf(String key) {
        FormMeta meta = view.getMeta();
        return meta == null ? null : meta.entryOf(key);
    }

    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null && value == null && view.getMeta() != null && "entry".equals(view.getMeta().fieldType(key))) {
            deleteEntryData(key);
            return;
        }
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    /** Sets a header field (row ignored) or a field of entry row {@code row}; a real change fires propertyChanged now, unless inside beginInit/endInit. */
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = data;
        if (entry != null) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row < 0 || row >= rows.size()) {
                return;
            }
            target = rows.get(row);
        } else {
            row = 0;
        }
        Object old = target.get(key);
        Object oldKey = same(old);
        target.set(key, value);
        Object now = target.get(key);
        if (Objects.equals(oldKey, same(now))) {
            return;
        }
        Host.show(view, "value " + (entry == null ? key : entry + "[" + row + "]." + key) + " = " + Host.text(now));
        if (init) {
            return;
        }
        IDataEntityProperty prop = target.getDataEntityType().getProperties().get(key);
        if (prop == null) {
            prop = new DynamicSimpleProperty(key, null);
        }
        PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(row, old, now)});
        view.fire(p -> p.propertyChanged(args));
    }

    /** A value reduced to what counts for "changed": ids for records, the number for numbers, null for empty text. */
    private static Object same(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return d.getDataEntityType().getProperties().get("fbasedataid") != null ? same(d.get("fbasedataid")) : d.getPkValue();
        }
        if (v instanceof Collection) {
            List<Object> keys = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                keys.add(same(o));
            }
            return keys;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return "".equals(v) ? null : v;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        focus.remove(entryKey);
        Host.show(view, "rows cleared " + entryKey);
    }

    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    /** Deletes rows as the user does: beforeDeleteRow (cancellable), removal, afterDeleteRow. */
    public void deleteEntryRows(String entryKey, int[] rows) {
        EntryProp prop = (EntryProp) data.getDataEntityType().getProperties().get(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, rows);
        view.fire(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection all = getEntryEntity(entryKey);
        for (int i = rows.length - 1; i >= 0; i--) {
            if (rows[i] >= 0 && rows[i] < all.size()) {
                all.remove(rows[i]);
            }
        }
        focus.put(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), all.size() - 1));
        changed = true;
        Host.show(view, "rows deleted " + entryKey + java.util.Arrays.toString(rows));
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(prop, rows);
        view.fire(p -> p.afterDeleteRow(after));
    }

    private int addRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        rows.add(row);
        row.set("seq", rows.size());
        focus.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    public int createNewEntryRow(String entryKey) {
        int row = addRow(entryKey);
        Host.show(view, "row added " + entryKey + "[" + row + "]");
        return row;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = addRow(entryKey);
        }
        Host.show(view, "rows added " + entryKey + " " + count);
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        DynamicObjectCollection all = getEntryEntity(entryKey);
        for (int i = 0; i < rows.length; i++) {
            rows[i] = addRow(entryKey);
            for (String field : setter.getFields()) {
                all.get(rows[i]).set(field, setter.get(field, i));
            }
        }
        Host.show(view, "rows added " + entryKey + " " + rows.length);
        return rows;
    }

    public void beginInit() {
        init = true;
    }

    public void endInit() {
        init = false;
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = focus.get(entryKey);
        return row == null ? 0 : row;
    }

    /** Moves the focus of an entry to a row (the user clicks into it). */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        focus.put(entryKey, row);
    }

    /** false also clears the changed flags of the record and its entry rows. */
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed && data != null) {
            flags(data, true);
        }
    }

    /** Whether the user has unsaved edits: set by setDataChanged(true), row deletion, or a field still flagged as changed. */
    public boolean isDataChanged() {
        return changed || data != null && flags(data, false);
    }

    private static boolean flags(DynamicObject row, boolean clear) {
        boolean dirty = row.getDataEntityState().isBizChanged();
        if (clear) {
            row.getDataEntityState().clearBizChanged();
        }
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                for (DynamicObject r : row.getDynamicObjectCollection(p.getName())) {
                    dirty |= flags(r, clear);
                }
            }
        }
        return dirty;
    }

    /**
     * Does nothing in this stub, unlike the platform model, which writes the current model data
     * into the page cache.
     */
    public void updateCache() {
    }
}
