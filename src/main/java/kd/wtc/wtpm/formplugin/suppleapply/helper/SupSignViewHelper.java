/*
 * View rules of the supplementary sign-card (补签) bill. The bill's attfile is the attendance-file
 * BO; the file version valid on a date carries the supplement rule (wtp_supsignrule: maxtimes,
 * reasons, defaultreason). setAttPolicy keeps the rule of the version valid on the first row's
 * sign date (or today) in the page cache under "attpolicy"; the reason F7 and the count panel read
 * it from there. The count panel supsigncountpanel shows, for the month of that date, the sign
 * rows applied for on the file (not discarded or cancelled) and those still awaiting approval
 * (bill status B or D), in the labels labeltotalcount and labelpendingcount.
 */
package kd.wtc.wtpm.formplugin.suppleapply.helper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.sign.mobile.MobSupSignBusiness;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHisHelper;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;

public final class SupSignViewHelper {

    private static final String ATT_POLICY = "attpolicy";
    private static final String ENTRY = "entryentity";
    private static final String PROJECT = "wtc-wtpm-formplugin";

    private SupSignViewHelper() {
    }

    /** Hides the count panel, or fills it and shows it. */
    public static void showMultipleCountLimit(IFormView view, boolean show) {
        view.setVisible(show, "supsigncountpanel");
        DynamicObject bill = view.getModel().getDataEntity(true);
        long attFileBoId = bill.getLong("attfile.id");
        if (!show || attFileBoId == 0) {
            return;
        }
        LocalDate month = WTCDateUtils.toLocalDate(firstSignDate(bill)).withDayOfMonth(1);
        int total = 0;
        int pending = 0;
        DynamicObject[] bills = new HRBaseServiceHelper("wtpm_supsignpc")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("attfile.id", "=", attFileBoId)});
        for (DynamicObject other : bills) {
            String status = other.getString("billstatus");
            if ("G".equals(status) || other.getBoolean("iscancel")) {
                continue;
            }
            for (DynamicObject row : other.getDynamicObjectCollection(ENTRY)) {
                Date signDate = row.getDate("signdate");
                if (signDate != null && !row.getBoolean("cancelstatus")
                        && WTCDateUtils.toLocalDate(signDate).withDayOfMonth(1).equals(month)) {
                    total++;
                    pending += "B".equals(status) || "D".equals(status) ? 1 : 0;
                }
            }
        }
        DynamicObject rule = cachedRule(view);
        String totalText = rule != null && rule.getInt("maxtimes") > 0
                ? ResManager.loadKDString("本月总申请次数：%s/%s", "SupSignViewHelper_0", PROJECT, total, rule.getInt("maxtimes"))
                : ResManager.loadKDString("本月总申请次数：%s", "SupSignViewHelper_1", PROJECT, total);
        setLabel(view, "labeltotalcount", totalText);
        setLabel(view, "labelpendingcount", ResManager.loadKDString("待审批次数：%s", "SupSignViewHelper_2", PROJECT, pending));
    }

    /**
     * The row's sign date must lie in one of the file versions, and the file must have a plan; a
     * failed check shows its message. True when the row has a plan.
     */
    public static boolean checkCurrentIndex(IFormView view, int row, List<DynamicObject> attFiles) {
        Date signDate = (Date) view.getModel().getValue("signdate", row);
        DynamicObject version = signDate == null ? null : versionOn(attFiles, signDate);
        if (version == null) {
            view.showMessage(SupSignKDString.notInEffDate());
            return false;
        }
        long attFileBoId = version.getLong("boid");
        if (!SupSignHisHelper.getAttFilePlanHis(Collections.singletonList(attFileBoId)).containsKey(attFileBoId)) {
            view.showMessage(SupSignKDString.noPlan());
            return false;
        }
        return true;
    }

    public static void setAttPolicy(IFormView view) {
        DynamicObject rule = ruleOf(view);
        view.getPageCache().put(ATT_POLICY, rule == null ? null : String.valueOf(rule.getPkValue()));
    }

    /** The row's time zone is the one the file's time-zone history gives for that date. */
    public static void setTimeZoneDefaultValue(IFormView view, int row, Date signDate, long attFileBoId) {
        MobSupSignBusiness.getInstance().setDefaltTimeZone(view, attFileBoId, signDate, row);
    }

    /** The default reason of the file's supplement rule, or 0. */
    public static long getCusDefaultReason(IFormView view) {
        DynamicObject rule = ruleOf(view);
        return rule == null ? 0L : rule.getLong("defaultreason.id");
    }

    /** Only the reasons of the bill's supplement rule can be picked, when the rule names any. */
    public static void reasonBeforeF7Select(BeforeF7SelectEvent evt, IFormView view) {
        DynamicObject rule = cachedRule(view);
        if (rule == null) {
            return;
        }
        List<Object> reasonIds = new ArrayList<>();
        for (DynamicObject row : rule.getDynamicObjectCollection("reasons")) {
            reasonIds.add(row.getDynamicObject("fbasedataid").getPkValue());
        }
        if (!reasonIds.isEmpty()) {
            evt.addCustomQFilter(new QFilter("id", "in", reasonIds));
        }
    }

    /**
     * A new applicant brings his current attendance file and version; the sign rows start again
     * from one blank row and the counts are hidden.
     */
    public static void switchPerson(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject employee = (DynamicObject) model.getValue("employee");
        DynamicObject version = null;
        if (employee != null) {
            version = new HRBaseServiceHelper("wtp_attfilebase").loadDynamicObject(new QFilter[]{
                    new QFilter("employee.id", "=", employee.getPkValue()), new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        }
        model.setValue("attfile", version == null ? null : version.getLong("boid"));
        model.setValue("attfilebasef7", version == null ? null : version.getPkValue());
        model.deleteEntryData(ENTRY);
        model.createNewEntryRow(ENTRY);
        view.updateView(ENTRY);
        setAttPolicy(view);
        showMultipleCountLimit(view, false);
    }

    /**
     * The applicant of a new bill: the attendance file the opener names ("attfile", file BO id), else on the own
     * bill form (applytyperadio "0") the current user's current file.
     */
    public static void setDefaultApplicant(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        boolean self = "wtpm_supsignself".equals(parameter.getFormId());
        if (self) {
            view.getModel().setValue("applytyperadio", "0");
        }
        Object boId = parameter.getCustomParam("attfile");
        QFilter whose = boId != null ? new QFilter("boid", "=", boId)
                : self ? new QFilter("employee.user", "=", RequestContext.get().getCurrUserId()) : null;
        if (whose != null) {
            setApplicant(view.getModel(), new HRBaseServiceHelper("wtp_attfilebase").loadDynamicObject(
                    new QFilter[]{whose, new QFilter("iscurrentversion", "=", Boolean.TRUE)}));
        }
    }

    /** An attendance-file version brings its file BO and person, set quietly so the sign rows stay. */
    public static void setApplicant(IDataModel model, DynamicObject version) {
        if (version == null) {
            return;
        }
        model.beginInit();
        model.setValue("employee", version.getDynamicObject("employee"));
        model.setValue("attfile", version.getLong("boid"));
        model.setValue("attfilebasef7", version.getPkValue());
        model.endInit();
    }

    public static void reasonPropertyChanged(PropertyChangedArgs args, IFormView view) {
        ChangeData changeData = args.getChangeSet()[0];
        if (changeData.getNewValue() instanceof DynamicObject) {
            showSupTimes(view, changeData.getRowIndex(), (DynamicObject) changeData.getNewValue());
        }
    }

    /** A new sign date brings the row's time zone, clears its reason and refreshes the rule and the tip. */
    public static void signDatePropertyChanged(PropertyChangedArgs args, IFormView view) {
        ChangeData changeData = args.getChangeSet()[0];
        int row = changeData.getRowIndex();
        long attFileBoId = view.getModel().getDataEntity().getLong("attfile.id");
        if (attFileBoId != 0 && changeData.getNewValue() instanceof Date) {
            setTimeZoneDefaultValue(view, row, (Date) changeData.getNewValue(), attFileBoId);
        }
        view.getModel().setValue("applyreason", null, row);
        setAttPolicy(view);
        showSupTimes(view, row, null);
    }

    /** The remaining-count tip of the row's date, reason and person, when a limit applies. */
    private static void showSupTimes(IFormView view, int row, DynamicObject reason) {
        DynamicObject bill = view.getModel().getDataEntity();
        long attFileBoId = bill.getLong("attfile.id");
        Date signDate = (Date) view.getModel().getValue("signdate", row);
        if (attFileBoId == 0 || signDate == null) {
            return;
        }
        Optional<String> supTimes = MobSupSignBusiness.getInstance().getSupTimes(view, bill.getLong("employee.id"),
                attFileBoId, reason, signDate);
        supTimes.ifPresent(view::showTipNotification);
    }

    /** The supplement rule of the bill's file version valid on the first row's sign date (or today). */
    private static DynamicObject ruleOf(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        long attFileBoId = bill.getLong("attfile.id");
        if (attFileBoId == 0) {
            return null;
        }
        DynamicObject[] versions = new HRBaseServiceHelper("wtp_attfilebase")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("boid", "=", attFileBoId)});
        DynamicObject version = versionOn(Arrays.asList(versions), firstSignDate(bill));
        return version == null ? null : version.getDynamicObject("supsignrule");
    }

    private static DynamicObject cachedRule(IFormView view) {
        String ruleId = view.getPageCache().get(ATT_POLICY);
        return HRStringUtils.isEmpty(ruleId) ? null : new HRBaseServiceHelper("wtp_supsignrule").loadSingle(Long.valueOf(ruleId));
    }

    private static DynamicObject versionOn(List<DynamicObject> versions, Date date) {
        for (DynamicObject version : versions) {
            Date start = version.getDate("startdate");
            Date end = version.getDate("enddate");
            if ((start == null || !start.after(date)) && (end == null || !end.before(WTCDateUtils.getZeroDate(date)))) {
                return version;
            }
        }
        return null;
    }

    private static Date firstSignDate(DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
        Date signDate = rows.isEmpty() ? null : rows.get(0).getDate("signdate");
        return signDate == null ? new Date() : signDate;
    }

    private static void setLabel(IFormView view, String key, String text) {
        Control label = view.getControl(key);
        if (label instanceof Label) {
            ((Label) label).setText(text);
        }
    }
}
