/*
 * Opens the sign-card application bill (wtpm_signcardapply) from its detail list, in a new tab:
 * an existing bill by id, or a new one.
 */
package kd.wtc.wtpm.formplugin.signcardapply.helper;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public final class SignCardApplyListViewHelper {

    private SignCardApplyListViewHelper() {
    }

    /**
     * Opens the bill with that id, with both the bill status and the view status set to EDIT.
     */
    public static void openSignForm(long billId, IFormView view) {
        BillShowParameter parameter = newParameter();
        parameter.setPkId(billId);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.setStatus(OperationStatus.EDIT);
        view.showForm(parameter);
    }

    /**
     * With no pkId set, the parameter opens an empty bill in add-new status.
     */
    public static void openSignCardApplyForm(IFormView view) {
        BillShowParameter parameter = newParameter();
        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        parameter.setStatus(OperationStatus.ADDNEW);
        view.showForm(parameter);
    }

    /**
     * Holds the part both openers share, the form id and the new main tab; each caller adds the
     * status and, when editing, the id.
     */
    private static BillShowParameter newParameter() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtpm_signcardapply");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
