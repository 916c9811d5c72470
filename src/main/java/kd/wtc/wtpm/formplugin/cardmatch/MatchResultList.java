/*
 * Drives a list of card-matching result records: it adds a formatted time-cost value to each
 * fetched page, opens forms for new matching and task info, and reruns or stops the matching task
 * behind the focused row. Row operations reach the private handlers through afterDoOperation, and
 * only after the operation itself succeeded. A hyperlink click on a version or person-count column
 * stores the tab key, task id and caption in the page cache, and beforeShowBill reads them back
 * when the bill then opens and clears the tab key, so the two handlers must run in that order.
 * Rerunning opens a progress form whose close callback, tagged taskCallBack, lands in
 * closedCallBack, which then shows an error, the task result form or a refreshed list.
 */
package kd.wtc.wtpm.formplugin.cardmatch;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.business.calreport.TaskFormSupport;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskEntity;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.license.CertService;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCTaskStatus;
import kd.wtc.wtbs.business.task.repository.WTCTaskRepository;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.util.WTCOrgUtils;
import kd.wtc.wtbs.common.util.WTCPageCache;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtpm.business.cardmatch.CardMatchHelper;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;
import kd.wtc.wtpm.formplugin.cardmatch.task.MatchTaskHelper;

/**
 * 取卡匹配结果记录表单
 */
public final class MatchResultList extends HRDataBaseList implements CardMatchConstants {

    /**
     * Turns a clicked hyperlink column into the tab key the opened bill should show; the version
     * column and the run-person count both open runtab, while task_failedattperson, for example,
     * gives failtab.
     */
    private static final Map<String, String> FIELD_MAPPING = ImmutableMapUtil.of("version", "runtab",
            "task_runattperson", "runtab", "task_succeedattperson", "successtab",
            "task_failedattperson", "failtab", "task_notrunattperson", "noruntab");
    //任务状态未结束
    private static final Set<String> TASK_STATUS_NOT_FINISHED = ImmutableSetUtil.of(WTCTaskStatus.NEW.getCode(),
            WTCTaskStatus.RUNNING.getCode(), WTCTaskStatus.TERMINATING.getCode());

