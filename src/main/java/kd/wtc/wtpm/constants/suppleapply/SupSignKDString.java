/*
 * Messages of supplementary sign-card (补签) and sign-card application bills and their lists.
 * confimMsg and opSuccess each hold one %s that the caller fills with the operation name.
 */
package kd.wtc.wtpm.constants.suppleapply;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each message comes from ResManager under key SupSignKDString_n in the project PROJECT; none of
 * the methods takes an argument.
 */
public final class SupSignKDString {

    private static final String PROJECT = "wtc-wtpm-business";

    private SupSignKDString() {
    }

    public static String inputAdminOrg() {
        return ResManager.loadKDString("请选择行政组织。", "SupSignKDString_0", PROJECT);
    }

    /**
     * Returns a field label rather than a full sentence.
     */
    public static String getOrgFieldName() {
        return ResManager.loadKDString("申请组织", "SupSignKDString_1", PROJECT);
    }

    public static String notInEffDate() {
        return ResManager.loadKDString("补签时间不在考勤档案的有效期内。", "SupSignKDString_2", PROJECT);
    }

    /**
     * A bare prompt without punctuation, unlike the sentence messages.
     */
    public static String pleaseSelect() {
        return ResManager.loadKDString("请选择", "SupSignKDString_3", PROJECT);
    }

    /**
     * Asks for at least one sign-card row; it is the counterpart of mustSupSignBatchInfoOne for
     * the supplement bill.
     */
    public static String signCardInfoMustOne() {
        return ResManager.loadKDString("请至少添加一条签卡信息。", "SupSignKDString_4", PROJECT);
    }

    public static String mustSupSignBatchInfoOne() {
        return ResManager.loadKDString("请至少添加一条补签信息。", "SupSignKDString_5", PROJECT);
    }

    /**
     * Default of signCardEntryMustOne in SignCardBatchBillEdit, shown when a save-type operation
     * finds the detail entry empty.
     */
    public static String mustOne() {
        return ResManager.loadKDString("至少保留一条补签信息。", "SupSignKDString_6", PROJECT);
    }

    public static String dataHaveChange() {
        return ResManager.loadKDString("数据已变更或已删除，请刷新后重试。", "SupSignKDString_7", PROJECT);
    }

    public static String pleaseSelectData() {
        return ResManager.loadKDString("请选择要操作的数据。", "SupSignKDString_8", PROJECT);
    }

    public static String onlyOneApplyBill() {
        return ResManager.loadKDString("该操作只能选择同一张申请单的数据。", "SupSignKDString_9", PROJECT);
    }

    /**
     * For example, filling the %s with 提交 gives 确定要执行提交操作吗？
     */
    public static String confimMsg() {
        return ResManager.loadKDString("确定要执行%s操作吗？", "SupSignKDString_10", PROJECT);
    }

    public static String taskSpeedDesc() {
        return ResManager.loadKDString("任务执行进度", "SupSignKDString_11", PROJECT);
    }

    /**
     * For example, filling the %s with 提交 gives 提交成功。
     */
    public static String opSuccess() {
        return ResManager.loadKDString("%s成功。", "SupSignKDString_12", PROJECT);
    }

    public static String limitSelectOne() {
        return ResManager.loadKDString("只能选择一条数据。", "SupSignKDString_13", PROJECT);
    }

    public static String noPlan() {
        return ResManager.loadKDString("该考勤档案没有考勤方案。", "SupSignKDString_14", PROJECT);
    }

    /**
     * Covers a blank file number; emptyAttFile covers a file that is missing or no longer valid.
     */
    public static String attFileNotEmpty() {
        return ResManager.loadKDString("考勤档案编号不能为空。", "SupSignKDString_15", PROJECT);
    }

    public static String emptyAttFile() {
        return ResManager.loadKDString("考勤档案不存在或已失效。", "SupSignKDString_16", PROJECT);
    }
}
