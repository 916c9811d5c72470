/*
 * Tests the batch supplementary-sign bill, its two add forms, and the batch list that shows one
 * row per bill entry, all through the Host harness with batch.json reloaded before each test. The
 * bill is built from selected lack-card rows or by hand, saved, and checked through the list rows
 * Store holds. Its batchsuptype field switches between the private and public entry panels. On the
 * list, submitTo runs a confirmed submit and then feeds the task's outcome back.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

public class SupSignBatchTest {

    @Before
    public void load() {
        Host.reset();
        InputStream in = getClass().getResourceAsStream("batch.json");
        Host.put(JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
    }

    /**
     * Joins each entry row's field texts with single spaces and the rows with ", "; trim drops the
     * space after the last field, so one row of signdate and accesstag reads "<date> off".
     */
    private static String rows(BaseView view, String entry, String... fields) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> {
            StringBuilder b = new StringBuilder();
            for (String f : fields) {
                b.append(Host.text(r.get(f))).append(' ');
            }
            return b.toString().trim();
        }).collect(Collectors.joining(", "));
    }

    private static boolean logged(String line) {
        return Host.log.contains(line);
    }

    @Test
    public void batchBillFromLackCardsAndAddForms() {
        Host.openList(null, "wtpm_lackcard", null, null);
        Host.select(11L, 12L, 13L);
        Host.operate("batchapply");
        BaseView bill = Host.current();
        assertTrue(logged("[wtpm_supsignbatch] visible true multiprivatepanel"));
        // Work times read as seconds since midnight, as in the sign bill tests: 30600 is 08:30 and
        // 5400 is 01:30.
        String lack = "F002 2026-03-05 -1, F001 2026-03-02 30600 D, F002 2026-03-03 5400 E";
        String[] cols = {"multipriattfile", "prisigndate", "prisuppleworktime", "pripointtag"};
        assertEquals(lack, rows(bill, "entryentitymultipri", cols));
        // Running afterBindData a second time must not add rows: the three lack-card rows stay
        // three.
        bill.fire(p -> p.afterBindData(null));
        assertEquals(3, bill.getModel().getEntryRowCount("entryentitymultipri"));
        Host.operate("save");
        Object billId = bill.getModel().getDataEntity().getPkValue();
        // Saving writes one list row per private entry, each in status A and tied to a valid bill.
        assertEquals("F002 2026-03-05 A true, F001 2026-03-02 A true, F002 2026-03-03 A true", Store.rows("wtpm_supsignlist").stream()
                .filter(r -> billId.equals(r.get("billid.id"))).map(r -> Host.text(r.get("attfile")) + " " + Host.text(r.get("signdate")) + " "
                        + r.get("billstatus") + " " + r.get("billid.isvalid")).collect(Collectors.joining(", ")));

        Host.setValue("batchsuptype", "0", -1);
        assertEquals("[wtpm_supsignbatch] visible true multipublicpanel", Host.log.get(Host.log.size() - 1));
        Host.click("newentry_sign");
        Host.setValue("signdate", "2026-03-06", -1);
        Host.setValue("accesstag", "off", -1);
        Host.operate("confirm");
        assertEquals("2026-03-06 off", rows(bill, "entryentitysupinfo", "signdate", "accesstag"));
        Host.operate("save");
        // The saved bill is the fourth stored batch bill, and it still keeps its three private
        // entries after the type switch.
        DynamicObject saved = Store.rows("wtpm_supsignbatch").get(3);
        assertEquals(3, saved.getDynamicObjectCollection("entryentitymultipri").size());
        Host.operate("saveofsubmiteffect");
        assertEquals("C", Store.stored("wtpm_supsignbatch", saved.getPkValue()).getString("billstatus"));

        Host.open("wtpm_supsignbatch", "ADDNEW", null, null, null);
        assertFalse(Host.operate("saveofsave").isSuccess());
        assertTrue(logged("[wtpm_supsignbatch] tip: 请至少添加一条补签信息。"));
    }

    @Test
    public void addMultiPriInfoKeepsToParentOrg() {
        Host.open("wtpm_supsignbatch", "ADDNEW", null, null, null);
        Host.setValue("org", 101L, -1);
        Host.setValue("batchsuptype", "1", -1);
        Host.click("newentry_multipri");
        // The multi-person add form makes accesstag required once type 1 is chosen on a bill with
        // org 101.
        assertTrue(logged("[wtpm_addmultiprisupinfo] required accesstag true"));
        Host.f7("attfile", -1);
        // The file picker adds an org filter taken from the bill's org.
        assertTrue(logged("[wtpm_addmultiprisupinfo] picker attfile -> wtp_attfilebase multi filters="
                + "[id is not null, boid not in [], org.id = 101]"));
        Host.pick(900L, 901L);
        Host.setValue("signdate", "2026-03-03", -1);
        Host.setValue("accesstag", "on", -1);
        Host.operate("confirm");
        assertEquals("F001 2026-03-03 on, F002 2026-03-03 on",
                rows(Host.current(), "entryentitymultipri", "multipriattfile", "prisigndate", "priaccesstag"));
    }

    /**
     * Submits list row 2002 and then sets the task outcome: a finish status is written as a
     * wtbs_task row, and a null finish puts an error message in the list's page cache. The list
     * reacts on the closing Host.close, as the checks after each call show: a failure tip, the
     * task log form for ALL_FINISHED, and the list itself closed for RUNNING.
     */
    private static void submitTo(String finish) {
        Host.select(2002L);
        Host.operate("saveofsubmit");
        Host.confirm(true);
        String taskId = Host.find("wtpm_supsignlist").getPageCache().get("taskId");
        if (finish != null) {
            Host.put(JSON.parseObject("{'wtbs_task': [{'id': " + taskId + ", 'taskstatus': '" + finish + "'}]}"));
        } else {
            Host.find("wtpm_supsignlist").getPageCache().put("errMsg", "任务失败");
        }
        Host.close();
    }

    @Test
    public void batchListOpensBillsAndRunsConfirmedOperations() {
        ListView list = (ListView) Host.openList(null, "wtpm_supsignlist", null, null);
        // List rows come back as 2003, 2001, 2002, so index 0 is row 2003 and index 1 is row 2001.
        assertEquals("[2003, 2001, 2002]", list.getRows().stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList()).toString());
        Host.hyperlink("billno", 0);
        // Row 2003 links to bill 1002, which has no public entries.
        assertEquals(1002L, Host.current().getModel().getDataEntity().getPkValue());
        assertEquals(0, Host.current().getModel().getEntryRowCount("entryentitysupinfo"));
        Host.close();
        Store.delete("wtpm_supsignlist", 2001L);
        Host.hyperlink("billno", 1);
        assertTrue(logged("[wtpm_supsignlist list] tip: 数据已变更或已删除，请刷新后重试。"));
        Host.operate("batchnew");
        assertEquals("wtpm_supsignbatch", Host.current().getFormShowParameter().getFormId());
        Host.close();
        Host.select(2002L);
        Host.operate("viewflowchart");
        assertTrue(logged("[wtpm_supsignlist list] flowchart wtpm_supsignbatch 1001"));
        Host.select(2001L);
        // The log is cleared first because the same tip was logged above, so the match must come
        // from this flowchart call on the deleted row.
        Host.log.clear();
        Host.operate("viewflowchart");
        assertTrue(logged("[wtpm_supsignlist list] tip: 数据已变更或已删除，请刷新后重试。"));

        submitTo(null);
        assertTrue(logged("[wtpm_supsignlist list] tip: 任务失败"));
        submitTo("ALL_FINISHED");
        assertEquals("wtpm_supsigntasklog", Host.current().getFormShowParameter().getFormId());
        Host.close();
        submitTo("RUNNING");
        assertTrue(list.isClosed());
    }

    @Test
    public void batchListGuards() {
        Host.openList(null, "wtpm_supsignlist", null, null);
        assertFalse(Host.operate("dounsubmit").isSuccess());
        assertTrue(logged("[wtpm_supsignlist list] tip: 请选择要操作的数据。"));
        Host.select(2001L, 2003L);
        Host.operate("viewflowchart");
        assertTrue(logged("[wtpm_supsignlist list] tip: 只能选择一条数据。"));
        assertFalse(Host.operate("saveofsubmit").isSuccess());
        assertTrue(logged("[wtpm_supsignlist list] tip: 该操作只能选择同一张申请单的数据。"));
        Host.operate("dodelete");
        Host.confirm(true);
        // A confirmed delete on rows of two different bills removes both bills 1001 and 1002 and
        // leaves one list row.
        assertNull(Store.stored("wtpm_supsignbatch", 1001L));
        assertNull(Store.stored("wtpm_supsignbatch", 1002L));
        assertEquals(1, Store.rows("wtpm_supsignlist").size());
        assertTrue(logged("[wtpm_supsignlist list] success: 删除成功。"));
    }
}
