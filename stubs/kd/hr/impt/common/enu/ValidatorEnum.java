// Sibling-module replacement (kd.hr.impt): validator slots of the import engine.
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    CUSTOM_VALIDATOR
}
