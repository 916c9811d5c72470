package kd.wtc.wtpm.formplugin.cardmatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

public class CardMatchTest {

    @Before
    public void load() {
        // Order matters: reset clears earlier state, put loads the JSON resource read in one piece
        // (the \A delimiter makes next() return the whole stream), and the log is cleared last so
        // lines written while loading are not counted.
        Host.reset();
        Host.put(JSON.parseObject(new Scanner(getClass().getResourceAsStream("cardmatch.json"), "UTF-8").useDelimiter("\\A").next()));
        Host.log.clear();
    }

    /**
     * Every expected line must appear somewhere in the log, in any order; each line is also the
     * failure message, so a failing assert names the line that was absent.
     */
    private static void shown(String... lines) {
        for (String line : lines) {
            assertTrue(line, Host.log.contains(line));
        }
    }

    /**
     * Keys come back in the order the list shows its rows; the cast fails for any view that is not
     * a ListView.
     */
    private static List<Object> pks(IFormView list) {
        List<Object> pks = new ArrayList<>();
        ((ListView) list).getRows().forEach(row -> pks.add(row.getPkValue()));
        return pks;
    }

    /** The last stored task, its parameters; a set of ids as sorted text. */
    private static DynamicObject lastTask() {
        // Takes the newest wtbs_task row; with an empty table get(-1) throws, so call it only
        // after an operation has stored a task.
        List<DynamicObject> tasks = Store.rows("wtbs_task");
        return tasks.get(tasks.size() - 1);
    }

    private static JSONObject task() {
        return JSON.parseObject(lastTask().getString("params"));
    }

    /**
     * The TreeSet drops duplicates and sorts, so an array stored as [20, 10, 12, 11] compares as
     * "[10, 11, 12, 20]" whatever order the code wrote it in.
     */
    private static String ids(JSONObject params, String key) {
        return new TreeSet<>(params.getJSONArray(key).toJavaList(Long.class)).toString();
    }

    /**
     * Reaches the match form the way a user does, through the list's match operation, and ticks
     * selectorg only when orgs are given; each org gets a new entry row and is chosen in the
     * picker that click opens. The form is returned because Host.current() moves on to later
     * dialogs.
     */
    private static BaseView cardMatch(Object... orgs) {
        Host.openList(null, "wtpm_matchresult", null, null);
        Host.operate("match");
        BaseView form = Host.current();
        // In these calls -1 addresses a header field, while entry fields get their row number.
        Host.setValue("selectorg", orgs.length > 0, -1);
        for (Object org : orgs) {
            Host.click("neworgentry");
            Host.pick(org);
        }
        return form;
    }

    private static void dates(String start, String end) {
        Host.setValue("startdate", start, -1);
        Host.setValue("enddate", end, -1);
    }

    @Test
    public void newMatchTakesVersionOrgAndPickedRows() {
        // The new form starts with version 4 and org 1 before anything else is set.
        BaseView form = cardMatch(10L);
        assertEquals("4", form.getModel().getValue("version"));
        assertEquals(1L, ((DynamicObject) form.getModel().getValue("org")).getPkValue());
        Host.click("neworgentry");
        // Org 10, picked by cardMatch, is already left out of the picker for the next row.
        shown("[haos_adminorghrf7 list] 3 rows; filters [id not in [10]]");
        Host.pick(20L);
        // Reopening the picker on the second org row now leaves out both picked orgs, 20 and 10.
        Host.f7("orgname", 1);
        Host.f7("excludeattperson", 0);
        Host.pick(901L);
        Host.click("addattperson");
        Host.pick(902L, 900L);
        Host.click("addattperson");
        // A second pick of 902 adds no row, so the person grid stays at two with 902 in row 1.
        Host.pick(902L);
        shown("[wtpm_cardmatch] picker orgname -> haos_adminorghrf7 filters=[id not in [20, 10]]",
                "[wtpm_cardmatch] picker excludeattperson -> wtp_attfilebase multi filters=[id in [900, 901]]",
                "[wtpm_cardmatch] picker attfilef7 -> wtp_attfilebase multi filters=[boid not in [901] and (id is not null)]");
        DynamicObjectCollection people = form.getModel().getEntryEntity("personentity");
        assertEquals(2, people.size());
        assertEquals(902L, people.get(1).getLong("attfile.id"));
    }

