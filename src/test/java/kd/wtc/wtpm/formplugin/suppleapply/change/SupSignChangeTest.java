/*
 * Tests change bills for supplementary signing: opening one from the list, the lock that blocks a
 * second change of the same bill, cancelling and restoring entry rows, the history list each
 * change form opens, and how that list opens each past bill. change.json is reloaded before each
 * test. The helpers count log lines containing a text, find the most recently opened view of a
 * form, run an operation on a given view and entry row, and render each entry row's cancel flag.
 */
package kd.wtc.wtpm.formplugin.suppleapply.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;

public class SupSignChangeTest {

    @Before
    public void load() {
        Host.reset();
        Host.put(JSON.parseObject(new Scanner(getClass().getResourceAsStream("change.json"), "UTF-8")
                .useDelimiter("\\A").next()));
    }

    private static long count(String part) {
        return Host.log.stream().filter(l -> l.contains(part)).count();
    }

    /**
     * Searches from the newest opened view backwards and returns null when no view of that form
     * was opened.
     */
    private static BaseView last(String formId) {
        for (int i = Host.opened.size() - 1; i >= 0; i--) {
            if (formId.equals(Host.opened.get(i).getFormShowParameter().getFormId())) {
                return Host.opened.get(i);
            }
        }
        return null;
    }

    /**
     * A row of -1 leaves the current entry row as it is; operations such as cancelentry act on the
     * row set here.
     */
    private static void act(BaseView v, String op, int row) {
        Host.activate(v);
        if (row >= 0) {
            ((AbstractFormDataModel) v.getModel()).setEntryCurrentRowIndex("entryentity", row);
        }
        Host.operate(op);
    }

    /**
     * One character per entry row, x when cancelstatus is set and - otherwise; "-x" means only the
     * second row is cancelled.
     */
    private static String cancels(BaseView v) {
        StringBuilder b = new StringBuilder();
        for (DynamicObject r : v.getModel().getEntryEntity("entryentity")) {
            b.append(r.getBoolean("cancelstatus") ? 'x' : '-');
        }
        return b.toString();
    }

    @Test
    public void changeFromListLocksCopiesAndTogglesCancel() {
        BaseView list = (BaseView) Host.openList(null, "wtpm_supsignpc", null, null);
        Host.select(11L);
        act(list, "change", -1);
        BaseView first = last("wtpm_supsignpcchange");
        assertEquals(1, count("[wtpm_supsignpcchange] open ADDNEW caption=补签变更-张三"));
        act(list, "change", -1);
        // While the first change form is open the bill is locked, so a second change is cancelled.
        assertEquals(1, count("[wtpm_supsignpcchange] open cancelled: 数据已被"));
        Host.activate(first);
        Host.setValue("treatmethodgroup", "1", -1);
        assertTrue(first.getModel().getDataEntity().getBoolean("iscancel"));
        // Method 1 marks the whole bill as cancelled and hides the row operations column.
        assertEquals(1, count("[wtpm_supsignpcchange] visible false operationcolumnap"));
        act(first, "cancelentry", 0);
        Host.close();
        assertEquals(0, count("unsaved"));

        Host.activate(list);
        Host.select(11L);
        Host.operate("change");
        BaseView bill = last("wtpm_supsignpcchange");
        assertTrue(bill != first);
        long id = bill.getModel().getDataEntity().getLong("id");
        // The history list holds only bill 11 until the new change bill is saved.
        assertEquals(1, count("1 rows; filters [id in [" + id + ", 11]]"));
        assertEquals("-x", cancels(bill));
        act(bill, "cancelentry", 0);
        assertEquals("xx", cancels(bill));
        Host.setValue("treatmethodgroup", "1", -1);
        Host.setValue("treatmethodgroup", "2", -1);
        // Going from method 1 to 2 resets the flags to -x, the state the bill opened with, which
        // drops the row 0 cancel.
        assertEquals("-x", cancels(bill));
        act(bill, "revokecancel", 1);
        assertEquals("--", cancels(bill));
        act(bill, "save", -1);
        act(list, "refresh", -1);
        assertEquals(1, count("[wtpm_supsignpc list] 1 rows"));
        // After save the list shows one row, and the history list now holds two.
        assertEquals(1, count("2 rows; filters [id in [" + id + ", 11]]"));
        DynamicObject saved = Store.stored("wtpm_supsignpc", id);
        assertEquals("11 11 true", saved.getLong("parent") + " " + saved.getLong("originalid") + " " + saved.getBoolean("ischange"));
        DynamicObject[] atts = Store.query("bos_attachment", Collections.singletonList(new QFilter("finterid", "=", id)), null)
                .toArray(new DynamicObject[0]);
        assertEquals(2, atts.length);
        // The change bill carries two attachments, the second under its own form type.
        assertEquals("wtpm_supsignpcchange", atts[1].getString("fbilltype"));

        act(bill, "change", -1);
        assertEquals(id, last("wtpm_supsignpcchange").getModel().getDataEntity().getLong("parent"));
    }

