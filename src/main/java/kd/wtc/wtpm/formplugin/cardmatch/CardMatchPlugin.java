/*
 * Drives a form for starting a card-matching task over a date range, where the people to match
 * come from chosen administrative organisations, less any excluded people, or from a hand-picked
 * person entry. New data gets a code-rule version number, and each org row or person row is added
 * through a picker whose close callback writes the rows back in bulk. The match operation is first
 * checked for org rows that have no org and for a version already saved, then the model is turned
 * into a parameter map for a background task. A progress form shows the task, and its callback
 * either opens the result or closes the form. The get-detail operation reuses the same org
 * expansion to list the archives in scope.
 */
package kd.wtc.wtpm.formplugin.cardmatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskEntity;
import kd.wtc.wtbs.business.formtask.WTCTaskForm;
import kd.wtc.wtbs.business.helper.WTCTaskServiceHelper;
import kd.wtc.wtbs.business.license.CertService;
import kd.wtc.wtbs.business.org.WTCOrgQuerySupport;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.repository.WTCTaskRepository;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.util.WtbsBusinessUtils;
import kd.wtc.wtbs.business.web.SummaryServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.Page;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtbs.common.util.WTCPageCache;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;
import kd.wtc.wtpm.constants.sign.CardMatchKDString;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.formplugin.cardmatch.task.MatchTaskHelper;

/**
 * One instance serves one form view. Its F7 hooks, item clicks and close callbacks work together
 * through the action ids "addattfile", "neworgentry" and "taskCallBack", so a rename must be made
 * on both sides.
 */
public final class CardMatchPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener, CardMatchConstants {

