/*
 * Configures the attendance-file picker on the add form for supplementary sign-card bills that
 * cover several applicants, on top of the behaviour inherited from AddSupSignInfoPlugin.
 * registerListener hooks the multi-select "attfile" field so that beforeF7Select runs each time
 * its picker opens. That handler narrows the picker to the files this user may see and to the
 * parent form's organisation. afterBindData marks the access tag field as required.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;

/**
 * 多申请人补卡单通用新增页面插件
 *
 */
public final class AddMultiPriSupSignInfoPlugin extends AddSupSignInfoPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject evt) {
        // The parent's listeners are registered first. Only then is this plugin added as the F7
        // listener; if the form has no "attfile" control, nothing is hooked.
        super.registerListener(evt);
        MulBasedataEdit mulAttFileEdit = this.getControl("attfile");
        if (mulAttFileEdit != null) {
            mulAttFileEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        SignCardCommonService.setAccessTagMustInput(this.getView());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Only the attendance-file picker is narrowed. Every other F7 field opens without the
        // filters added here.
        if ("attfile".equals(name)) {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 人员范围维度权限过滤条件
            QFilter attFileBaseScopeFilter = SignCardBatchService.getDataRuleForBdProp("attfilev", "wtpm_supsignlist", this.getView().getFormShowParameter().getAppId());
            listShowParameter.getListFilterParameter().getQFilters().add(attFileBaseScopeFilter);
            // These custom parameters pass the app id, the entity "wtpm_supsignlist" and the org
            // field path "attfilev.affiliateadminorg" on to the opened list.
            listShowParameter.setCustomParam("orgAppId", this.getView().getFormShowParameter().getAppId());
            listShowParameter.setCustomParam("orgEntityId", "wtpm_supsignlist");
            listShowParameter.setCustomParam("orgField", "attfilev.affiliateadminorg");
            //添加单据层级人员数据权限设置
            Long employeeBoId = BillUnifyService.getEmployeeBoId(getView());
            // The exclusion filter is built against "boid" here, while BillApplyBatchList applies
            // the same service against "attfile".
            QFilter excludeAttFileLevelFilter = BillCommonService.getInstance().getExcludeAttFileLevelFilter(getView(), employeeBoId, "boid");
            listShowParameter.getListFilterParameter().getQFilters().add(excludeAttFileLevelFilter);
            // The picker is limited to the parent form's org only when a parent view exists and
            // its "org" value is set. Without a parent, the list is not narrowed by organisation.
            if (null != getView().getParentView() && null != getView().getParentView().getModel().getValue("org")) {
                DynamicObject org = getView().getParentView().getModel().getDataEntity().getDynamicObject("org");
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("org.id", "=", org.get("id")));
            }
            //联动人力云权限控制
            AttFileQueryServiceImpl.getInstance().setFileF7OrgPerm(listShowParameter, "wtpm_supsignlist", this.getView().getFormShowParameter().getAppId());
        }
    }
}
