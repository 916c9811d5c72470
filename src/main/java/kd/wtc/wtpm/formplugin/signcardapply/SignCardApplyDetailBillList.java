/*
 * Lists sign card detail records, each linked to a header application bill through billid.
 * Clicking a bill number opens that header bill, and the supplement work time column is removed
 * before the list is built. Confirmed list operations turn the selected detail rows into header
 * bill ids. Those bills are then either submitted as a distributed task or processed by the mapped
 * operation on wtpm_signcardapply, and the result is validated afterwards.
 */
package kd.wtc.wtpm.formplugin.signcardapply;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.enums.BillSystemParamConfigEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtpm.business.signcard.signcardapply.helper.SignCardApplyHelper;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.constants.suppleapply.SuppleApplyConstants;
import kd.wtc.wtpm.formplugin.signcardapply.helper.SignCardApplyListViewHelper;
import kd.wtc.wtpm.formplugin.suppleapply.BillApplyBatchList;
import kd.wtc.wtpm.formplugin.suppleapply.helper.SupSignCommonViewHelper;

/**
 * @description: 签卡申请管理
 **/
public final class SignCardApplyDetailBillList extends BillApplyBatchList {

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("billno".equals(fieldName)) {
            // The default link handling is cancelled because the row key is a detail record id,
            // not the bill id, so the header bill has to be found through the detail record.
            args.setCancel(true);
            BillListHyperLinkClickEvent evt = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow selectedRow = evt.getCurrentRow();
            Long listId = (Long) selectedRow.getPrimaryKeyValue();
            DynamicObject listDy = SignCardApplyHelper.querySignCardListById(listId);
            // A null record means the row no longer matches stored data, so only a tip is shown
            // and no form opens.
            if (listDy == null) {
                this.getView().showTipNotification(SupSignKDString.dataHaveChange());
                args.setCancel(true);
                return;
            }
            // billid.id is the header application that this detail row belongs to.
            long billId = listDy.getLong("billid.id");
            SignCardApplyListViewHelper.openSignForm(billId, this.getView());
        }
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        //去除补签时间列
        args.getListColumns().removeIf(iListColumn -> HRStringUtils.equals(iListColumn.getListFieldKey(),
                "supsigninfo.suppleworktime"));
    }

    public void packageData(PackageDataEvent args) {
        // Cell values are filled by the helper shared with the supplement sign lists.
        SupSignCommonViewHelper.packageSuppleWorkTime(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A missing or failed result returns early, so none of the branches below react to an
        // unsuccessful operation.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        if ("viewlog".equals(operateKey)) {
            // viewlog opens the task log list in a new main tab, with taskCategory set to
            // wtpm_signcard.
            ListShowParameter showParameter =
                    ShowFormHelper.createShowListForm("wtpm_signcardtasklog", true, 0, false);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("taskCategory", "wtpm_signcard");
            this.getView().showForm(showParameter);
        } else if ("new".equals(operateKey)) {
            SignCardApplyListViewHelper.openSignCardApplyForm(this.getView());
        } else if (confirmopmap.containsKey(operateKey)) {
            super.afterDoOperation(afterDoOperationEventArgs);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        //如果用户确认操作
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes
                && confirmopmap.containsKey(callBackId)) {
            // The parent callback has already run; the callback id is used as the operate key.
            this.confirmDoListOp(callBackId);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        SupSignCommonViewHelper.handleSupSignDateFilterRange(this.getView(),
                args, BillSystemParamConfigEnum.SIGNCARD, "signdate");
    }

    /**
     * 用户确认后对选中的签卡申请单执行列表操作
     *
     * @param operateKey 操作
     */
    private void confirmDoListOp(String operateKey) {
        //获取选中的签卡申请表头id
        List<DynamicObject> batchBillDys = getSelectBillDetails();
        // The set merges detail rows from the same bill, so rows from bills 5, 5 and 7 give the
        // ids {5, 7}.
        Set<Long> batchBillIds = batchBillDys.stream()
                .map(item -> item.getLong("billid.id"))
                .collect(Collectors.toSet());
        // With no selected rows there is no bill to act on, so nothing runs.
        if (WTCCollections.isEmpty(batchBillIds)) {
            return;
        }
        DynamicObject[] dynamicObjects = SignCardApplyHelper.querySignCardApply(batchBillIds);
        //比较特殊的单据列表操作需要单独处理
        if (SuppleApplyConstants.BATCH_SYNC_OP_MAP.containsKey(operateKey)
                && WTCCollections.isNotEmpty(batchBillIds)) {
            // Distributed operations use the org of the first selected row and whichever id the
            // set yields first, since a set from Collectors.toSet keeps no order.
            DynamicObject listDataDy = batchBillDys.get(0);
            //获取选择数据的权限组织
            long billId = batchBillIds.iterator().next();
            long orgId = listDataDy.getLong("org.id");
            // These inherited fields are set before submitDistributeTask, so the task refers to
            // the sign card bill entity and task category.
            billEntityId = "wtpm_signcardapply";
            taskCategory = "wtpm_signcard";
            DynamicObject billDataEntity = SignCardApplyHelper.querySignCardApply(billId);
            submitDistributeTask(operateKey, orgId, billDataEntity);
        } else {
            // Any other confirmed key runs its mapped operation directly on every header bill with
            // rights asserted, and the result is stored in the inherited operationResult.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("currbizappid", this.getView().getFormShowParameter().getAppId());
            operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
            //跳过数据权限验证
            operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
            operationResult = OperationServiceHelper.executeOperate(confirmopmap.get(operateKey), "wtpm_signcardapply",
                    dynamicObjects, operateOption);
        }
        LOG.info("SupSignInfoDetailBillList.confirmDoListOp.operationResult:{}", operationResult);
        // Both branches end by checking the outcome for this operate key.
        this.validateOperationResult(operateKey);
    }

    @Override
    protected List<DynamicObject> getSelectBillDetails() {
        // The selection holds detail record ids, so each one is resolved to its detail record,
        // which carries the billid link to its header.
        List<Long> listDataIds = this.getListSelectIds();
        return SignCardApplyHelper.querySignCardList(listDataIds);
    }
}
