/*
 * Extends the standard list data provider so each list query also returns the "ischange" field,
 * appended after the parent's fields and bound to the list's own entity.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import java.util.List;

import kd.bos.entity.datamodel.ListField;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 补签列表数据提供器
 *
 */
public class SupSignListProvider extends ListDataProvider {


    @Override
    public List<ListField> getListFields() {
        List<ListField> listFields = super.getListFields();

        ListField isChangeField = new ListField("ischange");
        isChangeField.setFieldName("ischange");
        isChangeField.setEntityName(this.getEntityType().getName());
        listFields.add(isChangeField);
        return listFields;
    }
}
