/*
 * Form plugin for supplementary sign-in bills a person files for themselves. Opening an existing
 * bill adds the attendance file name to the title. Binding data first fills entries from custom
 * parameters. For a new bill whose attendance file resolves, it then applies abnormal-record
 * prefill, quick apply and assistant enquiry values in that order. The abnormal prefill decodes a
 * serialized abnormal record from the show parameters and writes date, time, card type, point tag
 * and default reason into the first entry row. Save and submit operations tag the entry rows with
 * a model id first.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillOpenApiService;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.model.mobile.AbnormalDealModel;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.sign.mobile.MobSupSignBusiness;
import kd.wtc.wtpm.formplugin.suppleapply.helper.SupSignViewHelper;

/***
 * 自己通过业务申请单发起的补签单插件
 *
 *
 */
@SdkDeprecated
public final class SupSignSelfEdit extends SupSignBillEdit {
    private static final Map<String, String> FIELD_MAP = ImmutableMapUtil.of(
            "signdate", "signdate"
            , "suppleworktime", "suppleworktime"
            , "applyreason", "applyreason");

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        if (formShowParameter instanceof BillShowParameter) {
            Object pkId = ((BillShowParameter) formShowParameter).getPkId();
            if (pkId != null) {
                String caption = ResManager.loadKDString("补签申请", "SupSignSelfEdit_0", "wtc-wtpm-formplugin");
                // Unlike the other-person plugin, there is no form id check here: the bill is
                // always read from wtpm_supsignself.
                HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_supsignself");
                DynamicObject dy = helper.queryOne(pkId);
                DynamicObject attFile = dy == null ? null : dy.getDynamicObject("attfile");
                if (attFile != null) {
                    caption += "-" + attFile.getLocaleString("name");
                }
                formShowParameter.setCaption(caption);
            }
        }
    }

    /***
     * 数据绑定完成事件
     */
    @Override
    @SdkDeprecated
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        //根据自定义参数填充分录
        BillOpenApiService.getInstance().fillBillEntryFromCustomParams(this.getView(), BillTypeEnum.SUPPLEMENTBILL);
        // The entry filling from custom parameters above runs for every bill status; only new
        // bills continue below.
        if (billShowParameter.getBillStatus().equals(BillOperationStatus.ADDNEW)) {
            //根据姓名信息带出档案
            boolean checkPass = this.attFilePropertyChanged();
            // The three handlers run only when the attendance file lookup succeeds, and always in
            // this order.
            if (checkPass) {
                //处理异常申请单数据
                this.handleExSupple();
                //快速申请的情况
                this.handleExOp();
                // 处理AI助手申请带入值类型申请
                this.handleGptEnquiry();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Only save, submit and submiteffect tag the entry rows here; other operations skip this
        // step.
        if ("save".equals(op.getOperateKey())
                || "submiteffect".equals(op.getOperateKey())
                || "submit".equals(op.getOperateKey())) {
            //设置分录模型标识
            BillCommonService.getInstance().setModelId(getModel().getDataEntity(), true, "entryentity");
        }
    }

    private void handleExSupple() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("isAbnormal");
        IDataModel model = getView().getModel();
        int entryRowCount = model.getEntryRowCount("entryentity");
        // Guarantees that row 0 exists, because the prefill below writes to index 0. This step
        // runs even when the bill does not come from an abnormal record.
        if (entryRowCount == 0) {
            model.createNewEntryRow("entryentity");
        }
        // Only the Boolean TRUE custom parameter enables prefill; a string "true" does not match.
        if (Objects.equals(customParam, Boolean.TRUE)) {
            String exDetailStr = (String) formShowParameter.getCustomParam("abnormalDetail");
            if (HRStringUtils.isEmpty(exDetailStr)) {
                return;
            }
            // A blank detail string, or one that decodes to null, leaves the new row empty.
            AbnormalDealModel abnormalDealModel = (AbnormalDealModel) SerializationUtils.deSerializeFromBase64(exDetailStr);
            if (abnormalDealModel == null) {
                return;
            }
            // 设置申请单默认值
            Date signDate = null;
            String accessTag = null;
            // The value -1 stays in suppleworktime when the abnormal record has neither a card
            // time nor an abnormal time.
            int suppleWorkTime = -1;
            String abnormalDateStr = abnormalDealModel.getAbnormalDate();
            String shouldCardTime = null;
            if (!HRStringUtils.isEmpty(abnormalDateStr)) {
                // The abnormal date gives the default sign date; a should-card time below replaces
                // it.
                signDate = WTCDateUtils.str2Date(abnormalDateStr, "yyyy-MM-dd");
            }

            // 当出现多异常的情况，那么就需要取被选中的异常信息来填充界面信息
            AbnormalDealModel.AbnormalDetail abnormalDetail = abnormalDealModel.getSelectedAbnormal();
            if (abnormalDetail != null) {
                shouldCardTime = abnormalDetail.getShouldCardTime();
                // 对应正常签到的签到卡和忘打卡异常
                if (HRStringUtils.isNotEmpty(shouldCardTime)) {
                    // 正常签到的签到卡和忘打卡异常，通过打卡时间获取日期和时间
                    LocalDateTime localDateTime = LocalDateTime.parse(shouldCardTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                    signDate = WTCDateUtils.toDate(localDateTime.toLocalDate());
                    // The time is stored as seconds of the day: a should-card time of 18:00:00
                    // gives 64800.
                    suppleWorkTime = localDateTime.toLocalTime().toSecondOfDay();
                } else {
                    // 对应迟到、早退异常，第三方签到卡异常
                    String abnormalTime = abnormalDetail.getAbnormalTime();
                    if (!HRStringUtils.isEmpty(abnormalTime)) {
                        LocalTime localTime = LocalTime.parse(abnormalTime);
                        // Example: an abnormal time of "09:30" parses to 34200 seconds.
                        suppleWorkTime = localTime.toSecondOfDay();
                    }
                }
                accessTag = abnormalDetail.getCardType();
            }
            //设置档案前先赋值考勤日期，获取当前时区
            Long attFileBo = (Long) formShowParameter.getCustomParam("attfile");
            // The time zone default is set only when the show parameters carry an attendance file
            // id.
            if(attFileBo!=null){
                SupSignViewHelper.setTimeZoneDefaultValue(getView(), 0, signDate, attFileBo);
            }
            long defaultReasonId = SupSignViewHelper.getCusDefaultReason(this.getView());

            // 处理考勤点类型
            String pointTag = MobSupSignBusiness.getInstance().getPointTag(abnormalDateStr, shouldCardTime);

            //事件不响应
            int index = 0;
            // Values set between beginInit and endInit fire no change events, so time, access tag
            // and point tag are written silently.
            model.beginInit();
            model.setValue("suppleworktime", suppleWorkTime, index);
            model.setValue("accesstag", accessTag, index);
            model.setValue("pointtag", pointTag, index);
            model.endInit();

            // Sign date and reason are set after endInit so their change handling runs normally.
            // The change flag is then cleared so the prefilled values do not count as user edits.
            model.setValue("signdate", signDate, index);
            model.setValue("applyreason", defaultReasonId, index);
            //取消修改标记
            model.setDataChanged(false);
            //刷新分录
            getView().updateView("entryentity");
        }
    }

    @Override
    protected void setNoPersonStyle(boolean havePerson) {
        super.setNoPersonStyle(havePerson);

    }

}
