/*
 * Messages of card matching: the match form, the match results and the multi-card editor.
 */
package kd.wtc.wtpm.constants.sign;

import kd.bos.dataentity.resource.ResManager;

/**
 * Every message is loaded through ResManager under a key CardMatchKDString_n in one resource
 * project; the methods that take an argument pass it to fill their single %s.
 */
public final class CardMatchKDString {

    /**
     * All keys of this class are looked up in this one resource project.
     */
    private static final String PROJECT = "wtc-wtpm-business";

    private CardMatchKDString() {
    }

    /**
     * The match form's message when a start date or an end date is missing.
     */
    public static String cardMatchSystemTips() {
        return ResManager.loadKDString("请填写开始日期和结束日期。", "CardMatchKDString_0", PROJECT);
    }

    public static String selectOneMore() {
        return ResManager.loadKDString("请至少选择一条数据。", "CardMatchKDString_1", PROJECT);
    }

    public static String onlyRunOwnTask() {
        return ResManager.loadKDString("只能重新运行自己创建的任务。", "CardMatchKDString_2", PROJECT);
    }

    public static String onlyReRunFinishedAndTerminatedTaskTips() {
        return ResManager.loadKDString("只有已完成或已终止的任务才能重新运行。", "CardMatchKDString_3", PROJECT);
    }

    public static String notAuthAttFiles() {
        return ResManager.loadKDString("所选考勤档案不属于该任务或没有权限。", "CardMatchKDString_4", PROJECT);
    }

    public static String allFileDoNotHavePermissionTips() {
        return ResManager.loadKDString("没有可重新运行的考勤档案的权限。", "CardMatchKDString_5", PROJECT);
    }

    public static String taskCaption() {
        return ResManager.loadKDString("取卡匹配", "CardMatchKDString_6", PROJECT);
    }

    public static String getTaskRunningTips() {
        return ResManager.loadKDString("任务尚未结束，请稍后再试。", "CardMatchKDString_7", PROJECT);
    }

    /** 任务信息 */
    public static String taskInfoCaption(String version) {
        // The version fills the %s; for example, version V3 gives the caption 任务信息-V3.
        return ResManager.loadKDString("任务信息-%s", "CardMatchKDString_8", PROJECT, version);
    }

    /** The caller fills the one %s with the running status name. */
    public static String onlyTasksWithTaskStatusInProgressCanBeTerminatedTips() {
        return ResManager.loadKDString("只有任务状态为%s的任务才能终止。", "CardMatchKDString_9", PROJECT);
    }

    public static String getTaskIsTerminatingTips() {
        return ResManager.loadKDString("任务正在终止，请稍后刷新查看。", "CardMatchKDString_10", PROJECT);
    }

    public static String notTimeZoneTips(String date) {
        // The date arrives already formatted as text, so the caller decides its format.
        return ResManager.loadKDString("%s没有时区信息。", "CardMatchKDString_11", PROJECT, date);
    }

    public static String signPointChangeTips(String signPoint) {
        // signPoint fills the %s and names the punch whose tag stayed the same.
        return ResManager.loadKDString("%s的刷卡点标签未改变。", "CardMatchKDString_12", PROJECT, signPoint);
    }

    public static String pointTagFirstTips() {
        // This message and pointTagLastTips state the two halves of one rule: the first punch may
        // not fall after the scheduled time, and the other punches may not fall before it.
        return ResManager.loadKDString("第一条刷卡不能晚于应刷时间。", "CardMatchKDString_13", PROJECT);
    }

    public static String pointTagLastTips() {
        return ResManager.loadKDString("其余刷卡不能早于应刷时间。", "CardMatchKDString_14", PROJECT);
    }

    public static String tagOnToNextOnTips() {
        // This message and the next two reject moving a punch across shift boundaries when both
        // on-duty and off-duty punches exist.
        return ResManager.loadKDString("有上下班卡时，第一条刷卡不能由当天班次改为后一个班次上班卡。", "CardMatchKDString_15", PROJECT);
    }

    public static String tagOnToNextOn2Tips() {
        return ResManager.loadKDString("有上下班卡时，第一条刷卡不能由前一个班次下班卡改为当天班次。", "CardMatchKDString_16", PROJECT);
    }

    public static String tagOffToPreOffTips() {
        return ResManager.loadKDString("有上下班卡时，最后一条刷卡不能由当天班次改为前一个班次下班卡。", "CardMatchKDString_17", PROJECT);
    }
}
