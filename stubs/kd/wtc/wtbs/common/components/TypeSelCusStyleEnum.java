// Sibling-module replacement (kd.wtc.wtbs): event keys of the mobile option picker
package kd.wtc.wtbs.common.components;

public enum TypeSelCusStyleEnum {
    SUPSIGN("supsign");

    private final String event;

    TypeSelCusStyleEnum(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
