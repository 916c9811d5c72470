// Platform stand-in: a date field.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.host.Host;

public class DateEdit extends FieldEdit {
    public void setMinDate(Date date) {
        show("min date " + key + " = " + Host.text(date));
    }

    public void setMaxDate(Date date) {
        show("max date " + key + " = " + Host.text(date));
    }
}
