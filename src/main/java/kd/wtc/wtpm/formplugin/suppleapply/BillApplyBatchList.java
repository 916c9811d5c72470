/*
 * Serves as a shared list plugin for supplementary sign-card bills that hold several people. It
 * filters and orders the rows, guards the batch operations and runs them one bill at a time. For
 * an operation key listed in confirmopmap, beforeDoOperation checks what is selected and
 * afterDoOperation replaces the standard result message with an OK/Cancel confirm.
 * submitDistributeTask executes the real operation through tryOperation and stops unless the bill's
 * earlier task has finished. It then starts a background distribution task whose progress dialog
 * reports back to closedCallBack under "taskfinished". The fields operationResult, billEntityId
 * and taskCategory are state shared between these steps, and the page cache carries taskCategory,
 * taskId and errMsg into the callback.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskEntity;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.repository.WTCTaskRepository;
import kd.wtc.wtbs.common.util.WTCCacheUtils;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignTaskHelper;
import kd.wtc.wtpm.business.signcard.supplyapply.service.SupSignService;
import kd.wtc.wtpm.business.signcard.task.BillApplyTaskService;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.constants.suppleapply.SuppleApplyConstants;
import kd.wtc.wtpm.formplugin.suppleapply.helper.SupSignCommonViewHelper;
import kd.wtc.wtpm.vo.suppleapply.ApplyReqVo;

public class BillApplyBatchList extends HRCoreBaseBillList {
    protected static final Log LOG = LogFactory.getLog(BillApplyBatchList.class);
    protected static final String DODISCARD = "dodiscard";
    protected static final String DODELETE = "dodelete";
    /**
     * Each list-side operation key is mapped to the bill operation it stands for; for example
     * "dodelete" maps to "delete". Only keys in this map get the selection checks and the confirm
     * dialog, and validateOperationResult uses the mapped value to recognise deletes.
     */
    protected static Map<String, String> confirmopmap = ImmutableMapUtil.ofEntries(
            new AbstractMap.SimpleEntry<>("saveofsubmit", "submit"),
            new AbstractMap.SimpleEntry<>("saveofsubmiteffect", "submiteffect"),
            new AbstractMap.SimpleEntry<>("dounsubmit", "unsubmit"),
            new AbstractMap.SimpleEntry<>(DODISCARD, "discard"),
            new AbstractMap.SimpleEntry<>(DODELETE, "delete"),
            new AbstractMap.SimpleEntry<>("doaudit", "audit"));
    protected String billEntityId;
    protected String taskCategory;
    /**
     * This field holds the result of the last tryOperation call, and validateOperationResult reads
     * it afterwards. Until an operation has run it is an empty result.
     */
    protected OperationResult operationResult = new OperationResult();

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Only rows that are valid and whose parent bill is not marked invalid are listed. The
        // sort order comes from SupSignService rather than from the list defaults.
        setFilterEvent.addCustomQFilter(new QFilter("billid.isvalid", "!=", Boolean.FALSE));
        setFilterEvent.addCustomQFilter(new QFilter("isvalid", "=", Boolean.TRUE));
        String listOrderBy = SupSignService.getAdBatchListOrderBy();
        setFilterEvent.setOrderBy(listOrderBy);
        //添加单据层级人员数据权限设置
        Long employeeBoId = BillUnifyService.getEmployeeBoId(getView());
        // Rows are excluded by attendance-file level for the current employee. The check is
        // against "attfile", the column this list carries.
        QFilter excludeAttFileLevelFilter = BillCommonService.getInstance().getExcludeAttFileLevelFilter(getView(), employeeBoId, "attfile");
        setFilterEvent.addCustomQFilter(excludeAttFileLevelFilter);
    }

    /**
     * 操作前校验
     *
     * @param args 表单操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        if (confirmopmap.containsKey(opKey)) {
            List<Long> listSelectIds = getListSelectIds();
            // An empty selection shows a tip and cancels the operation.
            if (CollectionUtils.isEmpty(listSelectIds)) {
                this.getView().showTipNotification(SupSignKDString.pleaseSelectData());
                args.setCancel(true);
                return;
            }
            //一单多人批量多选判断
            List<DynamicObject> batchBillDys = getSelectBillDetails();
            Set<Long> batchBillIds = batchBillDys.stream().map(item -> item.getLong("billid.id")).collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(batchBillIds)) {
                this.getView().showTipNotification(SupSignKDString.dataHaveChange());
                args.setCancel(true);
                return;
            }
            // Synchronous batch operations act on one bill only. For example, selected rows from
            // bills 10, 10 and 12 give the set {10, 12} of size 2, so the operation is cancelled;
            // rows from bill 10 alone would pass.
            if (batchBillIds.size() > 1 && SuppleApplyConstants.BATCH_SYNC_OP_MAP.containsKey(opKey)) {
                this.getView().showTipNotification(SupSignKDString.onlyOneApplyBill());
                args.setCancel(true);
            }
        }
    }

    /**
     * @param afterDoOperationEventArgs 表单操作后事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        if (confirmopmap.containsKey(operateKey)) {
            // The platform's own result message is hidden. Instead a confirm dialog is shown, with
            // the localized operation name filled into the message, and the user's answer comes
            // back to this plugin with the operation key as the callback id.
            afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
            String opName = operate.getOperateName().getLocaleValue();
            String message = String.format(Locale.ROOT, SupSignKDString.confimMsg(), opName);
            this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(operateKey, this));
        }
    }

    /**
     * 批量操作
     *
     * @param batchBillDy 选中申请单据详情数据
     * @param opKey       操作标识
     */
    protected boolean tryOperation(DynamicObject batchBillDy, String opKey) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("currbizappid", getView().getFormShowParameter().getAppId());
        // The right flag and the skip of the data-permission check are set because one bill covers
        // several people. The current app id goes along as "currbizappid".
        operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        //多人场景下跳过数据权限校验
        operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        // The operation runs on a single bill of type billEntityId. Its result overwrites the
        // shared operationResult field, so validateOperationResult reports on the latest call.
        operationResult = OperationServiceHelper.executeOperate(opKey, billEntityId, new DynamicObject[]{batchBillDy}, operateOption);
        if (operationResult.isSuccess()) {
            return true;
        }
        // On failure the error details are shown here and false is returned, so callers only need
        // to check the boolean.
        String opName = BillUnifyService.getOpName(billEntityId, opKey);
        this.getView().showOperationResult(operationResult, opName);
        return false;
    }

    /**
     * 业务处理逻辑及弹框显示
     *
     * @param operateKey  操作标识
     * @param orgId       组织id
     * @param batchBillDy 选中申请单据详情数据
     */
    protected void submitDistributeTask(String operateKey, long orgId, DynamicObject batchBillDy) {
        // A null bill means nothing to submit, so the method returns silently.
        if (batchBillDy == null) {
            return;
        }
        long billId = batchBillDy.getLong("id");
        boolean checkTaskStatus = false;
        boolean isCheckPass = tryOperation(batchBillDy, operateKey);
        if (isCheckPass) {
            // The task status is checked only when the operation succeeded. If it failed, or the
            // bill's previous task has not finished, the method stops before any task is started.
            checkTaskStatus = SupSignCommonViewHelper.checkBillTaskIsFinished(billId, getView(), taskCategory);
        }
        if (!checkTaskStatus) {
            return;
        }
        // The sync-operation map turns the operation key into the task's operation type. If there
        // is no entry, the operation key itself is used, so opType is never empty after this.
        String opType = SuppleApplyConstants.BATCH_SYNC_OP_MAP.get(operateKey);
        if (HRStringUtils.isEmpty(opType)) {
            opType = operateKey;
        }
        String billNo = batchBillDy.getString("billno");
        // The request carries the bill's overall apply date range as start and end date. The
        // target bill status is looked up from the resolved opType, not from the raw operation
        // key.
        Tuple<Date, Date> applyDateRange = SignCardBatchService.getBatchApplyDateRange(batchBillDy);
        ApplyReqVo applyReqVo = new ApplyReqVo();
        applyReqVo.setBillId(billId);
        applyReqVo.setStartDate(applyDateRange.item1);
        applyReqVo.setEndDate(applyDateRange.item2);
        applyReqVo.setEntityId(getView().getEntityId());
        applyReqVo.setTaskCategory(taskCategory);
        applyReqVo.setTargetBillStatus(SuppleApplyConstants.BATCH_SYNC_OP_BILL_STATUS_MAP.get(opType));
        applyReqVo.setBillNo(billNo);
        applyReqVo.setOpType(opType);
        applyReqVo.setOrgId(orgId);
        applyReqVo.setDataChanged("0");
        applyReqVo.setOpSource("1");
        String caption = SupSignKDString.taskSpeedDesc();
        // 构建任务参数
        String jsonStr = JSON.toJSONString(applyReqVo, SerializerFeature.WriteDateUseDateFormat);
        Map<String, Object> paramsMap = JSON.parseObject(jsonStr, new TypeReference<Map<String, Object>>() {
        }, new Feature[0]);
        // When the progress dialog closes, closedCallBack is called with the action id
        // "taskfinished".
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskfinished");
        WTCTaskForm taskForm = new WTCTaskForm();
        taskForm.setCaption(caption);
        taskForm.setCloseCallBack(closeCallBack);
        taskForm.setCanStop(true);
        taskForm.setCanBackground(true);
        taskForm.setClickClassName("kd.wtc.wtpm.formplugin.suppleapply.task.BillApplyTaskClick");
        taskForm.setCustomParams(paramsMap);
        WTCDistributeTaskHelper.showProgress(getView(), closeCallBack, caption, taskCategory, taskForm);
        // taskCategory is cached on the page because closedCallBack reads it from there to load
        // the task.
        getPageCache().put("taskCategory", taskCategory);
        String cacheKey = WTCCacheUtils.getKey("wtpm", BillApplyTaskService.getTaskCacheKey(billId));
        // The cached task entry for this bill is removed once the progress dialog has been opened.
        WTCCacheUtils.getCache().remove(cacheKey);
    }

    /**
     * 进度条回调事件
     *
     * @param closedCallBackEvent 进度条
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("taskfinished".equals(actionId)) {
            // A cached error message takes priority. It is shown as a tip, and no task result is
            // loaded.
            String errMsg = this.getPageCache().get("errMsg");
            if (HRStringUtils.isNotEmpty(errMsg)) {
                this.getView().showTipNotification(errMsg);
                return;
            }
            String taskIdStr = this.getPageCache().get("taskId");
            // Without a cached task id there is nothing to load, so the callback ends quietly. A
            // value that is present but not numeric would make parseLong throw.
            if (WTCStringUtils.isEmpty(taskIdStr)) {
                return;
            }
            String taskCat = this.getPageCache().get("taskCategory");
            long taskId = Long.parseLong(taskIdStr);
            WTCCalTaskEntity wtcTaskEntity = WTCTaskServiceHelper.loadTaskByTaskId(taskCat, taskId, WTCTaskRepository.NO_CUSTOM_CONDITION);
            // A task that has ended gets its result form opened. If the task has not ended, this
            // view is closed.
            if (wtcTaskEntity.getTaskStatus().isEnd()) {
                SupSignTaskHelper.showTaskResultForm(getView(), getView(), taskId, taskCat);
            } else {
                this.getView().close();
            }
        }
    }

    /**
     * 操作结果集校验
     */
    protected void validateOperationResult(String operateKey) {
        // The operation's display name is read from the bill form's operation metadata and
        // localized for the messages below.
        Map<String, Object> operateMap = EntityMetadataCache.getDataEntityOperate(((IListView) this.getView()).getBillFormId(), operateKey);
        String opName = LocaleString.fromMap((Map) operateMap.get("name")).getLocaleValue();
        LOG.info("BillApplyBatchList operationResult success:{},message:{},errorSize:{}", operationResult.isSuccess(), operationResult.getMessage(), operationResult.getValidateResult().getValidateErrors().size());
        // The operation counts as a success only when the result reports success, has no
        // validation errors and carries no message. Anything else goes to showOperationResult.
        if (operationResult.isSuccess() && !WTCCollections.isNotEmpty(operationResult.getValidateResult().getValidateErrors()) &&
                !HRStringUtils.isNotEmpty(operationResult.getMessage())) {
            // Synchronous batch operations skip the success toast, but the list is refreshed in
            // every successful case.
            if (!SuppleApplyConstants.BATCH_SYNC_OP_MAP.containsKey(operateKey)) {
                this.getView().showSuccessNotification(String.format(Locale.ROOT, SupSignKDString.opSuccess(), opName));
            }
            BillUnifyService.refreshListData(this.getView());
            // After a delete, the selection is cleared on a ListView so that rows which no longer
            // exist stay unselected.
            if ("delete".equals(confirmopmap.get(operateKey)) && getView() instanceof ListView) {
                ((IListView) getView()).clearSelection();
            }
        } else {
            this.getView().showOperationResult(operationResult, opName);
        }
    }

    /**
     * 获取选中单据详情数据
     */
    protected List<DynamicObject> getSelectBillDetails() {
        return new ArrayList<>();
    }

    /**
     * The primary key of every selected row is collected in selection order. The cast assumes the
     * keys are Long values; any other key type would throw ClassCastException.
     */
    protected List<Long> getListSelectIds() {
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        List<Long> selectIds = new ArrayList<>(selectedRows.size());
        for (int index = 0; index < selectedRows.size(); index++) {
            selectIds.add((Long) selectedRows.get(index).getPrimaryKeyValue());
        }
        return selectIds;
    }
}
