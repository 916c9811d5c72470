/*
 * Mobile detail page for a supplementary-sign change bill. preOpenForm maps a "businessKey"
 * parameter to the bill pk in view mode. beforeBindData numbers the entry rows and sets entry and
 * sign-point state. afterBindData collapses the cards to the first one and sets the visibility of
 * buttons, attachments and the change area from the bill status, the creator and iscancel. click
 * expands or collapses the cards, or opens wtpm_supsignmobhis with the "id" and "pkId" parameters.
 * The operation hooks stamp the submit date, replace the platform "modify" with a custom edit
 * flow, and route successful delete, submit, unsubmit and change results to other pages.
 */
package kd.wtc.wtpm.formplugin.sign.mobile;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.mobile.BillContainerService;
import kd.wtc.wtbs.business.mobile.MobileCommonServiceHelper;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtpm.business.sign.mobile.MobSupSignBusiness;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.SupSignChangeService;

/**
 * description:移动端补签卡变更详情
 *
 */
public final class MobileSupSignChangeDetailPlugin extends AbstractMobFormPlugin {

    private static final String BUTTONFLEX = "buttonflex";
    private static final String PANELUP = "panelup";
    private static final String PANELDOWN = "paneldown";
    private static final String ATTACHMENTPANELAP = "attachmentpanel";
    private static final String CARDVIEWPANEL = "cardviewpanel";
    private static final String UNSUBMITBUTTONFLEX = "unsubmitbuttonflex";
    private static final String CHANGEFLEX = "changeflex";
    private static final String FLEXDOWNUP = "flexdownup";

    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileBillShowParameter formShowParameter = (MobileBillShowParameter) evt.getFormShowParameter();
        // The pk is taken from businessKey only when none is already set. The cast unboxes through
        // Long, so any other type throws ClassCastException.
        if (formShowParameter.getPkId() == null && formShowParameter.getCustomParam("businessKey") != null) {
            long pkId = (long) formShowParameter.getCustomParam("businessKey");
            formShowParameter.setPkId(pkId);
            formShowParameter.setBillStatus(BillOperationStatus.VIEW);
        }
        MobileCommonServiceHelper.getInstance().preOpenForm(evt);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        SupSignChangeService.getInstance().setChangeDetailTitleInfo(this.getView());
        //初始化界面，隐藏卡片以及按钮
        CardEntry entryGrid = this.getView().getControl("entryentity");
        DynamicObject[] items = entryGrid.getEntryData().getDataEntitys();
        // Only card 0 stays visible, which is the collapsed starting state.
        for (int i = 0; i < items.length; i++) {
            if (i != 0) {
                entryGrid.setChildVisible(false, i, CARDVIEWPANEL);
            }
        }
        SupSignChangeService.getInstance().setChangeTitleInfo(this.getView());
        // With at most one row neither toggle is shown. Otherwise the page starts collapsed and
        // offers only paneldown, which expands.
        if (items.length <= 1) {
            this.getView().setVisible(Boolean.FALSE, PANELUP);
            this.getView().setVisible(Boolean.FALSE, PANELDOWN);
        } else {
            this.getView().setVisible(Boolean.FALSE, PANELUP);
            this.getView().setVisible(Boolean.TRUE, PANELDOWN);
        }
        // 根据状态进行显示隐藏
        DynamicObject dataEntity = this.getView().getModel().getDataEntity();
        String status = dataEntity.getString("billstatus");
        // Status C shows neither button group and locks attachments. D shows only unsubmit and
        // locks attachments. A and G show only the main buttons. Any other status shows neither.
        boolean showButton = true, showUnSubmit = true;
        if (HRStringUtils.equals("C", status)) {
            showButton = false;
            showUnSubmit = false;
            this.getView().setEnable(Boolean.FALSE, ATTACHMENTPANELAP);
        } else if (HRStringUtils.equals("D", status)) {
            this.getView().setEnable(Boolean.FALSE, ATTACHMENTPANELAP);
            showButton = false;
        } else if (HRStringUtils.equals("A", status)) {
            showUnSubmit = false;
        } else if (HRStringUtils.equals("G", status)) {
            showUnSubmit = false;
        } else {
            showButton = false;
            showUnSubmit = false;
        }
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject creator = dataEntity.getDynamicObject("creator");
        // Attachments are also locked whenever the current user is not the creator, whatever the
        // status. The bill must have a creator here.
        if (userId != creator.getLong("id")) {
            this.getView().setEnable(Boolean.FALSE, ATTACHMENTPANELAP);
        }
        this.getView().setVisible(showButton, BUTTONFLEX);
        this.getView().setVisible(showUnSubmit, UNSUBMITBUTTONFLEX);
        // The change area is hidden for cancelled bills.
        this.getView().setVisible(!dataEntity.getBoolean("iscancel"), CHANGEFLEX);
        BillCommonService.getInstance().setMobWfsVisible(this.getView(), "approvalflex");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        CardEntry entryGrid = this.getView().getControl("entryentity");
        DynamicObject[] items = entryGrid.getEntryData().getDataEntitys();
        for (int i = 0; i < items.length; i++) {
            // Row labels are 1-based: rows 0, 1 and 2 get 1, 2 and 3.
            this.getModel().setValue("billentryname", i + 1, i);
        }
        BillUnifyService.setBillEntryStatus(this.getView(), "entryentity", "iscancel", -1);
        MobSupSignBusiness.getInstance().setMobileSignPoint(this.getModel());
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(PANELUP, PANELDOWN, "historyflex");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The entry rows are read with getDataEntity(true) and their count drives both toggle
        // loops.
        DynamicObjectCollection supEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        CardEntry supCardEntry = this.getView().getControl("entryentity");
        if (PANELUP.equals(key)) {
            // The loop starts at 1 so the first card stays visible. Each toggle hides itself and
            // shows the other toggle, so only one is visible at a time.
            for (int i = 1; i < supEntry.size(); i++) {
                supCardEntry.setChildVisible(false, i, CARDVIEWPANEL);
            }
            this.getView().setVisible(Boolean.FALSE, FLEXDOWNUP);
            this.getView().setVisible(Boolean.TRUE, PANELDOWN);
            this.getView().setVisible(Boolean.FALSE, PANELUP);
        } else if (PANELDOWN.equals(key)) {
            for (int i = 1; i < supEntry.size(); i++) {
                supCardEntry.setChildVisible(true, i, CARDVIEWPANEL);
            }
            this.getView().setVisible(Boolean.TRUE, FLEXDOWNUP);
            this.getView().setVisible(Boolean.TRUE, PANELUP);
            this.getView().setVisible(Boolean.FALSE, PANELDOWN);
        } else if ("historyflex".equals(key)) {
            // 点击历史，打开补签卡移动端历史变更记录列表
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setFormId("wtpm_supsignmobhis");
            MobileBillShowParameter formShowParameter = (MobileBillShowParameter) this.getView().getFormShowParameter();
            // The "id" parameter is forwarded as-is and may be null. The history page uses it
            // first and falls back to pkId, the id of the loaded bill.
            String id = (String) formShowParameter.getCustomParam("id");
            showParameter.setCustomParam("id",id);
            showParameter.setCustomParam("pkId",this.getModel().getDataEntity().getLong("id"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) source;
            String operateKey = formOperate.getOperateKey();
            if ("submit".equals(operateKey)) {
                // The submit date is written onto the data entity before the submit operation
                // runs.
                SignCardCommonService.setSubmitDate(new DynamicObject[]{this.getModel().getDataEntity(true)});
            } else if (HRStringUtils.equals("modify", operateKey)) {
                // The platform modify is always cancelled. If the attachment check fails, nothing
                // else happens.
                args.setCancel(true);
                // 校验附件
                if (!MobileCommonServiceHelper.getInstance().judgeAttFile(this.getView(), BillTypeEnum.SUPPLEMENTBILL.getBillName())) {
                    return;
                }
                MobileBillShowParameter formShowParameter = (MobileBillShowParameter) this.getView().getFormShowParameter();
                Object pkId = formShowParameter.getPkId();
                // id stays 0 when the view has no pk.
                long id = 0L;
                if (pkId != null){
                    id = Long.parseLong(pkId.toString());
                }
                // 释放互斥
                SupSignChangeService.getInstance().releaseMutexIfIsCurrentUser(id, formShowParameter.getFormId());
                modify();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // 移动端 删除页面后返回列表页
        if ("delete".equals(operateKey) && operationResult.isSuccess()) {
            delete();
        } else if("submit".equals(operateKey) && operationResult.isSuccess()){
            BillContainerService.getInstance().openSuccessPage(this.getView(), ResManager.loadKDString("补签变更申请", "MobileSupSignChangeDetailPlugin_1","wtc-wtpm-formplugin"),
                    this.getView().getFormShowParameter().getFormId(),getModel().getDataEntity().getLong("id"));
        }else if("unsubmit".equals(operateKey) && operationResult.isSuccess()){
            BillContainerService.getInstance().openDetailPage(this.getView(),
                    this.getView().getFormShowParameter().getFormId(), (Long) getModel().getDataEntity().getPkValue(), new HashMap<>());
        }else if("change".equals(operateKey) && operationResult.isSuccess()){
            // The change view opens with the self flag only when billChangeOpenType returns SELF.
            BillApplyTypeEnum billApplyTypeEnum = BillCommonService.getInstance().billChangeOpenType(this.getView().getModel().getDataEntity(true));
            SupSignChangeService.getInstance().openMobileChangeView(getView(), billApplyTypeEnum == BillApplyTypeEnum.SELF);
        }
    }

    private void delete() {
        // 返回列表页面
        BillContainerService.getInstance().returnSource(this.getView());
    }

    private void modify() {
        // The edit page receives isAbnormal=false. The target form comes from detailToChange, and
        // the record is identified by the current bill id.
        Map<String, Object> param = new HashMap<>(16);
        param.put("isAbnormal", Boolean.FALSE);
        BillContainerService.getInstance().openEditPage(this.getView(), SupSignChangeService.getInstance().detailToChange(this.getView()),
                this.getModel().getDataEntity().getLong("id"), param);
    }


}
