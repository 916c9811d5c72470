/*
 * Base of the dialogs that add sign information to a batch bill. After the confirm operation the
 * values the user entered go back to the opener as a map keyed by field: a reference as its id, a
 * multi-select reference as the list of chosen ids, anything else as it is. The dialog then
 * closes.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class AddSupSignInfoPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!"confirm".equals(args.getOperateKey())
                || args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, Object> returnData = new HashMap<>(16);
        for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = dataEntity.get(name);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject ref = row.getDynamicObject("fbasedataid");
                    ids.add(ref == null ? row.getPkValue() : ref.getPkValue());
                }
                value = ids;
            }
            if (!"id".equals(name)) {
                returnData.put(name, value);
            }
        }
        this.getView().returnDataToParent(returnData);
        // What was entered has gone back to the opener, so closing asks nothing about it.
        this.getModel().setDataChanged(false);
        this.getView().close();
    }
}
