/*
 * Drives the batch make-up-card bill form, which holds either a multi-private table
 * (entryentitymultipri) or a public table (entryentitysupinfo), chosen by batchsuptype "1" or not.
 * Load, bind and property-change events keep the two panels' visibility in step with that field.
 * When opened from the lack-card list, afterBindData fills the multi-private table from
 * wtpm_lackcard records once per page, using a page-cache flag. F7 lookups and permission hooks
 * all use the wtpm_supsignlist form id and the attfilev field so attendance-file choices follow
 * one data rule. Saves pick the detail entry from batchsuptype before the parent's handling runs.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.util.WTCOrgUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.enums.AttModeEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.formplugin.suppleapply.helper.SupSignBatchViewHelper;
import kd.wtc.wtpm.formplugin.suppleapply.helper.SupSignViewHelper;

/**
 * 补卡申请批量表单插件
 */
public final class SupSignBatchBillEdit extends SignCardBatchBillEdit {

    @Override
    protected void setOrgPermCustomParam(FormShowParameter formShowParameter) {
        // The parent's parameters are set first, then these three keys are added or overwritten so
        // org permission checks use the wtpm_supsignlist entity and the attfilev.affiliateadminorg
        // property.
        super.setOrgPermCustomParam(formShowParameter);
        String propKey = "attfilev.affiliateadminorg";
        formShowParameter.setCustomParam("customHREntityNumber", "wtpm_supsignlist");
        formShowParameter.setCustomParam("customHRPermItemId", "47150e89000000ac");
        formShowParameter.setCustomParam("custom_parent_f7_prop", propKey);
    }

