// Sibling-module replacement (kd.wtc.wtbs): sign-card constants (none are referenced)
package kd.wtc.wtbs.common.wtpd.common.constants;

public interface SignCardConstants {
}
