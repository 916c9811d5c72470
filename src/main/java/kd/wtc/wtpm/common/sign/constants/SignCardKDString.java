/*
 * Messages of the sign-card list.
 */
package kd.wtc.wtpm.common.sign.constants;

import kd.bos.dataentity.resource.ResManager;

public final class SignCardKDString {

    private SignCardKDString() {
    }

    public static String attFileHasInvalid() {
        // Looked up under key SignCardKDString_0 in the wtc-wtpm-business resources; the Chinese
        // text is the default.
        return ResManager.loadKDString("所选签卡记录的考勤档案已失效，不能操作。", "SignCardKDString_0", "wtc-wtpm-business");
    }
}
