/*
 * Edits a change bill that supersedes an earlier supplement-sign bill. When opened with
 * SUP_CHANGE_DATA, preOpenForm locks the parent id under "wtpm_supsignpc"/"change", and
 * pageRelease frees that lock. afterCreateNewData copies fields and attachments from the parent.
 * After binding, and after each save-type operation, a history list of this bill and its chain of
 * parent bills is shown in the supflex container. The treatmethodgroup radio ("1" cancel, "2"
 * change) is kept in step with iscancel. Each entry row's cancelstatus is flipped by the
 * cancelentry/revokecancel operations and decides which row operation is visible.
 */
package kd.wtc.wtpm.formplugin.suppleapply.change;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.formplugin.util.WTCBillViewUtils;
import kd.wtc.wtpm.business.signcard.SupSignChangeService;
import kd.wtc.wtpm.formplugin.suppleapply.helper.SupSignViewHelper;

/**
 * @description: 补卡异动编辑插件
 */
public final class SupSignChangeEdit extends HRDataBaseEdit {

    private static final Log LOG = LogFactory.getLog(SupSignChangeEdit.class);
    /**
     * Bound to wtpm_supsignselfchange; getIdList uses it to walk up the parent chain.
     */
    private HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpm_supsignselfchange");

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        BillShowParameter billShowParameter = (BillShowParameter) evt.getFormShowParameter();
        // SUP_CHANGE_DATA is present only when a new change is being created from a parent bill.
        // The lock keeps a second change of the same parent from opening, and the caption is set
        // whether or not a lock was needed.
        Map<String, Object> map = (Map<String, Object>) billShowParameter.getCustomParam("SUP_CHANGE_DATA");
        if (map != null) {
            Long parentId = (Long) map.get("parent");
            StringBuilder errMsg = new StringBuilder();
            boolean require = WTCBillViewUtils.requireMutex(String.valueOf(parentId), "wtpm_supsignpc", "change", errMsg);
            if (!require) {
                // A failed lock cancels the open and shows the message filled in by requireMutex.
                evt.setCancel(true);
                evt.setCancelMessage(errMsg.toString());
            }
        }
        SupSignChangeService.getInstance().preOpenFormOfSetCaption(billShowParameter);
    }

    /** 复制附件实体 */
    private void copyAttachment(Long parentId){
        // The bill gets its id before it is saved because each copied attachment needs a finterid
        // at once. The id stays assigned even when the parent has no attachments.
        Long pkValue = DB.genGlobalLongId();
        this.getModel().getDataEntity().set("id",pkValue);
        //加载附件
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_attachment");
        QFilter filter = new QFilter("finterid", "=", parentId.toString());
        DynamicObject[] originalAttachments = helper.loadDynamicObjectArray(new QFilter[]{filter});
        if(originalAttachments==null||originalAttachments.length==0){
            return;
        }
        DynamicObject[] attachments = new DynamicObject[originalAttachments.length];
        for(int i=0 ; i<originalAttachments.length ; i++){
            DynamicObject attachment = originalAttachments[i];
            DynamicObject newAttachment = helper.generateEmptyDynamicObject();
            // Each copy takes all parent attachment fields and is then re-pointed at this form id
            // and the new bill id; the parent's records are left as they are and all copies are
            // saved in one call.
            HRDynamicObjectUtils.copy(attachment,newAttachment);
            newAttachment.set("fbilltype",this.getView().getFormShowParameter().getFormId());
            newAttachment.set("finterid",pkValue);
            attachments[i] = newAttachment;
        }
        helper.save(attachments);
    }

    @Override
    public void createNewData(BizDataEventArgs event) {
        super.createNewData(event);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("SUP_CHANGE_DATA");
        // Runs only for a change created from a parent. A missing parent entry yields parentId 0,
        // which is passed to both the field copy and the attachment query.
        if (map != null) {
            Object parentObj = map.get("parent");
            long parentId = 0L;
            if (parentObj != null) {
                parentId = Long.parseLong(parentObj.toString());
            }
            SupSignChangeService.getInstance().copyFieldByParent(parentId, this.getModel(), formShowParameter.getFormId());
            // 复制附件
            this.copyAttachment(parentId);
        }
    }

    @Override
    public void afterLoadData(EventObject evt) {
        super.afterLoadData(evt);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // Outside ADDNEW and EDIT bill status, the count panel is hidden and the policy setup,
        // count limit and cached billid are all skipped.
        if(!(billShowParameter.getBillStatus() == BillOperationStatus.ADDNEW
                || billShowParameter.getBillStatus() == BillOperationStatus.EDIT)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"supsigncountpanel"});
            return;
        }
        SupSignViewHelper.setAttPolicy(this.getView());
        SupSignViewHelper.showMultipleCountLimit(this.getView(),false);
        getPageCache().put("billid",String.valueOf(this.getModel().getDataEntity().getLong("id")));
    }
    
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        BillCommonService billCommonService = new BillCommonService();
        UnifyBillApplyAttr unifyBillApplyAttr = new UnifyBillApplyAttr(billCommonService.getAuthAppIdForFormPlugin(this.getView()),
                this.getView().getEntityId(), "attfilebasef7");
        billCommonService.showAttFileChangeInfoAndUpdate(this.getView(), this.getView().getModel(), unifyBillApplyAttr);
    
        loadHis();
        SupSignViewHelper.setAttPolicy(this.getView());
        // Attachments, org and attendance file stay read-only on a change bill.
        this.getView().setEnable(Boolean.FALSE, new String[]{"attachmentpanel", "org", "attfilebasef7"});
        boolean isCancel = this.getModel().getDataEntity(true).getBoolean("iscancel");
        // iscancel true gives "1" and false gives "2". These are exactly the pairs propertyChanged
        // treats as already in step, so neither of its branches changes anything here.
        this.getModel().setValue("treatmethodgroup", isCancel ? "1" : "2");
        this.setOpLineVisable();
        // Row operations are hidden while the whole bill is a cancellation.
        this.getView().setVisible(!isCancel, new String[]{"operationcolumnap"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // cancelstatus is set on the focused entryentity row before the operation itself runs, and
        // the row's buttons are refreshed right away.
        if (operateKey.equals("cancelentry") || operateKey.equals("revokecancel")) {
            int focusRow = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(focusRow);
            switch (operateKey) {
                case "cancelentry":
                    entry.set("cancelstatus", true);
                    break;
                case "revokecancel":
                    entry.set("cancelstatus", false);
                    break;
                default:
                    break;
            }
            this.setOpLineVisable();
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Nothing follows an operation that returned no result or failed.
        if (operationResult == null || !operationResult.isSuccess()){
            return;
        }
        if("change".equals(operateKey)){
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            long id = dataEntity.getLong("id");
            // A successful change operation opens a further change built on this bill's id.
            SupSignChangeService.getInstance().openNewChange(id, this.getView(), null);
        }
        if ("discard".equals(operateKey)
                ||"save".equals(operateKey)
                || "submit".equals(operateKey)
                || "submiteffect".equals(operateKey)
                || "unsubmit".equals(operateKey)) {
            // These operations can alter the bill's state, so the embedded history list is
            // rebuilt.
            loadHis();
        }
        this.getView().updateView();
    }

    /**
     * Shows wtbs_rimlesslist inside supflex, filtered to this bill's id followed by every parent
     * id. For example, bill C whose parent B is a change of A, where A is not a change, gives [C,
     * B, A]. For a new bill the parent comes from the "change" custom param, otherwise from the
     * parent field.
     */
    private void loadHis(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        Map<String, Object> map = (Map<String, Object>) formShowParameter.getCustomParam("change");
        long parentId;
        if(OperationStatus.ADDNEW == status && map != null){
            parentId = (Long)map.get("parent");
        }else {
            parentId = this.getView().getModel().getDataEntity().getLong("parent");
        }
        ListShowParameter lsp = new ListShowParameter();
        ListFilterParameter fParameter = new ListFilterParameter();
        List<Long> list = new ArrayList<>();
        list.add((Long) this.getModel().getDataEntity().getPkValue());
        this.getIdList(list,parentId);
        QFilter filter = new QFilter("id","in",list);
        fParameter.setFilter(filter);
        lsp.setListFilterParameter(fParameter);
        // 在当前页面的容器内打开列表
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setBillFormId(formShowParameter.getFormId());
        // billno lets the list plugin refuse to reopen the bill already shown here, and the rights
        // flag is passed through to the opened bills.
        lsp.setCustomParam("billno",this.getModel().getDataEntity().getString("billno"));
        lsp.setCustomParam("wtcbill_hasright",formShowParameter.getCustomParam("wtcbill_hasright"));
        lsp.setHasRight(true);
        lsp.setFormId("wtbs_rimlesslist");
        // 指定承载列表的容器Key
        lsp.getOpenStyle().setTargetKey("supflex");
        lsp.setCloseCallBack(new CloseCallBack(this,null));
        this.getView().showForm(lsp);
    }

    /**
     * Recursion adds the given parent, then continues while the loaded bill has ischange true. It
     * stops on a null or 0 id or at the first bill that is not a change.
     */
    private void getIdList(List<Long> list,Long parentId){
        if(parentId==null || parentId == 0){
            return;
        }
        DynamicObject parentDynamicObject = serviceHelper.loadDynamicObject(new QFilter("id", "=", parentId));
        boolean isChange = parentDynamicObject.getBoolean("ischange");
        list.add(parentId);
        if(isChange){
            Long id = parentDynamicObject.getLong("parent");
            this.getIdList(list,id);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // The business-changed flags on these fields, and on each entry's cancelstatus, are
        // cleared before closing, so toggling only them is not counted as an unsaved business
        // change. Properties missing from the type are skipped.
        List<String> propList = Lists.newArrayList("treatmethodgroup", "iscancel");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity != null) {
            IDataEntityType dataEntityType = dataEntity.getDataEntityType();
            DataEntityState dataEntityState = dataEntity.getDataEntityState();
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            for (String prop : propList) {
                IDataEntityProperty iDataEntityProperty = properties.get(prop);
                if (iDataEntityProperty != null) {
                    dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
                }
            }
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                DynamicObjectType entryType = entry.getDynamicObjectType();
                DataEntityState entryState = entry.getDataEntityState();
                DataEntityPropertyCollection entryProperties = entryType.getProperties();
                IDataEntityProperty iEntryProperty = entryProperties.get("cancelstatus");
                if (iEntryProperty != null) {
                    entryState.setBizChanged(iEntryProperty.getOrdinal(), false);
                }
            }
        }
    }

    @Override
    public void pageRelease(EventObject evt) {
        super.pageRelease(evt);
        Map<String, Object> map = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("SUP_CHANGE_DATA");
        if (map != null) {
            DataMutex dataMutex = DataMutex.create();
            Long parentId = (Long) map.get("parent");
            // Releases the same id, entity and operation triple that preOpenForm locked.
            dataMutex.release(parentId.toString(), "wtpm_supsignpc", "change");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.equals("treatmethodgroup")) {
            boolean hasBillChange = this.getModel().getValue("treatmethodgroup").equals("2");
            boolean isCancel = this.getModel().getDataEntity().getBoolean("iscancel");
            // "1" with iscancel false turns the bill into a cancellation and hides row operations.
            // "2" with iscancel true turns it back into a change and restores the parent's row
            // cancel states. Other combinations are already in step and are left alone.
            if (!hasBillChange && !isCancel) {
                this.getModel().setValue("iscancel", true);
                this.getView().setVisible(false, new String[]{"operationcolumnap"});
            } else if (hasBillChange && isCancel) {
                this.getModel().setValue("iscancel", false);
                this.getView().setVisible(true, new String[]{"operationcolumnap"});
                this.recoverOriginalEntry();
            }
            this.setOpLineVisable();
        }
    }

    /**
     * Loads the parent bill by the current entity id and copies cancelstatus row by row by index,
     * up to the shorter entry list. For example, with 3 rows here and 2 in the parent, rows 0 and
     * 1 are restored and row 2 keeps its value. No parent bill means nothing changes.
     */
    private void recoverOriginalEntry() {
        Long parentId = this.getModel().getDataEntity().getLong("parent");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(this.getView().getEntityId());
        DynamicObject parentBill = helper.loadSingle(parentId);
        if (parentBill == null) {
            return;
        }
        DynamicObjectCollection parentEntity = parentBill.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size() && i < parentEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            entry.set("cancelstatus", parentEntity.get(i).getBoolean("cancelstatus"));
        }
    }

    private void setOpLineVisable() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Each row shows exactly one of cancelentry or revokecancel, chosen by its cancelstatus.
        // Its status is set through BillUnifyService using iscancel, and the grid is refreshed
        // once after the loop.
        for (int index = 0; index < entryEntity.size(); ++index) {
            DynamicObject entry = entryEntity.get(index);
            BillUnifyService.setBillEntryStatus(this.getView(), "entryentity", "iscancel", index);
            if (!entry.getBoolean("cancelstatus")) {
                entryGrid.showOperateItems("operationcolumnap", index, Lists.newArrayList(new String[]{"cancelentry"}));
                entryGrid.hideOperateItems("operationcolumnap", index, Lists.newArrayList(new String[]{"revokecancel"}));
            } else {
                entryGrid.hideOperateItems("operationcolumnap", index, Lists.newArrayList(new String[]{"cancelentry"}));
                entryGrid.showOperateItems("operationcolumnap", index, Lists.newArrayList(new String[]{"revokecancel"}));
            }
        }
        this.getView().updateView("entryentity");
    }
}
