// Sibling-module replacement (kd.wtc.wtbs): form helpers (page tips kept in wtbs_tips)
package kd.wtc.wtbs.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCStringUtils;

public final class WTCFormUtils {
    private WTCFormUtils() {
    }

    /** Shows the tip text stored under that key, if any. */
    public static void setTips(IFormView view, String key) {
        DynamicObject tips = new HRBaseServiceHelper("wtbs_tips").loadDynamicObject(new QFilter("number", "=", key));
        if (tips != null && WTCStringUtils.isNotEmpty(tips.getString("tips"))) {
            view.showTipNotification(tips.getString("tips"));
        }
    }
}
