// Sibling-module replacement (kd.wtc.wtbs): kinds of attendance-file schedule (TZ = time zone history wtp_attfiletz)
package kd.wtc.wtbs.common.enums;

public enum AttFileScheduleConfig {
    TZ
}
