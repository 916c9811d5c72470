// Platform stand-in: the list grid control (billlistap) of a list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public void refresh() {
        ((IListView) view).refresh();
    }

    public void clearSelection() {
        ((IListView) view).clearSelection();
    }
}