    /**
     * Swaps in a data provider so every fetched page carries an extra cost value derived from the
     * row's task time cost.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // This early return is needed because the next steps read the entity type from the
                // first row, which an empty page does not have.
                if (rows.isEmpty()) {
                    return rows;
                }
                // 耗时指标
                DynamicSimpleProperty prop = new DynamicSimpleProperty();
                prop.setName("cost");
                // The new property is registered once, on the first row's entity type, and the
                // loop below sets it on every row, which relies on all rows of the page sharing
                // that type.
                rows.get(0).getDataEntityType().getProperties().add(prop);
                rows.forEach(row -> {
                    long cost = row.getLong("task.timecost");
                    // The raw task.timecost number is turned into display text by TaskFormSupport;
                    // the stored time cost itself is left unchanged.
                    row.set("cost", TaskFormSupport.getInstance().getTimeCostStr(cost));
                });
                return rows;
            }
        });
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // 从缓存获取过滤标识，进行传参，获取过滤参数可能存在多次调用
        BillShowParameter parameter = (BillShowParameter) e.getParameter();
        // A tab key is only present after billListHyperLinkClick has stored one, until the bill it
        // was stored for opens; on a plain open it is empty and no task parameters are passed.
        String tabKey = getPageCache().get("tabKey");
        if (BillOperationStatus.ADDNEW.equals(parameter.getBillStatus())) {
            // New bills get the list's default organization as a string custom parameter, the same
            // way newMatch passes it.
            long orgId = WTCOrgUtils.getDefaultOrgIdOfList((ListView) this.getView());
            parameter.setCustomParam("orgId", String.valueOf(orgId));
        } else {
            // 跳转过来的处理数据
            if (!BillOperationStatus.ADDNEW.equals(parameter.getBillStatus()) && WTCStringUtils.isNotEmpty(tabKey)) {
                parameter.setCaption(getPageCache().get("caption"));
                // The task id was cached as a string and is converted back to a Long here, so a
                // non-numeric cached value would throw.
                parameter.setCustomParam("task", Long.valueOf(getPageCache().get("task")));
                parameter.setCustomParam("tabKey", getPageCache().get("tabKey"));
                getPageCache().remove("tabKey");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        // A failed or missing operation result skips every follow-up action, so a rejected stop
        // never reaches terminateTask.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            switch (operateKey) {
                case "match":
                    newMatch();
                    break;
                case "taskdetail":
                    showTaskInfo();
                    break;
                case "stop":
                    terminateTask();
                    break;
                case "rerun":
                    executeTask();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only the progress form opened by executeTask registers this action id, so other closed
        // forms are ignored here.
        if ("taskCallBack".equals(actionId)) {
            WTCPageCache cache = new WTCPageCache(getView());
            taskCallBack(cache);
        }
    }

    /**
     * 任务进度表单关闭后的回调，处理证书提示、错误信息和任务结果
     */
    private void taskCallBack(WTCPageCache cache) {
        Map<String, Object> checkErrorInfo = cache.get("errMsg", Map.class);
        Map<String, Object> checkWarnInfo = cache.get("warnMsg", Map.class);
        // A certificate warning is shown but does not end the callback, unlike an error map.
        if (checkWarnInfo != null && "certInfo".equals(checkWarnInfo.get("msgType"))) {
            CertService.showWarnInfoByCertMsg(checkWarnInfo, getView());
        }
        // Any error map ends the callback, but only the notAttFiles type produces a visible
        // message; other error types return silently.
        if (checkErrorInfo != null) {
            if ("notAttFiles".equals(checkErrorInfo.get("msgType"))) {
                getView().showErrorNotification(checkErrorInfo.get("msg").toString());
            }
            return;
        }
        // WTCTaskForm的任务分配显示回调
        String taskIdStr = cache.get("taskId");
        // The task id is cached as a string; if the entry is missing, parseLong throws, so this
        // path assumes the task form stored it.
        long taskId = Long.parseLong(taskIdStr);
        WTCCalTaskEntity wtcTaskEntity =
                WTCTaskServiceHelper.loadTaskByTaskId("wtpm_match", taskId, WTCTaskRepository.NO_CUSTOM_CONDITION);
        // 根据任务状态显示报告页面
        if (wtcTaskEntity.getTaskStatus().isEnd())  {
            MatchTaskHelper.showTaskResultForm(getView(), getView(), taskId, false);
        } else {
            ((IListView) getView()).refresh();
        }
    }

