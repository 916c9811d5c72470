// Sibling-module replacement (kd.hr.impt): hooks the HR import engine calls on one plugin instance, in this order.
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {
    default void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
    }

    default void afterParseBillData(AfterParseBillDataEventArgs args) {
    }

    default void beforeValidate(BeforeValidateEventArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }
}
