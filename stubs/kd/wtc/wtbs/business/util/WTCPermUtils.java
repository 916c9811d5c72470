// Sibling-module replacement (kd.wtc.wtbs): permission checks between views
package kd.wtc.wtbs.business.util;

import kd.bos.form.IFormView;

public final class WTCPermUtils {
    private WTCPermUtils() {
    }

    /**
     * Whether the user's view permission for the embedded child changed since it opened. This stand-in
     * keeps no permission data, so a permission can never change while a page is open.
     */
    public static boolean isViewAuthChanged(IFormView child, IFormView current) {
        return false;
    }
}