    /**
     * 重新运行任务
     */
    private void executeTask() {
        // Checks run in order (owner, then status, then file permissions), and each failure shows
        // its own error and stops before any task form is built.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_matchresult");
        DynamicObject resultDy = helper.loadDynamicObject(new QFilter[]{new QFilter("id", "=",
                getFocusRowPkId())});
        long creatorId = resultDy.getLong("creator.id");
        long currUserId = RequestContext.get().getCurrUserId();
        // A creator id of 0 means the record has no creator; it is refused the same way as another
        // user's record.
        if (creatorId == 0 || creatorId != currUserId) {
            getView().showErrorNotification(CardMatchKDString.onlyRunOwnTask());
            return;
        }

        String taskStatus = resultDy.getString("task.taskstatus");
        // Only fully finished or terminated tasks may be rerun, compared without regard to case;
        // new, running and terminating tasks are refused.
        if (!HRStringUtils.equalsIgnoreCase(WTCTaskStatus.ALL_FINISHED.getCode(), taskStatus)
                && !HRStringUtils.equalsIgnoreCase(WTCTaskStatus.TERMINATED.getCode(), taskStatus)) {
            getView().showErrorNotification(CardMatchKDString.onlyReRunFinishedAndTerminatedTaskTips());
            return;
        }
        long taskId = resultDy.getLong("task.id");
        // The files to rerun are derived from the earlier task; a null or empty set means none of
        // them may be rerun by this user.
        Set<Long> reRunFileBoIdSet = CardMatchHelper.getReRunFileBoIds(taskId, null);
        if (reRunFileBoIdSet == null || reRunFileBoIdSet.size() == 0) {
            getView().showErrorNotification(CardMatchKDString.allFileDoNotHavePermissionTips());
            return;
        }

        Date startDate = resultDy.getDate("startdate");
        Date endDate = resultDy.getDate("enddate");
        long orgId = resultDy.getLong("org.id");
        String version = resultDy.getString("version");
        WTCTaskForm taskForm = new WTCTaskForm();
        // 任务类型
        taskForm.setType("wtpm_match");
        String caption = CardMatchKDString.taskCaption();
        taskForm.setCaption(caption);
        // This action id must equal the one tested in closedCallBack, or taskCallBack would never
        // run after the progress form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskCallBack");
        taskForm.setCloseCallBack(closeCallBack);
        // 允许终止和后台运行
        taskForm.setCanStop(true);
        taskForm.setCanBackground(true);
        // 设置任务实现类
        taskForm.setClickClassName("kd.wtc.wtpm.formplugin.cardmatch.task.MatchTaskClick");
        // The rerun keeps the original organization, date range and version, and limits processing
        // to the permitted files found above.
        Map<String, Object> customParams = CardMatchHelper
                .getTaskCustomParams(orgId, startDate, endDate, version, null, reRunFileBoIdSet, null);
        taskForm.setCustomParams(customParams);
        // 进度条显示
        WTCDistributeTaskHelper.showProgress(getView(), closeCallBack, caption, "wtpm_match", taskForm);
    }

