/*
 * Drives the match-result detail page for one card-match task. initPageData loads the task and its
 * result record, labels four tabs with file counts and fills the header fields. Selecting a tab
 * embeds a list for that tab and stores the child page id in the page cache; beforeDoOperation
 * later uses that id to cancel refresh or rerun operations when view permission has changed. A
 * successful rerun goes through executeTask, which checks ownership, task status and file scope,
 * then starts a distributed "wtpm_match" task with a progress popup. When the popup closes,
 * taskCallBack reports errors or shows the task result.
 */
package kd.wtc.wtpm.formplugin.cardmatch;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskEntity;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.license.CertService;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCTaskStatus;
import kd.wtc.wtbs.business.task.repository.WTCTaskRepository;
import kd.wtc.wtbs.business.util.WTCPermUtils;
import kd.wtc.wtbs.common.util.WTCPageCache;
import kd.wtc.wtbs.common.util.third.util.ObjectUtils;
import kd.wtc.wtpm.business.cardmatch.CardMatchHelper;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;
import kd.wtc.wtpm.formplugin.cardmatch.task.MatchTaskHelper;

/**
 * @Description 匹配结果明细页面
 *
 */
public final class MatchResultDetailFormPlugin extends HRDataBaseEdit implements TabSelectListener, CardMatchConstants {


