// Sibling-module replacement (kd.wtc.wtbs): card point tags (which shift a card belongs to), auto and manual
package kd.wtc.wtbs.common.enums.signcard;

public enum PointTagEnum {
    AUTO_CURRENT("A"), AUTO_PREVIOUS("B"), AUTO_NEXT("C"),
    // D/E/F are the manual codes the supplementary-sign bills store: same day, previous shift, next shift
    MANUAL_CURRENT("D"), MANUAL_PREVIOUS("E"), MANUAL_NEXT("F");

    private final String code;

    PointTagEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
