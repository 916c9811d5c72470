// Sibling-module replacement (kd.hr.impt): the HR import engine; runs a form's import plugins over the rows of an import file and saves the bills that pass.
package kd.hr.impt.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormMeta;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public final class HRImportEngine {
    private HRImportEngine() {
    }

    /**
     * Imports rows into the bill form formId, launched from the page pageId (the bill's list). A row holds the bill's
     * fields by their keys, entry fields beside them, basedata by number; each row is one bill with one entry row, at
     * Excel row 2, 3, ... One instance of each HRImportPlugin registered to the form gets, in order: afterLoadStartPage,
     * afterParseBillData, beforeValidate, beforeInitValidator; the validators it set then check all bills into
     * importLog, and the bills with no error get beforeCallOperation and the form's save. Returns them by Excel row.
     */
    public static Map<Integer, DynamicObject> importRows(String pageId, String formId, List<JSONObject> rows, ImportLog importLog) {
        FormMeta meta = Metadata.get(formId);
        List<HRImportPlugin> plugins = new ArrayList<>();
        for (String name : meta.plugins) {
            try {
                Class<?> type = Class.forName(name);
                if (HRImportPlugin.class.isAssignableFrom(type)) {
                    plugins.add((HRImportPlugin) type.newInstance());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create import plugin " + name, e);
            }
        }
        AfterLoadStartPageEventArgs start = new AfterLoadStartPageEventArgs(pageId);
        plugins.forEach(p -> p.afterLoadStartPage(start));
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            bills.add(parse(meta, rows.get(i), i + 2));
        }
        plugins.forEach(p -> p.afterParseBillData(new AfterParseBillDataEventArgs(bills)));
        plugins.forEach(p -> p.beforeValidate(new BeforeValidateEventArgs(bills)));
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs(start.getExtParams());
        plugins.forEach(p -> p.beforeInitValidator(init));
        for (ValidatorEnum key : ValidatorEnum.values()) {
            if (init.getValidator(key) != null) {
                init.getValidator(key).validate(bills, importLog);
            }
        }
        Map<Integer, DynamicObject> passed = new LinkedHashMap<>();
        for (ImportBillData bill : bills) {
            if (!importLog.getRowErrors().containsKey(bill.getStartIndex())) {
                passed.put(bill.getStartIndex(), toBill(meta, bill.getData().getJSONObject(formId)));
            }
        }
        DynamicObject[] toSave = passed.values().toArray(new DynamicObject[0]);
        if (toSave.length > 0) {
            plugins.forEach(p -> p.beforeCallOperation(new BeforeCallOperationEventArgs(toSave)));
            OperationServiceHelper.executeOperate("save", formId, toSave, OperateOption.create());
        }
        return passed;
    }

    /** The bill JSON of one row: header fields, entry fields in one row of their entry, basedata as {number}. */
    private static ImportBillData parse(FormMeta meta, JSONObject row, int excelIndex) {
        JSONObject bill = new JSONObject(true);
        bill.put("$excelIndex", excelIndex);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object value = e.getValue();
            String type = meta.fieldType(e.getKey());
            if (value != null && type != null && type.startsWith("basedata:")) {
                JSONObject number = new JSONObject();
                number.put("number", String.valueOf(value));
                value = number;
            }
            String entry = meta.entryOf(e.getKey());
            if (entry == null) {
                bill.put(e.getKey(), value);
                continue;
            }
            if (!bill.containsKey(entry)) {
                JSONArray entryRows = new JSONArray();
                entryRows.add(new JSONObject(true));
                bill.put(entry, entryRows);
            }
            bill.getJSONArray(entry).getJSONObject(0).put(e.getKey(), value);
        }
        JSONObject data = new JSONObject();
        data.put(meta.number, bill);
        return new ImportBillData(meta.number, data, meta.name, excelIndex, excelIndex);
    }

    /** A new bill of the form from its JSON; a basedata {number} becomes the record of that number (none if unknown). */
    private static DynamicObject toBill(FormMeta meta, JSONObject json) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(meta.number);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (e.getValue() instanceof JSONArray) {
                for (Object entryRow : (JSONArray) e.getValue()) {
                    DynamicObject row = new DynamicObject(bill.getDynamicObjectCollection(e.getKey()).getDynamicObjectType());
                    ((JSONObject) entryRow).forEach((key, value) -> set(meta, row, key, value));
                    bill.getDynamicObjectCollection(e.getKey()).add(row);
                }
            } else if (!e.getKey().startsWith("$")) {
                set(meta, bill, e.getKey(), e.getValue());
            }
        }
        return bill;
    }

    private static void set(FormMeta meta, DynamicObject row, String key, Object value) {
        if (value instanceof JSONObject) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(meta.fieldType(key).substring("basedata:".length()), "id",
                    new QFilter[]{new QFilter("number", "=", ((JSONObject) value).getString("number"))});
            value = record == null ? null : record.getPkValue();
        }
        row.set(key, value);
    }
}
