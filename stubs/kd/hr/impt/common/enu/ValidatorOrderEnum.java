// Sibling-module replacement (kd.hr.impt): when a custom validator runs relative to the built-in ones.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    AFTER
}
