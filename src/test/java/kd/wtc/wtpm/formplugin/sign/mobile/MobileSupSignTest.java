package kd.wtc.wtpm.formplugin.sign.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.host.Store;

public class MobileSupSignTest {

    @Before
    public void load() {
        Host.reset();
        Host.put(JSON.parseObject(new Scanner(getClass().getResourceAsStream("mobsup.json"), "UTF-8").useDelimiter("\\A").next()));
        Host.log.clear();
    }

    private static Map<String, Object> param(String key, Object value) {
        Map<String, Object> p = new HashMap<>();
        p.put(key, value);
        return p;
    }

    private static boolean shown(String line) {
        return Host.log.contains(line);
    }

    private static Object value(String field, int row) {
        return Host.current().getModel().getValue(field, row);
    }

    @Test
    public void applyForSelfAddsTimedRowsAndSaves() {
        IFormView form = Host.open("wtpm_supsignmob", "ADDNEW", null, null, null);
        // A new self application starts with the user's file 900 and org ORG01.
        assertEquals(900L, ((DynamicObject) form.getModel().getValue("attfile")).getLong("id"));
        assertTrue(shown("[wtpm_supsignmob] value org = ORG01"));
        Host.click("flexaddentry");
        Host.setValue("signpoint", "2026-04-10 08:30:00", 0);
        // 30600 is 08:30 as seconds from midnight: 8 × 3600 + 30 × 60.
        assertEquals(30600, value("suppleworktime", 0));
        assertTrue(shown("[wtpm_supsignmob] value entryentity[0].signdate = 2026-04-10"));
        assertTrue(shown("[wtpm_supsignmob] value entryentity[0].timezone = UTC+8"));
        assertTrue(shown("[wtpm_supsignmob] value entryentity[0].signtimestip = 当月剩余补签次数：3次"));
        // Row 1's time falls in 2025, outside the file's valid range, so only a message is shown.
        Host.setValue("signpoint", "2025-03-10 18:00:00", 1);
        assertTrue(shown("[wtpm_supsignmob] message: 补签时间不在考勤档案的有效期内。"));
        Host.click("flexaddentry");
        Host.operate("save");
        // The blank third row stops save and the error names its row and field.
        assertTrue(shown("[wtpm_supsignmob] error: 请填写“补签信息”第3行：“补签时间”。"));
        Host.click("vectordelete");
        // Each delete is answered yes; the two deletes leave one entry, so save succeeds and the
        // detail page opens.
        Host.confirm(true);
        Host.operate("mob_deleteentry");
        Host.confirm(true);
        assertTrue(Host.operate("save").isSuccess());
        DynamicObject bill = Store.find("wtpm_supsignpc", form.getModel().getDataEntity().getPkValue());
        assertEquals(1, bill.getDynamicObjectCollection("entryentity").size());
        assertEquals(1L, bill.getLong("creator.id"));
        assertEquals("wtpm_supsignself_tempm", Host.current().getFormShowParameter().getFormId());
    }

    @Test
    public void applyForOtherNeedsPersonAndOrgChangeClearsIt() {
        Host.open("wtpm_supsignmob", "ADDNEW", null, null, null);
        Host.setValue("applytyperadio", "1", -1);
        Host.setValue("signpoint", "2026-03-10 08:30:00", 0);
        Host.click("flexapplyreason");
        Host.operate("submit");
        // Without a person, the sign time, the reason click and submit each write the same error,
        // three in all.
        assertEquals(3, Collections.frequency(Host.log, "[wtpm_supsignmob] error: 请先选择补签人员。"));
        // The work time stays -1 because the time was set before any person was chosen.
        assertEquals(-1, value("suppleworktime", 0));
        Host.f7("attfilebasef7", -1);
        assertTrue(shown("[wtpm_supsignmob] picker cancelled attfilebasef7"));
        Host.setValue("personid", "501", -1);
        // Entering person 501 fills file F002.
        assertTrue(shown("[wtpm_supsignmob] value attfile = F002"));
        Host.click("flexapplyreason");
        // The time set before a person was chosen is not there any more, so the reason click asks
        // for a time first.
        assertTrue(shown("[wtpm_supsignmob] message: 请先选择补签时间。"));
        Host.operate("mob_deleteentry");
        // The only remaining row cannot be deleted.
        assertTrue(shown("[wtpm_supsignmob] tip: 至少保留一条记录。"));
        Host.f7("org", -1);
        // The org change is confirmed, and picking org 101 clears the chosen file.
        Host.confirm(true);
        Host.setValue("org", 101L, -1);
        assertTrue(shown("[wtpm_supsignmob] value org = ORG02"));
        assertEquals(null, Host.current().getModel().getValue("attfile"));
        Host.f7("attfilebasef7", -1);
        Host.setValue("personid", "501", -1);
        Host.setValue("signpoint", "2026-03-11 18:00:00", 0);
        Host.click("flexapplyreason");
        Host.setValue("id", "62", -1);
        // Entering id 62 in the reason dialog sets it as row 0's reason.
        assertEquals(62L, ((DynamicObject) value("applyreason", 0)).getLong("id"));
        for (int i = 0; i < 10; i++) {
            Host.click("flexaddentry");
        }
        assertTrue(shown("[wtpm_supsignmob] message: 补签信息数量最大为10条。"));
        // Starting from one row, nine clicks add rows and the tenth is refused at the limit of 10.
        assertEquals(10, Host.current().getModel().getEntryRowCount("entryentity"));
        Host.setValue("attfile", 900L, -1);
        // Setting a different file resets the entries to one row.
        assertEquals(1, Host.current().getModel().getEntryRowCount("entryentity"));
        Host.setValue("signpoint", "2026-03-12 09:00:00", 0);
        Host.operate("submit");
        // After submit the view shown carries the PC detail form id in its custom params.
        assertEquals("wtpm_supsignpc_tempm", Host.current().getFormShowParameter().getCustomParam("formId"));
    }

