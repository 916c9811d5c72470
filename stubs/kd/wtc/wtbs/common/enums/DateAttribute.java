// Sibling-module replacement (kd.wtc.wtbs): date properties; the id is the pk of the wtbd_dateproperty row
package kd.wtc.wtbs.common.enums;

public enum DateAttribute {
    WORKDAY(1L);

    private final Long id;

    DateAttribute(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
