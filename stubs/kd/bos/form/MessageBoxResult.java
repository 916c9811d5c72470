// Platform stand-in: answer to a message box (Yes = OK).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
