// Platform stand-in: a control of a form, known by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.host.Host;

public class Control {
    protected String key;
    protected IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    protected void show(String line) {
        Host.show(view, line);
    }
}
