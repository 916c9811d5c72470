// Sibling-module replacement (kd.wtc.wtbs): mobile common components (option picker)
package kd.wtc.wtbs.business.mobile;

import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;

public class ComComponentsHelper {
    private static final ComComponentsHelper INSTANCE = new ComComponentsHelper();

    public static ComComponentsHelper getInstance() {
        return INSTANCE;
    }

    /** Opens the option picker; the chosen option map comes back through the callback. */
    public void openTypePage(IFormView view, String caption, String event, List<Map<String, String>> options, CloseCallBack callBack) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("wtbs_mobtypeselect");
        parameter.setCaption(caption);
        parameter.setCustomParam("event", event);
        parameter.setCustomParam("options", options);
        parameter.setCloseCallBack(callBack);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(parameter);
    }
}
