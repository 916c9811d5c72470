// Platform stand-in: a text label.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        show("label " + key + " = " + text);
    }
}
