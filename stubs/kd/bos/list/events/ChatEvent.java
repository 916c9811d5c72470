// Platform stand-in: a list cell's chat widget is about to show; cancellable.
package kd.bos.list.events;

public class ChatEvent {
    private final String fieldKey;
    private boolean cancel;

    public ChatEvent(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
