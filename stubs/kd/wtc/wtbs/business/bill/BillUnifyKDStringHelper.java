// Sibling-module replacement (kd.wtc.wtbs): messages of the unified bill services
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.resource.ResManager;

public final class BillUnifyKDStringHelper {
    private static final String RES = "wtc-wtbs-business";

    private BillUnifyKDStringHelper() {
    }

    public static String repeat(String billNo) {
        return ResManager.loadKDString("单据{0}已打开。", "BillUnifyKDStringHelper_0", RES, billNo);
    }

    public static String attErrorByPersonNum(String personNumber) {
        return ResManager.loadKDString("未找到人员编号{0}的考勤档案。", "BillUnifyKDStringHelper_1", RES, personNumber);
    }

    public static String personNumForAttError(String billName) {
        return ResManager.loadKDString("该人员编号对应的考勤档案不能发起{0}。", "BillUnifyKDStringHelper_2", RES, billName);
    }
}