    @Test
    public void chooseNotesReturnsTickedRows() {
        Host.open("wtpm_supsignchoose_m", null, null, param("supAbnormalOption", Arrays.asList("忘记打卡", "外出", "设备故障")), null);
        // Row 0 opens ticked; ticking row 2 and saving returns the indexes [0, 2].
        assertEquals(Boolean.TRUE, value("checkboxfield", 0));
        Host.setValue("checkboxfield", true, 2);
        Host.click("btnsave");
        assertTrue(shown("[wtpm_supsignchoose_m] closed returning [0, 2]"));
        Host.open("wtpm_supsignchoose_m", null, null, param("supAbnormalOption", Arrays.asList("忘记打卡", "外出")), null);
        Host.click("btnempty");
        assertEquals(Boolean.FALSE, value("checkboxfield", 0));
        Host.setValue("checkboxfield", true, 1);
        // After btnempty clears the ticks, vectorap closes with an empty list even though row 1
        // was ticked.
        Host.click("vectorap");
        assertTrue(shown("[wtpm_supsignchoose_m] closed returning []"));
    }

    @Test
    public void historyListsChangesNewestFirstThenOriginal() {
        Host.open("wtpm_supsignmobhis", null, null, param("pkId", 3L), null);
        // Changes are listed newest first and the original last, each row showing bill number,
        // title, status and creator.
        assertEquals(Arrays.asList("“第2次变更”", "“第1次变更”", "【原单】"), Arrays.asList(value("changenum", 0), value("changenum", 1), value("changenum", 2)));
        assertEquals(Arrays.asList("BQ003", "张三(F001)（变更）", "暂存", "管理员"), Arrays.asList(value("billno", 0), value("changetitle", 0),
                value("billstatus", 0), value("creator", 0)));
        assertEquals("2026-03-01", value("submitdate", 2));
        Host.open("wtpm_supsignmobhis", null, null, param("pkId", 6L), null);
        // Bill 6 has no change history, so the grid is empty.
        assertEquals(0, Host.current().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void detailShowsByStatusAndRoutesOperations() {
        Host.open("wtpm_supsignself_tempm", "VIEW", null, param("businessKey", 3L), null);
        // Bill 3's second entry is folded until paneldown; submit buttons show and unsubmit is
        // hidden.
        assertTrue(Host.log.containsAll(Arrays.asList("[wtpm_supsignself_tempm] visible false entryentity[1] [cardviewpanel]",
                "[wtpm_supsignself_tempm] visible true buttonflex", "[wtpm_supsignself_tempm] visible false unsubmitbuttonflex")));
        Host.click("paneldown");
        assertTrue(shown("[wtpm_supsignself_tempm] visible true entryentity[1] [cardviewpanel]"));
        Host.click("historyflex");
        // The history page receives the bill key as pkId.
        assertEquals(3L, Host.current().getFormShowParameter().getCustomParam("pkId"));
        Host.close();
        Host.operate("modify");
        // Modify opens the change form in EDIT status.
        assertEquals("wtpm_supsignselfch_m EDIT", Host.current().getFormShowParameter().getFormId() + " " + Host.current().getFormShowParameter().getStatus());
        Host.close();
        Host.operate("submit");
        // Submit stamps the submit date and shows the success page.
        assertNotNull(Store.stored("wtpm_supsignpc", 3L).getDate("submitdate"));
        assertEquals("wtbs_mobsuccess", Host.current().getFormShowParameter().getFormId());
        Host.open("wtpm_supsignpc_tempm", "VIEW", null, param("businessKey", 4L), null);
        // Bill 4 has attachments disabled and only unsubmit showing; after unsubmit the submit
        // buttons return.
        assertTrue(Host.log.containsAll(Arrays.asList("[wtpm_supsignpc_tempm] enable false attachmentpanel",
                "[wtpm_supsignpc_tempm] visible false buttonflex", "[wtpm_supsignpc_tempm] visible true unsubmitbuttonflex")));
        Host.operate("unsubmit");
        assertTrue(Host.log.containsAll(Arrays.asList("[wtpm_supsignpc_tempm] operation unsubmit succeeded", "[wtpm_supsignpc_tempm] visible true buttonflex")));
        Host.operate("change");
        // Change passes the bill id as text, not as a long.
        assertEquals("4", Host.current().getFormShowParameter().getCustomParam("id"));
        Host.open("wtpm_supsignself_tempm", "VIEW", null, param("businessKey", 5L), null);
        assertTrue(shown("[wtpm_supsignself_tempm] visible false changeflex"));
        Host.operate("unsubmit");
        // After unsubmit, two open views show bill 5.
        assertEquals(2, Host.opened.stream().filter(v -> !v.isClosed() && Long.valueOf(5L).equals(v.getModel().getDataEntity().getPkValue())).count());
        Host.operate("delete");
        assertEquals(null, Store.stored("wtpm_supsignpc", 5L));
        Host.put(JSON.parseObject("{\"wtp_attfilebase\":[{\"id\":900,\"boid\":900,\"iscurrentversion\":true,\"usablestatus\":\"1\",\"attstatus\":\"0\"}]}"));
        Host.open("wtpm_supsignself_tempm", "VIEW", null, param("businessKey", 1L), null);
        Host.operate("modify");
        // With file 900 replaced by the row above, modify on bill 1 is refused.
        assertTrue(shown("[wtpm_supsignself_tempm] error: 考勤档案已停止考勤，不能发起补签。"));
    }

    @Test
    public void changeEditCopiesParentAndSavesIntoChain() {
        IFormView edit = Host.open("wtpm_supsignpcch_m", "ADDNEW", null, param("id", "4"), null);
        long id = (Long) edit.getModel().getDataEntity().getPkValue();
        // The new change bill points to parent 4 and gets its own key.
        assertEquals(4L, edit.getModel().getValue("parent"));
        // The second attachment row is now bound to the new bill id under the change bill type.
        assertEquals(id + "", Store.rows("bos_attachment").get(1).getString("finterid"));
        assertEquals("wtpm_supsignpcchange", Store.rows("bos_attachment").get(1).getString("fbilltype"));
        assertEquals(Arrays.asList("补签明细2", "2"), Arrays.asList(value("billentryname", 1), edit.getModel().getValue("treatmethodgroup")));
        assertTrue(shown("[wtpm_supsignpcch_m] value entryentity[1].signtimestip = 当月剩余补签次数：3次"));
        Host.click("historyflex");
        // A change that is not saved yet shows only the original in its history.
        assertEquals(Arrays.asList(1, "【原单】"), Arrays.asList(Host.current().getModel().getEntryRowCount("entryentity"), value("changenum", 0)));
        Host.close();
        Host.setValue("treatmethodgroup", "1", -1);
        assertTrue(shown("[wtpm_supsignpcch_m] visible false operationcolumnap"));
        // Method 1 hides the operation column, sets iscancel and leaves the entries unchanged.
        assertEquals(Arrays.asList(true, "2"), Arrays.asList(edit.getModel().getValue("iscancel"), value("billentryname", 1)));
        Host.setValue("treatmethodgroup", "2", -1);
        ((kd.bos.entity.datamodel.AbstractFormDataModel) edit.getModel()).setEntryCurrentRowIndex("entryentity", 1);
        Host.operate("cancelentry");
        // Under method 2, cancelentry on the current row 1 marks it cancelled and shows
        // revokecancel for it.
        assertTrue(shown("[wtpm_supsignpcch_m] visible true entryentity1[1] [revokecancel]"));
        assertEquals(Boolean.TRUE, value("cancelstatus", 1));
        ((kd.bos.entity.datamodel.AbstractFormDataModel) edit.getModel()).setEntryCurrentRowIndex("entryentity", -1);
        // Runs save's confirm callback for the file version directly and answers yes.
        Host.confirmBox(edit, new ConfirmCallBackListener("CONFIRM_TYPE_ATT_VERSION", ((kd.bos.mvc.base.BaseView) edit).getPlugins().get(0)), "save");
        Host.confirm(true);
        // The save links the change to parent 4 and marks 4 as the parent's original id, then
        // opens the PC detail page.
        assertEquals(4L, Store.stored("wtpm_supsignpc", id).getLong("parent"));
        assertEquals(4L, Store.stored("wtpm_supsignpc", 4L).getLong("originalid"));
        assertEquals("wtpm_supsignpc_tempm", Host.current().getFormShowParameter().getFormId());
        Host.click("historyflex");
        // History now lists the saved change, bill 7, above the original BQ004.
        assertEquals(Arrays.asList("“第1次变更”", "【原单】", "7", "BQ004"), Arrays.asList(value("changenum", 0), value("changenum", 1), value("billno", 0), value("billno", 1)));
    }
}
