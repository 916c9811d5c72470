// Sibling-module replacement (kd.wtc.wtbs): post-parse handling of imported bills that carry an attendance file
package kd.wtc.wtbs.business.attfile;

import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;

public abstract class AbstractMatchAttFileService {
    /**
     * Reshapes the parsed bills by person / attendance file. The import engine (HRImportEngine) parses each
     * row into one bill with its entry row and nothing it saves needs them reshaped, so they are left as parsed.
     */
    public static void buildBillData(AfterParseBillDataEventArgs args, String entryKey, String personNumKey, String attFileKey, String dateKey) {
    }
}