    @Override
    public void registerListener(EventObject args) {
        // Each control is looked up and null-checked before a listener is attached, so a layout
        // that lacks one of these fields is skipped rather than failing.
        super.registerListener(args);
        this.addItemClickListeners("toolbarmultipri");
        BasedataEdit priTimeZoneEdit = this.getControl("pritimezone");
        if (priTimeZoneEdit != null) {
            priTimeZoneEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit priEquipment = this.getControl("priequipment");
        if (priEquipment != null) {
            priEquipment.addBeforeF7SelectListener(this);
        }

        BasedataEdit priReasonEdit = this.getControl("priapplyreason");
        if (priReasonEdit != null) {
            priReasonEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit priAttFileEdit = this.getControl("multipriattfile");
        if (priAttFileEdit != null) {
            priAttFileEdit.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void loadData(LoadDataEventArgs loadDataEventArgs) {
        super.loadData(loadDataEventArgs);
        // The data-rule filter is built before the query so that handleLoadData receives both the
        // filter and the loaded bill.
        QFilter dataRuleForBdPropFilter = getDataRuleForBdProp();

        Object pkId = loadDataEventArgs.getPkId();
        // The primary key is cast straight to Long, so this assumes loadData always runs with a
        // numeric key for an existing bill.
        DynamicObject dataEntity = SupSignHelper.queryBatchBillById((Long) pkId);
        handleLoadData(loadDataEventArgs, dataRuleForBdPropFilter, dataEntity);
    }

    @Override
    public void afterLoadData(EventObject evt) {
        super.afterLoadData(evt);
        BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        BillOperationStatus billStatus = formShowParameter.getBillStatus();
        // This applies only when the bill is opened for editing. A multi-private bill then has its
        // public entry cleared, so only one detail table holds data.
        if (BillOperationStatus.EDIT.equals(billStatus)) {
            boolean billIsMulPri = SignCardBatchService.billIsMulPri(this.getModel().getDataEntity());
            if (billIsMulPri) {
                this.getModel().setValue("entryentitysupinfo", null);
            }


        }

    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);

        super.afterCreateNewData(evt);
        // 根据列表界面的组织默认带出组织信息
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        if (parentView instanceof ListView) {
            ListView parentListView = (ListView) parentView;
            long defaultSelectOrgIds = WTCOrgUtils.getDefaultSelectOrgIds(parentListView, "org");
            this.getModel().setValue("org", defaultSelectOrgIds);
        }

    }

    @Override
    public void afterBindData(EventObject args) {
        super.afterBindData(args);
        // 缺卡的跳转需特殊处理
        initLackCardData();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // "1" shows the multi-private panel and hides the public one. Any other value, including
        // null, does the opposite.
        boolean isMultiPriSup = "1".equals(dataEntity.getString("batchsuptype"));
        this.getView().setVisible(isMultiPriSup, "multiprivatepanel");
        this.getView().setVisible(!isMultiPriSup, "multipublicpanel");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The message supplier is assigned before the parent call, so it is already set if the
        // parent's checks read it.
        signCardEntryMustOne = SupSignKDString::mustSupSignBatchInfoOne;
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        // Only the three save-type operations set model ids. The detail entry is
        // entryentitymultipri when batchsuptype is "1", otherwise entryentitysupinfo.
        if ("saveofsubmit".equals(op.getOperateKey()) || "saveofsubmiteffect".equals(op.getOperateKey()) || "saveofsave".equals(op.getOperateKey())) {
            String entityNumber;
            if (this.getModel().getDataEntity().get("batchsuptype").equals("1")) {
                entityNumber = "entryentitymultipri";
            } else {
                entityNumber = "entryentitysupinfo";
            }

            BillCommonService.getInstance().setModelId(this.getModel().getDataEntity(), true, entityNumber);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Each toolbar key opens its own add-info form with this plugin as the callback target.
        // Results for the multi-private form come back through closedCallBack.
        if ("newentry_sign".equals(itemKey)) {
            SupSignBatchViewHelper.openAddSignInfoForm(this.getView(), this, "wtpm_addsupsigninfo");
        } else if ("newentry_multipri".equals(itemKey)) {
            SupSignBatchViewHelper.openAddMultiPriSupInfoForm(this.getView(), this, "wtpm_addmultiprisupinfo");
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String propName = beforeF7SelectEvent.getProperty().getName();
        switch (propName) {
            // Attendance-file lookups get org permission parameters, plus an extra org.id filter
            // when the bill already has an org and the lookup is a list. The helper then applies
            // the data rule.
            case "attfile":
                QFilter dataRuleForBdProp = getDataRuleForBdProp();
                FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setCustomParam("orgAppId", this.getView().getFormShowParameter().getAppId());
                formShowParameter.setCustomParam("orgEntityId", "wtpm_supsignlist");
                formShowParameter.setCustomParam("orgField", "attfilev.affiliateadminorg");
                if (null != this.getModel().getDataEntity().get("org") && formShowParameter instanceof ListShowParameter) {
                    // 增加考勤组织过滤
                    ListShowParameter showParameter = (ListShowParameter) formShowParameter;
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("org.id", "=", this.getModel().getDataEntity().getDynamicObject("org").get("id")));
                }

                AttFileQueryServiceImpl.getInstance().setFileF7OrgPerm(formShowParameter, "wtpm_supsignlist", this.getView().getFormShowParameter().getAppId());
                SupSignBatchViewHelper.attFileBeforeF7(this.getView(), this, beforeF7SelectEvent, dataRuleForBdProp);
                break;
            case "priapplyreason":
                SupSignBatchViewHelper.validateOrgExist(this.getView(), beforeF7SelectEvent);
                break;
            // These three lookups are cast to ListShowParameter and limited to single selection.
            case "pritimezone":
            case "priequipment":
            case "prisource":
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.setMultiSelect(false);
                break;
            // The private-table file lookup is single-select. The data-rule filter is added only
            // when one exists, so a null rule leaves the list unfiltered.
            case "multipriattfile":
                listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.setMultiSelect(false);
                dataRuleForBdProp = getDataRuleForBdProp();
                if (dataRuleForBdProp != null) {
                    listShowParameter.getListFilterParameter().getQFilters().add(dataRuleForBdProp);
                }
                break;
            default:
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        if ("batchsuptype".equals(name)) {
            // Only the first entry of the change set is read. Its new value toggles the panels the
            // same way afterBindData does.
            ChangeData changeData = args.getChangeSet()[0];
            String batchSupType = (String) changeData.getNewValue();
            boolean isMultiPriSup = "1".equals(batchSupType);
            this.getView().setVisible(isMultiPriSup, "multiprivatepanel");
            this.getView().setVisible(!isMultiPriSup, "multipublicpanel");
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Rows chosen in the multi-private add form are passed to the helper, which adds them to
        // the bill.
        if ("newentry_multipri".equals(actionId)) {
            SupSignBatchViewHelper.addMultiPriAddPerson(this.getView(), closedCallBackEvent);
        }

    }


    /**
     * 初始化缺卡数据
     */
    private void initLackCardData() {
        // Runs on every bind, but does real work only once per page and only when the form was
        // opened with from equal to lackcardlist (compared ignoring case).
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String source = (String) formShowParameter.getCustomParam("from");
        String isInitLackCardData = getPageCache().get("isInitLackCardData");
        if ("1".equals(isInitLackCardData)) {
            return;
        }

        if (HRStringUtils.isNotEmpty(source) && HRStringUtils.equalsIgnoreCase(source, "lackcardlist")) {
            // Choosing multi-private mode comes first. The change flag is then reset so this
            // programmatic default alone does not mark the bill as modified.
            getModel().setValue("batchsuptype", "1");
            this.getModel().setDataChanged(false);
            JSONArray ids = (JSONArray) formShowParameter.getCustomParam("ids");
            // The JSON array of lack-card ids is serialised and parsed back as a List of Long,
            // which gives the in filter uniform id types.
            List<Long> idSet = JSON.parseArray(JSON.toJSONString(ids), Long.class);
            HRBaseServiceHelper lackCardHelper = new HRBaseServiceHelper("wtpm_lackcard");
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", idSet)};
            // Rows are ordered newest shift date first, then by employee and lack point, so the
            // table is created in that order.
            String orderByStr = "shiftdate desc,employee.id asc,lackpoint asc";
            DynamicObject[] lackDys = lackCardHelper.query("attfile.id,employee.id,shiftdate,lackpoint,timezone.id,attmode", qFilters, orderByStr);
            // The column order here must match the order of values in every addRow call below.
            TableValueSetter tableValueSetter = new TableValueSetter(new String[]{"multipriattfile", "prisigndate", "prisuppleworktime", "priapplyreason", "pritimezone", "pripointtag"});
            long cusDefaultReason = SupSignViewHelper.getCusDefaultReason(getView());

            for (DynamicObject lackCard : lackDys) {
                Long attFileId = lackCard.getLong("attfile.id");
                Date shiftDate = lackCard.getDate("shiftdate");
                String attMode = lackCard.getString("attmode");
                boolean isOnceCard = HRStringUtils.equalsIgnoreCase(attMode, AttModeEnum.ONES_CARD.getCode());
                Long timeZoneId = lackCard.getLong("timezone.id");
                // In once-card mode the row carries the shift date at midnight, a time of -1 and
                // no point tag, because no specific punch point is targeted.
                if (isOnceCard) {
                    shiftDate = WTCDateUtils.getZeroDate(shiftDate);
                    tableValueSetter.addRow(new Object[]{attFileId, shiftDate, -1, cusDefaultReason, timeZoneId, null});
                } else {
                    // In other modes the point tag compares the shift date with the lack point's
                    // date in the system time zone. Same day gives "D", an earlier shift date
                    // gives "E", a later one gives "F". For example, a lack point at 01:30 on the
                    // day after the shift gives "E" with time 5400 seconds. A lack point at 08:30
                    // on the shift day gives "D" and 30600.
                    LocalDate shiftLocalDate = shiftDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    Date lackPoint = lackCard.getDate("lackpoint");
                    LocalDate lackLocalDate = lackPoint.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    LocalTime lackLocalTime = lackPoint.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
                    int time = lackLocalTime.get(ChronoField.SECOND_OF_DAY);
                    String beforeAfter = shiftLocalDate.isAfter(lackLocalDate) ? "F" : "E";
                    String pointTag = shiftLocalDate.isEqual(lackLocalDate) ? "D" : beforeAfter;
                    // The date column gets the lack point truncated to midnight, while the time of
                    // day travels separately as seconds since midnight.
                    lackPoint = WTCDateUtils.getZeroDate(lackPoint);
                    tableValueSetter.addRow(new Object[]{attFileId, lackPoint, time, cusDefaultReason, timeZoneId, pointTag});
                }
            }

            AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel)this.getView().getModel();
            // All rows are created in one batch call between beginInit and endInit, then the entry
            // and its panel are refreshed so the view shows them.
            abstractFormDataModel.beginInit();
            abstractFormDataModel.batchCreateNewEntryRow("entryentitymultipri", tableValueSetter);
            abstractFormDataModel.endInit();
            this.getView().updateView("entryentitymultipri");
            this.getView().updateView("flexpanelap");
            // The flag stops later afterBindData calls on this page from adding the same lack-card
            // rows again.
            getPageCache().put("isInitLackCardData", "1");
        }

    }


    /**
     * 获取数据权限Filter
     *
     * @return QFilter
     */
    @Override
    protected QFilter getPermRuleQFilter() {
        // The data rule is built for the attfilev field of wtpm_supsignlist under the current app,
        // matching the ids used in getFormPermInfo.
        return SignCardBatchService.getDataRuleForBdProp("attfilev",
                "wtpm_supsignlist",
                this.getView().getFormShowParameter().getAppId());
    }

    @Override
    protected void getFormPermInfo(AttFileF7QueryParam attFileF7QueryParam) {
        // The form id, permission field and app id must match those of getPermRuleQFilter so the
        // file F7 and the data rule agree.
        attFileF7QueryParam.setFormId("wtpm_supsignlist");
        attFileF7QueryParam.setPermField("attfilev");
        attFileF7QueryParam.setAppId(this.getView().getFormShowParameter().getAppId());
    }

    @Override
    protected OperationResult doSave() {
        super.doSave();
        // The save is run as the saveofsave operation under the current app id, with these flag
        // variables passed in the option. Its result, not the parent's, is what this method
        // returns.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", this.getView().getFormShowParameter().getAppId());
        operateOption.setVariableValue("ignoreValidation", "true");
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("isshowmessage", "false");
        operateOption.setVariableValue("cancelThisOperation", "true");
        return this.getView().invokeOperation("saveofsave", operateOption);
    }
}
