// Platform stand-in: status a form is opened with.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