    @Override
    public void registerListener(EventObject eventObject) {
        // The page registers itself as the listener on the "tabap" tab so tabSelected runs on each
        // tab switch.
        super.registerListener(eventObject);
        Tab tabAp = this.getView().getControl("tabap");
        tabAp.addTabSelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        Object source = evt.getSource();
        if (source instanceof BaseView){
            BaseView view = (BaseView) source;
            FormShowParameter formShowParameter = view.getFormShowParameter();
            OperationStatus status = formShowParameter.getStatus();
            Object tabKey = formShowParameter.getCustomParam("tabKey");
            // Page data is loaded here only for a view opened with a tabKey parameter and a known
            // status that is not ADDNEW. The ADDNEW case is handled by afterCreateNewData instead.
            if (ObjectUtils.isNotEmpty(tabKey) && null != status && OperationStatus.ADDNEW != status){
                this.initPageData();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        this.initPageData();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // 获取选中的TAB页
        String tabKey = tabSelectEvent.getTabKey();
        // 取出父页面参数
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("task");
        // With no "task" parameter there is nothing to list, so no child page is embedded.
        if(null == taskId){
            return;
        }
        // 构造ListShowParameter，打开子页面List
        ListShowParameter param = new ListShowParameter();
        // 嵌入子单据
        param.getOpenStyle().setShowType(ShowType.InContainer);
        // 设置TargetKey为页签Key
        param.getOpenStyle().setTargetKey(tabKey);
        // 填写自定义参数，taskId，tabKey
        param.setCustomParam("task", taskId);
        // Passing the task and the tab key lets the embedded list know which task's results it
        // shows and which tab it belongs to.
        param.setCustomParam("tabKey", tabKey);
        param.setShowTitle(false);
        // 设置子页面业务Form
        param.setBillFormId("wtpm_matchresultdetail");
        // The generic list form "wtbs_rimlesslist" hosts the "wtpm_matchresultdetail" bill inside
        // the selected tab's container.
        param.setFormId("wtbs_rimlesslist");
        // Only the most recently opened child page id is kept. beforeDoOperation reads this key to
        // find the list whose permissions are checked.
        this.getView().getPageCache().put("pageId",param.getPageId());
        this.getView().showForm(param);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey){
            case "rerunall":
            case "refresh":
            case "rerunselect":
                // The child list view is looked up through the page id cached by tabSelected.
                IFormView tabView = this.getView().getView(this.getView().getPageCache().get("pageId"));
                // The rows ticked in the embedded list are what a selective rerun reads under "idset".
                if (tabView instanceof IListView) {
                    this.getPageCache().put("idset", JSON.toJSONString(((IListView) tabView).getSelectedRows().getPrimaryKeyValues()));
                }
                // 权限变化时取消操作
                boolean isAuthChanged = WTCPermUtils.isViewAuthChanged(tabView, this.getView());
                if (isAuthChanged){
                    // Cancelling here stops the operation before it runs, so afterDoOperation sees
                    // no successful result for it.
                    args.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        final String operateKey = args.getOperateKey();
        // Follow-up actions only run when the operation returned a result marked successful.
        if (Objects.nonNull(operationResult) && operationResult.isSuccess()) {
            // Ids for a selective rerun come from the "idset" entry in the page cache, stored as a
            // List.
            final List<Long> ids = this.getCache().get("idset", List.class);
            switch (operateKey) {
                case "refresh":
                    this.getView().updateView();
                    break;
                case "rerunall":
                    // A null id list with isAll true makes executeTask rerun every file of the
                    // task.
                    executeTask(null, true);
                    break;
                case "rerunselect":
                    // A selective rerun with no cached ids shows a prompt to select at least one
                    // row and starts nothing.
                    if (CollectionUtils.isEmpty(ids)){
                        getView().showTipNotification(CardMatchKDString.selectOneMore());
                        return;
                    }
                    executeTask(ids,false);
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        final String actionId = event.getActionId();
        if ("taskCallBack".equals(actionId)){
            final WTCPageCache cache = new WTCPageCache(this.getView());
            // A WTCPageCache over this view is passed in so taskCallBack can read the messages and
            // task id left in the page cache.
            this.taskCallBack(cache);
        }
    }

    /**
     * 打开任务进度弹屏后回调
     *
     * @param cache 缓存
     */
    private void taskCallBack(WTCPageCache cache) {
        // 检查不通过的错误信息
        Map<String, Object> checkErrorInfo = cache.get("errMsg", Map.class);
        // 检查通过有告警信息
        Map<String, Object> checkWarnInfo = cache.get("warnMsg", Map.class);
        // A certificate warning is shown but does not stop processing; the task result is still
        // opened below.
        if (checkWarnInfo != null && "certInfo".equals(checkWarnInfo.get("msgType"))) {
            CertService.showWarnInfoByCertMsg(checkWarnInfo, this.getView());
        }
        // Any error map ends the callback after it is shown. Only the "notAttFiles" and "certInfo"
        // message types produce a visible message; other types return silently.
        if (checkErrorInfo != null) {
            if ("notAttFiles".equals(checkErrorInfo.get("msgType"))) {
                this.getView().showErrorNotification(checkErrorInfo.get("msg").toString());
            } else if ("certInfo".equals(checkErrorInfo.get("msgType"))) {
                CertService.showErrorInfoByCertMsg(checkErrorInfo, this.getView());
            }
            return;
        }
        String taskIdStr = cache.get("taskId");
        // The cached task id is stored as a string and parsed to load the "wtpm_match" task
        // without extra conditions.
        long taskId = Long.parseLong(taskIdStr);
        WTCCalTaskEntity wtcTaskEntity = WTCTaskServiceHelper.loadTaskByTaskId("wtpm_match", taskId, WTCTaskRepository.NO_CUSTOM_CONDITION);
        // A task that has ended shows its result form; one still running closes this page instead.
        if (wtcTaskEntity.getTaskStatus().isEnd()) {
            MatchTaskHelper.showTaskResultForm(this.getView(), this.getView(), taskId, true);
        } else {
            getView().close();
        }
    }


    /**
     * 发起重新执行任务
     */
    private void executeTask(List<Long> ids, boolean isAll) {

        // All task parameters are read from the page model, which initPageData filled from the
        // match task and result records.
        final long taskId = this.getModel().getDataEntity().getLong("task.id");
        final Date startDate = this.getModel().getDataEntity().getDate("startdate");
        final Date endDate = this.getModel().getDataEntity().getDate("enddate");
        final long orgId  = this.getModel().getDataEntity().getLong("org.id");
        final String version  = this.getModel().getDataEntity().getString("version");
        final long creatorId = this.getModel().getDataEntity().getLong("creator.id");
        final long currUserId = RequestContext.get().getCurrUserId();
        // Only the creator of the task may rerun it. A creator id of 0 is always rejected, so a
        // task with no recorded creator cannot be rerun from here.
        if (creatorId == 0L || creatorId != currUserId) {
            this.getView().showTipNotification(CardMatchKDString.onlyRunOwnTask());
            return;
        }
        final String taskStatus = this.getModel().getDataEntity().getString("task.taskstatus");
        // Only tasks whose status equals the ALL_FINISHED or TERMINATED code, compared ignoring
        // case, can be rerun.
        if (!HRStringUtils.equalsIgnoreCase(WTCTaskStatus.ALL_FINISHED.getCode(), taskStatus) && !HRStringUtils.equalsIgnoreCase(WTCTaskStatus.TERMINATED.getCode(), taskStatus)){
            this.getView().showErrorNotification(CardMatchKDString.onlyReRunFinishedAndTerminatedTaskTips());
            return;
        }
        Set<Long> reRunFileBoIdSet ;
        if (isAll){
            // A null file set asks CardMatchHelper for every rerunnable file of the task.
            reRunFileBoIdSet = CardMatchHelper.getReRunFileBoIds(taskId, null);
        }else {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_matchtaskdetail");
            // The selected detail rows are matched both by id and by this task, so ids from
            // another task are ignored.
            final QFilter qFilter = new QFilter("taskid", "=", taskId).and(new QFilter("id", "in", ids));
            final DynamicObject[] taskDetails = helper.query("attfileboid.id", new QFilter[]{qFilter});
            // No matching detail rows is reported as a file-authorization error.
            if (taskDetails.length < 1){
                this.getView().showErrorNotification(CardMatchKDString.notAuthAttFiles());
                return;
            }
            // Collecting into a set removes duplicates when several selected detail rows point to
            // the same attendance file.
            Set<Long> attFileBoIds = Arrays.stream(taskDetails).map(dy -> dy.getLong("attfileboid.id")).collect(Collectors.toSet());
            reRunFileBoIdSet = CardMatchHelper.getReRunFileBoIds(taskId, attFileBoIds);
        }
        // An empty or null rerun set means none of the chosen files can be rerun, so no task is
        // created.
        if(reRunFileBoIdSet == null || reRunFileBoIdSet.size() == 0){
            this.getView().showErrorNotification(CardMatchKDString.allFileDoNotHavePermissionTips());
            return;
        }
        // 创建任务实体
        WTCTaskForm taskForm = new WTCTaskForm();
        taskForm.setType("wtpm_match");
        String caption = CardMatchKDString.taskCaption();
        taskForm.setCaption(caption);
        // The callback id must be "taskCallBack", because closedCallBack only handles that action
        // id.
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskCallBack");
        taskForm.setCloseCallBack(closeCallBack);
        taskForm.setCanStop(true);
        // 创建任务时后台执行按钮是可点的
        taskForm.setCanBackground(true);
        // 进度弹屏点击行操作
        taskForm.setClickClassName("kd.wtc.wtpm.formplugin.cardmatch.task.MatchTaskClick");
        // 设置参数给后台,设置参数数据,后台任务使用
        Map<String, Object> customParams = CardMatchHelper.getTaskCustomParams(orgId, startDate, endDate, version, null, reRunFileBoIdSet, null);
        // The task parameters carry the original org, date range, version and the file ids to
        // rerun.
        taskForm.setCustomParams(customParams);
        // Clearing the modified flag keeps the page from being treated as having unsaved changes
        // when the progress popup opens.
        this.getModel().setDataChanged(false);
        WTCDistributeTaskHelper.showProgress(this.getView(), closeCallBack, caption, "wtpm_match", taskForm);

    }

    /**
     * The tab label and model loading below share the same task id from the "task" parameter;
     * without it nothing is loaded.
     */
    private void initPageData() {
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        final String tabKey = (String)parameter.getCustomParam("tabKey");
        final Tab tab = this.getView().getControl("tabap");
        final Long taskId = (Long)parameter.getCustomParam("task");
        if(null == taskId){
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_matchtask");
        // The labels are set by position, so tabs 0 to 3 must stay in the order run, succeeded,
        // failed, not run. Example: a runattfile of 120 makes the first tab read "执行档案数（120）".
        DynamicObject task = helper.loadDynamicObject(new QFilter[]{new QFilter("id", "=", taskId)});
        if(task!=null){
            // 设置各页签标题，显示对应档案数
            ((TabPage)tab.getItems().get(0)).setText(new LocaleString(ResManager.loadKDString("执行档案数（%s）",
                    "MatchResultDetailPlugin_10", "wtc-wtpm-formplugin",task.get("runattfile"))));
            ((TabPage)tab.getItems().get(1)).setText(new LocaleString(ResManager.loadKDString("成功（%s）",
                    "MatchResultDetailPlugin_11", "wtc-wtpm-formplugin",task.get("succeedattfile"))));
            ((TabPage)tab.getItems().get(2)).setText(new LocaleString(ResManager.loadKDString("失败（%s）",
                    "MatchResultDetailPlugin_12", "wtc-wtpm-formplugin",task.get("failedattfile"))));
            ((TabPage)tab.getItems().get(3)).setText(new LocaleString(ResManager.loadKDString("未执行档案数（%s）",
                    "MatchResultDetailPlugin_13", "wtc-wtpm-formplugin",task.get("notrunattfile"))));
            // The tab named by the tabKey parameter is activated; "totaltab" is used when none was
            // passed.
            tab.activeTab(HRStringUtils.isNotEmpty(tabKey) ? tabKey : "totaltab");
        }
        HRBaseServiceHelper resultHelper = new HRBaseServiceHelper("wtpm_matchresult");
        // The result record is found by its task reference, and its org, dates, version and
        // description are copied into the model.
        DynamicObject resultDy = resultHelper.loadDynamicObject(new QFilter[]{new QFilter("task", "=", taskId)});
        if(resultDy!=null){
            this.getModel().setValue("task",task);
            this.getModel().setValue("org", resultDy.getDynamicObject("org"));
            this.getModel().setValue("startdate",resultDy.getDate("startdate"));
            this.getModel().setValue("enddate",resultDy.getDate("enddate"));
            this.getModel().setValue("version",resultDy.getString("version"));
            this.getModel().setValue("desc",resultDy.getString("desc"));
            // The model values set here come from stored records, so the modified flag is cleared
            // so they do not count as user edits.
            this.getModel().setDataChanged(false);
        }
    }

    private HRPageCache getCache() {
        // A new HRPageCache wrapper is built over this page's cache on each call, so no wrapper
        // state is kept between calls.
        return new HRPageCache(this.getPageCache());
    }
}
