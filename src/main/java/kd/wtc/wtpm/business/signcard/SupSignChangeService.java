/*
 * Handles changes to an approved supplementary-sign bill by chaining new change bills to it. Each
 * change bill's parent points to the bill it changes, and its originalid points to the head of the
 * chain; copyFieldByParent sets both, and launchList later collects the chain by originalid.
 * beforeDoOperationOfChange allows a change to start only from an approved, uncancelled bill with
 * no blocking child, and openNewChange or openMobileChangeView then opens the change form. All
 * reads and writes go through one helper on wtpm_supsignpc.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 补签变更：变更链（parent、originalid）、变更前校验、打开变更单及变更历史
 */
public final class SupSignChangeService {

    private static final SupSignChangeService INSTANCE = new SupSignChangeService();
    private static final String RES = "wtc-wtpm-business";
    /** 补签单各表单（为他人、本人及其变更单）共用这份单据数据 */
    private static final String SUP_SIGN = "wtpm_supsignpc";
    private static final String SELF_CHANGE_MOB = "wtpm_supsignselfch_m";
    private static final String OTHER_CHANGE_MOB = "wtpm_supsignpcch_m";
    private static final String SELF_DETAIL_MOB = "wtpm_supsignself_tempm";
    private static final String OTHER_DETAIL_MOB = "wtpm_supsignpc_tempm";
    /**
     * Header and card fields copied from a bill to its change; copyValues skips any name the
     * target form lacks.
     */
    private static final String[] HEAD_FIELDS = {"org", "employee", "attfile", "attfilebasef7", "applytyperadio", "remark"};
    private static final String[] ENTRY_FIELDS = {"signdate", "suppleworktime", "timezone", "applyreason", "accesstag",
        "pointtag", "equipment", "cancelstatus"};

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(SUP_SIGN);

    private SupSignChangeService() {
    }

    public static SupSignChangeService getInstance() {
        return INSTANCE;
    }

    /**
     * 变更卡片标题：申请人 + （为他人申请） + （变更），不适用的部分传空串
     */
    public String supName(String attFileName, String applyTypeOtherText, String changeText) {
        // For example, ("X", "为他人申请", "") gives "X（为他人申请）"; a null name starts from an empty
        // string.
        StringBuilder name = new StringBuilder(attFileName == null ? "" : attFileName);
        for (String text : new String[]{applyTypeOtherText, changeText}) {
            if (HRStringUtils.isNotEmpty(text)) {
                name.append('（').append(text).append('）');
            }
        }
        return name.toString();
    }

    /** 移动端详情页的单据信息：单据编号与单据状态 */
    public void setChangeDetailTitleInfo(IFormView view) {
        Label label = view.getControl("labelbillinfo");
        if (label == null) {
            return;
        }
        DynamicObject bill = view.getModel().getDataEntity();
        String status = bill.getString("billstatus");
        IDataEntityProperty statusProp = bill.getDataEntityType().getProperties().get("billstatus");
        // When the property is a combo, the stored billstatus code is looked up through it for
        // display; otherwise the raw code is shown.
        if (statusProp instanceof ComboProp && status != null) {
            status = ((ComboProp) statusProp).getItemByName(status);
        }
        label.setText(bill.getString("billno") + " " + (status == null ? "" : status));
    }

    /** 移动端标题：申请人、为他人申请、变更/撤销 */
    public void setChangeTitleInfo(IFormView view) {
        Label label = view.getControl("labeltitle");
        if (label == null) {
            return;
        }
        DynamicObject bill = view.getModel().getDataEntity();
        String other = "1".equals(bill.getString("applytyperadio"))
                ? ResManager.loadKDString("为他人申请", "SupSignChangeService_0", RES) : "";
        String change = "";
        // Cancel is checked first, so a bill flagged both ways is titled as a cancel.
        if (bill.getBoolean("iscancel")) {
            change = ResManager.loadKDString("撤销", "SupSignChangeService_1", RES);
        } else if (bill.getBoolean("ischange")) {
            change = ResManager.loadKDString("变更", "SupSignChangeService_2", RES);
        }
        label.setText(supName(bill.getString("attfilebasef7.textname"), other, change));
    }

    /** 当前用户持有该单据的变更互斥时释放 */
    public void releaseMutexIfIsCurrentUser(long billId, String formId) {
        DataMutex mutex = DataMutex.create();
        // The lock is keyed by the bill id on the shared bill entity with the "change" operation;
        // a lock held by another user is left alone.
        Long lockUser = mutex.getLockUser(String.valueOf(billId), SUP_SIGN, "change");
        if (lockUser != null && lockUser == RequestContext.get().getCurrUserId()) {
            mutex.release(String.valueOf(billId), SUP_SIGN, "change");
        }
    }

