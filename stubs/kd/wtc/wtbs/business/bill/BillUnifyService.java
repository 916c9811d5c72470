// Sibling-module replacement (kd.wtc.wtbs): unified bill services (applicant, list operations, entry status)
package kd.wtc.wtbs.business.bill;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCStringUtils;

public final class BillUnifyService {
    private static final String SELF_FORM = "wtpm_supsignself";
    private static final String OTHER_FORM = "wtpm_supsignpc";
    /** Operations that act on the stored bills and so must run on each bill's own form. */
    private static final Set<String> BILL_OPS = new HashSet<>(Arrays.asList("submit", "submiteffect", "unsubmit", "audit", "delete", "discard"));

    private BillUnifyService() {
    }

    /** Id of the current user's employee (hrpi_employee.user), or null. */
    public static Long getEmployeeBoId() {
        DynamicObject employee = new HRBaseServiceHelper("hrpi_employee").loadDynamicObject(
                new QFilter("user", "=", RequestContext.get().getCurrUserId()));
        return employee == null ? null : employee.getLong("id");
    }

    public static Long getEmployeeBoId(IFormView view) {
        return getEmployeeBoId();
    }

    /** Enables the entry row(s) (-1 = all) only when the bill is not a cancellation (cancelFieldKey false). */
    public static void setBillEntryStatus(IFormView view, String entryKey, String cancelFieldKey, int rowIndex) {
        IDataModel model = view.getModel();
        boolean cancel = model.getDataEntity().getBoolean(cancelFieldKey);
        List<String> keys = new ArrayList<>();
        for (IDataEntityProperty property : model.getEntryEntity(entryKey).getDynamicObjectType().getProperties()) {
            if (!"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                keys.add(property.getName());
            }
        }
        int count = model.getEntryRowCount(entryKey);
        for (int row = rowIndex < 0 ? 0 : rowIndex; row < (rowIndex < 0 ? count : rowIndex + 1); row++) {
            view.setEnable(!cancel, row, keys.toArray(new String[0]));
        }
    }

    /**
     * On a self/other supplementary-sign list, runs a bill operation on each bill's own form (chosen by
     * applytyperadio) when that differs from the list's bill form, and returns (true, merged result);
     * otherwise (false, null) and the list runs it itself.
     */
    public static Tuple<Boolean, OperationResult> opTargetBillForm(BeforeDoOperationEventArgs args, IListView listView, DynamicObject[] bills) {
        String opKey = ((FormOperate) args.getSource()).getOperateKey();
        String listForm = listView.getBillFormId();
        Map<String, List<DynamicObject>> byForm = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            String form = BillApplyTypeEnum.SELF.getCode().equals(bill.getString("applytyperadio")) ? SELF_FORM : OTHER_FORM;
            byForm.computeIfAbsent(form, k -> new ArrayList<>()).add(bill);
        }
        if (!BILL_OPS.contains(opKey) || !(SELF_FORM.equals(listForm) || OTHER_FORM.equals(listForm))
                || byForm.isEmpty() || (byForm.size() == 1 && byForm.containsKey(listForm))) {
            return new Tuple<>(Boolean.FALSE, null);
        }
        OperateOption option = OperateOption.create();
        if (listView.getFormShowParameter().getAppId() != null) {
            option.setVariableValue("currbizappid", listView.getFormShowParameter().getAppId());
        }
        OperationResult result = null;
        for (Map.Entry<String, List<DynamicObject>> entry : byForm.entrySet()) {
            OperationResult one = OperationServiceHelper.executeOperate(opKey, entry.getKey(), entry.getValue().toArray(new DynamicObject[0]), option);
            if (result == null) {
                result = one;
            } else {
                result.mergeOperateResult(one);
            }
        }
        return new Tuple<>(Boolean.TRUE, result);
    }

    /** "<operation name>成功", or "" when the form has no such operation. */
    public static String getOpSuccessTip(String billFormId, String opKey) {
        String name = getOpName(billFormId, opKey);
        return WTCStringUtils.isEmpty(name) ? "" : ResManager.loadKDString("{0}成功。", "BillUnifyService_0", "wtc-wtbs-business", name);
    }

    public static void refreshListData(IFormView view) {
        if (view instanceof IListView) {
            ((IListView) view).refresh();
        }
    }

    public static void refreshListData(IListView listView, OperationResult result) {
        listView.refresh();
    }

    /** The operation's name from the entity's metadata, or "" when unknown. */
    public static String getOpName(String entityNumber, String opKey) {
        Object name = EntityMetadataCache.getDataEntityOperate(entityNumber, opKey).get("name");
        return name instanceof Map ? LocaleString.fromMap((Map<?, ?>) name).getLocaleValue() : "";
    }
}
