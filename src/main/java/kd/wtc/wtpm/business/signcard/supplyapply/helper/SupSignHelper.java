/*
 * Reads batch supplement bills and their detail rows by id, one at a time or in bulk. It also
 * reads the usable versions of attendance files by business id. The bill and detail entities each
 * keep one static service helper, while the attendance-file query builds a new helper on every
 * call. SupSignHisHelper builds its plan history on queryAttFile.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 补签单据、批量补签单及其明细、考勤档案的查询
 */
public final class SupSignHelper {

    private static final HRBaseServiceHelper BATCH_HELPER = new HRBaseServiceHelper("wtpm_supsignbatch");
    private static final HRBaseServiceHelper LIST_HELPER = new HRBaseServiceHelper("wtpm_supsignlist");

    private SupSignHelper() {
    }

    /**
     * 考勤档案业务id对应的可用档案版本（未废弃的版本），按生效日期排序
     */
    public static List<DynamicObject> queryAttFile(Set<Long> attFileBoIds) {
        // Both filters must hold together: the file's boid must be among attFileBoIds, and
        // usablestatus must equal "1".
        QFilter[] filters = {new QFilter("boid", "in", attFileBoIds), new QFilter("usablestatus", "=", "1")};
        return Arrays.asList(new HRBaseServiceHelper("wtp_attfilebase").query(null, filters, "startdate"));
    }

    /** 一条批量补签明细（含billid、org），不存在时为null */
    public static DynamicObject queryBatchBillDetailByDetailId(Long detailId) {
        return LIST_HELPER.loadSingle(detailId);
    }

    public static List<DynamicObject> queryBatchBillDetailByDetailId(List<Long> detailIds) {
        return Arrays.asList(LIST_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", detailIds)}));
    }

    /** 完整的批量补签单，不存在时为null */
    public static DynamicObject queryBatchBillById(Long billId) {
        return BATCH_HELPER.loadSingle(billId);
    }

    public static DynamicObject[] queryBatchBillById(Set<Long> billIds) {
        return BATCH_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", billIds)});
    }
}
