/*
 * Before the list binds data, shows the tips kept under the key wtpm_multicard on this view.
 */
package kd.wtc.wtpm.formplugin.sign;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.wtc.wtbs.formplugin.util.WTCFormUtils;

public final class ValidCardListTipsPlugin extends AbstractListPlugin {
    @Override
    public void beforeBindData(EventObject obj) {
        super.beforeBindData(obj);
        WTCFormUtils.setTips(this.getView(), "wtpm_multicard");
    }
}
