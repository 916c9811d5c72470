// Platform stand-in: the list's columns, handed to plugins before the list is built.
package kd.bos.form.events;

import java.util.List;

import kd.bos.entity.list.column.AbstractColumnDesc;

public class BeforeCreateListColumnsArgs {
    private final List<AbstractColumnDesc> columns;

    public BeforeCreateListColumnsArgs(List<AbstractColumnDesc> columns) {
        this.columns = columns;
    }

    public List<AbstractColumnDesc> getListColumns() {
        return columns;
    }
}
