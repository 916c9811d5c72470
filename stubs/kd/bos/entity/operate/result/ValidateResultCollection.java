// Platform stand-in: the validation errors of an operation
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<String> errors = new ArrayList<>();

    /** Error messages, in order. */
    public List<String> getValidateErrors() {
        return errors;
    }
}
