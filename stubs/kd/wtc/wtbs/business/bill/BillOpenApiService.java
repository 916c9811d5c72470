// Sibling-module replacement (kd.wtc.wtbs): fills a new bill from the custom params of an external launch
package kd.wtc.wtbs.business.bill;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;

public class BillOpenApiService {
    private static final BillOpenApiService INSTANCE = new BillOpenApiService();
    private static final String ENTRY = "entryentity";

    public static BillOpenApiService getInstance() {
        return INSTANCE;
    }

    /** When the custom param "entryentity" holds rows (field -> value maps), appends one entry row per map. */
    public void fillBillEntryFromCustomParams(IFormView view, BillTypeEnum billType) {
        Object rows = view.getFormShowParameter().getCustomParam(ENTRY);
        if (!(rows instanceof Iterable)) {
            return;
        }
        IDataModel model = view.getModel();
        for (Object row : (Iterable<?>) rows) {
            if (row instanceof Map) {
                int index = model.createNewEntryRow(ENTRY);
                ((Map<?, ?>) row).forEach((field, value) -> model.setValue(String.valueOf(field), value, index));
            }
        }
    }
}
