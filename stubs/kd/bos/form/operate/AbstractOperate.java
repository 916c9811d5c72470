// Platform stand-in: an operation object (source of the operation events).
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;

public class AbstractOperate {
    private final String operateKey;
    private final LocaleString operateName;

    public AbstractOperate(String operateKey, LocaleString operateName) {
        this.operateKey = operateKey;
        this.operateName = operateName;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }
}
