// Platform stand-in: a page of a tab control.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {
    public void setText(LocaleString text) {
        show("tab " + key + " = " + text.getLocaleValue());
    }
}
