// Platform stand-in: a do-nothing operation (any non-standard key); carries the list rows selected when it ran.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    private ListSelectedRowCollection listSelectedData;

    public Donothing(String operateKey, LocaleString operateName) {
        super(operateKey, operateName);
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection rows) {
        this.listSelectedData = rows;
    }
}
