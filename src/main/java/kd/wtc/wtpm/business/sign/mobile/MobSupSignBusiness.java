/*
 * Drives the mobile supplementary-sign application form. It fills in the applicant and their
 * current attendance file, seeds the first card from a selected attendance exception, and shows or
 * hides per-card controls. It also looks up the file's supplementary-sign rule for the default
 * reason, the allowed reasons and the remaining monthly count. A card's time is kept as seconds of
 * the day in suppleworktime, with -1 meaning no time, and setMobileSignPoint combines it with
 * signdate into signpoint. getSupSignRule takes the rule from the first usable file version in
 * force on the given day.
 */
package kd.wtc.wtpm.business.sign.mobile;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.common.enums.signcard.PointTagEnum;
import kd.wtc.wtbs.common.model.mobile.AbnormalDealModel;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHisHelper;

/**
 * 移动端补签申请：申请人、补签卡片、补签次数、补签原因、时区
 */
public final class MobSupSignBusiness {

    /**
     * The class holds only constant fields, so one shared instance serves every form through
     * getInstance.
     */
    private static final MobSupSignBusiness INSTANCE = new MobSupSignBusiness();
    private static final String ENTRY = "entryentity";
    private static final HRBaseServiceHelper ATT_FILE = new HRBaseServiceHelper("wtp_attfilebase");

    private MobSupSignBusiness() {
    }

