// Sibling-module replacement (kd.hr.impt): the parsed bills, mutable, before validation.
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;

public class BeforeValidateEventArgs {
    private final List<ImportBillData> billDatas;

    public BeforeValidateEventArgs(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }
}
