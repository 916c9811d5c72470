// Platform stand-in: arguments of a list hyperlink click; cancel stops the bill from opening.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final String fieldName;
    private final BillListHyperLinkClickEvent event;
    private boolean cancel;

    public HyperLinkClickArgs(String fieldName, BillListHyperLinkClickEvent event) {
        this.fieldName = fieldName;
        this.event = event;
    }

    public String getFieldName() {
        return fieldName;
    }

    public BillListHyperLinkClickEvent getHyperLinkClickEvent() {
        return event;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
