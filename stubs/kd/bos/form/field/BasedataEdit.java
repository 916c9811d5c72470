// Platform stand-in: a basedata (reference) field; opening its picker first asks the F7 listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.base.BaseView;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getF7Listeners() {
        return listeners;
    }

    /** Opens the field's picker (row = the focused row of the field's entry). */
    public void click() {
        ((BaseView) view).openF7(key, -1);
    }
}
