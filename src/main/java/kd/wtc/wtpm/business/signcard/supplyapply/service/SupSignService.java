/*
 * Groups small settings of supplement applications: the detail-list sort, the system switch for
 * future sign dates, and an upper bound for date controls.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.service;

import java.util.Date;

import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.WTCDateUtils;

/**
 * 补签申请服务
 */
public final class SupSignService {

    private SupSignService() {
    }

    /** 批量申请明细列表的排序：新单据在前，同一单据内按明细顺序 */
    public static String getAdBatchListOrderBy() {
        return "billid.id desc,id asc";
    }

    /** 考勤单据参数：补签日期是否可选未来日期 */
    public static boolean isAllowSignFuture() {
        return SystemParamQueryUtil.getBillSystemParam().isAllowSignFuture();
    }

    /** 日期控件最大可选到今天 */
    public static void setDateEditMaxDate(IFormView view, String[] fieldKeys) {
        // The bound is midnight of today, so today itself stays selectable; keys with no control
        // on the view are skipped.
        Date today = WTCDateUtils.getZeroDate(new Date());
        for (String fieldKey : fieldKeys) {
            DateEdit dateEdit = view.getControl(fieldKey);
            if (dateEdit != null) {
                dateEdit.setMaxDate(today);
            }
        }
    }
}
