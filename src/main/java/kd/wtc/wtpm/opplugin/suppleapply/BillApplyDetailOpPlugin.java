/*
 * Works bill by bill: the detail entity is chosen from the bill's type, and the bill's details are
 * found by billid. They are then deleted, rebuilt from the bill's rows, or reloaded, and in every
 * case but delete they get billno and billstatus and are saved. A rebuild first deletes by billid,
 * so the old and new details of one bill never stay side by side. An operation other than save on
 * a bill with no details also rebuilds them.
 */
package kd.wtc.wtpm.opplugin.suppleapply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 批量补签单、签卡申请单的明细操作插件：保存时按人员与补签行重写单据的明细（billid指向单据，单据记为有效），
 * 其它操作同步明细上的单据编号与状态，删除单据时删除其明细
 */
public final class BillApplyDetailOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String opKey = e.getOperationKey();
        for (DynamicObject bill : e.getDataEntities()) {
            // Sign-card apply bills keep their details in wtpm_signcardlist, and every other bill
            // type uses wtpm_supsignlist.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_signcardapply".equals(bill.getDataEntityType().getName())
                    ? "wtpm_signcardlist" : "wtpm_supsignlist");
            QFilter[] billFilter = new QFilter("billid", "=", bill.getLong("id")).toArray();
            if ("delete".equals(opKey)) {
                helper.deleteByFilter(billFilter);
                continue;
            }
            // 保存时重写明细，其它操作才读取已有明细
            DynamicObject[] details = "save".equals(opKey) ? new DynamicObject[0] : helper.loadDynamicObjectArray(billFilter);
            // Reached on every save, and on other operations when nothing was found for the bill.
            if (details.length == 0) {
                helper.deleteByFilter(billFilter);
                bill.set("isvalid", Boolean.TRUE);
                details = buildDetails(helper, bill);
            }
            // Loaded and newly built details alike take the bill's current number and status, so a
            // later operation carries a status change to the details that already exist.
            for (DynamicObject detail : details) {
                detail.set("billno", bill.getString("billno"));
                detail.set("billstatus", bill.getString("billstatus"));
            }
            helper.save(details);
        }
    }

    /**
     * 多人分别补签（1）每个人员补签行一条明细，其它每个考勤档案与每个补签行一条明细
     */
    private static DynamicObject[] buildDetails(HRBaseServiceHelper helper, DynamicObject bill) {
        List<DynamicObject> details = new ArrayList<>();
        // With batchsuptype "1", each multi-person row names its own file in multipriattfile, so 3
        // rows give 3 details.
        if ("1".equals(bill.getString("batchsuptype"))) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentitymultipri")) {
                details.add(buildDetail(helper, bill, row.getDynamicObject("multipriattfile"), row, "pri"));
            }
        } else {
            // Otherwise the details form a cross product: 2 files and 3 supplement rows give 6
            // details, with each row's fields copied for every file.
            for (DynamicObject attFile : bill.getDynamicObjectCollection("attfile")) {
                for (DynamicObject row : bill.getDynamicObjectCollection("entryentitysupinfo")) {
                    details.add(buildDetail(helper, bill, attFile.getDynamicObject("fbasedataid"), row, ""));
                }
            }
        }
        return details.toArray(new DynamicObject[0]);
    }

    private static DynamicObject buildDetail(HRBaseServiceHelper helper, DynamicObject bill, DynamicObject attFile,
            DynamicObject row, String prefix) {
        DynamicObject detail = helper.generateEmptyDynamicObject();
        // 补签行上同名（多人分别补签为pri前缀）的补签字段，行id除外
        for (IDataEntityProperty property : detail.getDataEntityType().getProperties()) {
            // A detail property x takes the row property prefix+x, for example prisigndate for
            // signdate; detail properties with no match keep their defaults.
            IDataEntityProperty rowProperty = row.getDataEntityType().getProperties().get(prefix + property.getName());
            if (rowProperty != null && !"id".equals(property.getName())) {
                detail.set(property, row.get(rowProperty));
            }
        }
        // These are set after the copy, so they override any row value of the same name.
        detail.set("billid", bill.getLong("id"));
        detail.set("org", bill.getDynamicObject("org"));
        detail.set("employee", attFile.getDynamicObject("employee"));
        // attfile holds the file's BO id, while attfilev keeps the referenced file object itself.
        detail.set("attfile", attFile.getLong("boid"));
        detail.set("attfilev", attFile);
        detail.set("isvalid", Boolean.TRUE);
        return detail;
    }
}
