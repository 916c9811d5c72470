// Platform stand-in: show parameter of a mobile form.
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
    public void setLocate(boolean locate) {
    }

    public void setDebugModel(boolean debugModel) {
    }
}
