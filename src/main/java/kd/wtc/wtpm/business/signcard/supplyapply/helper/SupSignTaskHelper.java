/*
 * Opens the log of a finished batch task as a read-only bill in a new main tab.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.helper;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 批量申请单后台任务的结果展示
 */
public final class SupSignTaskHelper {

    private SupSignTaskHelper() {
    }

    /**
     * 打开已结束任务的任务日志（批量补签wtpm_supsign、签卡申请wtpm_signcard）
     *
     * @param view         当前页面
     * @param parentView   打开结果页的页面
     * @param taskId       任务id
     * @param taskCategory 任务类别
     */
    public static void showTaskResultForm(IFormView view, IFormView parentView, long taskId, String taskCategory) {
        BillShowParameter parameter = new BillShowParameter();
        // Only the category wtpm_signcard opens the sign-card task log; any other value, null
        // included, opens the supplement task log.
        parameter.setFormId("wtpm_signcard".equals(taskCategory) ? "wtpm_signcardtasklog" : "wtpm_supsigntasklog");
        parameter.setPkId(taskId);
        // The view status and the bill status are both VIEW, so the log opens without editing.
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setBillStatus(BillOperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parentView.showForm(parameter);
    }
}
