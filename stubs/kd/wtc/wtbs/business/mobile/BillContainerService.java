// Sibling-module replacement (kd.wtc.wtbs): opens the mobile pages around a bill (success, detail, edit)
package kd.wtc.wtbs.business.mobile;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;

public class BillContainerService {
    private static final BillContainerService INSTANCE = new BillContainerService();

    public static BillContainerService getInstance() {
        return INSTANCE;
    }

    /** Opens the "submitted" page with the title and the bill it links to. */
    public void openSuccessPage(IFormView view, String title, String formId, long pkId) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("wtbs_mobsuccess");
        parameter.setCaption(title);
        parameter.setCustomParam("formId", formId);
        parameter.setCustomParam("pkId", pkId);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(parameter);
    }

    public void openDetailPage(IFormView view, String formId, Long pkId, Map<String, Object> params) {
        view.showForm(billParameter(formId, pkId, BillOperationStatus.VIEW, params));
    }

    /** Replaces the current page with the bill's detail page. */
    public void openDetailPageOfSave(IFormView view, String formId, Long pkId, Map<String, Object> params) {
        openDetailPage(view, formId, pkId, params);
        view.close();
    }

    public void openEditPage(IFormView view, String formId, long pkId, Map<String, Object> params) {
        view.showForm(billParameter(formId, pkId, BillOperationStatus.EDIT, params));
    }

    /** Closes the page and returns to the one that opened it. */
    public void returnSource(IFormView view) {
        view.close();
    }

    private static MobileBillShowParameter billParameter(String formId, Long pkId, BillOperationStatus status, Map<String, Object> params) {
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setBillStatus(status);
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        return parameter;
    }
}
