// Sibling-module replacement (kd.wtc.wtbs): finds the attendance file of imported bills from the person number
package kd.wtc.wtbs.business.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;

public class BillImportMatchAttFileService {
    private final String personNumKey;
    private final String dateKey;
    private final String attFileKey;

    public BillImportMatchAttFileService(String personNumKey, String dateKey, String attFileKey, String billName) {
        this.personNumKey = personNumKey;
        this.dateKey = dateKey;
        this.attFileKey = attFileKey;
    }

    /**
     * For each bill with a person number and no file number, writes {number} of the person's file valid
     * on all entry dates (the current one when there are none) under attFileKey. When no single file is
     * found and a log is given, the bill's rows get an error.
     */
    public void setSourceDataAttFileNum(List<ImportBillData> bills, ImportLog importLog) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_attfilebase");
        for (ImportBillData billData : bills) {
            JSONObject bill = billData.getData().getJSONObject(billData.getMainEntityId());
            String personNumber = bill == null ? null : bill.getString(personNumKey);
            JSONObject attFile = bill == null ? null : bill.getJSONObject(attFileKey);
            if (WTCStringUtils.isEmpty(personNumber) || (attFile != null && WTCStringUtils.isNotEmpty(attFile.getString("number")))) {
                continue;
            }
            QFilter person = new QFilter("employee.number", "=", personNumber);
            Set<String> numbers = new LinkedHashSet<>();
            List<Date> dates = getEntryDate(billData);
            if (dates.isEmpty()) {
                addNumbers(numbers, helper.query("number", new QFilter[]{person, new QFilter("iscurrentversion", "=", Boolean.TRUE)}));
            }
            for (Date date : dates) {
                DynamicObject[] files = helper.query("number", new QFilter[]{person, BillCommonService.validOn(date, date)});
                if (files.length == 0) {
                    numbers.clear();
                    break;
                }
                addNumbers(numbers, files);
            }
            if (numbers.size() == 1) {
                JSONObject number = new JSONObject();
                number.put("number", numbers.iterator().next());
                bill.put(attFileKey, number);
            } else if (importLog != null) {
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                        BillUnifyKDStringHelper.attErrorByPersonNum(personNumber));
            }
        }
    }

    /** The dates under dateKey ("entry.field") in the bill's entry rows. */
    public List<Date> getEntryDate(ImportBillData billData) {
        String[] path = dateKey.split("\\.");
        return entryDates(billData.getData().getJSONObject(billData.getMainEntityId()), path[0], path[path.length - 1]);
    }

    static List<Date> entryDates(JSONObject bill, String entryKey, String field) {
        List<Date> dates = new ArrayList<>();
        JSONArray rows = bill == null ? null : bill.getJSONArray(entryKey);
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Object value = rows.getJSONObject(i).get(field);
            Date date = value instanceof Date ? (Date) value : value instanceof Number ? new Date(((Number) value).longValue())
                    : value == null ? null : WTCDateUtils.str2Date(value.toString(), "yyyy-MM-dd");
            if (date != null) {
                dates.add(date);
            }
        }
        return dates;
    }

    private static void addNumbers(Set<String> numbers, DynamicObject[] files) {
        for (DynamicObject file : files) {
            numbers.add(file.getString("number"));
        }
    }
}
