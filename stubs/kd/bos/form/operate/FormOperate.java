// Platform stand-in: an operation run from a form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, LocaleString operateName) {
        super(operateKey, operateName);
    }
}
