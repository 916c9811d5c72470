/*
 * Returns a new data helper bound to whatever bill identifier it is given, so list code can load
 * and save records by its own form id.
 */
package kd.wtc.wtpm.business.signcard;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 按单据标识取数据服务
 */
public final class SignCardHelperFactory {

    private SignCardHelperFactory() {
    }

    /**
     * 补签单各表单（为他人、本人及其变更单）共用同一份单据数据，列表的单据标识即可用来读写
     */
    public static HRBaseServiceHelper getHelper(String billFormId) {
        return new HRBaseServiceHelper(billFormId);
    }
}
