// Platform stand-in: the grid showing the rows of an entry.
package kd.bos.form.control;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryGrid extends Control {
    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    /**
     * Both only log a line in this stub; the platform changes the grid on screen.
     */
    public void showOperateItems(String opColumnKey, int row, List<String> itemKeys) {
        show("show items " + opColumnKey + "[" + row + "] " + itemKeys);
    }

    public void hideOperateItems(String opColumnKey, int row, List<String> itemKeys) {
        show("hide items " + opColumnKey + "[" + row + "] " + itemKeys);
    }

    /** The rows a grid shows. */
    public static class EntryData {
        private final DynamicObject[] rows;

        public EntryData(DynamicObject[] rows) {
            this.rows = rows;
        }

        public DynamicObject[] getDataEntitys() {
            return rows;
        }
    }
}
