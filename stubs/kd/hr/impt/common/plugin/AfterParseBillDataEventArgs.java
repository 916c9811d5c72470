// Sibling-module replacement (kd.hr.impt): the bills parsed from the import file.
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;

public class AfterParseBillDataEventArgs {
    private final List<ImportBillData> billDatas;

    public AfterParseBillDataEventArgs(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }
}
