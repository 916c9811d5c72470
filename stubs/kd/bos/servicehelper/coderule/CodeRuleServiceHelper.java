// Platform stand-in: code rules; a plain increasing number per stored entity
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CodeRuleServiceHelper {
    /** The next code of that entity: "1", "2", ... counted on from the rows already stored. */
    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        return String.valueOf(Store.nextCode(entityNumber));
    }
}
