/*
 * Tests the supplementary-sign bill filed for another person and the one filed for oneself. The
 * bills are opened from the list, from an exception point, from an abnormal record and from an
 * assistant source, and the tests then check the rules both bills share. There is no @Before, so
 * each test calls load itself, and SupSignListTest reuses load and log. log drains Host.log, so
 * each check sees only lines written since the previous call, and row renders one entry row as
 * text for compact comparisons.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtbs.common.model.mobile.AbnormalDealModel;

public class SupSignBillEditTest {

    static void load() {
        Host.reset();
        Host.put(JSON.parseObject(new Scanner(SupSignBillEditTest.class.getResourceAsStream("sup.json"), "UTF-8")
                .useDelimiter("\\A").next()));
    }

    static String log() {
        String s = String.join("\n", Host.log);
        Host.log.clear();
        return s;
    }

    /** Row i as "signdate time timezone reason accesstag pointtag". */
    static String row(int i) {
        IDataModel m = Host.current().getModel();
        StringBuilder s = new StringBuilder();
        for (String f : new String[] {"signdate", "suppleworktime", "timezone", "applyreason", "accesstag", "pointtag"}) {
            // Work times print as seconds since midnight (08:30 gives 8*3600+30*60 = 30600); row 1
            // below shows null for the missing date and reason, and empty text for the tags, hence
            // its two trailing spaces.
            s.append(s.length() == 0 ? "" : " ").append(Host.text(m.getValue(f, i)));
        }
        return s.toString();
    }

    /**
     * Reads kv as key, value pairs; keys must be Strings, and an odd count fails on kv[i + 1].
     */
    static Map<String, Object> params(Object... kv) {
        Map<String, Object> p = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put((String) kv[i], kv[i + 1]);
        }
        return p;
    }

    @Test
    public void otherBillFromListPicksFileAndFillsExceptionPoints() {
        load();
        Host.openList(null, "wtpm_supsignpc", null, null);
        ((ListView) Host.current()).search("org", Arrays.<Object>asList(100L));
        Host.operate("new");
        String s = log();
        assertTrue(s, s.contains("value org = ORG01") && s.contains("visible true nopersoncontent")
                && s.contains("enable false row 0 applyreason"));
        Host.f7("attfilebasef7", -1);
        Host.pick(901L);
        s = log();
        // The file picker is limited to the bill's org, and file 901 is turned away for having no
        // attendance plan.
        assertTrue(s, s.contains("filters=[org.id = 100]") && s.contains("tip: 该考勤档案没有考勤方案。"));
        Host.setValue("attfilebasef7", 900L, -1);
        assertEquals("E001 900", Host.text(Host.current().getModel().getValue("employee")) + " "
                + Host.current().getModel().getDataEntity().getLong("attfile.id"));
        assertTrue(log().contains("visible true flexpanelap11,personsum"));

        Host.open("wtpm_supsignpc", "ADDNEW", null, params("optype", "from_ex", "attfile", 900L, "shiftdate", "2026-03-05",
                "punchcardpoint", "2026-03-05 08:30,18:15,bad,09:00"), null);
        assertEquals(2, Host.current().getModel().getEntryRowCount("entryentity"));
        // Of the four punch points, two become rows: 08:30 as 30600 with the shift date, and 18:15
        // as 65700 with no date. The first 22 characters cover date, time and zone.
        assertEquals("2026-03-05 30600 UTC+9", row(0).substring(0, 22));
        assertEquals("null 65700 UTC+9 null  ", row(1));
        Host.open("wtpm_supsignpc", "EDIT", 3001L, null, null);
        assertEquals("为他人申请补签-张三", Host.current().getFormShowParameter().getCaption());
    }

    @Test
    public void selfBillFromAbnormalAndAssistant() {
        load();
        String detail = SerializationUtils.serializeToBase64(new AbnormalDealModel("2026-03-06",
                new AbnormalDealModel.AbnormalDetail("2026-03-06 18:00:00", null, "off")));
        Host.open("wtpm_supsignself", "ADDNEW", null, params("isAbnormal", true, "abnormalDetail", detail, "attfile", 900L), null);
        // The serialized abnormal detail fills the row: 18:00:00 gives 64800, with reason R02, tag
        // off and point D.
        assertEquals("2026-03-06 64800 UTC+9 R02 off D", row(0));
        assertEquals("0", Host.current().getModel().getValue("applytyperadio"));
        Host.operate("submiteffect");
        assertEquals("C", Host.current().getModel().getDataEntity().getString("billstatus"));
        assertTrue(Host.current().getModel().getEntryEntity("entryentity").get(0).getLong("id") != 0);

        Host.open("wtpm_supsignself", "ADDNEW", null, params("sourceKey", "HRAIC", "supdate", "2026-03-08", "suptime", "09:15",
                "applyreason", "61", "remarlk", "AI", "accesstag", "on", "pointtag", "E"), null);
        // The assistant's remark arrives under the key remarlk and lands in remark; 09:15 gives
        // 33300.
        assertEquals("2026-03-08 33300 UTC+9 R01 on E AI", row(0) + " " + Host.current().getModel().getValue("remark"));
        Host.open("wtpm_supsignself", "EDIT", 3002L, null, null);
        assertEquals("补签申请-张三", Host.current().getFormShowParameter().getCaption());
    }

    @Test
    public void commonRulesOfTheBill() {
        load();
        Host.open("wtpm_supsignpc", "EDIT", 3002L, null, null);
        Host.f7("applyreason", 0);
        assertTrue(log().contains("picker applyreason -> wtbd_signreason filters=[id in [61, 62]]"));
        Host.setValue("applyreason", 61L, 0);
        Host.setValue("signdate", "2026-03-20", 0);
        // Changing the sign date clears the reason set just before, so the row shows null where
        // R01 was.
        assertEquals("2026-03-20 30600 UTC+9 null", row(0).substring(0, 27));
        log();
        Host.operate("deleteentry");
        assertTrue(log().contains("tip: 至少保留一条补签信息。"));
        assertEquals(1, Host.current().getModel().getEntryRowCount("entryentity"));
        Host.operate("save");
        String s = log();
        // After save the monthly count panel shows 2 of 3, and submit hides it again.
        assertTrue(s, s.contains("visible true supsigncountpanel") && s.contains("label labeltotalcount = 本月总申请次数：2/3"));
        Host.operate("submit");
        assertTrue(log().contains("visible false supsigncountpanel"));
        Host.operate("change");
        // Change on this bill for another person opens the self change form, with the bill as
        // parent.
        assertTrue(log().contains("[wtpm_supsignselfchange] open ADDNEW caption=补签变更-张三 params={change={parent=3002}"));

        Host.open("wtpm_supsignpc", "EDIT", 3001L, null, null);
        Host.setValue("employee", 501L, -1);
        assertTrue(log().contains("tip: 该考勤档案没有考勤方案。"));
        // Switching to an employee whose file has no plan keeps file 901 and leaves row 0 without
        // a date.
        assertEquals("901 null", Host.current().getModel().getDataEntity().getLong("attfile.id") + " "
                + Host.current().getModel().getValue("signdate", 0));
    }
}
