// Sibling-module replacement (kd.wtc.wtbs): the summary (caption) of a new form
package kd.wtc.wtbs.business.web;

import kd.bos.form.IFormView;
import kd.wtc.wtbs.common.util.WTCStringUtils;

public final class SummaryServiceHelper {
    private SummaryServiceHelper() {
    }

    /** Shows the summary name as the caption of the new form. */
    public static void showAddSummary(IFormView view, String summaryName) {
        if (WTCStringUtils.isNotEmpty(summaryName)) {
            view.getFormShowParameter().setCaption(summaryName);
        }
    }
}
