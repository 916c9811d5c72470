// Platform stand-in: a tab control; its pages are the form's tab-page controls in layout order.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.base.BaseView;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String active;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (String k : ((BaseView) view).getControlKeys()) {
            Control c = view.getControl(k);
            if (c instanceof TabPage) {
                items.add(c);
            }
        }
        return items;
    }

    /** Selects a page; a switch to another page reaches the tab-select listeners. */
    public void activeTab(String pageKey) {
        if (pageKey.equals(active)) {
            return;
        }
        active = pageKey;
        show("tab selected " + pageKey);
        TabSelectEvent e = new TabSelectEvent(this, pageKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(e);
        }
    }
}
