// Platform stand-in: a date-time field (date fields get this control too, so both casts work).
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
}
