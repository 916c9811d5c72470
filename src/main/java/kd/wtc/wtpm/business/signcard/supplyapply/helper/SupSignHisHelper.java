/*
 * Looks up two kinds of attendance-file history. One is the time-zone schedule record valid on a
 * single day, read through the attendance-file schedule service. The other is the file versions
 * that carry a supplement rule, grouped by business id from SupSignHelper.queryAttFile.
 */
package kd.wtc.wtpm.business.signcard.supplyapply.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;

/**
 * 考勤档案历史（时区、补签方案）查询
 */
public final class SupSignHisHelper {

    private SupSignHisHelper() {
    }

    /**
     * 考勤档案在某天有效的时区历史记录（含"tz"），没有时为null
     */
    public static DynamicObject getTimeZoneHis(long attFileBoId, Date date) {
        if (date == null) {
            return null;
        }
        // The query uses that one day as both start and end; of the records returned for this
        // business id, only the first is used.
        AttFileScheduleQueryParam param = new AttFileScheduleQueryParam();
        param.setBoId(attFileBoId);
        param.setStartDate(date);
        param.setEndDate(date);
        param.setLoad(Boolean.TRUE);
        List<DynamicObject> timeZones = AttFileScheduleServiceImpl.getInstance()
                .queryAttFileSchedule(AttFileScheduleConfig.TZ, param).get(attFileBoId);
        return timeZones == null || timeZones.isEmpty() ? null : timeZones.get(0);
    }

    /**
     * 各考勤档案的补签方案历史：档案的可用版本中配置了补签规则的，按生效日期排序；没有方案的档案不在结果中
     */
    public static Map<Long, List<DynamicObject>> getAttFilePlanHis(List<Long> attFileBoIds) {
        // LinkedHashMap keeps business ids in the order their first planned version arrives, which
        // follows the startdate sort of queryAttFile.
        Map<Long, List<DynamicObject>> planHis = new LinkedHashMap<>();
        for (DynamicObject attFile : SupSignHelper.queryAttFile(new HashSet<>(attFileBoIds))) {
            if (attFile.getDynamicObject("supsignrule") != null) {
                planHis.computeIfAbsent(attFile.getLong("boid"), boId -> new ArrayList<>()).add(attFile);
            }
        }
        return planHis;
    }
}
