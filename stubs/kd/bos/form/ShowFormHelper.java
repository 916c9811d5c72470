// Platform stand-in: builds the show parameter of a list (picker) of a bill form.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(billFormId);
        p.setMultiSelect(multiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect, int f7Style, boolean showApproved) {
        return createShowListForm(billFormId, multiSelect);
    }
}
