/*
 * View steps of the batch bills: opening the add-info dialogs, completing the attendance-file F7,
 * requiring an org before the reason F7 and turning the multi-person dialog's result into rows of
 * entryentitymultipri. That dialog returns its fields by name with "attfile" holding the chosen
 * files; each file gets one row, and a returned field x fills the row's column prix.
 */
package kd.wtc.wtpm.formplugin.suppleapply.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;

public final class SupSignBatchViewHelper {

    private static final String MULTI_PRI_ENTRY = "entryentitymultipri";

    private SupSignBatchViewHelper() {
    }

    /** The dialog's sign info comes back to the plugin under "newentry_sign". */
    public static void openAddSignInfoForm(IFormView view, IFormPlugin plugin, String formId) {
        openModal(view, plugin, formId, "newentry_sign");
    }

    /** The chosen people and their sign info come back to the plugin under "newentry_multipri". */
    public static void openAddMultiPriSupInfoForm(IFormView view, IFormPlugin plugin, String formId) {
        openModal(view, plugin, formId, "newentry_multipri");
    }

    private static void openModal(IFormView view, IFormPlugin plugin, String formId, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(parameter);
    }

    /** Multi-select attendance files, limited by the data rule and the user's file-level exclusion. */
    public static void attFileBeforeF7(IFormView view, IFormPlugin plugin, BeforeF7SelectEvent evt, QFilter dataRule) {
        if (!(evt.getFormShowParameter() instanceof ListShowParameter)) {
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        if (dataRule != null) {
            filters.add(dataRule);
        }
        Long employeeBoId = BillUnifyService.getEmployeeBoId(view);
        QFilter excludeFilter = BillCommonService.getInstance().getExcludeAttFileLevelFilter(view, employeeBoId, "boid");
        if (excludeFilter != null) {
            filters.add(excludeFilter);
        }
        listShowParameter.setMultiSelect(true);
    }

    public static void validateOrgExist(IFormView view, BeforeF7SelectEvent evt) {
        if (view.getModel().getValue("org") == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择申请组织。", "SupSignBatchViewHelper_0", "wtc-wtpm-formplugin"));
            evt.setCancel(true);
        }
    }

    public static void addMultiPriAddPerson(IFormView view, ClosedCallBackEvent evt) {
        if (!(evt.getReturnData() instanceof Map)) {
            return;
        }
        Map<?, ?> data = (Map<?, ?>) evt.getReturnData();
        Object attFiles = data.get("attfile");
        if (!(attFiles instanceof Collection) || ((Collection<?>) attFiles).isEmpty()) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        DataEntityPropertyCollection props = model.getEntryEntity(MULTI_PRI_ENTRY).getDynamicObjectType().getProperties();
        List<String> fields = new ArrayList<>();
        fields.add("multipriattfile");
        for (Object key : data.keySet()) {
            if (!"attfile".equals(key) && !"id".equals(key) && props.get("pri" + key) != null) {
                fields.add("pri" + key);
            }
        }
        TableValueSetter tableValueSetter = new TableValueSetter(fields.toArray(new String[0]));
        for (Object attFile : (Collection<?>) attFiles) {
            Object[] row = new Object[fields.size()];
            row[0] = attFile;
            for (int i = 1; i < row.length; i++) {
                row[i] = data.get(fields.get(i).substring(3));
            }
            tableValueSetter.addRow(row);
        }
        model.beginInit();
        model.batchCreateNewEntryRow(MULTI_PRI_ENTRY, tableValueSetter);
        model.endInit();
        view.updateView(MULTI_PRI_ENTRY);
    }
}
