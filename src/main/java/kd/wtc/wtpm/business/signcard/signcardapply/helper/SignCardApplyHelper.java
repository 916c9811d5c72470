/*
 * Loads sign-card application bills and their detail rows by primary key, one at a time or through
 * an "in" filter over several ids. Each entity has one shared service helper: wtpm_signcardapply
 * for bills and wtpm_signcardlist for details.
 */
package kd.wtc.wtpm.business.signcard.signcardapply.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 签卡申请单及其明细的查询
 */
public final class SignCardApplyHelper {

    private static final HRBaseServiceHelper BILL_HELPER = new HRBaseServiceHelper("wtpm_signcardapply");
    private static final HRBaseServiceHelper LIST_HELPER = new HRBaseServiceHelper("wtpm_signcardlist");

    private SignCardApplyHelper() {
    }

    /** 完整的签卡申请单，不存在时为null */
    public static DynamicObject querySignCardApply(Long id) {
        return BILL_HELPER.loadSingle(id);
    }

    public static DynamicObject[] querySignCardApply(Set<Long> ids) {
        return BILL_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** 一条签卡明细（含billid、org），不存在时为null */
    public static DynamicObject querySignCardListById(Long detailId) {
        return LIST_HELPER.loadSingle(detailId);
    }

    /**
     * Wraps the loaded array in a fixed-size list, so callers cannot add or remove rows.
     */
    public static List<DynamicObject> querySignCardList(List<Long> detailIds) {
        return Arrays.asList(LIST_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", detailIds)}));
    }
}
