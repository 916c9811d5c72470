// Sibling-module replacement (kd.wtc.wtbs): app, entity and attendance-file field of a bill
package kd.wtc.wtbs.common.model.bill.unifybill;

public class UnifyBillApplyAttr {
    private final String attFileField;

    public UnifyBillApplyAttr(String appId, String entityNumber, String attFileField) {
        this.attFileField = attFileField;
    }

    public String getAttFileField() {
        return attFileField;
    }
}
