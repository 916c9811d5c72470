// Sibling-module replacement (kd.wtc.wtbs): bill view helpers (data locks)
package kd.wtc.wtbs.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mutex.DataMutex;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class WTCBillViewUtils {
    private WTCBillViewUtils() {
    }

    /** Takes the lock on (id, entity, operation); on failure appends who holds it to errMsg and returns false. */
    public static boolean requireMutex(String id, String entityNumber, String opKey, StringBuilder errMsg) {
        DataMutex mutex = DataMutex.create();
        if (mutex.require(id, entityNumber, opKey)) {
            return true;
        }
        Long userId = mutex.getLockUser(id, entityNumber, opKey);
        DynamicObject user = new HRBaseServiceHelper("bos_user").loadSingle(userId);
        String userName = user == null ? String.valueOf(userId) : user.getString("name");
        errMsg.append(ResManager.loadKDString("数据已被{0}锁定，请稍后再试。", "WTCBillViewUtils_0", "wtc-wtbs-formplugin", userName));
        return false;
    }
}