    @Test
    public void historyListOpensEachBillInItsForm() {
        Map<String, Object> p = new HashMap<>();
        p.put("wtcbill_hasright", "1");
        p.put("billopenfrom", "wf");
        Host.open("wtpm_supsignpcchange", "EDIT", 15L, p, null);
        BaseView his = Host.opened.get(1);
        assertEquals(1, count("3 rows; filters [id in [15, 14, 13]]"));
        String[] forms = {"wtpm_supsignpc", "wtpm_supsignpcchange"};
        for (int i = 0; i < 2; i++) {
            Host.activate(his);
            Host.hyperlink("billno", i);
            FormShowParameter bp = last(forms[i]).getFormShowParameter();
            assertEquals(OperationStatus.VIEW, bp.getStatus());
            // Rows 0 and 1 open read-only in the forms of the original and of a change bill, and
            // carry the rights and source params through.
            assertEquals("1 wf", bp.getCustomParam("wtcbill_hasright") + " " + bp.getCustomParam("billopenfrom"));
        }
        Host.activate(his);
        Host.hyperlink("billno", 2);
        // Row 2 is bill 15 itself, which is already open, so only a tip appears.
        assertEquals(1, count("[wtpm_supsignpcchange list] tip: 单据BN15已打开。"));
        Store.delete("wtpm_supsignpc", 14L);
        Host.activate(his);
        Host.hyperlink("billno", 1);
        assertEquals(1, count("[wtpm_supsignpcchange list] tip: 数据已不存在，请刷新页面。"));

        Host.open("wtpm_supsignselfchange", "EDIT", 17L, null, null);
        his = Host.current();
        assertEquals(1, count("3 rows; filters [id in [17, 16, 12]]"));
        Host.hyperlink("billno", 0);
        // History rows run from the original to the newest, so row 0 of bill 17's history is
        // original 12.
        assertEquals(12L, last("wtpm_supsignself").getModel().getDataEntity().getLong("id"));
        Host.activate(his);
        Host.hyperlink("billno", 1);
        assertEquals(16L, last("wtpm_supsignselfchange").getModel().getDataEntity().getLong("id"));
    }

    @Test
    public void cancelBillRadioRecoversParentRowsAndOpsReloadHistory() {
        BaseView bill = (BaseView) Host.open("wtpm_supsignpcchange", "EDIT", 15L, null, null);
        // A stored bill on method 1 opens with the row column hidden and the header fields locked.
        assertEquals("1", bill.getModel().getValue("treatmethodgroup"));
        assertEquals(1, count("[wtpm_supsignpcchange] visible false operationcolumnap"));
        assertEquals(1, count("[wtpm_supsignpcchange] enable false attachmentpanel,org,attfilebasef7"));
        Host.activate(bill);
        Host.setValue("treatmethodgroup", "2", -1);
        assertEquals("x", cancels(bill));
        assertEquals(1, count("[wtpm_supsignpcchange] visible true operationcolumnap"));
        act(bill, "unsubmit", -1);
        act(bill, "discard", -1);
        // The open, the unsubmit and the discard each reload the history list, three times in all.
        assertEquals(3, count("3 rows; filters [id in [15, 14, 13]]"));
        assertEquals("G", Store.stored("wtpm_supsignpc", 15L).getString("billstatus"));
    }
}
