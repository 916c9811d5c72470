/*
 * Opens the batch supplement bill (wtpm_supsignbatch) from its detail list, in a new tab: an
 * existing bill by id, or a new one. Closing it calls the list back under
 * "bill_list_closeactionid", which refreshes the list.
 */
package kd.wtc.wtpm.formplugin.suppleapply.helper;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

public final class SupSignListViewHelper {

    private SupSignListViewHelper() {
    }

    public static void openSignForm(long billId, IFormView view, IFormPlugin plugin) {
        BillShowParameter parameter = newParameter(plugin);
        parameter.setPkId(billId);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.setStatus(OperationStatus.EDIT);
        view.showForm(parameter);
    }

    public static void openSignForm(IFormView view, IFormPlugin plugin) {
        BillShowParameter parameter = newParameter(plugin);
        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        parameter.setStatus(OperationStatus.ADDNEW);
        view.showForm(parameter);
    }

    private static BillShowParameter newParameter(IFormPlugin plugin) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtpm_supsignbatch");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "bill_list_closeactionid"));
        return parameter;
    }
}
