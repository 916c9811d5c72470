/*
 * Drives the history list of supplement-sign change bills. It replaces the default filters and row
 * provider, so rows are limited only by whatever filter the opener sets. A billno hyperlink click
 * opens that bill read-only in a new tab. The target form is picked from the bill's ischange flag
 * and applytyperadio value. The parent view's root page, app id, rights flag and billopenfrom are
 * carried along, so the list must be opened from a parent page, as SupSignChangeEdit.loadHis does.
 */
package kd.wtc.wtpm.formplugin.suppleapply.change;

import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.third.collect.Lists;

/**
 * @description: 补卡异动列表插件
 */
public final class SupSignBillChangeList extends HRCoreBaseBillList {

    @Override
    public void setFilter(SetFilterEvent event) {
        // Runs after super so the main-org filter and custom filters that super may add are both
        // discarded; only the list parameter's own filter, such as an id "in" list, still narrows
        // the rows.
        super.setFilter(event);
        event.setMainOrgQFilter(null);
        event.setCustomQFilters(Lists.newArrayList());
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Rows come from SupSignBillChangeListProvider instead of the default provider.
        args.setListDataProvider(new SupSignBillChangeListProvider());
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only billno links are handled here; clicks on any other field keep the default
        // behaviour.
        if (Objects.equals("billno", args.getFieldName())) {
            // Cancels the default open so that only the form chosen below is shown.
            args.setCancel(true);
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) args
                    .getHyperLinkClickEvent();
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            // The parent is looked up without plugins; with no parent page, the click is cancelled
            // and nothing opens.
            if(parentView==null){
                return;
            }
            String rootPageId = parentView.getFormShowParameter().getRootPageId();
            String appId = parentView.getFormShowParameter().getAppId();
            // Copies the parent's root page id and app id onto this list's parameter before the
            // bill form is shown from this view.
            this.getView().getFormShowParameter().setRootPageId(rootPageId);
            this.getView().getFormShowParameter().setAppId(appId);

            Object primaryKeyValue = billListHyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
            HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_supsignpc");
            // Reloads the clicked row by primary key from wtpm_supsignpc; if it was deleted after
            // the list loaded, a tip is shown instead.
            DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
            Optional<DynamicObject> eleFromArr = WTCCollectionIndexUtil.getEleFromArr(dynamicObjects, 0);
            if (!eleFromArr.isPresent()) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。","SupSignBillChangeList_0","wtc-wtpm-formplugin",new Object[0]));
                return;
            }
            DynamicObject billDy = eleFromArr.get();
            BillShowParameter billShowParamter = new BillShowParameter();
            billShowParamter.setPkId(primaryKeyValue);
            billShowParamter.setStatus(OperationStatus.VIEW);
            billShowParamter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // For example, ischange true with applytyperadio "0" opens wtpm_supsignselfchange, and
            // ischange false with "1" opens wtpm_supsignpc. Any value other than "0", null
            // included, selects a pc form.
            if (billDy.getBoolean("ischange")) {
                if ("0".equals(billDy.getString("applytyperadio"))) {
                    billShowParamter.setFormId("wtpm_supsignselfchange");
                } else {
                    billShowParamter.setFormId("wtpm_supsignpcchange");
                }
            } else {
                if ("0".equals(billDy.getString("applytyperadio"))) {
                    billShowParamter.setFormId("wtpm_supsignself");
                } else {
                    billShowParamter.setFormId("wtpm_supsignpc");
                }
            }
            String curBillNo = billDy.getString("billno");
            String billNo = (String) getView().getFormShowParameter().getCustomParam("billno");
            // The billno custom param holds the number of the bill already open in the host form,
            // so clicking that same bill shows a repeat notice instead of opening it twice.
            if(HRStringUtils.equals(curBillNo,billNo)){
                getView().showTipNotification(BillUnifyKDStringHelper.repeat(curBillNo));
                args.setCancel(true);
                return;
            }
            String parentHasRight = (String)parentView.getFormShowParameter().getCustomParam("wtcbill_hasright");
            String curHasRight = (String)getView().getFormShowParameter().getCustomParam("wtcbill_hasright");
            // A rights flag of "1" on either the parent or this list opens the bill with rights
            // granted in view status. The flag is also passed on so bills opened from there keep
            // it.
            if(HRStringUtils.equals("1",parentHasRight) || HRStringUtils.equals("1",curHasRight)){
                billShowParamter.setCustomParam("wtcbill_hasright","1");
                billShowParamter.setBillStatus(BillOperationStatus.VIEW);
                billShowParamter.setStatus(OperationStatus.VIEW);
                billShowParamter.setHasRight(true);
            }
            // billopenfrom is forwarded unchanged from the parent's parameters.
            billShowParamter.setCustomParam("billopenfrom",parentView.getFormShowParameter().getCustomParam("billopenfrom"));
            this.getView().showForm(billShowParamter);
        }
    }
}
