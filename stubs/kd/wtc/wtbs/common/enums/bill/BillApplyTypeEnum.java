// Sibling-module replacement (kd.wtc.wtbs): bill apply type ("applytyperadio": 0 self, 1 for another person)
package kd.wtc.wtbs.common.enums.bill;

public enum BillApplyTypeEnum {
    SELF("0"), OTHER("1");

    private final String code;

    BillApplyTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
