// Platform stand-in: the standard operations on rows, shared by views and OperationServiceHelper
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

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

    /** Whether the metadata of the entity registers an operation plugin for the key. */
    public static boolean hasPlugins(String entityNumber, String key) {
        return !plugins(entityNumber, key).isEmpty();
    }

    /** The operation plugin classes the metadata of the entity registers for the key, in order. */
    private static List<String> plugins(String entityNumber, String key) {
        List<String> classes = new ArrayList<>();
        FormMeta meta = Metadata.get(entityNumber);
        if (meta != null) {
            meta.opPlugins.forEach((type, keys) -> {
                if (keys.contains(key)) {
                    classes.add(type);
                }
            });
        }
        return classes;
    }

    /**
     * save/submit/submiteffect/unsubmit/audit/discard store the rows (with billstatus and billno), delete removes them; other keys change nothing.
     * The operation plugins the metadata registers for the key run on the rows, with the option, before they are stored.
     */
    public static OperationResult run(String key, String entityNumber, DynamicObject[] rows, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject row : rows == null ? new DynamicObject[0] : rows) {
            boolean hasStatus = row.getDataEntityType().getProperties().get("billstatus") != null;
            if ("unsubmit".equals(key) && hasStatus && !"B".equals(row.getString("billstatus")) && !"D".equals(row.getString("billstatus"))) {
                result.setSuccess(false);   // the platform's status check: only a submitted or in-approval bill is withdrawn
                result.setMessage("单据状态不是已提交，不能撤销。");
                result.getValidateResult().getValidateErrors().add(result.getMessage());
                continue;
            }
            if ("save".equals(key) || STATUS.containsKey(key)) {
                if (hasStatus && STATUS.containsKey(key)) {
                    row.set("billstatus", STATUS.get(key));
                } else if (hasStatus && (row.getString("billstatus") == null || row.getString("billstatus").isEmpty())) {
                    row.set("billstatus", "A");
                }
                if (row.getDataEntityType().getProperties().get("billno") != null
                        && (row.getString("billno") == null || row.getString("billno").isEmpty())) {   // numbered by its coding rule
                    row.set("billno", CodeRuleServiceHelper.getNumber(entityNumber, row, null));
                }
                if (row.getDataEntityType().getProperties().get("creator") != null && row.get("creator") == null) {
                    row.set("creator", RequestContext.get().getCurrUserId());   // the platform stamps a new record's creator
                    if (row.getDataEntityType().getProperties().get("createtime") != null) {
                        row.set("createtime", new Date());
                    }
                }
                Store.assignIds(row);
            }
            valid.add(row);
        }
        for (String plugin : valid.isEmpty() ? new ArrayList<String>() : plugins(entityNumber, key)) {
            try {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(plugin).newInstance();
                p.setOption(option == null ? OperateOption.create() : option);
                p.beginOperationTransaction(new BeginOperationTransactionArgs(key, valid.toArray(new DynamicObject[0])));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plugin " + plugin + " of " + entityNumber, e);
            }
        }
        for (DynamicObject row : valid) {
            if ("delete".equals(key)) {
                Store.delete(entityNumber, row.getPkValue());
            } else if ("save".equals(key) || STATUS.containsKey(key)) {
                Store.save(row);
            }
            result.getSuccessPkIds().add(row.getPkValue());
        }
        return result;
    }
}
