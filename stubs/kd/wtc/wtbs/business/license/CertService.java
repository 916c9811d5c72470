// Sibling-module replacement (kd.wtc.wtbs): licence display only; shows the certificate message it is handed.
package kd.wtc.wtbs.business.license;

import java.util.Map;

import kd.bos.form.IFormView;

public class CertService {
    public static void showWarnInfoByCertMsg(Map<String, Object> certMsg, IFormView view) {
        view.showTipNotification(String.valueOf(certMsg.get("msg")));
    }

    public static void showErrorInfoByCertMsg(Map<String, Object> certMsg, IFormView view) {
        view.showErrorNotification(String.valueOf(certMsg.get("msg")));
    }
}