    /** 移动端新建当前单据的变更单，参数"id"为原单id（字符串） */
    public void openMobileChangeView(IFormView view, boolean isSelf) {
        MobileBillShowParameter parameter = new MobileBillShowParameter();
        parameter.setFormId(isSelf ? SELF_CHANGE_MOB : OTHER_CHANGE_MOB);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        // The original bill id is passed as a string under "id".
        parameter.setCustomParam("id", String.valueOf(view.getModel().getDataEntity().getPkValue()));
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(parameter);
    }

    /** 移动端详情页对应的变更编辑页 */
    public String detailToChange(IFormView view) {
        // Any form other than the self detail page maps to the for-others change page;
        // changeToDetail mirrors this.
        return SELF_DETAIL_MOB.equals(view.getFormShowParameter().getFormId()) ? SELF_CHANGE_MOB : OTHER_CHANGE_MOB;
    }

    /** 移动端变更编辑页对应的详情页 */
    public String changeToDetail(IFormView view) {
        return SELF_CHANGE_MOB.equals(view.getFormShowParameter().getFormId()) ? SELF_DETAIL_MOB : OTHER_DETAIL_MOB;
    }

    /**
     * 新变更单复制原单的表头与补签分录，并接到变更链上：parent为原单，originalid为链头
     *
     * @param parentId       被变更的单据id，为0时不复制
     * @param model          变更单模型
     * @param formOrEntityId 变更单的表单或实体（各补签表单共用单据数据）
     */
    public void copyFieldByParent(long parentId, IDataModel model, String formOrEntityId) {
        // If there is no parent id, or the parent no longer exists, the new bill is left
        // untouched.
        DynamicObject parent = parentId == 0L ? null : helper.loadSingle(parentId);
        if (parent == null) {
            return;
        }
        model.beginInit();
        copyValues(model, parent, model.getDataEntity(), HEAD_FIELDS, -1);
        // The new model's default card rows are cleared first, so the change holds exactly the
        // parent's cards, in the same order.
        model.deleteEntryData("entryentity");
        for (DynamicObject parentRow : parent.getDynamicObjectCollection("entryentity")) {
            int row = model.createNewEntryRow("entryentity");
            copyValues(model, parentRow, model.getEntryEntity("entryentity").get(row), ENTRY_FIELDS, row);
        }
        // A parent that is already in a chain passes its head on, so every change in the chain
        // shares one originalid.
        long originalId = parent.getLong("originalid");
        if (originalId == 0L) {
            // 原单为链头：其originalid记为自身，变更历史按originalid取到整条链
            originalId = parentId;
            parent.set("originalid", originalId);
            // Saved at once and separately from the change bill, so the head carries its own id
            // even if the change is never saved.
            helper.saveOne(parent);
        }
        model.setValue("parent", parentId);
        model.setValue("originalid", originalId);
        model.setValue("ischange", Boolean.TRUE);
        model.setValue("iscancel", Boolean.FALSE);
        model.endInit();
    }

    private static void copyValues(IDataModel model, DynamicObject from, DynamicObject to, String[] keys, int row) {
        for (String key : keys) {
            // Skipping keys that the target type lacks lets the same field lists serve every form
            // that shares this bill data.
            if (to.getDataEntityType().getProperties().get(key) == null) {
                continue;
            }
            // A negative row writes a header field; otherwise the value goes to that card row.
            if (row < 0) {
                model.setValue(key, from.get(key));
            } else {
                model.setValue(key, from.get(key), row);
            }
        }
    }

    /**
     * 列表"变更"前校验：只能选一张已审核、未撤销且没有进行中或已生效的后续变更的单据
     */
    public void beforeDoOperationOfChange(BeforeDoOperationEventArgs args, IFormView view) {
        String msg = null;
        ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
        // The bill is loaded only when exactly one row is selected; the checks below run in order,
        // and the first one that fails supplies the message.
        DynamicObject bill = rows.size() == 1 ? helper.loadSingle(rows.get(0).getPrimaryKeyValue()) : null;
        if (rows.size() != 1) {
            msg = ResManager.loadKDString("请选择一条单据进行变更。", "SupSignChangeService_3", RES);
        } else if (bill == null) {
            msg = ResManager.loadKDString("数据已不存在，请刷新页面。", "SupSignChangeService_4", RES);
        } else if (!"C".equals(bill.getString("billstatus"))) {
            msg = ResManager.loadKDString("只有已审核的单据才能变更。", "SupSignChangeService_5", RES);
        } else if (bill.getBoolean("iscancel")) {
            msg = ResManager.loadKDString("已撤销的单据不能变更。", "SupSignChangeService_6", RES);
        } else if (helper.query("id", new QFilter[]{new QFilter("parent", "=", bill.getPkValue()),
                new QFilter("billstatus", "!=", "G")}).length > 0) {
            // Any child bill whose status is not "G" blocks the change, and the message directs
            // the user to the latest bill in the chain.
            msg = ResManager.loadKDString("该单据已存在变更单，请对最新的单据进行变更。", "SupSignChangeService_7", RES);
        }
        // Any message cancels the operation and is shown as a tip.
        if (msg != null) {
            view.showTipNotification(msg);
            args.setCancel(true);
        }
    }