    @Test
    public void matchChecksThenStoresTaskAndOpensResult() {
        BaseView form = cardMatch(10L, 20L);
        Host.f7("excludeattperson", 0);
        Host.pick(901L);
        Host.setValue("selectperson", true, -1);
        Host.click("addattperson");
        Host.pick(902L);
        // With the second row's org cleared, match reports the missing-org error and the operation
        // is cancelled.
        Host.setValue("orgname", null, 1);
        Host.operate("match");
        shown("[wtpm_cardmatch] error: 请选择组织名称。", "[wtpm_cardmatch] operation match cancelled");
        Host.setValue("orgname", 20L, 1);
        // Orgs are complete but no dates are set, so this run gets the missing-date error; the
        // next run has the start after the end.
        Host.operate("match");
        dates("2026-03-10", "2026-03-01");
        Host.operate("match");
        shown("[wtpm_cardmatch] error: 请填写开始日期和结束日期。", "[wtpm_cardmatch] error: 开始日期不能大于结束日期。");
        // Checked before the valid run to prove that none of the refused runs added a task row.
        assertEquals(2, Store.rows("wtbs_task").size());
        dates("2026-03-10", "2026-03-31");
        Host.setValue("desc", "三月", -1);
        Host.operate("match");
        JSONObject p = task();
        assertEquals("1|4|三月|true", p.get("org") + "|" + p.get("version") + "|" + p.get("desc") + "|" + p.get("newTask"));
        // The stored org set is wider than the two orgs picked, and the excluded file 901 and the
        // added person 902 are kept in separate arrays.
        assertEquals("[10, 11, 12, 20]|[901]|[902]", ids(p, "adminOrgSet") + "|" + ids(p, "excludeAttFileBoIds") + "|" + ids(p, "attFileBoIds"));
        Object taskId = lastTask().getPkValue();
        // Marks the task finished and adds a result row for it, so closing the form opens result
        // 7009 on the run tab and closes the form.
        Host.put(JSON.parseObject("{wtpm_matchtask: [{id: " + taskId + ", taskstatus: 'ALL_FINISHED'}],"
                + " wtpm_matchresult: [{id: 7009, version: '4', task: " + taskId + "}]}"));
        Host.close();
        shown("[wtpm_matchresult] open VIEW pk=7009 caption=取卡匹配-4 params={task=" + taskId + ", tabKey=runtab}");
        assertTrue(form.isClosed());
    }

    @Test
    public void matchRefusesTakenVersionAndReportsNoFiles() {
        // The first form is closed without running; the second is refused because a task for
        // version 5 exists, and the third runs but finds no files to match and stays open.
        cardMatch();
        Host.close();
        BaseView form = cardMatch();
        dates("2026-03-01", "2026-03-02");
        Host.operate("match");
        shown("[wtpm_cardmatch] error: 5任务已存在");
        Host.close();
        form = cardMatch();
        dates("2026-03-01", "2026-03-02");
        Host.operate("match");
        Host.close();
        shown("[wtpm_cardmatch] error: 没有需要匹配的考勤档案。");
        assertFalse(form.isClosed());
    }

    @Test
    public void detailListsFilesInScope() {
        // Without any org, getdetail only shows a tip and opens no list.
        cardMatch();
        Host.operate("getdetail");
        shown("[wtpm_cardmatch] tip: 请选择行政组织。");
        cardMatch(10L, 20L);
        Host.f7("excludeattperson", 0);
        Host.pick(901L);
        // With orgs 10 and 20 and file 901 excluded the detail list holds 900 and 902; with org 20
        // alone only 902.
        Host.operate("getdetail");
        assertEquals("wtpm_attfileinfoquerylist", ((ListView) Host.current()).getBillFormId());
        assertEquals("[900, 902]", pks(Host.current()).toString());
        cardMatch(20L);
        Host.operate("getdetail");
        assertEquals("[902]", pks(Host.current()).toString());
    }

