/*
 * Import plugin that turns spreadsheet rows into supplementary sign-in bills filed for other
 * people and checks each row's attendance file. The start page stores the permission app id and
 * bill form id as JSON ext params. Parsing builds the bill and entry data, and before validation
 * the file numbers are matched from person number and sign date. A custom validator repeats that
 * matching with the import log, loads three lookup maps keyed by attendance file number, and
 * rejects rows whose file is missing or not allowed. Before the save operation runs, the same maps
 * supply the file, effective file and employee objects written into each bill.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.wtc.wtbs.business.attfile.AbstractMatchAttFileService;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillImportExportService;
import kd.wtc.wtbs.business.bill.BillImportMatchAttFileService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.util.ObjectUtils;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;

/**
 *为他人补签单导入插件
 */
public class SupSignOtherHRImportEdit extends HRCoreBaseBillEdit implements HRImportPlugin {
    /**
     * Keyed by attendance file number and filled in the validator. Its value is written into
     * attfilebasef7 before the operation, and a missing entry fails checkBill.
     */
    private Map<String, DynamicObject> numberAndTop1 = new NullableConcurrentHashMap<>(16);
    /**
     * Keyed the same way; supplies the value written into the bill's employee field.
     */
    private Map<String, DynamicObject> numberAndEmployeeDy = new NullableConcurrentHashMap<>(16);
    /**
     * Keyed the same way; supplies the value written into the bill's attfile field.
     */
    private Map<String, DynamicObject> numberAndAttFileBoDy = new NullableConcurrentHashMap<>(16);
    private Long personId = null;

    private Long getPersonId() {
        if (personId == null) {
            personId = BillUnifyService.getEmployeeBoId();
        }
        return personId;
    }

    /**
     * 构建单据及分录数据
     *
     * @param args
     */
    @Override
    public void afterParseBillData(AfterParseBillDataEventArgs args) {
        HRImportPlugin.super.afterParseBillData(args);
        // Passes the entry name, person number field, attendance file field and sign date field to
        // the shared builder.
        AbstractMatchAttFileService.buildBillData(args, "entryentity", "personnumber", "attfilebasef7", "signdate");
    }

