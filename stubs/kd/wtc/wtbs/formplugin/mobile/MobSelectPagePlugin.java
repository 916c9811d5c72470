// Sibling-module replacement (kd.wtc.wtbs) and platform stand-in (bos_mobileorglist): a mobile selection page returns the item the user taps and closes.
package kd.wtc.wtbs.formplugin.mobile;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;

public class MobSelectPagePlugin extends AbstractMobFormPlugin {
    /** A basedata item (org list) returns as selected rows; a text item as {field: value} (personid, id). */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Object value = e.getChangeSet()[0].getNewValue();
        if (value instanceof DynamicObject) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.add(new ListSelectedRow(((DynamicObject) value).getPkValue()));
            getView().returnDataToParent(rows);
        } else {
            Map<String, String> data = new HashMap<>(1);
            data.put(e.getProperty().getName(), String.valueOf(value));
            getView().returnDataToParent(data);
        }
        getView().close();
    }
}
