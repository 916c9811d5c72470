// Platform stand-in: a multi-basedata field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
