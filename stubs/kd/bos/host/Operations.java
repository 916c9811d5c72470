// Platform stand-in: the standard operations on rows, shared by views and OperationServiceHelper
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {
    /** Bill status each status-changing operation leaves (A saved, B submitted, C audited, G discarded). */
    private static final Map<String, String> STATUS = new HashMap<>();

    static {
        STATUS.put("submit", "B");
        STATUS.put("unsubmit", "A");
        STATUS.put("audit", "C");
        STATUS.put("discard", "G");
    }

    private Operations() {
    }

    /** save/submit/unsubmit/audit/discard store the rows (with billstatus), delete removes them; other keys change nothing. */
    public static OperationResult run(String key, String entityNumber, DynamicObject[] rows) {
        OperationResult result = new OperationResult();
        for (DynamicObject row : rows == null ? new DynamicObject[0] : rows) {
            boolean hasStatus = row.getDataEntityType().getProperties().get("billstatus") != null;
            if ("delete".equals(key)) {
                Store.delete(entityNumber, row.getPkValue());
            } else if ("save".equals(key) || STATUS.containsKey(key)) {
                if (hasStatus && STATUS.containsKey(key)) {
                    row.set("billstatus", STATUS.get(key));
                } else if (hasStatus && (row.getString("billstatus") == null || row.getString("billstatus").isEmpty())) {
                    row.set("billstatus", "A");
                }
                Store.save(row);
            }
            result.getSuccessPkIds().add(row.getPkValue());
        }
        return result;
    }
}
