// Platform stand-in: the control of a field (base of the typed field controls).
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        show("required " + key + " " + mustInput);
    }
}
