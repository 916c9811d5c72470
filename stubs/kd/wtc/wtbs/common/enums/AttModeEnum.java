// Sibling-module replacement (kd.wtc.wtbs): attendance modes (attmode codes)
package kd.wtc.wtbs.common.enums;

public enum AttModeEnum {
    ONES_CARD("A");

    private final String code;

    AttModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
