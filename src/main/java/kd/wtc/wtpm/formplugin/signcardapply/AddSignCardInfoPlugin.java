/*
 * Sets the earliest date the start and end date pickers will accept, after the parent plugin has
 * bound its data, so neither date can go further back than the configured sign-card limit allows.
 */
package kd.wtc.wtpm.formplugin.signcardapply;

import java.util.Date;
import java.util.EventObject;

import kd.bos.form.field.DateEdit;
import kd.wtc.wtbs.common.model.bill.BillSystemParam;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.formplugin.suppleapply.AddSupSignInfoPlugin;

/**
 * @description: 添加签卡插件
 **/
public final class AddSignCardInfoPlugin extends AddSupSignInfoPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillSystemParam billSystemParam = SystemParamQueryUtil.getBillSystemParam();
        int signCardMaxDate = billSystemParam.getSignCardMaxDate();
        // The configured count is negated to move backwards, so a setting of 30 gives an offset of
        // -30 from the current date, and both pickers share that minimum.
        Date date = WTCDateUtils.getCustomDate(new Date(), signCardMaxDate * -1);
        DateEdit startDate = this.getControl("startdate");
        DateEdit endDate = this.getControl("enddate");
        startDate.setMinDate(date);
        endDate.setMinDate(date);
    }
}
