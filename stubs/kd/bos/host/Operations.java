// Platform stand-in: the standard operations on rows, shared by views and OperationServiceHelper
package kd.bos.host;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {
    /** Bill status each status-changing operation leaves (A saved, B submitted, C audited, D in approval, G discarded). */
    private static final Map<String, String> STATUS = new HashMap<>();

    static {
        STATUS.put("submit", "B");
        STATUS.put("unsubmit", "A");
        STATUS.put("audit", "C");
        STATUS.put("submiteffect", "C");
        STATUS.put("discard", "G");
    }

    private Operations() {
    }

    /** save/submit/unsubmit/audit/discard store the rows (with billstatus), delete removes them; other keys change nothing. */
    public static OperationResult run(String key, String entityNumber, DynamicObject[] rows) {
        OperationResult result = new OperationResult();
        for (DynamicObject row : rows == null ? new DynamicObject[0] : rows) {
            boolean hasStatus = row.getDataEntityType().getProperties().get("billstatus") != null;
            if ("unsubmit".equals(key) && hasStatus && !"B".equals(row.getString("billstatus")) && !"D".equals(row.getString("billstatus"))) {
                result.setSuccess(false);   // the platform's status check: only a submitted or in-approval bill is withdrawn
                result.setMessage("单据状态不是已提交，不能撤销。");
                result.getValidateResult().getValidateErrors().add(result.getMessage());
                continue;
            }
            if ("delete".equals(key)) {
                Store.delete(entityNumber, row.getPkValue());
            } else if ("save".equals(key) || STATUS.containsKey(key)) {
                if (hasStatus && STATUS.containsKey(key)) {
                    row.set("billstatus", STATUS.get(key));
                } else if (hasStatus && (row.getString("billstatus") == null || row.getString("billstatus").isEmpty())) {
                    row.set("billstatus", "A");
                }
                if (row.getDataEntityType().getProperties().get("billno") != null
                        && (row.getString("billno") == null || row.getString("billno").isEmpty())) {   // numbered by its coding rule
                    row.set("billno", kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(entityNumber, row, null));
                }
                if (row.getDataEntityType().getProperties().get("creator") != null && row.get("creator") == null) {
                    row.set("creator", RequestContext.get().getCurrUserId());   // the platform stamps a new record's creator
                    if (row.getDataEntityType().getProperties().get("createtime") != null) {
                        row.set("createtime", new Date());
                    }
                }
                Store.save(row);
            }
            result.getSuccessPkIds().add(row.getPkValue());
        }
        return result;
    }
}
