/*
 * Drives the mobile form for entering and submitting a sign-card supplement (补签) application, with
 * card-entry rows under "entryentity", by handling platform events and passing most work to
 * MobSupSignBusiness. Binding sets up either an abnormal-record case or an ordinary person case.
 * Row edits then recompute the sign date, time point, time zone and remaining-count tip. Save and
 * submit check the person and each row's "signdate" first, and on success open a detail or success
 * page chosen by "applytyperadio". Changing the organisation is a chain: beforeF7Select caches
 * filters and asks for confirmation, confirmCallBack opens an org picker, closedCallBack sets a
 * page-cache "org" flag, and propertyChanged uses that flag to clear the chosen person.
 */
package kd.wtc.wtpm.formplugin.sign.mobile;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.mobile.ComComponentsHelper;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.common.components.TypeSelCusStyleEnum;
import kd.wtc.wtbs.common.model.mobile.AbnormalDealModel;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtpm.business.sign.mobile.MobSupSignBusiness;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHelper;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.formplugin.suppleapply.helper.SupSignViewHelper;

/**
 * @description : 手机端补签详情相关事件跟踪
 */
public final class MobileSupSignFormPlugin extends AbstractMobFormPlugin implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(MobileCommonServiceHelper.class);
    /**
     * One business helper per plugin instance; nearly every handler below hands the view or model
     * to it rather than changing fields directly.
     */
    private final MobSupSignBusiness mobSupSignBusiness = MobSupSignBusiness.getInstance();
    
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // Pre-open handling is wholly delegated to the shared mobile helper after the base class
        // runs.
        MobileCommonServiceHelper.getInstance().preOpenForm(args);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // These control keys are routed to click(). Deleting a row and choosing a reason both
        // start there.
        this.addClickListeners("vectordelete", "flexaddentry", "flexsignmantext", "flexapplyreason");
        BasedataEdit timeZone = this.getControl("timezone");
        timeZone.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit fieldEdit = this.getView().getControl("attfilebasef7");
        // "attfilebasef7" is only listened to when the layout contains it, because getControl
        // gives null otherwise.
        if (fieldEdit != null) {
            fieldEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Chooses how the form is first filled. When the caller passes isAbnormal=true, the
     * "abnormalDetail" parameter is read as a Base64-serialized AbnormalDealModel and handed to
     * initAbnormal. Otherwise the person is set up through initOverworkPerson with true. After
     * that the bill org is derived, the sign point and the access-tag rule are applied in that
     * order.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        LOG.info("mobilehome supsign beforeBindData begin...");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing "isAbnormal" parameter counts as false, so the form falls back to the ordinary
        // person path.
        Object isAbnormalObj = customParams.get("isAbnormal");
        boolean isAbnormal = false;
        if(isAbnormalObj != null){
            isAbnormal = (Boolean) isAbnormalObj;
        }

        if(isAbnormal){
            // Only read in the abnormal case. The string must be a Base64 form of an
            // AbnormalDealModel or the cast fails.
            String abnormalParam = (String) customParams.get("abnormalDetail");
            AbnormalDealModel abnormalDealModel = (AbnormalDealModel) SerializationUtils.deSerializeFromBase64(abnormalParam);
            mobSupSignBusiness.initAbnormal(this.getView(),abnormalDealModel);
        }else{
            mobSupSignBusiness.initOverworkPerson(getView(),true);
        }

        // Runs after the person is set up, since setSelfBillOrg reads "attfilebasef7" to copy its
        // org.
        this.setSelfBillOrg();

        MobSupSignBusiness.getInstance().setMobileSignPoint(this.getModel());

        this.mobSupSignBusiness.accessTagIsMustInput(this.getView());
        LOG.info("mobilehome supsign beforeBindData end...");
    }

    @Override
    public void loadData(LoadDataEventArgs e){
        super.loadData(e);
        setEmptyTip();
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        setEmptyTip();
    }

    /**
     * After binding, rebuilds the entry cards and the status-driven layout. It then marks the
     * sign-time field as required. Whichever of "suppletime" or "signpoint" exists in the layout
     * is used, so one plugin serves both layouts. The entry is refreshed again after the
     * count-limit tip is shown, so that change also reaches the client.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        mobSupSignBusiness.showInitEntryCard(getView(), false);
        mobSupSignBusiness.initViewWithStatus(this.getView());
        this.getView().updateView("entryentity");
        DateTimeEdit signPointDateEdit = getControl("suppletime");
        if (signPointDateEdit == null)
            {
                signPointDateEdit = getControl("signpoint");
            }
        if (signPointDateEdit != null) {
            signPointDateEdit.setMustInput(true);
        }
        // 补签次数限制
        SupSignViewHelper.showMultipleCountLimit(getView(), false);
        this.getView().updateView("entryentity");
    }

    /**
     * Handles the delete icon, the add-row flex and the reason flex. Deleting only asks for
     * confirmation here; the row is removed later in confirmCallBack under the id
     * "confirmCallBack".
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (HRStringUtils.equals("vectordelete", key)) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("confirmCallBack", this);
            this.getView().showConfirm(ResManager.loadKDString("确认删除当前补签？", "MobileSupSignFormPlugin_0", "wtc-wtpm-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
        }else if(HRStringUtils.equals("flexaddentry", key)) {
            DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
            // Caps the entry at 10 rows. With 10 rows a message is shown and "newentry" is not
            // run; with 9 a row is added and afterDoOperation redraws the cards.
            if(entryEntity.getRowCount() == 10){
                this.getView().showMessage(ResManager.loadKDString("补签信息数量最大为10条。", "MobileSupSignFormPlugin_3", "wtc-wtpm-formplugin"));
                return;
            }
            this.getView().invokeOperation("newentry");
        }else if(HRStringUtils.equals("flexapplyreason", key)){
            // The reason picker works on the card row that has focus, so the reason goes to the
            // row the user last touched.
            CardEntry entryGrid = this.getView().getControl("entryentity");
            int focusRow = entryGrid.getEntryState().getFocusRow();
            openApplyReason(focusRow);
        }
    }

    /**
     * Serves two confirmation dialogs that differ by callback id, and acts only on Yes.
     * "confirmCallBack" deletes the current entry through the business helper. "ckangeorg" opens
     * the floating org list, whose result comes back to closedCallBack under the same id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(result) && "confirmCallBack".equals(messageBoxClosedEvent.getCallBackId())) {
            mobSupSignBusiness.deleteEntry(this.getView());
        }
        if (MessageBoxResult.Yes.equals(result) && "ckangeorg".equals(messageBoxClosedEvent.getCallBackId())) {
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setLocate(false);
            showParameter.setDebugModel(false);
            showParameter.setFormId("bos_mobileorglist");//组织选择页面标识
            showParameter.getOpenStyle().setNoSwitchFocus(false);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.getOpenStyle().setClientShowType(ShowType.Floating);
            showParameter.setCaption(SupSignKDString.getOrgFieldName());
            CloseCallBack closeCallBack = new CloseCallBack(this, "ckangeorg");
            showParameter.setCloseCallBack(closeCallBack);
            // Reads the filters that beforeF7Select put in the page cache just before the
            // confirmation, so the picker gets the same filtering the standard F7 would have used.
            String otherFilters = this.getView().getPageCache().get("otherFilters");
            showParameter.setCustomParams(MobileCommonServiceHelper.getInstance().generateMobOrgSelectParam(otherFilters));
            showParameter.setShowTitle(true);
            showParameter.setShowClose(true);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Checks save and submit before they run, and turns "mob_deleteentry" into a confirmation
     * step. A failed check shows one error, cancels the operation and stops at the first problem
     * found.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        LOG.info("mobilehome supsign begin... operateKey:{}", operateKey);
        if(HRStringUtils.equals(operateKey, "save") || HRStringUtils.equals(operateKey, "submit")){
            // A bill without an attendance file ("attfile") can't be saved or submitted, whatever
            // the rows contain.
            if(null == this.getModel().getValue("attfile")){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择补签人员。", "MobileSupSignFormPlugin_4", "wtc-wtpm-formplugin"));
                args.setCancel(true);
                return;
            }
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
            // Every row must have "signdate". It is filled when "signpoint" gets a Date in
            // propertyChanged, so a row whose time was never picked fails here.
            for (int index = 0; index < dynamicObjectCollection.size(); index++) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(index);
                Object signDate = dynamicObject.get("signdate");
                if (signDate == null) {
                    String errorMsg = ResManager.loadKDString("请填写“补签信息”第{0}行：“补签时间”。", "MobileSupSignFormPlugin_12", "wtc-wtpm-formplugin");
                    // The message is 1-based: if the third row (index 2) lacks a date, it names
                    // row 3.
                    errorMsg = MessageFormat.format(errorMsg, index + 1);
                    this.getView().showErrorNotification(errorMsg);
                    args.setCancel(true);
                    return;
                }
            }
        }else if(HRStringUtils.equals(operateKey, "mob_deleteentry")){
            //校验补签记录最少行数
            if (MobileCommonServiceHelper.getInstance().checkMinEntryCount(this.getView(), args, "entryentity")) {
                // When the minimum-row check returns true, the handler stops without asking for
                // confirmation.
                return;
            }
            // The real delete is always cancelled below. Removal happens only if the user answers
            // Yes, through confirmCallBack calling deleteEntry.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("confirmCallBack", this);
            this.getView().showConfirm(ResManager.loadKDString("确认删除当前补签？", "MobileSupSignFormPlugin_0", "wtc-wtpm-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
            args.setCancel(true);
        }
    }

    /**
     * Follows up on finished operations. Adding or deleting a row redraws the entry cards. A
     * successful save opens the saved-bill detail page and a successful submit opens the success
     * page. In both cases the target form is chosen by "applytyperadio": "0" uses
     * wtpm_supsignself_tempm and "1" uses wtpm_supsignpc_tempm. Any other value opens nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        LOG.info("mobilehome supsign end... operateKey:{}", operateKey);
        if(HRStringUtils.equals(operateKey, "newentry") || HRStringUtils.equals(operateKey, "deleteentry")){
            mobSupSignBusiness.showInitEntryCard(getView(), false);
        }else if(HRStringUtils.equals(operateKey, "save")) {
            if (args.getOperationResult().isSuccess()) {
                String applyTypeRadio = this.getModel().getDataEntity().getString("applytyperadio");
                Map<String, Object> customParams = new HashMap<>(1);
                // The detail page opened after save gets flagWorkFlow=false.
                customParams.put("flagWorkFlow", Boolean.FALSE);
                long pkId = this.getModel().getDataEntity().getLong("id");
                if ("0".equals(applyTypeRadio)) {
                    BillContainerService.getInstance().openDetailPageOfSave(this.getView(), "wtpm_supsignself_tempm", pkId, customParams);
                } else if ("1".equals(applyTypeRadio)) {
                    BillContainerService.getInstance().openDetailPageOfSave(this.getView(), "wtpm_supsignpc_tempm", pkId, customParams);
                }
            }
        }else if(HRStringUtils.equals(operateKey, "submit")){
            if(args.getOperationResult().isSuccess()){
                String applyTypeRadio = this.getModel().getDataEntity().getString("applytyperadio");
                if("0".equals(applyTypeRadio)){
                    String applyName = ResManager.loadKDString("补签申请", "MobileSupSignFormPlugin_5", "wtc-wtpm-formplugin");
                    BillContainerService.getInstance().openSuccessPage(this.getView(), applyName, "wtpm_supsignself_tempm", this.getModel().getDataEntity().getLong("id"));
                }else if("1".equals(applyTypeRadio)) {
                    String applyName = ResManager.loadKDString("补签申请", "MobileSupSignFormPlugin_5", "wtc-wtpm-formplugin");
                    BillContainerService.getInstance().openSuccessPage(this.getView(), applyName, "wtpm_supsignpc_tempm", this.getModel().getDataEntity().getLong("id"));
                }
            }
        }
    }

    /**
     * Handles field changes. Only the first entry of the change set is read, so its row index is
     * taken as the row being edited. The "signpoint" branch does the main row work: it checks for
     * a person, derives "signdate", checks the valid range, sets the time zone, shows the
     * remaining-count tip and rebuilds the time point. Changing the apply type or the attendance
     * file clears all rows and adds one blank row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String fieldName = propertyChangedArgs.getProperty().getName();
        CardEntry entryGrid = this.getView().getControl("entryentity");
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        int focusRow = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        if (StringUtils.equals("signpoint", fieldName)) {
            LOG.info("mobilehome supsign begin... propertyChanged:{}", "signpoint");
            //更新补签工时
            if(newValue instanceof Date){
                // A time picked before any person is chosen is rejected and cleared on that row,
                // since the range check and count lookups below need the attendance file id.
                if(null == this.getModel().getValue("attfile")){
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择补签人员。", "MobileSupSignFormPlugin_4", "wtc-wtpm-formplugin"));
                    this.getModel().setValue("signpoint", "", focusRow);
                    return;
                }
                // The file id drives the range query, the default time zone and the
                // remaining-count lookup that follow.
                long attfileid = (Long) ((DynamicObject) this.getModel().getValue("attfile")).get("id");
                Date chooseDate = (Date) newValue;
                // The row's "signdate" is the value WTCDateUtils.getZeroDate returns for the
                // chosen time. The same value is used for the count lookup and for rebuilding
                // "signpoint" below.
                Date signDateZero = WTCDateUtils.getZeroDate(chooseDate);
                this.getModel().setValue("signdate", signDateZero, focusRow);

                // 有效范围校验
                LOG.info("mobilehome supsign checkCurrentIndex begin... ");
                // When this query returns no file, a not-in-effective-date message is shown and
                // havePlan stays false. In that case the reason is kept and no time zone is set.
                List<DynamicObject> attFileList = SupSignHelper.queryAttFile(Sets.newHashSet(attfileid));
                LOG.info("mobilehome supsign notAuthAttFileList.size={}",attFileList.size());
                boolean havePlan;
                // When the file is found, the row's reason is cleared first, because a reason
                // picked for an earlier time may not suit the new one. checkCurrentIndex then
                // decides havePlan, which allows the default time zone.
                if(CollectionUtils.isEmpty(attFileList)){
                    this.getView().showMessage(SupSignKDString.notInEffDate());
                    havePlan = false;
                }else {
                    // 清空补签原因
                    this.getModel().setValue("applyreason", null, focusRow);
                    //校验当前行补签信息
                    havePlan = SupSignViewHelper.checkCurrentIndex(getView(), focusRow,attFileList);
                    LOG.info("mobilehome supsign checkResult={}",havePlan);
                }
                LOG.info("mobilehome supsign checkCurrentIndex end... ");

                //设置默认时区
                if (havePlan) {
                    // 申请补签-补签时间有变，需要自动带出时区
                    mobSupSignBusiness.setDefaltTimeZone(getView(), attfileid, chooseDate, focusRow);
                }

                // 提示剩余补签次数
                long employeeId = (Long) ((DynamicObject) this.getModel().getValue("employee")).get("id");
                // No reason is passed here, so the tip shown is the count left without regard to a
                // reason. The "applyreason" branch repeats the lookup with the chosen reason.
                Optional<String> supTimes = mobSupSignBusiness.getSupTimes(getView(), employeeId, attfileid, null, signDateZero);
                if(supTimes.isPresent()){
                    entryGrid.setChildVisible(true, focusRow, new String[]{"suptimestipflex"});
                    this.getModel().setValue("signtimestip", supTimes.get(), focusRow);
                }else{
                    entryGrid.setChildVisible(false, focusRow, new String[]{"suptimestipflex"});
                }

                //重新设置补签时间点
                this.getModel().setValue("suppleworktime", mobSupSignBusiness.getSeconds(chooseDate), focusRow);
                Date signDate = (Date) this.getModel().getValue("signdate", focusRow);
                // Joins the day from "signdate" with getSeconds of the chosen time. For example, a
                // seconds value of 30615 gives a time part of 08:30:15. LocalTime.ofSecondOfDay
                // throws for values outside 0 to 86399.
                Date suppleTime = WTCDateUtils.toDate(LocalDateTime.of(WTCDateUtils.toLocalDate(signDate), LocalTime.ofSecondOfDay(mobSupSignBusiness.getSeconds(chooseDate))));
                this.getModel().setValue("signpoint", suppleTime, focusRow);
            }else {
                // A non-Date value, such as the "" written when no person is chosen, marks the
                // row's work time as unset with -1.
                this.getModel().setValue("suppleworktime", -1, focusRow);
            }
            LOG.info("mobilehome supsign end... propertyChanged:{}", "signpoint");
        }else if (StringUtils.equals("applytyperadio", fieldName)) {
            LOG.info("mobilehome supsign applytyperadio propertyChanged...");
            // A new apply type sets up the person again with false. The old rows are then removed
            // and one blank row is added, so no rows checked under the previous type remain.
            mobSupSignBusiness.initOverworkPerson(this.getView(),false);
            //先删除之前的补签信息
            this.getView().getModel().deleteEntryData("entryentity");
            this.getView().invokeOperation("newentry");
        } else if(StringUtils.equals("attfile", fieldName)){
            // Rows depend on the attendance file, so choosing another file resets the entry to one
            // blank row.
            this.getView().getModel().deleteEntryData("entryentity");
            this.getView().invokeOperation("newentry");
        } else if (StringUtils.equals("org", fieldName)) {
            // Runs only when closedCallBack has set the "org" page-cache flag, meaning the org
            // came from the picker the user confirmed. It clears the person and shows the choose
            // prompts, then resets the flag. An org set by setSelfBillOrg has no flag, so the
            // person is kept.
            if(this.getPageCache().get("org") != null){
                this.getView().getModel().setValue("employee", null);
                this.getView().getModel().setValue("attfile", null);
                this.getView().setVisible(Boolean.TRUE, "labelchoose");
                this.getView().setVisible(Boolean.TRUE, "vectorchoose");
                this.getPageCache().put("org", null);
            }
        } else if(StringUtils.equals("applyreason", fieldName)){
            // 补签原因变更后，提示剩余补签次数
            DynamicObject reasonDy = (DynamicObject)newValue;
            // Clearing the reason leaves the current tip as it is.
            if(reasonDy == null){
                return ;
            }
            Date signDate = (Date)this.getModel().getValue("signdate", focusRow);
            long attfileid = ((DynamicObject) this.getModel().getValue("attfile")).getLong("id");
            long employeeBoId = (Long) ((DynamicObject) this.getModel().getValue("employee")).get("id");
            Optional<String> supTimes = mobSupSignBusiness.getSupTimes(this.getView(), employeeBoId, attfileid, reasonDy, signDate);
            setSupTimeTip(supTimes, false, focusRow);
        }
    }

    /**
     * Shows the remaining-count text in the row's tip flex when a value is present. Otherwise it
     * empties "labelsigntimes", when that label exists, and hides the flex for that row.
     */
    private void setSupTimeTip(Optional<String> supTimes, boolean isAbnormal, int focusRow){
        CardEntry entryGrid = this.getView().getControl("entryentity");
        if(supTimes.isPresent()){
            entryGrid.setChildVisible(true, focusRow, new String[]{"suptimestipflex"});
            this.getModel().setValue("signtimestip", supTimes.get(), focusRow);
        }else{
            Label signTimesLabel = this.getControl("labelsigntimes");
            if(signTimesLabel != null){
                signTimesLabel.setText("");
            }
            entryGrid.setChildVisible(false, focusRow, new String[]{"suptimestipflex"});
        }
    }

    /**
     * Takes results from the pages this plugin opens, matched by action id. "back_personid" sets
     * the person and then re-derives the bill org. "close_back_reason" stores the picked reason.
     * "callback_return" refreshes the form. "ckangeorg" sets the org from the picker.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "back_personid")) {
            if (null != closedCallBackEvent.getReturnData()) {
                Map<String,String> returnData = (Map<String,String>) closedCallBackEvent.getReturnData();
                mobSupSignBusiness.setPersonName(this.getView(),returnData);
                //设置申请单据组织
                this.setSelfBillOrg();
            }
        }else if(StringUtils.equals(closedCallBackEvent.getActionId(), "close_back_reason")){
            Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
            mobSupSignBusiness.setReason(this.getView(), returnData);
        } else if(StringUtils.equals(closedCallBackEvent.getActionId(), "callback_return")){
            //返回后刷新数据
            LOG.info("mobilehome supsign callback return");
            this.getView().invokeOperation("refresh");
        } else if(StringUtils.equals(closedCallBackEvent.getActionId(), "ckangeorg")){
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData != null) {
                this.getPageCache().put("org", "org");
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                if(WTCCollections.isNotEmpty(selectedRows)){
                    ListSelectedRow listSelectedRow = selectedRows.get(0);
                    this.getModel().setValue("org", listSelectedRow.getPrimaryKeyValue());
                }
                this.getPageCache().put("org", null);
            }
        }
    }

    /**
     * Adjusts F7 lookups by field. The time zone lookup only gets a caption. The org lookup is
     * always cancelled and replaced by the confirm-then-picker chain, because switching the org
     * clears the chosen person. The attendance-file lookup is cancelled too and opens the person
     * selector instead.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if("timezone".equals(beforeF7SelectEvent.getProperty().getName())) {
            beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager.loadKDString("选择时区", "MobileSupSignFormPlugin_6", "wtc-wtpm-formplugin"));
        }else if("org".equals(beforeF7SelectEvent.getProperty().getName())){
            LOG.info("mobilehome supsign beforeF7Select:{}", beforeF7SelectEvent.getFormShowParameter());
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            Object otherFilters = formShowParameter.getCustomParams().get("_otherFilters_");
            // Cached for confirmCallBack, which passes these filters to the org list page.
            this.getView().getPageCache().put("otherFilters", otherFilters.toString());
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("ckangeorg", this);
            this.getView().showConfirm(ResManager.loadKDString("切换组织将清除单据信息，是否继续？", "MobileSupSignFormPlugin_11", "wtc-wtpm-formplugin"), MessageBoxOptions.OKCancel, confirmCallBackListener);
            beforeF7SelectEvent.setCancel(true);
        } else if(HRStringUtils.equals("attfilebasef7", beforeF7SelectEvent.getProperty().getName())){
            openSelectPerson();
            beforeF7SelectEvent.setCancel(true);
        }
    }

    /**
     * Opens the floating person selector and returns through "back_personid". Self applications
     * ("0") send only the apply type. Any other type also sends the current org id when an org is
     * set, so the selector can be limited to that org.
     */
    private void openSelectPerson() {
        String applyType = (String) this.getView().getModel().getValue("applytyperadio");
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setFormId("wtbs_selectperson");
        showParameter.setCustomParam("applytype",applyType);
        if(!"0".equals(applyType)) {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if(null != org) {
                showParameter.setCustomParam("orgId", org.getLong("id"));
            }
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "back_personid"));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the reason chooser for one row. It needs a chosen attendance file and a "signdate" on
     * that row, and shows a message and stops if either is missing. Reasons are fetched by file
     * and by the shift-belong date worked out from the whole data entity for that row. An empty or
     * null list shows "no reason data" and opens nothing.
     */
    private void openApplyReason(int rowId){
        Object fileValue = this.getModel().getValue("attfile");
        if(Objects.isNull(fileValue)){
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择补签人员。", "MobileSupSignFormPlugin_4", "wtc-wtpm-formplugin"));
            return;
        }
        Object dateValue = this.getModel().getValue("signdate", rowId);
        if(Objects.isNull(dateValue)){
            this.getView().showMessage(ResManager.loadKDString("请先选择补签时间。", "MobileSupSignFormPlugin_8", "wtc-wtpm-formplugin"));
            return;
        }
        // 获取班次归属日期
        Date shiftBelongDate = SignCardCommonService.getShiftBelongDate(this.getModel().getDataEntity(true), rowId);
        long attfileId = ((DynamicObject)fileValue).getLong("id");

        List<Map<String, String>> params = mobSupSignBusiness.getReasonByFile(getView(), rowId, attfileId, shiftBelongDate);
        if(params == null || params.size() == 0){
            this.getView().showMessage(ResManager.loadKDString("无补签原因数据。", "MobileSupSignFormPlugin_9", "wtc-wtpm-formplugin"));
            return;
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "close_back_reason");
        // The chooser returns under "close_back_reason", which closedCallBack passes to setReason.
        ComComponentsHelper.getInstance().openTypePage(this.getView(), ResManager.loadKDString("请选择", "MobileSupSignFormPlugin_10", "wtc-wtpm-formplugin"),
                TypeSelCusStyleEnum.SUPSIGN.getEvent(), params, closeCallBack);
    }

    /**
     * Gives eight sign-related controls the same "please select" placeholder. One text is stored
     * under the en_US, zh_CN and zh_TW keys and nested as item.emptytip in the metadata update. It
     * runs on both loadData and afterCreateNewData, so new and loaded bills both show it.
     */
    private void setEmptyTip(){
        HashMap<String, Object> emptytipMap = new HashMap<>();
        HashMap<String, Object> itemMap = new HashMap<>();
        HashMap<String, Object> fieldMap = new HashMap<>();
        String ls = SupSignKDString.pleaseSelect();
        emptytipMap.put(Lang.en_US.toString(), ls);
        emptytipMap.put(Lang.zh_CN.toString(), ls);
        emptytipMap.put(Lang.zh_TW.toString(), ls);
        itemMap.put("emptytip", emptytipMap);
        fieldMap.put("item", itemMap);
        this.getView().updateControlMetadata("suppletime", fieldMap);
        this.getView().updateControlMetadata("signpoint", fieldMap);
        this.getView().updateControlMetadata("signdate", fieldMap);
        this.getView().updateControlMetadata("suppleworktime", fieldMap);
        this.getView().updateControlMetadata("timezone", fieldMap);
        this.getView().updateControlMetadata("accesstag", fieldMap);
        this.getView().updateControlMetadata("pointtag", fieldMap);
        this.getView().updateControlMetadata("applyreason", fieldMap);
    }

    /**
     * For self applications ("0") only, copies the org of the selected "attfilebasef7" into the
     * bill's "org". No file selected, or another apply type, leaves the org unchanged. No
     * page-cache flag is set here, so the org branch of propertyChanged does not clear the person.
     */
    private void setSelfBillOrg(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String billType = dataEntity.getString("applytyperadio");
        if("0".equals(billType)) {
            DynamicObject attFileV = dataEntity.getDynamicObject("attfilebasef7");
            if (attFileV != null) {
                Object org = attFileV.get("org");
                getModel().setValue("org", org);
            }
        }
    }
}
