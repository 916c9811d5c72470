// Sibling-module replacement (kd.wtc.wtbs): metadata names and opening forms under an app
package kd.wtc.wtbs.business.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.FormMeta;
import kd.bos.host.Metadata;

public final class WtbsBusinessUtils {
    private WtbsBusinessUtils() {
    }

    /** The display name of the form's main entity, or "" when unknown. */
    public static String getMainEntityDisplayName(String formId) {
        FormMeta meta = Metadata.get(formId);
        return meta == null || meta.name == null ? "" : meta.name;
    }

    public static void openTargetFormView(IFormView view, FormShowParameter parameter, String appId) {
        parameter.setAppId(appId);
        view.showForm(parameter);
    }
}
