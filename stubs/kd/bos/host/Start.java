// Platform stand-in: the start; reads a JSON script, loads its data and plays its steps through Host, printing what the views did.
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.HRImportEngine;

/**
 * Script: {"data": {entity: [rows]}, "steps": [step, ...]}. Integral numbers become Long. Steps act on the current
 * form (the last opened one still open) unless "on" names another (index in opening order, or form id).
 * <pre>
 * {"open": formId, "status": "ADDNEW|EDIT|VIEW", "pk": id, "params": {..}, "parent": index|formId}
 * {"list": billFormId, "form": listFormId, "params": {..}, "parent": index|formId}
 * {"set": field, "value": v, "row": n}         field value ("yyyy-MM-dd[ HH:mm:ss]" for dates, ids for basedata)
 * {"click": key}                               control, button or toolbar item
 * {"operation": key}                           run an operation by key
 * {"f7": field, "row": n, "pick": [ids]}       open a field's picker, then pick rows (omit "pick" to leave it open)
 * {"pick": [ids]}                              pick rows in the picker that is open (e.g. opened by a click)
 * {"select": [ids]}                            tick list rows
 * {"hyperlink": field, "row": n}               click a list hyperlink cell (row = index in the fetched rows)
 * {"search": field, "values": [..]}           pick values in the list's filter panel and search (dates as text)
 * {"chat": field}                              hover a list cell's chat widget (e.g. "creator.name")
 * {"confirm": "Yes|No"}                        answer the open confirm box
 * {"close": true}                              close the form
 * {"data": {entity: [rows]}}                   put / replace stored rows
 * {"import": formId, "rows": [{..}, ..]}       import rows into the bill form from the current form (its list) through
 *                                              the HR import engine (a row: the bill's fields by key, basedata by
 *                                              number); prints each bad row's messages and each saved bill's references
 * </pre>
 */
public final class Start {
    public static void main(String[] args) throws Exception {
        JSONObject script = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
                Feature.OrderedField);
        Host.reset();
        if (script.containsKey("data")) {
            Host.put(script.getJSONObject("data"));
        }
        Host.log.clear();
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; i < steps.size(); i++) {
            JSONObject s = (JSONObject) Host.longs(steps.getJSONObject(i));
            System.out.println("> " + s.toJSONString());
            try {
                step(s);
            } catch (RuntimeException e) {
                Host.record("exception: " + e);
                e.printStackTrace(System.out);
            }
            for (String line : Host.log) {
                System.out.println("  " + line);
            }
            Host.log.clear();
        }
    }

    private static void step(JSONObject s) {
        int row = s.containsKey("row") ? s.getIntValue("row") : -1;
        IFormView parent = s.get("parent") == null ? null : Host.find(s.get("parent"));
        if (s.containsKey("on")) {
            Host.activate(Host.find(s.get("on")));
        }
        Map<String, Object> params = s.getJSONObject("params");
        if (s.containsKey("open")) {
            Host.open(s.getString("open"), s.getString("status"), s.get("pk"), params, parent);
        } else if (s.containsKey("list")) {
            Host.openList(s.getString("form"), s.getString("list"), params, parent);
        } else if (s.containsKey("set")) {
            Host.setValue(s.getString("set"), s.get("value"), row);
        } else if (s.containsKey("click")) {
            Host.click(s.getString("click"));
        } else if (s.containsKey("operation")) {
            Host.operate(s.getString("operation"));
        } else if (s.containsKey("f7")) {
            Host.f7(s.getString("f7"), row);
            if (s.containsKey("pick")) {
                Host.pick(s.getJSONArray("pick").toArray());
            }
        } else if (s.containsKey("pick")) {
            Host.pick(s.getJSONArray("pick").toArray());
        } else if (s.containsKey("select")) {
            Host.select(s.getJSONArray("select").toArray());
        } else if (s.containsKey("hyperlink")) {
            Host.hyperlink(s.getString("hyperlink"), row);
        } else if (s.containsKey("search")) {
            List<Object> values = new ArrayList<>();
            for (Object v : s.getJSONArray("values")) {
                values.add(v instanceof String && ((String) v).matches("\\d{4}-\\d\\d-\\d\\d") ? new java.util.Date(java.sql.Date.valueOf((String) v).getTime()) : v);
            }
            ((ListView) Host.current()).search(s.getString("search"), values);
        } else if (s.containsKey("chat")) {
            ((ListView) Host.current()).chat(s.getString("chat"));
        } else if (s.containsKey("confirm")) {
            Host.confirm("Yes".equalsIgnoreCase(s.getString("confirm")));
        } else if (s.containsKey("close")) {
            Host.close();
        } else if (s.containsKey("data")) {
            Host.put(s.getJSONObject("data"));
        } else if (s.containsKey("import")) {
            importRows(s.getString("import"), s.getJSONArray("rows").toJavaList(JSONObject.class));
        }
    }

    private static void importRows(String formId, List<JSONObject> rows) {
        IFormView view = Host.current();
        ImportLog importLog = new ImportLog();
        Map<Integer, DynamicObject> saved = HRImportEngine.importRows(view == null ? null : view.getPageId(), formId, rows, importLog);
        importLog.getRowErrors().forEach((row, messages) -> Host.show(view, "import row " + row + ": " + String.join(" ", messages)));
        saved.forEach((row, bill) -> {
            List<String> references = new ArrayList<>();
            for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
                if (bill.get(p) instanceof DynamicObject) {
                    references.add(p.getName() + "=" + Host.text(bill.get(p)) + " (" + ((DynamicObject) bill.get(p)).getPkValue() + ")");
                }
            }
            Host.show(view, "import row " + row + " saved " + bill.getPkValue() + ": " + String.join(", ", references));
        });
    }
}
