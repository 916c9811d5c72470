// Sibling-module replacement (kd.wtc.wtbs): common services of attendance bills (files, entries, views)
package kd.wtc.wtbs.business.bill;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCStringUtils;

public class BillCommonService {
    private static final BillCommonService INSTANCE = new BillCommonService();
    private static final String RES = "wtc-wtbs-business";

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    /** Shows the approval-flow panel only for a bill that has entered approval (status other than saved "A"). */
    public void setMobWfsVisible(IFormView view, String flexKey) {
        String status = view.getModel().getDataEntity().getString("billstatus");
        view.setVisible(WTCStringUtils.isNotEmpty(status) && !"A".equals(status), flexKey);
    }

    public BillApplyTypeEnum billChangeOpenType(DynamicObject bill) {
        return BillApplyTypeEnum.SELF.getCode().equals(bill.getString("applytyperadio")) ? BillApplyTypeEnum.SELF : BillApplyTypeEnum.OTHER;
    }

    /** The app permissions are checked under: the check-right app, else the form's app. */
    public String getAuthAppIdForFormPlugin(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        return WTCStringUtils.isNotEmpty(parameter.getCheckRightAppId()) ? parameter.getCheckRightAppId() : parameter.getAppId();
    }

    /** On an editable bill whose file version is no longer current, switches to the current version and says so. */
    public void showAttFileChangeInfoAndUpdate(IFormView view, IDataModel model, UnifyBillApplyAttr attr) {
        OperationStatus status = view.getFormShowParameter().getStatus();
        Object value = model.getValue(attr.getAttFileField());
        if ((status != OperationStatus.ADDNEW && status != OperationStatus.EDIT) || !(value instanceof DynamicObject)) {
            return;
        }
        DynamicObject version = (DynamicObject) value;
        DynamicObject current = new HRBaseServiceHelper("wtp_attfilebase").loadDynamicObject(new QFilter[]{
                new QFilter("boid", "=", version.getLong("boid")), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        if (current != null && current.getLong("id") != version.getLong("id")) {
            model.setValue(attr.getAttFileField(), current.getPkValue());
            view.showTipNotification(ResManager.loadKDString("考勤档案已变更，已更新为最新版本。", "BillCommonService_0", RES));
        }
    }

    /** Gives every row of the entry that has no id yet a new id. */
    public void setModelId(DynamicObject bill, boolean flag, String entryKey) {
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            if (row.getLong("id") == 0L) {
                row.set("id", DB.genGlobalLongId());
            }
        }
    }

    /**
     * For each attendance-file number in the import bills, fills (keyed by that number) the file BO
     * (id = boid), the version valid on the latest entry date ("top1"; the current version when the
     * bill has no dates) and the file's employee. Nothing is put for a number that is not found.
     */
    public void initBillImportDataByHRImp(String checkRightAppId, String entityNumber, List<ImportBillData> bills,
                                          Map<String, DynamicObject> numberAndTop1, Map<String, DynamicObject> numberAndEmployeeDy,
                                          Map<String, DynamicObject> numberAndAttFileBoDy) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_attfilebase");
        for (ImportBillData billData : bills) {
            JSONObject bill = billData.getData().getJSONObject(entityNumber);
            JSONObject attFile = bill == null ? null : bill.getJSONObject("attfilebasef7");
            String number = attFile == null ? null : attFile.getString("number");
            if (WTCStringUtils.isEmpty(number)) {
                continue;
            }
            List<Date> dates = BillImportMatchAttFileService.entryDates(bill, "entryentity", "signdate");
            Date date = dates.isEmpty() ? null : Collections.max(dates);
            DynamicObject top1 = date == null
                    ? helper.loadDynamicObject(new QFilter[]{new QFilter("number", "=", number), new QFilter("iscurrentversion", "=", Boolean.TRUE)})
                    : helper.loadDynamicObject(new QFilter[]{new QFilter("number", "=", number), validOn(date, date)});
            if (top1 == null) {
                continue;
            }
            numberAndTop1.put(number, top1);
            numberAndAttFileBoDy.put(number, helper.loadSingle(top1.getLong("boid")));
            numberAndEmployeeDy.put(number, top1.getDynamicObject("employee"));
        }
    }

    /** The reason the file may not raise that bill: not usable, or not in attendance; null when it may. */
    public String judgeAttFile(DynamicObject attFile, String billName) {
        if ("-1".equals(attFile.getString("usablestatus"))) {
            return ResManager.loadKDString("考勤档案不可用，不能发起{0}。", "BillCommonService_1", RES, billName);
        }
        if ("0".equals(attFile.getString("attstatus"))) {
            return ResManager.loadKDString("考勤档案已停止考勤，不能发起{0}。", "BillCommonService_2", RES, billName);
        }
        return null;
    }

    /** An error when the file's attendance org differs from the bill's org (by id, else number); null when they match or the bill has none. */
    public String checkAttFileByOrg(DynamicObject attFile, JSONObject org, BillTypeEnum billType) {
        if (org == null || (org.get("id") == null && org.get("number") == null)) {
            return null;
        }
        boolean same = org.get("id") != null ? org.getLongValue("id") == attFile.getLong("org.id")
                : org.getString("number").equals(attFile.getString("org.number"));
        return same ? null : ResManager.loadKDString("考勤档案的考勤组织与单据组织不一致，不能发起{0}。", "BillCommonService_3", RES, billType.getBillName());
    }

    /**
     * Excludes the attendance files the employee may not handle at their level. This stand-in keeps no
     * personnel levels, so the excluded set is empty and the filter passes every row.
     */
    public QFilter getExcludeAttFileLevelFilter(IFormView view, Long employeeBoId, String fieldKey) {
        return new QFilter(fieldKey, "not in", Collections.emptySet());
    }

    /** Rows whose [startdate, enddate] (an empty date is open) overlaps [from, to]; (d, d) = valid on d. */
    public static QFilter validOn(Date from, Date to) {
        return new QFilter("startdate", "<=", to).or(new QFilter("startdate", "is null", null))
                .and(new QFilter("enddate", ">=", from).or(new QFilter("enddate", "is null", null)));
    }
}
