/*
 * The access-tag dialog that the sign-card list opens with the selected card ids. Confirming hands back, per card id,
 * the access tag entered; the list then runs its access operation with that map.
 */
package kd.wtc.wtpm.formplugin.sign;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 更新接入标记弹框插件
 */
public final class SignCardAccessPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (!"confirm".equals(args.getOperateKey())) {
            return;
        }
        List<Object> ids = (List<Object>) this.getView().getFormShowParameter().getCustomParam("ids");
        Map<Long, Map<String, String>> returnData = new HashMap<>(16);
        for (Object id : ids) {
            Map<String, String> values = new HashMap<>(2);
            values.put("accesstag", this.getModel().getDataEntity().getString("accesstag"));
            returnData.put(((Number) id).longValue(), values);
        }
        this.getView().returnDataToParent(returnData);
    }
}
