// Platform stand-in: base of an operation plugin; the host hands it the operation's option and runs its hook on the operation's rows
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Runs inside the operation, before its rows are stored or deleted. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
