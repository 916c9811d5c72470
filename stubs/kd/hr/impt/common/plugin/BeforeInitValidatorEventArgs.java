// Sibling-module replacement (kd.hr.impt): validator registration; carries the extParams left at afterLoadStartPage.
package kd.hr.impt.common.plugin;

import java.util.EnumMap;
import java.util.Map;

import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class BeforeInitValidatorEventArgs {
    private final String extParams;
    private final Map<ValidatorEnum, AbstractValidateHandler> validators = new EnumMap<>(ValidatorEnum.class);

    /** @param extParams the value of AfterLoadStartPageEventArgs.getExtParams() of the same import */
    public BeforeInitValidatorEventArgs(String extParams) {
        this.extParams = extParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setValidator(ValidatorEnum key, AbstractValidateHandler handler) {
        validators.put(key, handler);
    }

    /** The handler the engine runs for that slot, or null. */
    public AbstractValidateHandler getValidator(ValidatorEnum key) {
        return validators.get(key);
    }
}
