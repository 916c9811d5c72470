/*
 * Runs the mobile form for a supplementary-sign change application. When it is opened with a
 * businessKey, the form shows that record read-only. When it is created from a parent bill passed
 * as the "id" parameter, the parent's fields are copied and its attachments are re-saved under a
 * newly generated id. Binding then fills in per-row sign-time tips, the entry titles and the
 * treatment-method radio from the iscancel flag. Changing the radio sets iscancel again, and
 * setMobOpLineVisible keeps each row's cancel and revoke buttons in step with its cancelstatus.
 * After a successful save or submit the form opens the detail page or the success page.
 */
package kd.wtc.wtpm.formplugin.sign.mobile;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.sign.mobile.MobSupSignBusiness;
import kd.wtc.wtpm.business.signcard.SupSignChangeService;

/**
 * 移动端补签变更申请单编辑插件
 */
public final class MobileSupSignChangeEditPlugin extends AbstractMobBillPlugIn {

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter) evt.getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("businessKey");
        if (customParam != null && formShowParameter.getPkId() == null) {
            // The key is only used when no primary key was given, and it must be numeric,
            // otherwise parseLong throws NumberFormatException before the form opens.
            long pkId = Long.parseLong(formShowParameter.getCustomParam("businessKey").toString());
            formShowParameter.setPkId(pkId);
            formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        }
        // The common mobile handling runs after the primary key and view status are set, so it
        // already sees the resolved record.
        MobileCommonServiceHelper.getInstance().preOpenForm(evt);
    }

    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter) this.getView().getFormShowParameter();
        // The parent bill id arrives as a String, and the cast fails if the parameter holds any
        // other type.
        String id = (String) formShowParameter.getCustomParam("id");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Copying only happens for a new bill that has a parent id; opening an existing change
        // bill skips straight to the tip step.
        if (Objects.equals(status, OperationStatus.ADDNEW) && HRStringUtils.isNotEmpty(id)) {
            String entityId = this.getView().getEntityId();
            SupSignChangeService.getInstance().copyFieldByParent(Long.parseLong(id), getModel(), entityId);
            // 变更申请单需同时复制原单附件
            String formId = formShowParameter.getFormId();
            // The self-service mobile form maps to the self-change bill type and every other form
            // id maps to the pc change type; the result is written to the copies as fbilltype.
            formId = HRStringUtils.equals("wtpm_supsignselfch_m", formId) ? "wtpm_supsignselfchange" : "wtpm_supsignpcchange";

            // The id is generated and set on the model before the attachments are copied, so each
            // copy's finterid can point at the bill that has not been saved yet.
            long newId = ORM.create().genLongId("wtpm_supsignpcchange");
            getModel().getDataEntity(true).set("id", newId);
            // 添加附件
            HRBaseServiceHelper attHelper = new HRBaseServiceHelper("bos_attachment");
            // The parent's attachments are the rows whose finterid equals the parent id.
            QFilter filter = new QFilter("finterid", "=", id);
            DynamicObject[] originalAttachments = attHelper.loadDynamicObjectArray(new QFilter[]{filter});
            if (originalAttachments != null && originalAttachments.length > 0) {
                DynamicObject[] attachments = new DynamicObject[originalAttachments.length];
                for (int i = 0; i < originalAttachments.length; i++) {
                    DynamicObject attachment = originalAttachments[i];
                    DynamicObject newAttachment = attHelper.generateEmptyDynamicObject();
                    // All fields are copied first and only fbilltype and finterid are overwritten
                    // afterwards, so the parent's own attachment rows are left unchanged.
                    HRDynamicObjectUtils.copy(attachment, newAttachment);
                    newAttachment.set("fbilltype", formId);
                    newAttachment.set("finterid", newId);
                    attachments[i] = newAttachment;
                }
                // The copies are saved right here, during binding, and not as part of saving the
                // bill.
                attHelper.save(attachments);
            }
        }
        // Tips are worked out only in add or edit status, so a bill opened for viewing never shows
        // the tip flex.
        if (Objects.equals(status, OperationStatus.ADDNEW) || Objects.equals(status, OperationStatus.EDIT)) {
            CardEntry entryGrid = this.getView().getControl("entryentity");
            long attfileId = (long) ((DynamicObject) getModel().getValue("attfile")).get("id");
            long employeeId = (long) ((DynamicObject) getModel().getValue("employee")).get("id");
            DynamicObjectCollection entryCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryCollection.size(); i++) {
                Date signDate = (Date) getModel().getValue("signdate", i);
                // getSupTimes gets the sign date cut to midnight, so a row signed on some day at
                // 14:30 is looked up by that day's start.
                Date signDateZero = WTCDateUtils.getZeroDate(signDate);
                Optional<String> supTimes = MobSupSignBusiness.getInstance().getSupTimes(getView(), employeeId, attfileId,
                        null, signDateZero);
                // The tip flex is shown and signtimestip filled only when a value comes back;
                // otherwise the flex stays hidden and the old tip text is kept.
                if (supTimes.isPresent()) {
                    entryGrid.setChildVisible(true, i, "suptimestipflex");
                    getModel().setValue("signtimestip", supTimes.get(), i);
                } else {
                    entryGrid.setChildVisible(false, i, "suptimestipflex");
                }
            }
        }
        IDataModel model = this.getModel();
        MobSupSignBusiness.getInstance().setMobileSignPoint(getModel());
        // Clears the dirty flag so that the values set while binding do not count as user edits.
        model.setDataChanged(false);
        boolean isCancel = this.getModel().getDataEntity().getBoolean("iscancel");
        // iscancel true maps to "1" and false to "2", the same coding propertyChanged reads back.
        // If this fires propertyChanged, its guard returns early because the radio already agrees
        // with iscancel.
        this.getModel().setValue("treatmethodgroup", isCancel ? "1" : "2");
    }
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 设置分录名称
        setEntryTitle();
        // 设置标题
        SupSignChangeService.getInstance().setChangeTitleInfo(this.getView());
        BillCommonService billCommonService=new BillCommonService();
        // The attendance-file change info is read from the field keyed attfilebasef7, under the
        // app id resolved for this view.
        UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr(billCommonService.getAuthAppIdForFormPlugin(this.getView()),
                this.getView().getEntityId(), "attfilebasef7");
        billCommonService.showAttFileChangeInfoAndUpdate(this.getView(), this.getView().getModel(), unifyBillApplyAttr);
    }

    /**
     * 设置分录名称
     */
    private void setEntryTitle() {
        // The row count comes from the card entry's data. In cancel mode each title is the 1-based
        // number, so the third row shows 3; otherwise it is the localized text, which gives 补签明细3.
        CardEntry entryGrid = this.getView().getControl("entryentity");
        DynamicObject[] items = entryGrid.getEntryData().getDataEntitys();
        boolean isCancel = this.getModel().getDataEntity().getBoolean("iscancel");
        for (int index = 0; index < items.length; index++) {
            if (isCancel) {
                getModel().setValue("billentryname", index + 1, index);
            } else {
                getModel().setValue("billentryname", ResManager.loadKDString(String.format("补签明细%d", index + 1),
                        "MobileSupSignChangeEditPlugin_3", "wtc-wtpm-formplugin",
                        new Object[0]), index);
            }
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the attendance-version confirmation is handled. Its custom value carries an
        // operation key that is run once the box closes, and an empty value runs nothing.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals("CONFIRM_TYPE_ATT_VERSION", callBackId)) {
            String customVal = messageBoxClosedEvent.getCustomVaule();
            if (HRStringUtils.isNotEmpty(customVal)) {
                this.getView().invokeOperation(customVal);
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (!(source instanceof FormOperate)) {
            return;
        }
        FormOperate formOperate = (FormOperate) source;
        String operateKey = formOperate.getOperateKey();
        DynamicObject dataEntity = getModel().getDataEntity();
        // The focused row is read before the switch, even for operations that do not use it, such
        // as submit; it is null when no row is focused.
        int focusRow = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject entry = focusRow >= 0 && focusRow < entries.size() ? entries.get(focusRow) : null;
        switch (operateKey) {
            case "submit":
                // Submitter and submit time are set before the submit runs, so they are stored
                // with the submitted data.
                dataEntity.set("submitter", RequestContext.get().getCurrUserId());
                dataEntity.set("submitdate", new Date());
                break;
            case "cancelentry":
                // Only the focused row is marked, and then the buttons are refreshed so that row
                // now offers revokecancel instead of cancelentry.
                entry.set("cancelstatus", true);
                setMobOpLineVisible();
                this.getView().updateView("entryentity1");
                break;
            case "revokecancel":
                // This is the reverse of cancelentry: the focused row is unmarked and gets its
                // cancel button back.
                entry.set("cancelstatus", false);
                setMobOpLineVisible();
                this.getView().updateView("entryentity1");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Both branches act only when the operation succeeded. The page they open is the detail
        // form that changeToDetail resolves for this view.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
                if (args.getOperationResult().isSuccess()) {
                    // After a save, the detail page opens on the saved record's primary key, with
                    // no extra parameters.
                    BillContainerService.getInstance().openDetailPageOfSave(this.getView(), SupSignChangeService.getInstance().changeToDetail(this.getView()),
                            (Long) getModel().getDataEntity().getPkValue(), new HashMap<>());
                }
                break;
            case "submit":
                if (args.getOperationResult().isSuccess()) {
                    String applyFormId = SupSignChangeService.getInstance().changeToDetail(this.getView());
                    // After a submit, the success page gets a localized title and the bill's id.
                    BillContainerService.getInstance().openSuccessPage(this.getView(), ResManager.loadKDString("补签变更申请",
                            "MobileSupSignChangeEditPlugin_2", "wtc-wtpm-formplugin", new Object[0]),
                            applyFormId, getModel().getDataEntity().getLong("id"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // A click listener is needed here, or click would never receive the historyflex event.
        this.addClickListeners("historyflex");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("historyflex".equals(key)) {
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setFormId("wtpm_supsignmobhis");
            MobileBillShowParameter formShowParameter = (MobileBillShowParameter) this.getView().getFormShowParameter();
            // The history form gets two ids: the parent id from the show parameters and this
            // bill's own id.
            String id = (String) formShowParameter.getCustomParam("id");
            showParameter.setCustomParam("id", id);
            showParameter.setCustomParam("pkId", this.getModel().getDataEntity().getLong("id"));
            this.getView().showForm(showParameter);
        }
    }
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.equals("treatmethodgroup")) {
            // "2" means change. Radio "2" while iscancel is true switches to change, and "1" while
            // iscancel is false switches to cancel; any other pair already agrees, so nothing is
            // done.
            boolean isChange = this.getModel().getValue("treatmethodgroup").equals("2");
            boolean isCancel = this.getModel().getDataEntity().getBoolean("iscancel");
            // 仅当所选处理方式与当前取消标识不一致时才切换
            if (!((isChange && isCancel) || (!isChange && !isCancel))) {
                return;
            }
            if (!isChange) {
                // In cancel mode the operation column is hidden, because the whole bill is a
                // cancellation and rows are not cancelled one by one.
                this.getModel().setValue("iscancel", true);
                this.getView().setVisible(false, "operationcolumnap");
            } else {
                this.getModel().setValue("iscancel", false);
                // In change mode every row's cancel mark is cleared and the cache is updated
                // before the operation column is shown again.
                recoverOriginalEntry();
                this.getModel().updateCache();
                this.getView().setVisible(true, "operationcolumnap");
            }
            // Titles and buttons are refreshed because both depend on the flags just changed.
            setEntryTitle();
            setMobOpLineVisible();
        }
    }

    /**
     * 恢复原始分录
     */
    private void recoverOriginalEntry() {
        // Every row is reset, not only the focused one, so no row cancellation carries over into
        // change mode.
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            entry.set("cancelstatus", false);
        }
    }

    /**
     * 设置移动端分录行可见
     */
    private void setMobOpLineVisible() {
        // A bill without a parent (parent id 0) has nothing to cancel against, so the buttons are
        // left as they are.
        if (getModel().getDataEntity().getLong("parent") == 0) {
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).
                getDynamicObjectCollection("entryentity");
        CardEntry entryGrid = this.getView().getControl("entryentity1");
        // Rows of entryentity are matched by index to the cards of entryentity1, so both must list
        // rows in the same order. Each row shows exactly one of cancelentry and revokecancel.
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject entry = entryEntity.get(index);
            if (!entry.getBoolean("cancelstatus")) {
                entryGrid.setChildVisible(true, index, "cancelentry");
                entryGrid.setChildVisible(false, index, "revokecancel");
            } else {
                entryGrid.setChildVisible(true, index, "revokecancel");
                entryGrid.setChildVisible(false, index, "cancelentry");
            }
        }
        this.getView().updateView("entryentity1");
    }

}