    /**
     * 记录权限应用和单据标识，透传给导入校验使用
     *
     * @param args
     */
    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        HRImportPlugin.super.afterLoadStartPage(args);
        IFormView view = SessionManager.getCurrent().getView(args.getPageId());
        // If the page's view is no longer in the session, no ext params are set.
        if (view != null) {
            Map<String, String> map = new HashMap<>(16);
            map.put("checkRightAppId", view.getFormShowParameter().getCheckRightAppId());
            if (view.getFormShowParameter() instanceof ListShowParameter) {
                // Only list pages carry a bill form id, so formId is absent when the import starts
                // from any other page type.
                map.put("formId", ((ListShowParameter) view.getFormShowParameter()).getBillFormId());
            }
            args.setExtParams(SerializationUtils.toJsonString(map));
        }
    }

    /**
     * 回写考勤档案分录行信息
     *
     * @param args
     */
    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        HRImportPlugin.super.beforeValidate(args);
        String dateKey = "entryentity.signdate";
        // Matching runs here without an import log and runs again inside the custom validator with
        // one.
        new BillImportMatchAttFileService("personnumber", dateKey, "attfilebasef7", BillTypeEnum.SUPPLEMENTBILL.getBillName()).setSourceDataAttFileNum(args.getBillDatas(), null);
    }

    /**
     * 加入自定义校验
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.AFTER;
            }

            @Override
            public void validate(List<ImportBillData> list, ImportLog importLog) {
                if (WTCCollections.isNotEmpty(list)) {
                    // Reads the JSON written in afterLoadStartPage to get the permission app id
                    // used for data initialization.
                    Map<String, String> map = SerializationUtils.fromJsonString(args.getExtParams(), Map.class);
                    String checkRightAppId = map.get("checkRightAppId");
                    //考勤档案预处理
                    String dateKey = "entryentity.signdate";
                    BillImportMatchAttFileService billImportMatchAttFileService = new BillImportMatchAttFileService("personnumber", dateKey, "attfilebasef7", BillTypeEnum.SUPPLEMENTBILL.getBillName());
                    // Matching runs first with the log. The next call then fills the three lookup
                    // maps that checkBill and beforeCallOperation read, so both must come before
                    // the row loop.
                    billImportMatchAttFileService.setSourceDataAttFileNum(list, importLog);
                    //导入数据数据初始化
                    new BillCommonService().initBillImportDataByHRImp(checkRightAppId, "wtpm_supsignpc", list, numberAndTop1, numberAndEmployeeDy, numberAndAttFileBoDy);

                    // The error rows are collected after the matching above, so any errors it
                    // logged are included and those rows get no further check.
                    Set<Integer> errorRowNumber = BillImportExportService.getImportErrorRowNumber(importLog);
                    for (ImportBillData importBillData : list) {
                        if (!"wtpm_supsignpc".equals(importBillData.getMainEntityId())) {
                            continue;
                        }
                        // Rows without an entry sign date are skipped.
                        if (WTCCollections.isEmpty(billImportMatchAttFileService.getEntryDate(importBillData))) {
                            continue;
                        }
                        JSONObject billData = importBillData.getData().getJSONObject("wtpm_supsignpc");
                        // $excelIndex is the row number that is compared with the logged error
                        // rows.
                        Integer rowNumber = billData.getInteger("$excelIndex");
                        if (errorRowNumber.contains(rowNumber)) {
                            continue;
                        }
                        String errorMsg = SupSignOtherHRImportEdit.this.checkBill(billData);
                        if (WTCStringUtils.isNotEmpty(errorMsg)) {
                            // One message covers the bill's whole row range, from start index to
                            // end index.
                            importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), errorMsg);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        HRImportPlugin.super.beforeCallOperation(args);
        for (Object oneBill : args.getDynamicObjects()) {
            DynamicObject billData = (DynamicObject) oneBill;
            this.beforeCallOperation(billData);
        }
    }

    /**
     * Returns the message of the first failing check, or null when the row passes. The checks run
     * in this order: missing file object, blank file number, number absent from any lookup map,
     * file judged not allowed for supplementary sign-in, then file outside the bill's
     * organization.
     */
    private String checkBill(JSONObject billData) {
        String returnStr = null;
        // 校验档案编号是否存在
        JSONObject attFileF7 = billData.getJSONObject("attfilebasef7");
        boolean hasPersonNum = null != billData.get("personnumber");
        // The message depends on whether a person number was given: with one it is built from that
        // number, without one it reports that the file is required.
        if (attFileF7 == null) {
            if (hasPersonNum) {
                return BillUnifyKDStringHelper.attErrorByPersonNum(billData.getString("personnumber"));
            } else {
                return SupSignKDString.attFileNotEmpty();
            }

        }
        String number = attFileF7.getString("number");
        if (WTCStringUtils.isEmpty(number)) {
            return SupSignKDString.attFileNotEmpty();
        }

        // 判断档案编号是否合法
        DynamicObject curAttFileDy = numberAndAttFileBoDy.get(number);
        DynamicObject effAttFileDy = numberAndTop1.get(number);
        DynamicObject person = numberAndEmployeeDy.get(number);
        // Example: number A1 found in numberAndAttFileBoDy but not in numberAndTop1 fails here. It
        // gets the person-number message if personnumber was set, and the empty-file message
        // otherwise.
        if (ObjectUtils.anyNull(curAttFileDy, effAttFileDy, person)) {
            if (hasPersonNum) {
                return BillUnifyKDStringHelper.personNumForAttError(BillTypeEnum.SUPPLEMENTBILL.getBillName());
            }
            return SupSignKDString.emptyAttFile();
        }

        // 判断档案是否允许发起补签
        returnStr = BillCommonService.getInstance().judgeAttFile(curAttFileDy, BillTypeEnum.SUPPLEMENTBILL.getBillName());
        if (HRStringUtils.isNotEmpty(returnStr)) {
            return returnStr;
        }

        returnStr = BillCommonService.getInstance().checkAttFileByOrg(curAttFileDy, billData.getJSONObject("org"), BillTypeEnum.SUPPLEMENTBILL);
        if (HRStringUtils.isNotEmpty(returnStr)) {
            return returnStr;
        }
        return null;
    }

    /**
     * Called for each bill entity from the event overload, and a bill without a file object is
     * left unchanged. A number not found in the maps sets the three fields to null.
     */
    public void beforeCallOperation(DynamicObject dataEntity) {

        //考勤档案BO
        DynamicObject attFileF7 = (DynamicObject) dataEntity.get("attfilebasef7");
        if (attFileF7 == null) {
            return;
        }
        String number = attFileF7.getString("number");
        DynamicObject curAttFileDy = numberAndAttFileBoDy.get(number);
        DynamicObject effAttFileDy = numberAndTop1.get(number);
        //人员档案
        DynamicObject employeeDy = numberAndEmployeeDy.get(number);
        //设置考勤档案字段
        dataEntity.set("attfilebasef7", effAttFileDy);
        dataEntity.set("attfile", curAttFileDy);
        dataEntity.set("employee", employeeDy);

    }
}
