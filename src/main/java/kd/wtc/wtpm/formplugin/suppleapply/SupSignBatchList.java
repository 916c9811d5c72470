/*
 * Backs the batch make-up-card list, whose rows are detail records (primary key = detail id) that
 * each point to a parent batch bill through billid.id. Hyperlinks, flowchart viewing and confirmed
 * list operations all first resolve the selected detail ids to their parent bills, then act on the
 * wtpm_supsignbatch bill. Confirmed operations follow one of two paths: batch-sync keys are handed
 * to a distributed task for a single bill, and other keys run the mapped operation directly on all
 * selected bills. Results merge into the inherited operationResult and are checked afterwards.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.enums.BillSystemParamConfigEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.constants.suppleapply.SuppleApplyConstants;
import kd.wtc.wtpm.formplugin.suppleapply.helper.SupSignCommonViewHelper;
import kd.wtc.wtpm.formplugin.suppleapply.helper.SupSignListViewHelper;

public final class SupSignBatchList extends BillApplyBatchList {
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 隐藏不需要展示的字段
        args.getListColumns().removeIf(
              iListColumn -> HRStringUtils.equals(iListColumn.getListFieldKey(), "supsigninfo.suppleworktime"));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("billno".equals(args.getFieldName())) {
            // The default bill-number link is cancelled because the row key is a detail id, not
            // the bill id the form needs.
            args.setCancel(true);

            ListSelectedRow selectedRow = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow();
            Long detailBillId = (Long) selectedRow.getPrimaryKeyValue();

            // 先查询明细表明细信息
            DynamicObject detailBillDy = SupSignHelper.queryBatchBillDetailByDetailId(detailBillId);

            // A missing detail record means the row was changed or deleted since the list loaded.
            // A tip is shown and nothing opens.
            if (detailBillDy == null) {
                this.getView().showTipNotification(SupSignKDString.dataHaveChange());
                args.setCancel(true);
            } else {
                long billId = detailBillDy.getLong("billid.id");
                SupSignListViewHelper.openSignForm(billId, this.getView(), this);
            }

        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Failed or result-less operations stop here, so none of the follow-up views open after an
        // error.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        // batchnew opens a new bill form, viewlog opens the sign-task log list in a new tab
        // filtered to the wtpm_supsign category, and only keys in confirmopmap reach the parent's
        // confirm handling.
        if ("batchnew".equals(operateKey)) { // 可以批量新建
            SupSignListViewHelper.openSignForm(this.getView(), this);
        } else if ("viewlog".equals(operateKey)) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("wtpm_supsigntasklog", true, 0, false);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("taskCategory", "wtpm_supsign");
            this.getView().showForm(showParameter);
        } else if ("viewflowchart".equals(operateKey)) {
            // 查看流程图
            viewFlowChart();
        } else if (confirmopmap.containsKey(operateKey)) { // 单据列表的二次确认框逻辑
            super.afterDoOperation(afterDoOperationEventArgs);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The operation runs only when the user picks Yes and the callback id is a known confirm
        // key. Any other answer leaves the data untouched.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && confirmopmap.containsKey(callBackId)) { // 单据列表的二次确认框逻辑
            confirmDoListOp(callBackId);// 处理列表界面二次确定类的操作
        }
    }

    /**
     * 处理列表界面二次确定类的操作
     *
     * @param operateKey 操作key
     */
    private void confirmDoListOp(String operateKey) {
        // Selected detail rows are mapped to a set of parent bill ids, so several details of one
        // bill yield a single id.
        List<DynamicObject> batchBillDys = getSelectBillDetails();
        if (WTCCollections.isEmpty(batchBillDys)) {
            return;
        }
        // 过滤得到选中行的单据id
        Set<Long> batchBillIds = batchBillDys.stream().map(item -> item.getLong("billid.id")).collect(
              Collectors.toSet());

        if (!CollectionUtils.isEmpty(batchBillIds)) {
            // Batch-sync keys act on one bill only: the org comes from the first detail row and
            // the bill id from the first id in the set. The entity and task category fields are
            // set before the task is submitted.
            if (SuppleApplyConstants.BATCH_SYNC_OP_MAP.containsKey(operateKey)) {  //批同步类操作
                DynamicObject listDataDy = batchBillDys.get(0);
                long billId = batchBillIds.iterator().next();
                long orgId = listDataDy.getLong("org.id");
                billEntityId = "wtpm_supsignbatch";
                taskCategory = "wtpm_supsign";

                DynamicObject billDataEntity = SupSignHelper.queryBatchBillById(billId);
                //提交分配任务
                submitDistributeTask(operateKey, orgId, billDataEntity);
            } else {
                // Other keys load every selected bill and run the mapped operation on them, with
                // the current app id and permission flags passed as option variables.
                DynamicObject[] batchBillArr = SupSignHelper.queryBatchBillById(batchBillIds);
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("currbizappid", this.getView().getFormShowParameter().getAppId());
                operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
                operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
                OperationResult result = OperationServiceHelper.executeOperate(confirmopmap.get(operateKey),
                        "wtpm_supsignbatch", batchBillArr, operateOption);
                this.operationResult.mergeOperateResult(result);
            }
        }
        // Logging and validation run for both paths, so either result is checked against this
        // operation key.
        LOG.info("SupSignInfoDetailBillList.confirmDoListOp.operationResult:{}", this.operationResult);
        validateOperationResult(operateKey);
    }

    @Override
    public void packageData(PackageDataEvent args) {
        // Cell data is handed to the helper, which formats supplementary work time values before
        // display.
        SupSignCommonViewHelper.packageSuppleWorkTime(args);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Closing a bill opened from this list with this action id refreshes the list so changes
        // show.
        if ("bill_list_closeactionid".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // After the parent's search handling, the signdate filter range is adjusted according to
        // the SUPPLE system parameter.
        SupSignCommonViewHelper.handleSupSignDateFilterRange(this.getView(), args, BillSystemParamConfigEnum.SUPPLE, "signdate");
    }

    @Override
    protected List<DynamicObject> getSelectBillDetails() {
        // The selected list ids are detail ids, so they are resolved to detail records, and
        // confirmDoListOp reads billid.id from these.
        List<Long> selectIds = getListSelectIds();
        return SupSignHelper.queryBatchBillDetailByDetailId(selectIds);
    }

    /**
     * 查看流程图
     */
    private void viewFlowChart(){
        IListView listView = (IListView) this.getView();
        //校验是否勾选了列表数据
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // No selection returns silently. More than one shows a tip, because a flowchart is shown
        // for one bill only.
        if (CollectionUtils.isEmpty(selectedRows)){
            return;
        }else if (selectedRows.size() > 1){
            listView.showTipNotification(SupSignKDString.limitSelectOne());
            return;
        }
        // The selected detail id is resolved to its parent bill, and the flowchart is opened for
        // that bill under the wtpm_supsignbatch entity.
        long primaryKeyValue = (long) selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject dynamicObject = SupSignHelper.queryBatchBillDetailByDetailId(primaryKeyValue);
        if (dynamicObject == null) {
            listView.showTipNotification(SupSignKDString.dataHaveChange());
            return;
        }
        long billId = dynamicObject.getLong("billid.id");
        String entityNumber = "wtpm_supsignbatch";
        WorkflowServiceHelper.viewFlowchartWithEntityNumber(listView.getPageId(), entityNumber, String.valueOf(billId));
    }
}
