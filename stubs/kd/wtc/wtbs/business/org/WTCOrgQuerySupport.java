// Sibling-module replacement (kd.wtc.wtbs): admin-org tree queries over haos_adminorghr
package kd.wtc.wtbs.business.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.bill.BillCommonService;

public class WTCOrgQuerySupport {
    private static final WTCOrgQuerySupport INSTANCE = new WTCOrgQuerySupport();

    public static WTCOrgQuerySupport getInstance() {
        return INSTANCE;
    }

    /**
     * Every admin org below the given ones (children, grandchildren, ...) valid on that date, each as
     * {"orgId": id}. The given orgs themselves are not included.
     */
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date) {
        DynamicObject[] orgs = new HRBaseServiceHelper("haos_adminorghr").query("id,parentorg.id",
                new QFilter[]{BillCommonService.validOn(date, date)});
        Map<Long, List<Long>> children = new HashMap<>(orgs.length);
        for (DynamicObject org : orgs) {
            children.computeIfAbsent(org.getLong("parentorg.id"), k -> new ArrayList<>()).add(org.getLong("id"));
        }
        List<Map<String, Object>> result = new ArrayList<>();
        Set<Long> seen = new HashSet<>(orgIds);
        Deque<Long> queue = new ArrayDeque<>(orgIds);
        while (!queue.isEmpty()) {
            for (Long child : children.getOrDefault(queue.poll(), new ArrayList<>())) {
                if (seen.add(child)) {
                    Map<String, Object> map = new HashMap<>(2);
                    map.put("orgId", child);
                    result.add(map);
                    queue.add(child);
                }
            }
        }
        return result;
    }
}