    public static MobSupSignBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * 从考勤异常发起本人补签：带出补签日期、时间、进出标识、刷卡点标签、时区和默认补签原因
     */
    public void initAbnormal(IFormView view, AbnormalDealModel abnormal) {
        // Runs first so that the attfile field is filled before it is read at the end of this
        // method; a bill that already has a file keeps it.
        initOverworkPerson(view, true);
        IDataModel model = view.getModel();
        // Ensures row 0 exists, since every value below is written to row 0.
        if (model.getEntryRowCount(ENTRY) == 0) {
            model.createNewEntryRow(ENTRY);
        }
        String abnormalDate = abnormal.getAbnormalDate();
        Date signDate = HRStringUtils.isEmpty(abnormalDate) ? null : WTCDateUtils.str2Date(abnormalDate, "yyyy-MM-dd");
        // -1 is the no-time marker that setMobileSignPoint turns into an empty sign point.
        int suppleWorkTime = -1;
        String shouldCardTime = null;
        String accessTag = null;
        AbnormalDealModel.AbnormalDetail detail = abnormal.getSelectedAbnormal();
        if (detail != null) {
            shouldCardTime = detail.getShouldCardTime();
            // A full expected punch time wins over the abnormal date: its date part replaces
            // signDate, so a punch on a different day from the exception gets that day. For
            // example, a time of 08:30:00 gives 30600 seconds.
            if (HRStringUtils.isNotEmpty(shouldCardTime)) {
                LocalDateTime cardTime = LocalDateTime.parse(shouldCardTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                signDate = WTCDateUtils.toDate(cardTime.toLocalDate());
                suppleWorkTime = cardTime.toLocalTime().toSecondOfDay();
            } else if (HRStringUtils.isNotEmpty(detail.getAbnormalTime())) {
                suppleWorkTime = LocalTime.parse(detail.getAbnormalTime()).toSecondOfDay();
            }
            accessTag = detail.getCardType();
        }
        // The four card fields are written between beginInit and endInit, so they go in as initial
        // values rather than as user edits.
        model.beginInit();
        model.setValue("signdate", signDate, 0);
        model.setValue("suppleworktime", suppleWorkTime, 0);
        model.setValue("accesstag", accessTag, 0);
        // The point tag compares the exception's shift date with the date of the expected punch.
        model.setValue("pointtag", getPointTag(abnormalDate, shouldCardTime), 0);
        model.endInit();
        DynamicObject attFile = (DynamicObject) model.getValue("attfile");
        // The time zone and default reason need both a file and a date; if either is missing, both
        // stay unchanged.
        if (attFile != null && signDate != null) {
            setDefaltTimeZone(view, attFile.getLong("id"), signDate, 0);
            DynamicObject rule = getSupSignRule(attFile.getLong("id"), signDate);
            // The card's reason is replaced only when the rule defines a default reason.
            if (rule != null && rule.getDynamicObject("defaultreason") != null) {
                model.setValue("applyreason", rule.getDynamicObject("defaultreason"), 0);
            }
        }
    }

    /**
     * 设置申请人。本人申请（"0"，新单默认）带出当前用户的人员和当前考勤档案；为他人申请清空人员并提示选择
     *
     * @param firstLoad 首次加载：已有申请人的单据保留原申请人
     */
    public void initOverworkPerson(IFormView view, boolean firstLoad) {
        IDataModel model = view.getModel();
        // On first load, a bill that already carries a file keeps its applicant, and the person
        // chooser is hidden.
        if (firstLoad && model.getValue("attfile") != null) {
            view.setVisible(Boolean.FALSE, "labelchoose", "vectorchoose");
            return;
        }
        // An empty apply type is set to "0" (self) silently, inside init, before the branch below
        // reads it.
        if (HRStringUtils.isEmpty((String) model.getValue("applytyperadio"))) {
            model.beginInit();
            model.setValue("applytyperadio", "0");
            model.endInit();
        }
        if ("0".equals(model.getValue("applytyperadio"))) {
            setPerson(view, BillUnifyService.getEmployeeBoId(view));
        } else {
            // Applying for someone else starts with no person, which also shows the chooser.
            setPerson(view, null);
        }
    }

    /** 申请人及其当前考勤档案（attfilebasef7为档案版本，attfile为档案业务id）；没有档案时提示选择人员 */
    private void setPerson(IFormView view, Long employeeId) {
        // Only the current, usable version is taken, and no query runs when there is no employee.
        DynamicObject attFile = employeeId == null ? null : ATT_FILE.loadDynamicObject(new QFilter[]{
            new QFilter("employee", "=", employeeId), new QFilter("iscurrentversion", "=", Boolean.TRUE),
            new QFilter("usablestatus", "=", "1")});
        IDataModel model = view.getModel();
        // The employee is written only together with a file, so a person without a current file
        // leaves the applicant empty and the chooser shown.
        model.setValue("employee", attFile == null ? null : employeeId);
        model.setValue("attfilebasef7", attFile == null ? null : attFile.getPkValue());
        model.setValue("attfile", attFile == null ? null : attFile.getLong("boid"));
        view.setVisible(attFile == null, "labelchoose", "vectorchoose");
    }

    /** 显示用的补签时间点 = 补签日期 + 补签时间（秒）；没有时间（-1）时为空 */
    public void setMobileSignPoint(IDataModel model) {
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        // Forms whose card entry has no signpoint field are left untouched.
        if (rows.getDynamicObjectType().getProperties().get("signpoint") == null) {
            return;
        }
        for (DynamicObject row : rows) {
            Date signDate = row.getDate("signdate");
            int seconds = row.getInt("suppleworktime");
            // For example, a sign date with 30600 seconds gives that day at 08:30:00. A missing
            // date or the -1 marker clears the point, and the seconds must stay below 86400 for
            // LocalTime.ofSecondOfDay.
            row.set("signpoint", signDate == null || seconds < 0 ? null
                    : WTCDateUtils.toDate(LocalDateTime.of(WTCDateUtils.toLocalDate(signDate), LocalTime.ofSecondOfDay(seconds))));
        }
    }

    public void accessTagIsMustInput(IFormView view) {
        SignCardCommonService.setAccessTagMustInput(view);
    }

    /** 补签卡片：多于一张时可删除，有剩余次数提示的显示提示 */
    public void showInitEntryCard(IFormView view, boolean isInit) {
        CardEntry cardEntry = view.getControl(ENTRY);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(ENTRY);
        for (int row = 0; row < rows.size(); row++) {
            // The delete icon is shown on the cards only while more than one card exists, so the
            // last card cannot be removed.
            cardEntry.setChildVisible(rows.size() > 1, row, "vectordelete");
            cardEntry.setChildVisible(HRStringUtils.isNotEmpty(rows.get(row).getString("signtimestip")), row, "suptimestipflex");
        }
    }

    /** 暂存（或新建）的单据可编辑，其余状态只读 */
    public void initViewWithStatus(IFormView view) {
        String status = view.getModel().getDataEntity().getString("billstatus");
        // An empty status (a new bill) or "A" keeps the form editable; any other status locks the
        // header fields and the card entry and hides the add and delete controls.
        if (HRStringUtils.isEmpty(status) || "A".equals(status)) {
            return;
        }
        view.setEnable(Boolean.FALSE, "applytyperadio", "org", "attfilebasef7", ENTRY);
        view.setVisible(Boolean.FALSE, "flexaddentry", "vectordelete");
    }

    /** 删除当前焦点的补签卡片 */
    public void deleteEntry(IFormView view) {
        CardEntry cardEntry = view.getControl(ENTRY);
        int focusRow = cardEntry.getEntryState().getFocusRow();
        DynamicObjectCollection rows = view.getModel().getEntryEntity(ENTRY);
        // Guards against having no focused card (-1) and against an index that no longer fits the
        // rows.
        if (focusRow >= 0 && focusRow < rows.size()) {
            view.getModel().deleteEntryRow(ENTRY, focusRow);
            view.updateView(ENTRY);
            // Re-evaluates the delete icons, since removing a card may leave just one.
            showInitEntryCard(view, false);
        }
    }

    /** 按考勤档案在补签日期有效的时区历史设置该行时区 */
    public void setDefaltTimeZone(IFormView view, long attFileBoId, Date signTime, int row) {
        // The history is looked up for the day at midnight; if there is no history or its tz is
        // empty, the current time zone stays.
        DynamicObject timeZoneHis = SupSignHisHelper.getTimeZoneHis(attFileBoId, WTCDateUtils.getZeroDate(signTime));
        if (timeZoneHis != null && timeZoneHis.getDynamicObject("tz") != null) {
            view.getModel().setValue("timezone", timeZoneHis.getDynamicObject("tz"), row);
        }
    }

    /**
     * 剩余补签次数提示：补签日期所在月份内，补签规则的最大次数减去该人已提交、已审核的补签次数（不含本单）；
     * 档案没有补签规则或未限制次数时为空。补签规则对各补签原因统一计数
     */
    public Optional<String> getSupTimes(IFormView view, long employeeId, long attFileBoId, DynamicObject applyReason,
                                        Date signDate) {
        // A null date yields no rule, so maxTimes becomes 0 and the method returns before the date
        // is used.
        DynamicObject rule = signDate == null ? null : getSupSignRule(attFileBoId, signDate);
        int maxTimes = rule == null ? 0 : rule.getInt("maxtimes");
        if (maxTimes <= 0) {
            return Optional.empty();
        }
        LocalDate day = WTCDateUtils.toLocalDate(signDate);
        Date monthStart = WTCDateUtils.toDate(day.withDayOfMonth(1));
        Date monthEnd = WTCDateUtils.toDate(day.withDayOfMonth(day.lengthOfMonth()));
        Object currentBillId = view.getModel().getDataEntity().getPkValue();
        // Counts the employee's bills in status B or C that are not cancel bills, leaving out the
        // bill being edited. The bills are not narrowed by file or reason, so every reason draws
        // on the same count.
        QFilter[] filters = {new QFilter("employee", "=", employeeId), new QFilter("billstatus", "in", Arrays.asList("B", "C")),
            new QFilter("iscancel", "!=", Boolean.TRUE), new QFilter("id", "!=", currentBillId)};
        long used = 0;
        for (DynamicObject bill : new HRBaseServiceHelper("wtpm_supsignpc").query(null, filters)) {
            // Only card rows that are not themselves cancelled and that fall inside the month,
            // both ends inclusive, are counted.
            used += bill.getDynamicObjectCollection(ENTRY).stream().filter(row -> !row.getBoolean("cancelstatus")
                    && row.getDate("signdate") != null && !row.getDate("signdate").before(monthStart)
                    && !row.getDate("signdate").after(monthEnd)).count();
        }
        // The count is clamped at zero: with maxtimes 3 and 5 cards already used, the tip shows 0
        // rather than -2.
        return Optional.of(ResManager.loadKDString("当月剩余补签次数：{0}次", "MobSupSignBusiness_0",
                "wtc-wtpm-business", Math.max(0L, maxTimes - used)));
    }

    /** 时间在当天的秒数，如08:30:15为30615 */
    public int getSeconds(Date date) {
        return WTCDateUtils.toLocalDateTime(date).toLocalTime().toSecondOfDay();
    }

    /**
     * 选人页面返回的人员（"personid"为人员id）
     */
    public void setPersonName(IFormView view, Map<String, String> returnData) {
        String personId = returnData.get("personid");
        // An empty personid clears the applicant.
        setPerson(view, HRStringUtils.isEmpty(personId) ? null : Long.valueOf(personId));
    }

    /** 补签原因选择页返回的原因（"id"）设置到当前行 */
    public void setReason(IFormView view, Map<String, String> returnData) {
        // A picker that returns nothing or no id leaves the reason unchanged.
        if (returnData == null || HRStringUtils.isEmpty(returnData.get("id"))) {
            return;
        }
        IDataModel model = view.getModel();
        // The reason is written to the current card, which is not necessarily row 0.
        model.setValue("applyreason", Long.valueOf(returnData.get("id")), model.getEntryCurrentRowIndex(ENTRY));
    }

    /**
     * 考勤档案在班次归属日期可用的补签原因（"id"、"name"）：补签规则限定的原因，规则未限定时为全部补签原因
     */
    public List<Map<String, String>> getReasonByFile(IFormView view, int row, long attFileBoId, Date shiftBelongDate) {
        DynamicObject rule = shiftBelongDate == null ? null : getSupSignRule(attFileBoId, shiftBelongDate);
        List<DynamicObject> reasons = new ArrayList<>();
        if (rule != null) {
            for (DynamicObject reason : rule.getDynamicObjectCollection("reasons")) {
                // Empty entries in the rule's reason list are skipped.
                if (reason.getDynamicObject("fbasedataid") != null) {
                    reasons.add(reason.getDynamicObject("fbasedataid"));
                }
            }
        }
        // When there is no rule, or the rule lists no usable reasons, every sign reason is offered
        // instead of none.
        if (reasons.isEmpty()) {
            reasons.addAll(Arrays.asList(new HRBaseServiceHelper("wtbd_signreason").query("id,name", null)));
        }
        List<Map<String, String>> options = new ArrayList<>(reasons.size());
        for (DynamicObject reason : reasons) {
            Map<String, String> option = new HashMap<>(2);
            option.put("id", reason.getString("id"));
            option.put("name", reason.getString("name"));
            options.add(option);
        }
        return options;
    }

    /**
     * 刷卡点标签：卡与班次同一天为当天班次，卡在班次后一天为前一个班次下班卡，卡在班次前一天为后一个班次上班卡
     *
     * @param abnormalDate   班次日期 yyyy-MM-dd
     * @param shouldCardTime 应刷卡时间 yyyy-MM-dd HH:mm:ss，为空时按当天
     */
    public String getPointTag(String abnormalDate, String shouldCardTime) {
        // Without both values there is nothing to compare, so the card belongs to the current
        // shift.
        if (HRStringUtils.isEmpty(abnormalDate) || HRStringUtils.isEmpty(shouldCardTime)) {
            return PointTagEnum.MANUAL_CURRENT.getCode();
        }
        LocalDate shiftDay = LocalDate.parse(abnormalDate);
        // Only the first ten characters, the yyyy-MM-dd date part, are compared, so shouldCardTime
        // must be at least that long.
        LocalDate cardDay = LocalDate.parse(shouldCardTime.substring(0, 10));
        if (shiftDay.isEqual(cardDay)) {
            return PointTagEnum.MANUAL_CURRENT.getCode();
        }
        // For example, with the shift on day D, a punch on D-1 gives MANUAL_NEXT and a punch on
        // D+1 gives MANUAL_PREVIOUS.
        return shiftDay.isAfter(cardDay) ? PointTagEnum.MANUAL_NEXT.getCode() : PointTagEnum.MANUAL_PREVIOUS.getCode();
    }

    /** 考勤档案在某天有效的可用版本上的补签规则 */
    private DynamicObject getSupSignRule(long attFileBoId, Date date) {
        Date day = WTCDateUtils.getZeroDate(date);
        QFilter[] filters = {new QFilter("boid", "=", attFileBoId), new QFilter("usablestatus", "=", "1")};
        // The first usable version whose range covers the day supplies the rule; a missing start
        // or end date counts as unbounded.
        for (DynamicObject attFile : ATT_FILE.query(null, filters)) {
            Date start = attFile.getDate("startdate");
            Date end = attFile.getDate("enddate");
            if ((start == null || !start.after(day)) && (end == null || !end.before(day))) {
                return attFile.getDynamicObject("supsignrule");
            }
        }
        return null;
    }
}
