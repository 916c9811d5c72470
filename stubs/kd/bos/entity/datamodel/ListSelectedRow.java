// Platform stand-in: one selected (or clicked) list row, identified by its primary key.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object pk;

    public ListSelectedRow(Object pk) {
        this.pk = pk;
    }

    public Object getPrimaryKeyValue() {
        return pk;
    }

    @Override
    public String toString() {
        return String.valueOf(pk);
    }
}
