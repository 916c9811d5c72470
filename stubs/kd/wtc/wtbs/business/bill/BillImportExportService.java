// Sibling-module replacement (kd.wtc.wtbs): import/export helpers of bills
package kd.wtc.wtbs.business.bill;

import java.util.HashSet;
import java.util.Set;

import kd.hr.impt.common.dto.ImportLog;

public final class BillImportExportService {
    private BillImportExportService() {
    }

    /** Every Excel row index that already has an error in the log. */
    public static Set<Integer> getImportErrorRowNumber(ImportLog importLog) {
        return new HashSet<>(importLog.getRowErrors().keySet());
    }
}
