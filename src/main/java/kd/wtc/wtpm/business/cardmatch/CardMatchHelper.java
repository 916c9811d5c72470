/*
 * Supports card matching in two ways. It works out which attendance files of a match task the
 * current user may re-run, and it builds the parameter map that a wtpm_match task is submitted
 * with. It also checks a manual change to a punch's point tag: each check returns null when the
 * change is allowed and a localised message otherwise. isFrozenAttFile and isLegalAttFile both
 * rely on validAttFiles for the file versions in force on a given day.
 */
package kd.wtc.wtpm.business.cardmatch;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.signcard.PointTagEnum;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtpm.business.signcard.SignCardBatchService;

/**
 * 取卡匹配：重跑档案范围、匹配任务参数，以及多次刷卡改标签时的档案、班次、冻结校验
 */
public final class CardMatchHelper {

    private static final String RES = "wtc-wtpm-business";
    /**
     * Shared query helper for attendance file versions, used both for the re-run scope and by
     * validAttFiles.
     */
    private static final HRBaseServiceHelper ATT_FILE = new HRBaseServiceHelper("wtp_attfilebase");

    private CardMatchHelper() {
    }

    /**
     * 任务中当前用户有权重跑的考勤档案业务id
     *
     * @param taskId       匹配任务id
     * @param attFileBoIds 限定的档案业务id，为null时取任务的全部档案
     * @return 可重跑的档案业务id
     */
    public static Set<Long> getReRunFileBoIds(long taskId, Set<Long> attFileBoIds) {
        QFilter taskFilter = new QFilter("taskid", "=", taskId);
        if (attFileBoIds != null) {
            taskFilter.and(new QFilter("attfileboid", "in", attFileBoIds));
        }
        // Collects the distinct file business ids from the task's detail rows; when attFileBoIds
        // is given, only those ids can come back.
        Set<Long> taskBoIds = Arrays.stream(new HRBaseServiceHelper("wtpm_matchtaskdetail")
                .query("attfileboid.id", new QFilter[]{taskFilter}))
                .map(dy -> dy.getLong("attfileboid.id")).collect(Collectors.toSet());
        // No detail rows means there is nothing to re-run, so the permission query is skipped and
        // the empty set is returned.
        if (taskBoIds.isEmpty()) {
            return taskBoIds;
        }
        // The data rule never comes back null, so it goes straight into the filter array; only ids
        // that are in the task list and also pass the rule are returned.
        QFilter dataRule = SignCardBatchService.getDataRuleForBdProp("attfile", "wtpm_matchtaskdetail", "wtpm");
        return Arrays.stream(ATT_FILE.query("boid", new QFilter[]{new QFilter("boid", "in", taskBoIds), dataRule}))
                .map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
    }