    /**
     * 任务信息
     */
    public void showTaskInfo() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_matchresult");
        DynamicObject resultDy = helper.loadDynamicObject(new QFilter[]{new QFilter("id", "=",
                getFocusRowPkId())});
        if(resultDy != null){
            String taskStatus = resultDy.getString("task.taskstatus");
            // An empty status counts as unfinished, so the info form only opens for tasks that
            // have ended.
            if (HRStringUtils.isEmpty(taskStatus) || TASK_STATUS_NOT_FINISHED.contains(taskStatus)) {
                getView().showTipNotification(CardMatchKDString.getTaskRunningTips());
                return;
            }
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setCaption(CardMatchKDString.taskInfoCaption(resultDy.getString("version")));
            // The page id joins the list's page id, the entity name and the row id, giving each
            // result row its own page id.
            parameter.setPageId(getView().getPageId() + "wtpm_matchresult" + resultDy.getString("id"));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setFormId("wtpm_matchtask");
            parameter.setStatus(OperationStatus.VIEW);
            // The form opens in view mode on the task record linked to this result, not on the
            // result record itself.
            parameter.setPkId(resultDy.getLong("task.id"));
            this.getView().showForm(parameter);
        }

    }

    /**
     * 取卡匹配
     */
    private void newMatch() {
        FormShowParameter parameter = new FormShowParameter();
        String caption = ResManager.loadKDString("新增手动匹配", "MatchResultList_3", "wtc-wtpm-formplugin");
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("wtpm_cardmatch");
        long orgId = WTCOrgUtils.getDefaultOrgIdOfList((ListView) this.getView());
        parameter.setCustomParam("orgId", String.valueOf(orgId));
        this.getView().showForm(parameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        // Columns missing from FIELD_MAPPING give null, so ordinary hyperlinks skip all of this
        // and keep the base behaviour.
        String tabKey = FIELD_MAPPING.get(fieldName);
        if (WTCStringUtils.isNotEmpty(tabKey)) {
            BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            // The row is reloaded by its primary key so that the task id and status come from the
            // stored record.
            Long rowId = (Long) clickEvent.getCurrentRow().getPrimaryKeyValue();
            HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_matchresult");
            DynamicObject resultDy = helper.loadDynamicObject(new QFilter[]{new QFilter("id", "=",
                    rowId)});
            long taskId = WTCDynamicObjectUtils.getBaseDataId(resultDy, "task.id");
            // A row without a task cancels the click, so no bill opens and beforeShowBill never
            // receives these cache entries.
            if (HRObjectUtils.isEmpty(taskId) || taskId == 0) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("取卡匹配任务未创建。", "MatchResultList_4", "wtc-wtpm-formplugin"),
                        3000);
                return;
            }

            String status = resultDy.getString("task.taskstatus");
            // Clicks on tasks still new, running or terminating are cancelled with a tip, so
            // detail tabs only open for ended tasks.
            if (TASK_STATUS_NOT_FINISHED.contains(status)) {
                args.setCancel(true);
                getView().showTipNotification(CardMatchKDString.getTaskRunningTips());
                return;
            }
            String version = resultDy.getString("version");
            // The version fills the resource text's placeholder; for example, version V2 gives a
            // caption ending in V2.
            String caption = ResManager.loadKDString("取卡匹配-%s", "MatchResultList_6", "wtc-wtpm-formplugin", version);
            // These three entries are the hand-off to beforeShowBill, which runs when the
            // uncancelled click goes on to open the bill.
            getView().getPageCache().put("tabKey", tabKey);
            getView().getPageCache().put("task", String.valueOf(taskId));
            getView().getPageCache().put("caption", caption);
        }
    }

    /**
     * Repeats the task and status checks of billListHyperLinkClick but opens the task detail form
     * directly, passing the tab key, result id and task id as custom parameters instead of through
     * the page cache.
     */
    private void showTaskDetail(DynamicObject resultDy, String fieldName) {
        long taskId = resultDy.getLong("task.id");
        if (HRObjectUtils.isEmpty(taskId) || taskId == 0) {
            getView().showTipNotification(ResManager.loadKDString("取卡匹配任务未创建。", "MatchResultList_4",
                    "wtc-wtpm-formplugin"), 3000);
            return;
        }
        String status = resultDy.getString("task.taskstatus");
        if (TASK_STATUS_NOT_FINISHED.contains(status)) {
            getView().showTipNotification(CardMatchKDString.getTaskRunningTips());
            return;
        }
        String version = resultDy.getString("version");
        // Here the version is appended to the resource text rather than formatted into a
        // placeholder.
        String caption = ResManager.loadKDString("取卡匹配-", "MatchResultList_6", "wtc-wtpm-formplugin");
        caption = caption + version;
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId("wtpm_cardmatchtaskdetail");
        parameter.setCustomParam("tabKey", FIELD_MAPPING.get(fieldName));
        parameter.setCustomParam("id", resultDy.getLong("id"));
        parameter.setCustomParam("task", taskId);
        getView().showForm(parameter);
    }

    /**
     * 终止任务
     */
    private void terminateTask() {
        // Both a result row and a linked task are needed; a missing result row does nothing at
        // all, while a missing task shows an error.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_matchresult");
        DynamicObject calResult = helper.loadDynamicObject(new QFilter[]{new QFilter("id", "=",
                getFocusRowPkId())});
        if (null != calResult) {
            DynamicObject task = calResult.getDynamicObject("task");
            if (null == task) {
                this.getView().showErrorNotification(ResManager.loadKDString("取卡匹配任务未创建。", "MatchResultList_4",
                        "wtc-wtpm-formplugin"));
                return;
            }
            // Only a running task can be stopped; the running status description is inserted into
            // the message's placeholder.
            if (!WTCTaskStatus.RUNNING.getCode().equals(task.getString("taskstatus"))) {
                this.getView().showErrorNotification(
                        String.format(CardMatchKDString.onlyTasksWithTaskStatusInProgressCanBeTerminatedTips(),
                                WTCTaskStatus.RUNNING.getDesc()));
                return;
            }
            // The notice is shown before the terminate request is sent with the task's primary key
            // and the wtpm_match task type.
            this.getView().showMessage(CardMatchKDString.getTaskIsTerminatingTips());
            WTCDistributeTaskHelper.terminateTask((Long) task.getPkValue(), "wtpm_match");
        }
    }

    @Override
    public Object getFocusRowPkId() {
        return super.getFocusRowPkId();
    }
}
