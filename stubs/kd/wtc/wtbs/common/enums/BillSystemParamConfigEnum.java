// Sibling-module replacement (kd.wtc.wtbs): which bill's system parameters apply
package kd.wtc.wtbs.common.enums;

public enum BillSystemParamConfigEnum {
    SUPPLE, SIGNCARD
}