    /**
     * 取卡匹配任务（wtpm_match）的参数，与取卡匹配页面发起时相同；未给出版本时为新任务
     */
    public static Map<String, Object> getTaskCustomParams(long orgId, Date startDate, Date endDate, String version,
                                                          Set<Long> adminOrgSet, Set<Long> attFileBoIds,
                                                          Set<Long> excludeAttFileBoIds) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("org", orgId);
        params.put("startdate", startDate);
        params.put("enddate", endDate);
        params.put("version", version);
        // Stored as the text "true" or "false", not as a Boolean; a missing version marks a new
        // task.
        params.put("newTask", String.valueOf(version == null));
        // The file id key is always present and holds an empty set when no ids are given, while
        // the exclusion and admin-org keys are left out entirely when their sets are null.
        params.put("attFileBoIds", attFileBoIds == null ? new HashSet<Long>() : attFileBoIds);
        if (excludeAttFileBoIds != null) {
            params.put("excludeAttFileBoIds", excludeAttFileBoIds);
        }
        if (adminOrgSet != null) {
            params.put("adminOrgSet", adminOrgSet);
        }
        return params;
    }

    /** 该人当天有效的考勤档案处于冻结状态时返回提示 */
    public static String isFrozenAttFile(Date shiftDate, Long employeeId) {
        // A single version in force that day with attstatus "2" is enough to reject the change.
        if (validAttFiles(employeeId, shiftDate).stream().anyMatch(file -> "2".equals(file.getString("attstatus")))) {
            return ResManager.loadKDString("{0}考勤档案为冻结状态，不能修改刷卡标签。", "CardMatchHelper_0", RES,
                    WTCDateUtils.date2Str(shiftDate, "yyyy-MM-dd"));
        }
        return null;
    }

    /**
     * 有应刷时间的班次：第一条刷卡只可改为前一个班次下班卡，其余只可改为后一个班次上班卡
     */
    public static String isLegalTag(boolean isFirst, String oldTag, String newTag, Date signPoint) {
        // Because && binds tighter than ||, this reads: the first punch may only move to
        // MANUAL_PREVIOUS, and every later punch only to MANUAL_NEXT; oldTag plays no part in the
        // decision.
        if (isFirst && PointTagEnum.MANUAL_PREVIOUS.getCode().equals(newTag)
                || !isFirst && PointTagEnum.MANUAL_NEXT.getCode().equals(newTag)) {
            return null;
        }
        String msg = isFirst ? ResManager.loadKDString("只可改为前一个班次下班卡。", "CardMatchHelper_1", RES)
                : ResManager.loadKDString("只可改为后一个班次上班卡。", "CardMatchHelper_2", RES);
        // The message is prefixed with the punch time, formatted in the system time zone and the
        // user's format, so the user can see which punch was refused.
        return WTCInteDateUtil.formatBySysTzAndUserFmt(signPoint) + msg;
    }

    /** 匹配日期该人没有有效考勤档案，或不是同一份档案时返回提示 */
    public static String isLegalAttFile(Date matchDate, Long employeeId, Long attFileBoId) {
        List<DynamicObject> attFiles = validAttFiles(employeeId, matchDate);
        String date = WTCDateUtils.date2Str(matchDate, "yyyy-MM-dd");
        if (attFiles.isEmpty()) {
            return ResManager.loadKDString("{0}没有有效的考勤档案。", "CardMatchHelper_3", RES, date);
        }
        // Passes when at least one version in force that day has the given business id; a null
        // attFileBoId never matches and gets the mismatch message.
        if (attFiles.stream().noneMatch(file -> attFileBoId != null && file.getLong("boid") == attFileBoId)) {
            return ResManager.loadKDString("{0}的考勤档案与当前考勤档案不一致。", "CardMatchHelper_4", RES, date);
        }
        return null;
    }

    /** 考勤档案在匹配日期没有排班时返回提示 */
    public static String isLegalShift(Date matchDate, Long attFileBoId) {
        QFilter[] filters = {new QFilter("attfile", "=", attFileBoId), new QFilter("shiftdate", "=", matchDate)};
        // Schedule rows whose shift is empty do not count as a shift.
        boolean hasShift = Arrays.stream(new HRBaseServiceHelper("wtp_attfileschedule").query("shift", filters))
                .anyMatch(schedule -> schedule.getDynamicObject("shift") != null);
        return hasShift ? null : ResManager.loadKDString("{0}没有排班。", "CardMatchHelper_5", RES,
                WTCDateUtils.date2Str(matchDate, "yyyy-MM-dd"));
    }

    /** 人员在某天可用且处于生效期内的考勤档案版本 */
    private static List<DynamicObject> validAttFiles(Long employeeId, Date date) {
        // Truncating to midnight makes the range test compare whole days, so a version whose start
        // or end falls on that day counts as in force.
        Date day = WTCDateUtils.getZeroDate(date);
        QFilter[] filters = {new QFilter("employee", "=", employeeId), new QFilter("usablestatus", "=", "1")};
        // Loads every usable version of the employee and filters by date in memory; a missing
        // start or end date leaves that side of the range open.
        return Arrays.stream(ATT_FILE.query(null, filters))
                .filter(file -> (file.getDate("startdate") == null || !file.getDate("startdate").after(day))
                        && (file.getDate("enddate") == null || !file.getDate("enddate").before(day)))
                .collect(Collectors.toList());
    }
}
