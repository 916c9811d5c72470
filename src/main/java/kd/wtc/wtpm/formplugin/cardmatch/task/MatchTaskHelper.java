/*
 * Opens the result page of a card-match task: the wtpm_matchresult bill of that task, read-only,
 * on its first tab (the files run), with the task id and tab key that MatchResultDetailFormPlugin
 * reads. With closeSelf the calling form closes once the page is shown.
 */
package kd.wtc.wtpm.formplugin.cardmatch.task;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class MatchTaskHelper {

    private MatchTaskHelper() {
    }

    public static void showTaskResultForm(IFormView view, IFormView parentView, long taskId, boolean closeSelf) {
        DynamicObject resultDy = new HRBaseServiceHelper("wtpm_matchresult")
                .loadDynamicObject(new QFilter[]{new QFilter("task", "=", taskId)});
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtpm_matchresult");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("task", taskId);
        parameter.setCustomParam("tabKey", "runtab");
        if (resultDy != null) {
            parameter.setPkId(resultDy.getPkValue());
            parameter.setBillStatus(BillOperationStatus.VIEW);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setCaption(ResManager.loadKDString("取卡匹配-%s", "MatchTaskHelper_0", "wtc-wtpm-formplugin",
                    resultDy.getString("version")));
        } else {
            parameter.setBillStatus(BillOperationStatus.ADDNEW);
            parameter.setStatus(OperationStatus.ADDNEW);
        }
        parentView.showForm(parameter);
        if (closeSelf) {
            view.close();
        }
    }
}
