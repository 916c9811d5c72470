// Platform stand-in: a list column (its key is the field it shows, or the operation column's key).
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getListFieldKey() {
        return key;
    }
}
