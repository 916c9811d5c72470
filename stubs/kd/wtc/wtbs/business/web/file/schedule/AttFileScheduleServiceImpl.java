// Sibling-module replacement (kd.wtc.wtbs): attendance-file schedules (time-zone history wtp_attfiletz)
package kd.wtc.wtbs.business.web.file.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;

public class AttFileScheduleServiceImpl {
    private static final AttFileScheduleServiceImpl INSTANCE = new AttFileScheduleServiceImpl();

    public static AttFileScheduleServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * The file BO's time-zone rows overlapping [start, end], ordered by start date, keyed by BO id
     * (full objects, so "tz" is loaded).
     */
    public Map<Long, List<DynamicObject>> queryAttFileSchedule(AttFileScheduleConfig config, AttFileScheduleQueryParam param) {
        QFilter[] filters = {new QFilter("attfile", "=", param.getBoId()),
                BillCommonService.validOn(param.getStartDate(), param.getEndDate())};
        DynamicObject[] rows = new HRBaseServiceHelper("wtp_attfiletz").query(null, filters, "startdate");
        Map<Long, List<DynamicObject>> result = new HashMap<>(2);
        for (DynamicObject row : rows) {
            result.computeIfAbsent(param.getBoId(), k -> new ArrayList<>()).add(row);
        }
        return result;
    }
}
