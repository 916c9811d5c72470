/*
 * Drives the sign-card application bill, its add-info form and its detail list through the Host
 * harness, and judges results by Host.log lines and Store rows. Before each test, load resets Host
 * and feeds it data.json, so each test starts from the same stored bills and list rows. Actions go
 * to Host's current view, and after Host.close the tests carry on in the view beneath it. Dates
 * are built relative to today, so the range checks hold on any day.
 */
package kd.wtc.wtpm.formplugin.signcardapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

public class SignCardApplyTest {
    private static final String LIST = "[wtpm_signcardlist list] ";

    @Before
    public void load() {
        Host.reset();
        InputStream in = getClass().getResourceAsStream("data.json");
        Host.put(JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
    }

    /**
     * Needs the whole log line to match; checks on a line prefix use startsWith on the log stream
     * instead.
     */
    private static boolean logged(String line) {
        return Host.log.contains(line);
    }

    /**
     * Gives today plus offset days as ISO yyyy-MM-dd text, the form the harness logs dates in;
     * day(-10) is ten days back.
     */
    private static String day(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }

    /** Adds one sign-info row through the add form. */
    private static void addInfo(String start, String end, long reason) {
        // Opens the add form from the bill, fills it and confirms, so the bill must be the current
        // view before each call.
        Host.click("newentry_sign");
        Host.setValue("startdate", start, -1);
        Host.setValue("enddate", end, -1);
        Host.setValue("applyreason", reason, -1);
        Host.operate("confirm");
    }

    @Test
    public void addFormLimitsDatesAndFillsBill() {
        BaseView bill = (BaseView) Host.open("wtpm_signcardapply", "ADDNEW", null, null, null);
        Host.click("newentry_sign");
        // The add form limits the end date to ten days back at most; startsWith allows more text
        // after the date.
        assertTrue(Host.log.stream().anyMatch(l -> l.startsWith("[wtpm_addsigncardinfo] min date enddate = " + day(-10))));
        Host.setValue("startdate", day(-11), -1);
        assertTrue(logged("[wtpm_addsigncardinfo] picker startdate refuses " + day(-11)));
        // Closing the add form without confirm adds no row, which is why the bill ends with
        // exactly the two rows added below.
        Host.close();
        addInfo(day(-10), day(-9), 61L);
        addInfo(day(0), day(0), 62L);
        String rows = bill.getModel().getEntryEntity("entryentitysupinfo").stream()
                .map(r -> Host.text(r.get("startdate")) + " " + Host.text(r.get("enddate")) + " " + Host.text(r.get("applyreason")))
                .collect(Collectors.joining(", "));
        // Reason ids 61 and 62 show as R01 and R02 through Host.text.
        assertEquals(day(-10) + " " + day(-9) + " R01, " + day(0) + " " + day(0) + " R02", rows);
    }

    @Test
    public void billFromListTakesOrgAndSavesThroughSaveOfSave() {
        ListView list = (ListView) Host.openList(null, "wtpm_signcardlist", null, null);
        // Searching the list by org 101 is what makes the new bill take ORG02.
        list.search("org", Arrays.asList((Object) 101L));
        Host.click("new");
        BaseView bill = Host.current();
        assertEquals(2, Host.opened.size());
        assertEquals("ORG02", Host.text(bill.getModel().getValue("org")));
        Host.f7("attfile", -1);
        assertTrue(logged("[wtpm_signcardapply] picker attfile -> wtp_attfilebase multi filters=[id is not null, boid not in []]"));
        Host.pick(900L, 901L);
        Host.click("save");
        // Saving with no sign-info row is refused with a tip, and the store's bill count stays at
        // 2.
        assertTrue(logged("[wtpm_signcardapply] tip: 请至少添加一条签卡信息。"));
        assertEquals(2, Store.rows("wtpm_signcardapply").size());
        addInfo(day(0), day(1), 61L);
        Host.click("save");
        DynamicObject saved = Store.stored("wtpm_signcardapply", bill.getModel().getDataEntity().getPkValue());
        assertEquals(2, saved.getDynamicObjectCollection("attfile").size());
        assertEquals(1, saved.getDynamicObjectCollection("entryentitysupinfo").size());
        Host.close();
        Host.operate("refresh");
        // After refresh, the saved bill, which has two files, shows as the first two list rows.
        assertEquals(Arrays.asList(saved.getPkValue(), saved.getPkValue()), list.getRows().subList(0, 2).stream().map(r -> r.get("billid.id")).collect(Collectors.toList()));
        Host.select(list.getRows().get(0).getPkValue());
        Host.click("doaudit");
        Host.confirm(true);
        // Auditing through row 0 also puts row 1 in status C, since both rows belong to the same
        // bill.
        assertEquals("C", list.getRows().get(1).getString("billstatus"));
        Host.select(list.getRows().get(0).getPkValue());
        Host.click("dodelete");
        Host.confirm(true);
        // Deleting through one row leaves the list with no rows at all.
        assertEquals(0, list.getRows().size());

        BaseView old = (BaseView) Host.open("wtpm_signcardapply", "EDIT", 11L, null, null);
        assertEquals("QK-001", old.getModel().getValue("billno"));
    }

    @Test
    public void detailListRunsConfirmedOpsOnHeaderBills() {
        ListView list = (ListView) Host.openList(null, "wtpm_signcardlist", null, null);
        assertTrue(Host.log.stream().anyMatch(l -> l.startsWith(LIST + "row 21:") && l.endsWith("suppleworktime=09:00")));
        Host.hyperlink("billno", 0);
        // The billno link of the first list row opens header bill 12, not the detail row.
        assertEquals(12L, ((BaseShowParameter) Host.current().getFormShowParameter()).getPkId());
        Host.close();
        Host.click("viewlog");
        assertTrue(Host.log.stream().anyMatch(l -> l.startsWith("[wtpm_signcardtasklog list] open") && l.endsWith("{taskCategory=wtpm_signcard}")));
        Host.close();
        Host.click("dounsubmit");
        assertTrue(logged(LIST + "tip: 请选择要操作的数据。"));
        // Rows 21 and 23 belong to different bills: submit refuses them, while audit below accepts
        // them.
        Host.select(21L, 23L);
        Host.click("saveofsubmit");
        assertTrue(logged(LIST + "tip: 该操作只能选择同一张申请单的数据。"));
        Host.click("doaudit");
        Host.confirm(false);
        assertEquals("A", Store.stored("wtpm_signcardapply", 12L).getString("billstatus"));
        Host.click("doaudit");
        Host.confirm(true);
        assertEquals("CC", Store.stored("wtpm_signcardapply", 11L).getString("billstatus")
                + Store.stored("wtpm_signcardapply", 12L).getString("billstatus"));
        assertTrue(logged(LIST + "success: 审核成功。"));

        Host.select(21L, 22L);
        Host.click("saveofsubmit");
        Host.confirm(true);
        // Rows 21 and 22 share bill 11, so the submit goes through as a wtbs_task row whose params
        // name that bill and the submit type.
        DynamicObject task = Store.rows("wtbs_task").get(0);
        assertEquals("wtpm_signcard", task.getString("category"));
        assertTrue(task.getString("params").contains("\"billId\":11"));
        assertTrue(task.getString("params").contains("\"opType\":\"submit\""));
        Host.close();
        assertTrue(list.isClosed());
    }

    @Test
    public void goneRowTipAndSearchRange() {
        ListView list = (ListView) Host.openList(null, "wtpm_signcardlist", null, null);
        // With row 23 deleted from the store, following the first row's link gives the
        // changed-or-deleted tip and leaves the list current.
        Store.delete("wtpm_signcardlist", 23L);
        Host.hyperlink("billno", 0);
        assertTrue(logged(LIST + "tip: 数据已变更或已删除，请刷新后重试。"));
        assertSame(list, Host.current());
        // A search start far in the past is moved up to ten days back, as the filter value read
        // back shows.
        list.search("signdate", Arrays.asList((Object) Date.valueOf("2020-01-01"), Date.valueOf(day(5))));
        assertEquals(Date.valueOf(day(-10)).getTime(), ((java.util.Date) list.getFilterValues("signdate").get(0)).getTime());
    }
}
