// Platform stand-in: change tracking of a data entity (business-changed flag per property ordinal)
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }

    /** True when any property is flagged as changed. */
    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }

    public void clearBizChanged() {
        bizChanged.clear();
    }
}