    @Test
    public void resultListShowsCostAndRunsRowOperations() {
        ListView list = (ListView) Host.openList(null, "wtpm_matchresult", null, null);
        // The cost column is shown as minutes and seconds text.
        assertEquals("1分5秒", list.getRows().get(0).get("cost"));
        // taskdetail on 7002 is refused because its task has not finished, while on 7001 it opens
        // the info of task 801.
        Host.select(7002L);
        Host.operate("taskdetail");
        Host.select(7001L);
        Host.operate("taskdetail");
        Host.close();
        // The version link on row 2 gets the task-not-created tip; the failed-person link on row 0
        // opens result 7001 on the fail tab.
        Host.hyperlink("version", 2);
        Host.hyperlink("task_failedattperson", 0);
        shown("[wtpm_matchresult list] tip: 任务尚未结束，请稍后再试。", "[wtpm_matchtask] open VIEW pk=801 caption=任务信息-1 params={}",
                "[wtpm_matchresult list] tip: 取卡匹配任务未创建。",
                "[wtpm_matchresult] open EDIT pk=7001 caption=取卡匹配-1 params={task=801, tabKey=failtab}");
        Host.activate(list);
        Host.hyperlink("desc", 1);
        shown("[wtpm_matchresult] open EDIT pk=7002 caption=取卡匹配结果 params={}");
        Host.activate(list);
        // Stop on 7001 is refused because its task is not running, and rerun on 7002 because
        // another user created it; stop on 7002 is then accepted and marks task 802 TERMINATED.
        Host.select(7001L);
        Host.operate("stop");
        Host.select(7002L);
        Host.operate("rerun");
        Host.operate("stop");
        shown("[wtpm_matchresult list] error: 只有任务状态为运行中的任务才能终止。", "[wtpm_matchresult list] error: 只能重新运行自己创建的任务。",
                "[wtpm_matchresult list] message: 任务正在终止，请稍后刷新查看。");
        assertEquals("TERMINATED", Store.stored("wtbs_task", 802L).getString("taskstatus"));
        Host.select(7001L);
        // Rerun of 7001 stores a new task with version 1 and files 900 and 901.
        Host.operate("rerun");
        assertEquals("1|[900, 901]", task().get("version") + "|" + ids(task(), "attFileBoIds"));
        // Cleared so the refresh line checked next can only come from closing the form.
        Host.log.clear();
        Host.close();
        shown("[wtpm_matchresult list] 3 rows; filters []");
    }

    @Test
    public void resultPageShowsTaskAndRerunsSelectedRows() {
        Host.openList(null, "wtpm_matchresult", null, null);
        Host.hyperlink("version", 0);
        BaseView page = Host.find("wtpm_matchresult");
        BaseView details = Host.current();
        // Tab captions carry counts: two files run and one failed.
        shown("[wtpm_matchresult] tab runtab = 执行档案数（2）", "[wtpm_matchresult] tab failtab = 失败（1）");
        assertEquals("三月", page.getModel().getValue("desc"));
        assertEquals("[5001, 5002]", pks(details).toString());
        Host.activate(page);
        // With no row selected rerunselect only tips; with 5003 alone it is refused as not in this
        // task.
        Host.operate("rerunselect");
        Host.activate(details);
        Host.select(5003L);
        Host.activate(page);
        Host.operate("rerunselect");
        shown("[wtpm_matchresult] tip: 请至少选择一条数据。", "[wtpm_matchresult] error: 所选考勤档案不属于该任务或没有权限。");
        Host.activate(details);
        Host.select(5002L, 5003L);
        Host.activate(page);
        // With 5002 and 5003 selected, the new task carries only file 901.
        Host.operate("rerunselect");
        assertEquals("1|[901]", task().get("version") + "|" + ids(task(), "attFileBoIds"));
        Host.activate(page);
        Host.click("failtab");
        assertEquals("[5002]", pks(Host.current()).toString());
    }

    @Test
    public void exceptionDetailsNarrowedToTaskAndFile() {
        JSONObject params = JSON.parseObject("{taskId: 801, attFile: 900}");
        // Params taskId 801 and attFile 900 narrow the details to 6001; without params all three
        // rows show.
        assertEquals(Collections.singletonList(6001L), pks(Host.openList(null, "wtpm_matchexdetail", params, null)));
        assertEquals(3, pks(Host.openList(null, "wtpm_matchexdetail", null, null)).size());
    }

    @Test
    public void lackCardsSortedOnWorkdaysAndBatchApplied() {
        IFormView list = Host.openList(null, "wtpm_lackcard", null, null);
        // Rows come back in this order, not in key order.
        assertEquals("[4004, 4002, 4003, 4001]", pks(list).toString());
        // With nothing selected batchapply opens no form.
        Host.operate("batchapply");
        Host.select(4002L, 4099L);
        Host.operate("batchapply");
        // The unknown key 4099 is dropped and only 4002 goes to the batch form; two open views
        // means the list and that form.
        assertEquals("[4002]", Host.find("wtpm_supsignbatch").getFormShowParameter().getCustomParam("ids").toString());
        assertEquals(2, Host.opened.size());
        Host.activate(list);
        Host.select(4098L);
        Host.log.clear();
        // When only the unknown key 4098 is selected, batchapply shows the refresh error and opens
        // no second batch form.
        Host.operate("batchapply");
        shown("[wtpm_lackcard list] error: 缺卡数据不存在，请重新刷新列表。");
        assertEquals(2, Host.opened.size());
    }

