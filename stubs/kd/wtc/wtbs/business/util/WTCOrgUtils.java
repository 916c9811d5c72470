// Sibling-module replacement (kd.wtc.wtbs): the org picked in a list's filter
package kd.wtc.wtbs.business.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.mvc.list.ListView;

public final class WTCOrgUtils {
    private WTCOrgUtils() {
    }

    /** The org selected in the list's filter on orgField; 0 when none. */
    public static long getDefaultSelectOrgIds(ListView listView, String orgField) {
        List<Object> values = listView.getFilterValues(orgField);
        if (values == null || values.isEmpty() || values.get(0) == null) {
            return 0L;
        }
        return Long.parseLong(values.get(0).toString());
    }

    /** The org selected in the list's org filter, else the current user's org. */
    public static long getDefaultOrgIdOfList(ListView listView) {
        long orgId = getDefaultSelectOrgIds(listView, "org");
        return orgId != 0L ? orgId : RequestContext.get().getOrgId();
    }
}
