// Sibling-module replacement (kd.wtc.wtbs): reads the attendance-bill system parameters (wtbs_billsysparam)
package kd.wtc.wtbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.bill.BillSystemParam;

public final class SystemParamQueryUtil {
    /** Days back a sign-card date may go when no parameter row is stored (then nothing is required and future dates are allowed). */
    private static final int DEFAULT_SIGN_CARD_MAX_DATE = 30;

    private SystemParamQueryUtil() {
    }

    public static BillSystemParam getBillSystemParam() {
        DynamicObject[] rows = new HRBaseServiceHelper("wtbs_billsysparam").loadDynamicObjectArray(null);
        if (rows.length == 0) {
            return new BillSystemParam(DEFAULT_SIGN_CARD_MAX_DATE, false, true);
        }
        return new BillSystemParam(rows[0].getInt("signcardmaxdate"), rows[0].getBoolean("accesstagmustinput"),
                rows[0].getBoolean("allowsignfuture"));
    }
}
