/*
 * Edits a sign card application bill and ties its organisation and attendance-file permissions to
 * the wtpm_signcardlist entity and the app id of the opened form. The same data rule, keyed by
 * attfilev, is built for loading, for the attendance-file F7 and for getPermRuleQFilter. The
 * newentry_sign toolbar item opens the wtpm_addsigncardinfo form to add entries. Saving runs the
 * saveofsave operation, and that operation's result is what doSave returns.
 */
package kd.wtc.wtpm.formplugin.signcardapply;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.util.WTCOrgUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.signcardapply.helper.SignCardApplyHelper;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.formplugin.suppleapply.SignCardBatchBillEdit;
import kd.wtc.wtpm.formplugin.suppleapply.helper.SupSignBatchViewHelper;

/**
 * @description: 签卡申请单元素面表单
 **/
public final class SignCardApplyBillEdit extends SignCardBatchBillEdit {

    @Override
    protected void setOrgPermCustomParam(FormShowParameter formShowParameter) {
        // After the parent's parameters, this adds the list entity and permission item that org
        // permission is checked against, with attfilev.affiliateadminorg as the parent F7
        // property.
        super.setOrgPermCustomParam(formShowParameter);
        String affiliateadminorgField = "attfilev.affiliateadminorg";
        formShowParameter.setCustomParam("customHREntityNumber", "wtpm_signcardlist");
        formShowParameter.setCustomParam("customHRPermItemId", "47150e89000000ac");
        formShowParameter.setCustomParam("custom_parent_f7_prop", affiliateadminorgField);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // This is assigned before delegating, so the parent's handling sees the sign-card message
        // supplier; as a method reference, the text is only produced when it is called.
        signCardEntryMustOne = SupSignKDString::signCardInfoMustOne;
        super.beforeDoOperation(args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The parent has already handled the click for every key; only newentry_sign also opens
        // the add form here.
        if ("newentry_sign".equals(itemKey)) {
            SupSignBatchViewHelper.openAddSignInfoForm(this.getView(), this, "wtpm_addsigncardinfo");
        }
    }

    @Override
    public void loadData(LoadDataEventArgs args) {
        super.loadData(args);
        //用于查询员工当前用户有数据权限的签卡申请单
        QFilter dataRuleForBdPropFilter =
                SignCardBatchService.getDataRuleForBdProp("attfilev", "wtpm_signcardlist",
                        this.getView().getFormShowParameter().getAppId());
        // The primary key is cast to Long, so loading expects a numeric id; the bill is queried
        // fresh and passed to handleLoadData together with the permission filter.
        Object pkId = args.getPkId();
        DynamicObject dataEntity = SignCardApplyHelper.querySignCardApply((Long) pkId);
        handleLoadData(args, dataRuleForBdPropFilter, dataEntity);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When the parent page is a list view, org defaults to the organisation that list has
        // selected; with any other parent, org keeps whatever value it already had.
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        IFormView parentView = getView().getViewNoPlugin(parentPageId);
        if (parentView instanceof ListView) {
            long defaultSelectOrgIds = WTCOrgUtils
                    .getDefaultSelectOrgIds((ListView) parentView, "org");
            getModel().setValue("org", defaultSelectOrgIds);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String propName = beforeF7SelectEvent.getProperty().getName();
        // Only the attfile F7 gets this setup: app id, list entity and affiliate admin org field
        // describe which org permission applies, and the shared helper then applies the data-rule
        // filter.
        if ("attfile".equals(propName)) {
            QFilter dataRuleForBdProp = getDataRuleForBdProp();
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setCustomParam("orgAppId", this.getView().getFormShowParameter().getAppId());
            formShowParameter.setCustomParam("orgEntityId", "wtpm_signcardlist");
            formShowParameter.setCustomParam("orgField", "attfilev.affiliateadminorg");
            AttFileQueryServiceImpl.getInstance().setFileF7OrgPerm(formShowParameter,
                    "wtpm_signcardlist",
                    this.getView().getFormShowParameter().getAppId());
            SupSignBatchViewHelper.attFileBeforeF7(this.getView(), this, beforeF7SelectEvent, dataRuleForBdProp);
        }
    }

    @Override
    protected QFilter getPermRuleQFilter() {
        // This is the same rule that loadData builds, keyed by attfilev on wtpm_signcardlist for
        // the current app.
        return SignCardBatchService.getDataRuleForBdProp("attfilev", "wtpm_signcardlist",
                this.getView().getFormShowParameter().getAppId());
    }

    @Override
    protected void getFormPermInfo(AttFileF7QueryParam attFileF7QueryParam) {
        // Attendance-file F7 queries are pointed at the sign card list's attfilev permission field
        // within this form's app.
        attFileF7QueryParam.setFormId("wtpm_signcardlist");
        attFileF7QueryParam.setPermField("attfilev");
        attFileF7QueryParam.setAppId(this.getView().getFormShowParameter().getAppId());
    }

    @Override
    protected OperationResult doSave() {
        // The parent's result is not used; callers receive the result of saveofsave.
        super.doSave();
        OperateOption option = OperateOption.create();
        option.setVariableValue("currbizappid", this.getView().getFormShowParameter().getAppId());
        // Options travel as string variables: validation is ignored, rights are asserted, messages
        // are off, and cancelThisOperation is set.
        option.setVariableValue("ignoreValidation", Boolean.TRUE.toString());
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        option.setVariableValue("isshowmessage", Boolean.FALSE.toString());
        option.setVariableValue("cancelThisOperation", Boolean.TRUE.toString());
        return this.getView().invokeOperation("saveofsave", option);
    }
}