    /**
     * 打开选中单据所在变更链（原单及其全部变更单）的列表
     */
    public void launchList(IFormView view) {
        ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
        DynamicObject bill = rows.size() == 1 ? helper.loadSingle(rows.get(0).getPrimaryKeyValue()) : null;
        if (bill == null) {
            view.showTipNotification(ResManager.loadKDString("请选择一条单据。", "SupSignChangeService_8", RES));
            return;
        }
        // A bill that has never been changed has originalid 0, so its own id heads the list.
        long originalId = bill.getLong("originalid") == 0L ? bill.getLong("id") : bill.getLong("originalid");
        List<Long> ids = new ArrayList<>();
        ids.add(originalId);
        // Adds every bill recorded under that head; once a change exists the head has its own id
        // as originalid, so it can appear here as well.
        for (DynamicObject change : helper.query("id", new QFilter[]{new QFilter("originalid", "=", originalId)})) {
            ids.add(change.getLong("id"));
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("wtbs_rimlesslist");
        // The list uses the self-change or the for-others change form, according to the selected
        // bill's apply type.
        parameter.setBillFormId("0".equals(bill.getString("applytyperadio")) ? "wtpm_supsignselfchange" : "wtpm_supsignpcchange");
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(new QFilter("id", "in", ids));
        parameter.setListFilterParameter(filterParameter);
        parameter.setCaption(ResManager.loadKDString("变更历史", "SupSignChangeService_9", RES));
        parameter.setHasRight(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

    /**
     * 新建单据的变更单：本人申请打开本人变更单，否则打开为他人变更单
     *
     * @param billId 被变更的单据id
     * @param view   当前页面
     * @param plugin 变更单关闭时回调（"sup_change_close_callback"）的插件；为null时回调打开它的补签列表插件
     */
    public void openNewChange(long billId, IFormView view, IFormPlugin plugin) {
        DynamicObject bill = helper.loadSingle(billId);
        BillShowParameter parameter = new BillShowParameter();
        // A missing bill falls back to the for-others change form.
        parameter.setFormId(bill != null && "0".equals(bill.getString("applytyperadio"))
                ? "wtpm_supsignselfchange" : "wtpm_supsignpcchange");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setBillStatus(BillOperationStatus.ADDNEW);
        Map<String, Object> changeData = new HashMap<>(1);
        changeData.put("parent", billId);
        // The same map holding the parent id is passed under two keys; preOpenFormOfSetCaption
        // reads SUP_CHANGE_DATA.
        parameter.setCustomParam("SUP_CHANGE_DATA", changeData);
        parameter.setCustomParam("change", changeData);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Without a plugin, the callback goes to the list plugin named here by its class name.
        parameter.setCloseCallBack(plugin != null ? new CloseCallBack(plugin, "sup_change_close_callback")
                : new CloseCallBack("kd.wtc.wtpm.formplugin.suppleapply.SupSignList", "sup_change_close_callback"));
        view.showForm(parameter);
    }

    /** 变更单标题：补签变更-申请人 */
    public void preOpenFormOfSetCaption(BillShowParameter parameter) {
        Object billId = parameter.getPkId();
        Map<?, ?> changeData = (Map<?, ?>) parameter.getCustomParam("SUP_CHANGE_DATA");
        // A new change has no pk yet, so the caption falls back to the parent id passed in
        // SUP_CHANGE_DATA.
        if (billId == null && changeData != null) {
            billId = changeData.get("parent");
        }
        String caption = ResManager.loadKDString("补签变更", "SupSignChangeService_10", RES);
        DynamicObject bill = billId == null ? null : helper.loadSingle(billId);
        // Without a bill or a file, the caption stays as the plain change title.
        if (bill != null && bill.getDynamicObject("attfile") != null) {
            caption += "-" + bill.getDynamicObject("attfile").getLocaleString("name");
        }
        parameter.setCaption(caption);
    }
}
