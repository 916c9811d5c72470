// Sibling-module replacement (kd.wtc.wtbs): app, entity and attendance-file field of a bill
package kd.wtc.wtbs.common.model.bill.unifybill;

public class UnifyBillApplyAttr {
    private final String appId;
    private final String entityNumber;
    private final String attFileField;

    public UnifyBillApplyAttr(String appId, String entityNumber, String attFileField) {
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.attFileField = attFileField;
    }

    public String getAppId() {
        return appId;
    }

    public String getAttFileField() {
        return attFileField;
    }
}
