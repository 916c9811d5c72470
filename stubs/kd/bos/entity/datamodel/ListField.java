// Platform stand-in: a field a list data provider fetches.
package kd.bos.entity.datamodel;

public class ListField {
    private final String key;
    private String fieldName;
    private String entityName;

    public ListField(String key) {
        this.key = key;
        this.fieldName = key;
    }

    public String getKey() {
        return key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
