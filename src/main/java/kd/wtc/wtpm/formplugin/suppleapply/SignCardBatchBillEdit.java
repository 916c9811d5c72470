/*
 * Shared base of the bills that hold sign information for several people: the batch supplement
 * bill and the sign-card application bill. The detail entry is entryentitymultipri when
 * batchsuptype is "1" and entryentitysupinfo otherwise (the sign-card bill has no batchsuptype).
 * The plain save runs doSave instead. Save-type operations are refused while that entry is empty,
 * with the subclass's message. A loaded bill shows only the people the current user's data rule
 * allows. The sign info that
 * the add-info form returns under "newentry_sign" becomes a new row of entryentitysupinfo.
 * Subclasses supply the permission entity through setOrgPermCustomParam, getPermRuleQFilter and
 * getFormPermInfo.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtbs.common.model.attfile.AttFileF7QueryParam;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;

public class SignCardBatchBillEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {

    private static final String SUP_INFO_ENTRY = "entryentitysupinfo";

    /** Message shown when a save-type operation finds the detail entry empty. */
    protected Supplier<String> signCardEntryMustOne = SupSignKDString::mustOne;

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        setOrgPermCustomParam(args.getFormShowParameter());
    }

    /**
     * Custom params that tell the HR base which entity and permission item the org F7 checks;
     * subclasses add theirs.
     */
    protected void setOrgPermCustomParam(FormShowParameter formShowParameter) {
    }

    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        // The toolbar of the sign-info entry holds newentry_sign.
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit attFileEdit = this.getControl("attfile");
        if (attFileEdit != null) {
            attFileEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("save".equals(opKey)) {
            // The plain save stops here: the bill saves through doSave, the subclass's saveofsave.
            args.setCancel(true);
            doSave();
            return;
        }
        if ("saveofsave".equals(opKey) || "saveofsubmit".equals(opKey) || "saveofsubmiteffect".equals(opKey)) {
            if (this.getModel().getEntryRowCount(detailEntry(this.getModel().getDataEntity())) == 0) {
                this.getView().showTipNotification(signCardEntryMustOne.get());
                args.setCancel(true);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if ("newentry_sign".equals(closedCallBackEvent.getActionId()) && returnData instanceof Map) {
            // Every returned value whose key is a field of the entry fills that field of one new row.
            Map<?, ?> data = (Map<?, ?>) returnData;
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            DataEntityPropertyCollection props = model.getEntryEntity(SUP_INFO_ENTRY).getDynamicObjectType().getProperties();
            List<String> fields = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<?, ?> entry : data.entrySet()) {
                String key = String.valueOf(entry.getKey());
                if (!"id".equals(key) && props.get(key) != null) {
                    fields.add(key);
                    values.add(entry.getValue());
                }
            }
            TableValueSetter tableValueSetter = new TableValueSetter(fields.toArray(new String[0]));
            tableValueSetter.addRow(values.toArray());
            model.beginInit();
            model.batchCreateNewEntryRow(SUP_INFO_ENTRY, tableValueSetter);
            model.endInit();
            this.getView().updateView(SUP_INFO_ENTRY);
        }
    }

    /** The data rule of the detail rows; none by default. */
    protected QFilter getPermRuleQFilter() {
        return null;
    }

    /** The one rule shared by loading, the attendance-file F7 and the permission hook. */
    protected QFilter getDataRuleForBdProp() {
        return getPermRuleQFilter();
    }

    /** Names the permission entity, field and app of attendance-file queries. */
    protected void getFormPermInfo(AttFileF7QueryParam attFileF7QueryParam) {
    }

    /**
     * Drops from the loaded multi-person rows the people whose detail records of this bill the data
     * rule hides from the current user. The rule applies to the permission entity's detail records
     * (billid, attfilev); people without such records stay. Without a bill or a rule nothing changes.
     */
    protected void handleLoadData(LoadDataEventArgs args, QFilter dataRule, DynamicObject bill) {
        if (bill == null || dataRule == null) {
            return;
        }
        AttFileF7QueryParam permInfo = new AttFileF7QueryParam();
        getFormPermInfo(permInfo);
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(permInfo.getFormId());
        QFilter ofBill = new QFilter("billid", "=", bill.getPkValue());
        Set<Long> hidden = new HashSet<>();
        for (DynamicObject detail : detailHelper.query("attfilev.id", new QFilter[]{ofBill})) {
            hidden.add(detail.getLong("attfilev.id"));
        }
        for (DynamicObject detail : detailHelper.query("attfilev.id", new QFilter[]{ofBill, dataRule})) {
            hidden.remove(detail.getLong("attfilev.id"));
        }
        if (!hidden.isEmpty()) {
            this.getModel().getEntryEntity("entryentitymultipri").removeIf(row -> hidden.contains(row.getLong("multipriattfile.id")));
            this.getView().updateView("entryentitymultipri");
        }
    }

    /** Runs in place of the plain save; subclasses save through saveofsave, the base saves nothing. */
    protected OperationResult doSave() {
        return new OperationResult();
    }

    private static String detailEntry(DynamicObject bill) {
        return "1".equals(bill.getString("batchsuptype")) ? "entryentitymultipri" : SUP_INFO_ENTRY;
    }
}
