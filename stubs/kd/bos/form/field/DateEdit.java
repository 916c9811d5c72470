// Platform stand-in: a date field.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.host.Host;

public class DateEdit extends FieldEdit {
    /** Earliest date the picker lets the user choose (Host.setValue refuses earlier days). */
    public Date minDate;

    public void setMinDate(Date date) {
        minDate = date;
        show("min date " + key + " = " + Host.text(date));
    }

    public void setMaxDate(Date date) {
        show("max date " + key + " = " + Host.text(date));
    }
}
