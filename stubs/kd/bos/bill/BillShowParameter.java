// Platform stand-in: show parameter of a bill form; its bill status mirrors the form status.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
    public BillOperationStatus getBillStatus() {
        return BillOperationStatus.valueOf(getStatus().name());
    }

    public void setBillStatus(BillOperationStatus status) {
        setStatus(OperationStatus.valueOf(status.name()));
    }
}