    /** Opens the re-tagging form of that multi-card record, sets the tags row by row and confirms. */
    private static BaseView retag(long id, String... tags) {
        // The form opens as a child of Host.find(0) with the record id in custom params; tags go
        // into rows from 0, so rows past the last tag keep their loaded value.
        BaseView form = (BaseView) Host.open("wtpm_multicardedit", "ADDNEW", null, JSON.parseObject("{id: " + id + "}"), Host.find(0));
        for (int i = 0; i < tags.length; i++) {
            Host.setValue("pointtag", tags[i], i);
        }
        Host.operate("confirm");
        return form;
    }

    @Test
    public void multiCardRetagWritesLogsAndRematches() {
        Host.openList(null, "wtpm_multicard", null, null);
        // This first confirm is refused because the tag is unchanged, so the form stays open with
        // two rows, and row 1 shows its old tag and card time.
        BaseView form = retag(3001L, "A");
        DynamicObjectCollection grid = form.getModel().getEntryEntity("entryentity");
        assertEquals("2|A|2026-03-10 18:10:00", grid.size() + "|" + grid.get(1).getString("oldpointtag") + "|" + Host.text(grid.get(1).get("signpoint")));
        Host.setValue("pointtag", "E", 0);
        Host.setValue("pointtag", "F", 1);
        Host.log.clear();
        // Retagging both rows deletes tag log 2001, writes new logs, and stores a rematch task for
        // file 900 from 2026-03-09 to 2026-03-11.
        Host.operate("confirm");
        assertTrue(Host.log.contains("deleted wtpm_pointtaglog 2001"));
        List<String> logs = new ArrayList<>();
        Store.rows("wtpm_pointtaglog").forEach(log -> logs.add(Host.text(log.get("vestingdate")) + " " + log.get("worktag") + log.get("pointtag")));
        assertEquals("[2026-03-20 0, 2026-03-09 1E, 2026-03-11 0F]", logs.toString());
        assertEquals("2026-03-09|2026-03-11|[900]", Host.text(task().getDate("startdate")) + "|" + Host.text(task().getDate("enddate")) + "|" + ids(task(), "attFileBoIds"));
        assertTrue(form.isClosed());
        // After a successful confirm the form closes and the list reloads its four rows.
        assertTrue(Host.log.contains("[wtpm_multicard list] 4 rows; filters []"));
    }

    @Test
    public void multiCardRulesStopAtFirstFailingCheck() {
        Host.openList(null, "wtpm_multicard", null, null);
        // Each retag is expected to stop at one check and write one tip, in the order the tips are
        // listed below.
        retag(3002L, "E");
        retag(3001L, "A");
        retag(3001L, "F");
        retag(3004L, "E");
        retag(3003L, "F");
        // Fixture rows put between retags change what the next retag finds: here a schedule for
        // 2026-03-11, then below a replaced file 900.
        Host.put(JSON.parseObject("{wtp_attfileschedule: [{id: 93, attfile: 900, shiftdate: '2026-03-11'}]}"));
        retag(3001L, "E", "F");
        Host.put(JSON.parseObject("{wtp_attfilebase: [{id: 900, boid: 900, startdate: '2026-01-01', usablestatus: '1', attstatus: '2', employee: 500}]}"));
        BaseView form = retag(3001L, "E");
        shown("[wtpm_multicardedit] tip: 2026-02-10没有时区信息。", "[wtpm_multicardedit] tip: 2026-03-10 08:50:00的刷卡点标签未改变。",
                "[wtpm_multicardedit] tip: 2026-03-10 08:50:00只可改为前一个班次下班卡。", "[wtpm_multicardedit] tip: 第一条刷卡不能晚于应刷时间。",
                "[wtpm_multicardedit] tip: 有上下班卡时，第一条刷卡不能由当天班次改为后一个班次上班卡。",
                "[wtpm_multicardedit] tip: 2026-03-11没有排班。", "[wtpm_multicardedit] tip: 2026-03-10考勤档案为冻结状态，不能修改刷卡标签。");
        // The refused confirms leave the form open and add no tag log, so two rows remain.
        assertFalse(form.isClosed());
        assertEquals(2, Store.rows("wtpm_pointtaglog").size());
    }
}