    private static final Log LOG = LogFactory.getLog(CardMatchPlugin.class);

    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        // The same org property path appears again as "orgField" in getPermRuleQFilter, so the two
        // values have to stay equal.
        String propKey = "attfile.affiliateadminorg";
        // These custom parameters are set before the form opens, so the base plugin and the F7
        // code see the same entity number, permission item and parent org property.
        formShowParameter.setCustomParam("customHREntityNumber", "wtpm_matchtaskdetail");
        formShowParameter.setCustomParam("customHRPermItemId", "47150e89000000ac");
        formShowParameter.setCustomParam("custom_parent_f7_prop", propKey);
    }

    /**
     * 注册事件监听器
     *
     * @param eventObject
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The last key passed is also an item key that itemClick handles; the others are toolbar
        // keys.
        addItemClickListeners("advcontoolbarap", "toolbarap", "toolbarattfile", "neworgentry");
        BasedataEdit personEdit = getView().getControl("excludeattperson");
        personEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgNameEdit = getView().getControl("orgname");
        orgNameEdit.addBeforeF7SelectListener(this);
        // All four fields share the one beforeF7Select below, which tells them apart by property
        // name.
        BasedataEdit attFileEdit = getControl("attfilef7");
        attFileEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 新增数据事件
     *
     * @param event
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject event) {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // The version is issued only when the form opens in add-new status, so an edit or view
        // keeps its stored version.
        if (operationStatus == OperationStatus.ADDNEW) {
            // The version comes from the code rule of the match-result entity, and
            // beforeDoOperation later rejects a match when a match result with this version
            // already exists.
            String version = CodeRuleServiceHelper.getNumber("wtpm_matchresult", BusinessDataServiceHelper.newDynamicObject("wtpm_matchresult"), null);
            this.getModel().setValue("version", version);
            SummaryServiceHelper.showAddSummary(this.getView(), this.getAddSummaryName());
        }
        // Long.parseLong throws on a non-numeric orgId parameter. A value of zero or below is
        // logged but never written to the org field.
        String orgIdStr = (String) this.getView().getFormShowParameter().getCustomParam("orgId");
        if (HRStringUtils.isNotEmpty(orgIdStr)) {
            long orgId = Long.parseLong(orgIdStr);
            LOG.info("card match,orgId = {}", orgId);
            if (orgId > 0) {
                this.getModel().setValue("org", orgId);
            }
        }
    }

    /**
     * 操作后事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Both keys are handled after the operation has passed the checks in beforeDoOperation.
        if (StringUtils.equals("match", operateKey)) {
            startCardMatch(); // 取卡匹配
        }
        if (StringUtils.equals("getdetail", operateKey)) {
            showAttFileInfoDetails(); // 查看明细
        }
    }

    /**
     * 自定义按钮项
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The attfilef7 field is opened by code, so its beforeF7Select branch applies the
        // exclusion filter, and its close callback "addattfile" fills the person entry.
        if (StringUtils.equals("addattperson", itemKey)) { // 选择人员
            BasedataEdit basedataEdit = this.getControl("attfilef7");
            basedataEdit.click();
        } else if (StringUtils.equals("neworgentry", itemKey)) { // 设置组织
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("haos_adminorghrf7", true);
            DynamicObjectCollection orgEntity = getView().getModel().getEntryEntity("orgentity");
            // The org ids already in the entry are collected so the list leaves them out. For
            // example, rows holding orgs 10 and 20 give the filter id not in [10, 20].
            List<Long> sameOrgIds = orgEntity.stream().map(org -> WTCDynamicObjectUtils.getBaseDataId(org, "orgname"))
                    .collect(Collectors.toList());

            // When the entry is empty no filter is added and every org is offered.
            if (!CollectionUtils.isEmpty(sameOrgIds)) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", sameOrgIds));
            }
            // The selected rows come back through closedCallBack under "neworgentry", where each
            // one becomes an admin-org row.
            showParameter.setCloseCallBack(new CloseCallBack(this, "neworgentry"));
            getView().showForm(showParameter);
        }
    }

    /**
     * 查看明细
     */
    private void showAttFileInfoDetails() {
        Map<String, Object> map = new HashMap<>(16);
        // Unlike startCardMatch, this preview expands sub-organisations as of today and not as of
        // the end date, so the two can differ when the org tree changes inside the range.
        this.getOrgAttFiles(this.getModel(), new Date(), map);
        Set<Long> adminOrgSet = (Set<Long>) map.get("adminOrgSet");
        Set<Long> excludeBoIds = (Set<Long>) map.get("excludeAttFileBoIds");
        // The set is missing whenever "select org" is off or no org row holds an admin org, and
        // each of those cases ends here with a tip.
        if (CollectionUtils.isEmpty(adminOrgSet)) { // 从档权归属行政组织中筛选人员数据
            getView().showTipNotification(SupSignKDString.inputAdminOrg());
            return;
        }
        AttFileF7QueryParam attFileF7QueryParam = new AttFileF7QueryParam();
        attFileF7QueryParam.setProperties("id");
        attFileF7QueryParam.setAffiliateAdminOrgSetIds(adminOrgSet);
        // Excluded people are passed by their boid, the same key that getOrgAttFiles collects.
        attFileF7QueryParam.setBoDelSetIds(excludeBoIds);
        attFileF7QueryParam.setFormId("wtpm_matchtaskdetail");
        attFileF7QueryParam.setAppId("wtpm");
        attFileF7QueryParam.setPermField("attfile");
        Page<DynamicObject> dynamicObjectPage = AttFileQueryServiceImpl.getInstance()
                .queryAttFileF7WithPerm(attFileF7QueryParam, 0, 99999999);
        List<DynamicObject> listRecords = dynamicObjectPage.getListRecords();
        List<Long> ids = listRecords.stream().map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        ListShowParameter parameter = new ListShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setBillFormId("wtpm_attfileinfoquerylist");
        parameter.setFormId("wtpm_listborderless");
        parameter.setHasRight(true);
        // Only the ids are passed on, and the target list form is left to show the archives.
        parameter.setCustomParam("ids", ids);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1000");
        styleCss.setHeight("600");
        parameter.getOpenStyle().setInlineStyleCss(styleCss);
        getView().showForm(parameter);
    }

    /**
     * 获取权限过滤条件
     *
     * @param event
     * @return
     */
    protected QFilter getPermRuleQFilter(BeforeF7SelectEvent event) {
        // A null event skips the F7 setup and returns just the data-rule filter.
        if (event != null) {
            FormShowParameter formShowParameter = event.getFormShowParameter();
            formShowParameter.setCustomParam("orgAppId", "wtpm");
            formShowParameter.setCustomParam("orgEntityId", "wtpm_matchtaskdetail");
            formShowParameter.setCustomParam("orgField", "attfile.affiliateadminorg");
            AttFileQueryServiceImpl.getInstance().setFileF7OrgPerm(formShowParameter, "wtpm_matchtaskdetail", "wtpm");
        }
        // The result is the data rule for the attfile property in the detail entity, and
        // beforeF7Select combines it with its own filters.
        return SignCardBatchService.getDataRuleForBdProp("attfile", "wtpm_matchtaskdetail", "wtpm");
    }

    /**
     * 开始取卡匹配
     */
    private void startCardMatch() {
        LOG.info("取卡匹配开始");
        DynamicObject dynamic = this.getModel().getDataEntity();
        Date startDate = dynamic.getDate("startdate");
        Date endDate = dynamic.getDate("enddate");
        // An empty start or end date blocks the task with a system tip, before any other check
        // runs.
        if (null == endDate || null == startDate) {
            this.getView().showErrorNotification(CardMatchKDString.cardMatchSystemTips());
            return;
        }
        // Equal dates pass, so a one-day range is allowed. A start one day after the end is
        // rejected.
        if (endDate.getTime() < startDate.getTime()) {
            this.getView().showErrorNotification(ResManager.loadKDString("开始日期不能大于结束日期。", "CardMatchPlugin_1",
                    "wtc-wtpm-formplugin", new Object[0]));
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskCallBack");
        String caption = ResManager.loadKDString("取卡匹配", "CardMatchPlugin_3",
                "wtc-wtpm-formplugin", new Object[0]);
        WTCTaskForm taskForm = new WTCTaskForm();
        taskForm.setType("wtpm_match");
        taskForm.setCaption(caption);
        taskForm.setCloseCallBack(closeCallBack);
        //设置后台、暂停
        taskForm.setCanStop(true);
        taskForm.setCanBackground(true);
        taskForm.setClickClassName("kd.wtc.wtpm.formplugin.cardmatch.task.MatchTaskClick");
        // 自定义参数列表
        Map<String, Object> customParams = this.getTaskCustomParams(this.getModel(), endDate);
        taskForm.setCustomParams(customParams);
        // Clearing the dirty flag stops the form from counting as having unsaved edits when
        // taskCallBack later closes it.
        this.getView().getModel().setDataChanged(false);
        // The close callback "taskCallBack" is handled in closedCallBack once the progress form
        // closes, whether the task finished or was sent to the background.
        WTCDistributeTaskHelper.showProgress(this.getView(), closeCallBack, caption, "wtpm_match", taskForm);
    }


    /**
     * 查询组织下需要匹配的档案
     *
     * @param model
     * @param endDate
     * @param result
     */
    private void getOrgAttFiles(IDataModel model, Date endDate, Map<String, Object> result) {
        DynamicObject dataEntity = model.getDataEntity();
        // Nothing is written to the result map unless "select org" is on, so callers must treat
        // both keys as possibly missing.
        if (dataEntity.getBoolean("selectorg")) {
            DynamicObjectCollection orgEntity = model.getEntryEntity("orgentity");
            if (CollectionUtils.isEmpty(orgEntity)) {
                return;
            }
            Set<Long> adminOrgSet = new HashSet<>(orgEntity.size());
            List<Map<String, Object>> adminOrgAllSubList = new ArrayList<>(orgEntity.size());
            // 排除的人员
            Set<Long> excludeSet = new HashSet<>(orgEntity.size());
            // Excluded people from every org row go into one shared set, so a person excluded
            // under one org is excluded from them all.
            for (DynamicObject entity : orgEntity) {
                DynamicObjectCollection collection = entity.getDynamicObjectCollection("excludeattperson");
                excludeSet.addAll(
                        collection.stream().filter(dy -> null != dy.getDynamicObject("fbasedataid")).map(dy -> dy.getDynamicObject("fbasedataid").getLong("boid")).collect(Collectors.toList()));
                // The same set is put in again on every pass, so the map always holds the final
                // merged set.
                result.put("excludeAttFileBoIds", excludeSet);
                String orgType = entity.getString("orgtype");
                DynamicObject orgName = (DynamicObject) entity.get("orgname");
                // Only admin-org rows with a chosen org add a root; rows of any other type add
                // nothing here.
                if (HRStringUtils.equals(orgType, "haos_adminorghrf7") && null != orgName) {
                    adminOrgSet.add(orgName.getLong("id"));
                }
            }
            if (!CollectionUtils.isEmpty(adminOrgSet)) {
                //获取下级全部组织
                adminOrgAllSubList = WTCOrgQuerySupport.getInstance().batchGetAllSubOrg(new ArrayList<>(adminOrgSet), endDate);
                LOG.info("card match,batchGetAllSubOrgSize = {}", null != adminOrgAllSubList ? adminOrgAllSubList.size() : 0);
                // The set is stored whenever there are roots; a leaf org has no sub-orgs to add.
                result.put("adminOrgSet", adminOrgSet);
            }
            if (!CollectionUtils.isEmpty(adminOrgAllSubList)) {
                for (Map<String, Object> map : adminOrgAllSubList) {
                    adminOrgSet.add((Long) map.get("orgId"));
                }
            }
        }

    }

    /**
     * 获取取卡匹配参数
     *
     * @param model
     * @param endDate
     * @return
     */
    private Map<String, Object> getTaskCustomParams(IDataModel model, Date endDate) {
        Map<String, Object> result = new HashMap<>(16);
        DynamicObject dataEntity = model.getDataEntity();
        // The org id is read through the "org.id" path, and the dates and version are taken
        // straight from the header.
        result.put("org", dataEntity.getLong("org.id"));
        result.put("startdate", dataEntity.getDate("startdate"));
        result.put("enddate", dataEntity.getDate("enddate"));
        result.put("version", dataEntity.getString("version"));
        result.put("desc", dataEntity.getString("desc"));
        // The flag is stored as the string "true", not as a Boolean.
        result.put("newTask", "true");
        // attFileBoIds is always present, and it is empty when "select person" is off.
        Set<Long> others = this.getOtherAttFiles(dataEntity);
        result.put("attFileBoIds", others);
        // This call adds excludeAttFileBoIds and adminOrgSet to the same map when orgs are
        // selected.
        this.getOrgAttFiles(model, endDate, result);
        return result;
    }

    /**
     * 获取其他人员
     *
     * @param dataEntity
     * @return
     */
    @SuppressWarnings("unchecked")
    private Set<Long> getOtherAttFiles(DynamicObject dataEntity) {
        Set<Long> others = new HashSet<>(16);
        if (dataEntity.getBoolean("selectperson")) {
            DynamicObjectCollection data = this.getModel().getEntryEntity("personentity");
            if (!CollectionUtils.isEmpty(data)) {
                for (DynamicObject attFile : data) {
                    // Archives are keyed by boid, to match the exclusion set built in
                    // getOrgAttFiles.
                    others.add(attFile.getLong("attfile.boid"));
                }
            }
        }
        return others;
    }

    /**
     * 执行前
     *
     * @param args
     */
    @SuppressWarnings("unchecked")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (StringUtils.equals("match", operateKey)) {
            DynamicObjectCollection orgEntity = this.getView().getModel().getEntryEntity("orgentity");
            // The org rows are checked only while "select org" is on, because rows left over from
            // an earlier choice are ignored otherwise.
            if (!CollectionUtils.isEmpty(orgEntity) && this.getView().getModel().getDataEntity().getBoolean("selectorg")) {
                for (DynamicObject entity : orgEntity) {
                    String orgType = entity.getString("orgtype");
                    DynamicObject orgName = (DynamicObject) entity.get("orgname");
                    // A row with a type but no org stops the first such row and cancels the
                    // operation before the version check runs.
                    if (HRStringUtils.isNotEmpty(orgType) && HRObjectUtils.isEmpty(orgName)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请选择组织名称。", "CardMatchPlugin_4",
                                "wtc-wtpm-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }
            String version = this.getView().getModel().getDataEntity().getString("version");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtpm_matchresult");
            // A version already saved in a match result cancels the run, which keeps one match
            // result per version number.
            DynamicObject result = serviceHelper.queryOne(new QFilter[]{new QFilter("version", "=", version)});
            if (!HRObjectUtils.isEmpty(result)) {
                String msg = ResManager.loadKDString("任务已存在", "CardMatchPlugin_5",
                        "wtc-wtpm-formplugin", new Object[0]);
                this.getView().showErrorNotification(version + msg);
                args.setCancel(true);
            }
        }
    }

    /**
     * 新增人员回调
     *
     * @param closedCallBackEvent closedCallBackEvent
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        // The action id says which picker closed, and each branch expects its own kind of return
        // data.
        if (closedCallBackEvent.getActionId().equals("addattfile")) {
            if (null == closedCallBackEvent.getReturnData()) {
                return;
            }
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            // The primary keys are cast straight to Long, so the picker must return numeric keys.
            Object[] attFileIds = returnData.getPrimaryKeyValues();
            List<Long> attFileIdList = Arrays.stream(attFileIds).map(Long.class::cast).collect(Collectors.toList());
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtp_attfilebase");
            // 批量加载 人员分录
            dataModel.beginInit();
            TableValueSetter table = new TableValueSetter();
            Set<Long> ids = new HashSet<>();
            // The set starts with the archives already in the entry, so a pick that is already
            // there, or repeated, adds no second row.
            dataModel.getEntityEntity("personentity").forEach(data -> ids.add(data.getLong("attfile.id")));
            QFilter[] qFilters = {new QFilter("id", "in", attFileIdList)};
            DynamicObject[] attFiles = hrBaseServiceHelper.query("id", qFilters);
            // A one-element array serves as the running row index into the TableValueSetter. It
            // counts only the rows actually added.
            int[] rowIndex = {0};
            if (null != attFiles && attFiles.length > 0) {
                for (DynamicObject attFile : attFiles) {
                    long attFileId = attFile.getLong("id");
                    // For example, an entry holding archive 5 with picks 5 and 7 skips 5 and
                    // writes 7 at row 0. An id of 0 is never added.
                    if (0L != attFileId && ids.add(attFileId)) {
                        TableValueSetter tableValueSetter = table.addRow();
                        tableValueSetter.set("attfile", attFile.get("id"), rowIndex[0]);
                        rowIndex[0]++;
                    }
                }
            }
            dataModel.batchCreateNewEntryRow("personentity", table);
            dataModel.endInit();
            this.getView().updateView("personentity");
        } else if (closedCallBackEvent.getActionId().equals("taskCallBack")) {
            // The task side reports back only through the page cache, under errMsg, warnMsg and
            // taskId.
            WTCPageCache cache = new WTCPageCache(getView());
            this.taskCallBack(cache);
        } else if (closedCallBackEvent.getActionId().equals("neworgentry")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                // Every returned key becomes a row of type "haos_adminorghrf7", because this
                // picker lists only admin orgs.
                TableValueSetter tableValueSetter = new TableValueSetter("orgtype", "orgname");
                for (ListSelectedRow selectedRow : selectedRows) {
                    tableValueSetter.addRow("haos_adminorghrf7", selectedRow.getPrimaryKeyValue());
                }
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                model.beginInit();
                model.batchCreateNewEntryRow("orgentity", tableValueSetter);
                model.endInit();
                this.getView().updateView("orgentity");
            }
        }
    }

    /**
     * 任务回调
     *
     * @param cache cache
     */
    @SuppressWarnings("unchecked")
    private void taskCallBack(WTCPageCache cache) {
        Map<String, Object> checkErrorInfo = cache.get("errMsg", Map.class);
        Map<String, Object> checkWarnInfo = cache.get("warnMsg", Map.class);
        // A licence warning is shown but does not stop the flow, so the task result can still open
        // after it.
        if (checkWarnInfo != null && "certInfo".equals(checkWarnInfo.get("msgType"))) {
            CertService.showWarnInfoByCertMsg(checkWarnInfo, getView());
        }
        // Any error map ends the callback. Only the "notAttFiles" type is shown to the user; other
        // error types return with no message.
        if (checkErrorInfo != null) {
            if ("notAttFiles".equals(checkErrorInfo.get("msgType"))) {
                getView().showErrorNotification(checkErrorInfo.get("msg").toString());
            }
            return;
        }
        // The task id must be in the cache by now, because Long.parseLong fails on a null or
        // non-numeric value.
        String taskIdStr = cache.get("taskId");
        long taskId = Long.parseLong(taskIdStr);
        WTCCalTaskEntity wtcTaskEntity = WTCTaskServiceHelper.loadTaskByTaskId("wtpm_match", taskId, WTCTaskRepository.NO_CUSTOM_CONDITION);
        // A finished task opens its result form. A task still running, for example one sent to the
        // background, just closes this form.
        if (wtcTaskEntity.getTaskStatus().isEnd()) {
            MatchTaskHelper.showTaskResultForm(this.getView(), this.getView(), taskId, true);
        } else {
            this.getView().close();
        }
    }


    /**
     * 获取summary配置的实例化应用单元名称
     *
     * @return String
     */
    protected String getAddSummaryName() {
        // The display name of this form's main entity is used as the summary name in
        // afterCreateNewData.
        return WtbsBusinessUtils.getMainEntityDisplayName(this.getView().getFormShowParameter().getFormId());
    }


    /**
     * F7选择前设置过滤条件
     *
     * @param event
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        List<QFilter> qFilters = new ArrayList<>();
        // The branch is chosen by the name of the property being picked: an excluded person, an
        // org name, or a new person.
        if (HRStringUtils.equals("excludeattperson", name)) {
            //排除人员根据组织的行政组织类型时分别取组织的人员
            int index = event.getRow();
            DynamicObjectCollection orgEntity = this.getView().getModel().getEntryEntity("orgentity");
            DynamicObject orgDy = orgEntity.get(index);
            DynamicObject orgName = (DynamicObject) orgDy.get("orgname");
            String orgType = orgDy.getString("orgtype");
            QFilter qFilter = null;
            List<Long> orgIdList = Lists.newArrayList(orgName.getLong("id"));
            // For admin orgs, the picker is limited to archive ids that the user may see under the
            // selected org and its sub-orgs as of now.
            if (HRStringUtils.equals(orgType, "haos_adminorghrf7")) {
                //根据所选行政组织，获取下属行政组织
                List<Map<String, Object>> adminOrgAllSubList = WTCOrgQuerySupport.getInstance().batchGetAllSubOrg(orgIdList, new Date());
                List<Long> subOrgIdList = adminOrgAllSubList.stream().map(item -> (Long) item.get("orgId")).collect(Collectors.toList());
                // The selected org is added back because the sub-org lookup returns only the orgs
                // beneath it.
                subOrgIdList.add(orgName.getLong("id"));
                AttFileF7QueryParam attFileF7QueryParam = new AttFileF7QueryParam();
                attFileF7QueryParam.setProperties("id");
                attFileF7QueryParam.setAffiliateAdminOrgSetIds(new HashSet<>(subOrgIdList));
                attFileF7QueryParam.setqFilter(getPermRuleQFilter(event));
                attFileF7QueryParam.setFormId("wtpm_matchtaskdetail");
                attFileF7QueryParam.setAppId("wtpm");
                attFileF7QueryParam.setPermField("attfile");
                Page<DynamicObject> dynamicObjectPage = AttFileQueryServiceImpl.getInstance()
                        .queryAttFileF7WithPerm(attFileF7QueryParam, 0, 99999999);
                List<DynamicObject> listRecords = dynamicObjectPage.getListRecords();
                List<Long> ids = listRecords.stream().map(dy -> dy.getLong("id"))
                        .collect(Collectors.toList());
                qFilter = new QFilter("id", "in", ids);
            }
            qFilters.add(qFilter);
            event.setCustomQFilters(qFilters);
        } else if (HRStringUtils.equals("orgname", name)) {
            int index = event.getRow();
            DynamicObjectCollection orgEntity = this.getView().getModel().getEntryEntity("orgentity");
            DynamicObject orgDy = orgEntity.get(index);
            //相同组织类型需要被排除
            String orgType = orgDy.getString("orgtype");
            // Orgs of the same type already chosen in any row are hidden, including the one in the
            // current row. For example, rows with 10 and 20 of one type hide both, whichever row
            // is edited.
            Set<Long> sameOrgIds = orgEntity.stream().filter(orgRow -> HRStringUtils.equals(orgRow.getString("orgtype"), orgType) && !HRObjectUtils.isEmpty(orgRow.get("orgname")))
                    .map(org -> org.getLong("orgname.id")).collect(Collectors.toSet());

            if (!CollectionUtils.isEmpty(sameOrgIds)) {
                QFilter qFilter = new QFilter("id", "not in", sameOrgIds);
                qFilters.add(qFilter);
            }
            // Custom filters are set only when at least one org is to be hidden.
            if (!CollectionUtils.isEmpty(qFilters)) {
                event.setCustomQFilters(qFilters);
            }
        } else if (HRStringUtils.equals("attfilef7", name)) { // 新增人员
            // The permission rule is the base filter, and when org rows exist the exclusion is
            // combined with it by AND.
            QFilter qFilter = getPermRuleQFilter(event); // 动态控制查询范围
            DynamicObjectCollection orgEntity = getModel().getEntryEntity("orgentity");
            if (!CollectionUtils.isEmpty(orgEntity)) {
                // 排除的人员
                Set<Long> excludeSet = new HashSet<>(orgEntity.size());
                for (DynamicObject entity : orgEntity) {
                    DynamicObjectCollection collection = entity.getDynamicObjectCollection("excludeattperson");
                    excludeSet.addAll(
                            collection.stream().filter(dy -> null != dy.getDynamicObject("fbasedataid")).map(dy -> dy.getDynamicObject("fbasedataid").getLong("boid")).collect(Collectors.toList()));
                }
                // People excluded under any org row can't be picked as extra people either. With
                // no org rows only the permission rule applies.
                qFilter = new QFilter("boid", "not in", excludeSet).and(qFilter);
            }
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            // Multi-select is turned on because closedCallBack reads the return value as a row
            // collection and adds each pick.
            formShowParameter.setMultiSelect(true);
            // 动态控制查询范围
            event.addCustomQFilter(qFilter);
            // The callback is attached to the F7 list itself, so closedCallBack gets the picks as
            // "addattfile" and not as a field value change.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "addattfile"));
        }
    }

    /**
     * 取卡匹配 刷新列表
     *
     * @param event
     */
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // 取卡匹配 刷新列表
        if (getView().getParentView() != null) {
            BillList billlistap = getView().getParentView().getControl("billlistap");
            if (billlistap != null) {
                billlistap.refresh();
                // The parent view's actions are pushed out so the refreshed list shows there while
                // this form closes.
                getView().sendFormAction(getView().getParentView());
            }
        }
    }
}
