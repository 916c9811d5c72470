// Sibling-module replacement (kd.hr.impt): error messages of an import, per Excel row.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLog {
    private final Map<Integer, List<String>> rowErrors = new TreeMap<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String msg) {
        for (int row = startIndex; row <= endIndex; row++) {
            rowErrors.computeIfAbsent(row, k -> new ArrayList<>()).add(msg);
        }
    }

    /** Excel row index -> its error messages. */
    public Map<Integer, List<String>> getRowErrors() {
        return rowErrors;
    }
}
