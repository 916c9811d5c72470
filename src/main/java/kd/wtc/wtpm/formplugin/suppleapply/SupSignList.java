/*
 * List plugin for supplementary sign-card bills. It installs its own data provider, shows only
 * rows with isnewbill = 1 newest id first, and hides the change-history action on rows that are
 * not change bills. Before an operation, the "change" check may cancel it; if not, handleOp lets
 * BillUnifyService run the operation on the target bill form, and when that service takes the
 * operation the platform's own run is cancelled. After a successful change, the change page opens.
 * After viewchangehis, the change history list opens. When the change page closes with action id
 * "sup_change_close_callback", selection is cleared and the list refreshed.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ChatEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.common.enums.BillSystemParamConfigEnum;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtpm.business.signcard.SignCardHelperFactory;
import kd.wtc.wtpm.business.signcard.SupSignChangeService;
import kd.wtc.wtpm.formplugin.suppleapply.helper.SupSignCommonViewHelper;

public final class SupSignList extends HRCoreBaseBillList {
    protected static final Log LOG = LogFactory.getLog(SupSignList.class);
    private String exportSelectFields;

    public SupSignList() {
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new SupSignListProvider());
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        setFilterEvent.addCustomQFilter(new QFilter("isnewbill", "=", "1"));
        setFilterEvent.setOrderBy("id desc");
    }


    @Override
    public void packageData(PackageDataEvent evt) {
        String key = ((AbstractColumnDesc) evt.getSource()).getKey();
        // Only the operation column is touched. On rows whose ischange is false, the viewchangehis
        // item is hidden, and all other items keep their visibility. The cast relies on this
        // column's format value being a list of OperationColItem.
        if ("listoperationcolumnap".equals(key)) {
            DynamicObject rowData = evt.getRowData();
            boolean isChangeBill = rowData.getBoolean("ischange");
            Object formatValue = evt.getFormatValue();
            ArrayList<OperationColItem> operationColItems = (ArrayList) formatValue;
            for (OperationColItem operationColItem : operationColItems) {
                String operationKey = operationColItem.getOperationKey();
                if (!isChangeBill && "viewchangehis".equals(operationKey)) {
                    operationColItem.setVisible(false);
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Adds the sign-date range rule from the SUPPLE system parameter to the search, applied to
        // the entry's signdate.
        SupSignCommonViewHelper.handleSupSignDateFilterRange(getView(), args, BillSystemParamConfigEnum.SUPPLE, "entryentity.signdate");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // The change pre-check runs first. If it cancels, handleOp is skipped, so no cross-form
        // operation runs on a refused change.
        if(HRStringUtils.equals("change", operateKey)){
            SupSignChangeService.getInstance().beforeDoOperationOfChange(args, getView());
        }

        if (!args.isCancel()) {
            // 处理单据操作
            handleOp(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            if ("change".equals(operateKey)) {
                this.showChangeView(afterDoOperationEventArgs);
            } else if ("viewchangehis".equals(operateKey)) {
                SupSignChangeService.getInstance().launchList(this.getView());
            }
        }
    }

    /**
     * 显示补卡的变更页面
     * @param args args
     */
    private void showChangeView(AfterDoOperationEventArgs args) {
        // Only one row is opened. It is taken from a HashSet copy, so when several rows are
        // selected the choice follows set iteration order, not selection order.
        Donothing operator = (Donothing) args.getSource();
        ListSelectedRowCollection listSelectedDatas = operator.getListSelectedData();
        if(listSelectedDatas == null){
            return;
        }
        Set<ListSelectedRow> selectedRowSet = new HashSet<>(listSelectedDatas);
        ListSelectedRow row = selectedRowSet.iterator().next();
        long id = (Long) row.getPrimaryKeyValue();

        // null is passed as the last argument here, whereas the edit plugin passes itself.
        SupSignChangeService.getInstance().openNewChange(id, this.getView(),null);
    }

    /**
     * 单据操作
     *
     * @param args 操作参数
     */
    private void handleOp(BeforeDoOperationEventArgs args) {
        // 获取操作数据
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IListView listView = (IListView) this.getView();
        String billFormId = listView.getBillFormId();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // Duplicate selections collapse into one id. The ids then load the full bill objects
        // through the helper chosen for this list's bill form.
        Set<Long> billIdSet = selectedRows.stream().map(item -> (Long) item.getPrimaryKeyValue()).collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = SignCardHelperFactory.getHelper(billFormId);
        QFilter qFilter = new QFilter("id", "in", billIdSet);
        DynamicObject[] dataEntities = serviceHelper.loadDynamicObjectArray(qFilter.toArray());

        // 补卡另一端操作
        Tuple<Boolean, OperationResult> resultTuple = BillUnifyService.opTargetBillForm(args, listView, dataEntities);
        if (resultTuple.getKey()) {
            if (resultTuple.getValue().isSuccess()) {
                // On success, the tip is shown and the list refreshed only when a success message
                // exists for this form and operation.
                String msg = BillUnifyService.getOpSuccessTip(billFormId, operateKey);
                if (HRStringUtils.isNotEmpty(msg)) {
                    this.getView().showSuccessNotification(msg);
                    BillUnifyService.refreshListData(this.getView());
                }
            } else {
                // On failure, the list is refreshed with the failed result and that result is
                // shown under the operation's display name.
                BillUnifyService.refreshListData(listView, resultTuple.getValue());
                this.getView().showOperationResult(resultTuple.getValue(), formOperate.getOperateName().getLocaleValue());
            }
            args.setCancel(true);
        }
    }

    /**
     * Selection is cleared before the refresh so no row id from before the change stays selected.
     * Does nothing if the "billlistap" control is absent.
     */
    private void updateList() {
        BillList billlistap = this.getView().getControl("billlistap");
        if (billlistap != null) {
            billlistap.clearSelection();
            billlistap.refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals("sup_change_close_callback", actionId)) {
            this.updateList();
        }
    }

    @Override
    public void chat(ChatEvent e) {
        super.chat(e);
        String fieldKey = e.getFieldKey();
        // Cancels only the chat widget on the creator name column; every other field keeps the
        // default behavior.
        if("creator.name".equals(fieldKey)){
            // 屏蔽单据列表的创建人标签的信息显示小组件
            e.setCancel(true);
        }
    }
}
