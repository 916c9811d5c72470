/*
 * Form plugin for supplementary sign-in bills filed on behalf of another person, built on the
 * shared bill edit logic in its parent. Opening an existing bill adds the person's attendance file
 * name to the form title. Binding data switches between the person and no-person panels. For a new
 * bill it then derives the attendance file and, if that succeeds, applies quick-apply handling.
 * The attendance file picker is hooked in registerListener so that beforeF7Select can limit it to
 * the bill's organization.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 为他人登记的补签单插件
 */
@SdkDeprecated
public final class SupSignOtherEdit extends SupSignBillEdit {
    /***
     * 单据插件初始化
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        FormShowParameter formShowParameter = args.getFormShowParameter();
        if (formShowParameter instanceof BillShowParameter) {
            Object pkId = ((BillShowParameter) formShowParameter).getPkId();
            if (pkId != null) {
                String formId = formShowParameter.getFormId();
                // Only the form id "wtpm_supsignpc" gets this caption; any other form id keeps
                // whatever caption the parent set.
                if (HRStringUtils.equals("wtpm_supsignpc", formId)) {
                    String caption = ResManager.loadKDString("为他人申请补签", "SupSignOtherEdit_0", "wtc-wtpm-formplugin");
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_supsignpc");
                    DynamicObject dy = helper.queryOne(pkId);
                    // If the record cannot be loaded, dy is null and the caption keeps no name
                    // suffix instead of failing.
                    DynamicObject attFile = dy == null ? null : dy.getDynamicObject("attfile");
                    if (attFile != null) {
                        caption += "-" + attFile.getLocaleString("name");
                    }
                    formShowParameter.setCaption(caption);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject args){
        super.registerListener(args);
        //注册考勤档案字段的选择事件
        BasedataEdit basedataEdit = this.getControl("attfilebasef7");
        // The control may be absent from a given layout; in that case no picker listener is
        // registered.
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /***
     * 模型初始化完成事件
     */
    @SdkDeprecated
    @Override
    public void afterBindData(EventObject eventObject){
        super.afterBindData(eventObject);
        Object personDy = getView().getModel().getValue("employee");
        if (personDy == null) {
            this.setNoPersonStyle(false);
            // Row 0 of the apply reason column stays locked while no employee is chosen.
            this.getView().setEnable(Boolean.FALSE, 0, "applyreason");
        } else {
            this.setNoPersonStyle(true);
        }
        // 处理生效考勤档案
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        if (billShowParameter.getBillStatus().equals(BillOperationStatus.ADDNEW)) {
            //根据姓名信息带出档案
            boolean checkPass = this.attFilePropertyChanged();
            //快速申请的情况
            if(checkPass){
                // Quick-apply handling runs only when the attendance file lookup reported success,
                // so it is never applied to a bill whose file could not be resolved.
                this.handleExOp();
            }
        }
    }


    /**
     * 过滤考勤档案
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        if ("attfilebasef7".equals(name)) {
            String applyRadio = this.getModel().getDataEntity(true).getString("applytyperadio");
            //过滤出当前登录人的档案
            if ("0".equals(applyRadio)) {

                // Applicant type "0" returns before the organization filter, so only the parent's
                // filters apply to the picker.
                return;
            }
            // 只允许选择当前业务单据行政组织内的档案
            DynamicObject value = (DynamicObject) this.getModel().getDataEntity().get("org");
            if (null != value) {
                // If the bill has no organization, no organization restriction is added.
                evt.getCustomQFilters().add(new QFilter("org.id", "=", value.get("id")));
            }
        }
    }

    @Override
    protected void setNoPersonStyle(boolean havePerson) {
        super.setNoPersonStyle(havePerson);
        IFormView view = getView();
        view.setVisible(havePerson, "flexpanelap11", "personsum");
        view.setVisible(!havePerson, "nopersoncontent");

    }
}
