package kd.wtc.wtpm.formplugin.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

public class SignCardTest {

    @Before
    public void load() {
        Host.reset();
        // Reset, load, then clear the log, in that order, so each test starts from the same data
        // and an empty log.
        Host.put(JSON.parseObject(new Scanner(getClass().getResourceAsStream("signcard.json"), "UTF-8").useDelimiter("\\A").next()));
        Host.log.clear();
    }

    private static List<Object> pks(IFormView list) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : ((ListView) list).getRows()) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    /**
     * Builds custom params with an inner map under "param": dates as epoch millis, startdate only
     * when given, and the boid list, which is empty when no ids are passed; e.g. param(null,
     * "2024-03-31", 11L) yields {param={enddate=..., attFileBoIdList=[11]}}.
     */
    private static Map<String, Object> param(String start, String end, Long... boIds) throws Exception {
        // Parsing uses the JVM default time zone, so the millis depend on it.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, Object> p = new HashMap<>();
        if (start != null) {
            p.put("startdate", f.parse(start).getTime());
        }
        p.put("enddate", f.parse(end).getTime());
        p.put("attFileBoIdList", Arrays.asList(boIds));
        Map<String, Object> params = new HashMap<>();
        params.put("param", p);
        return params;
    }

    @Test
    public void listNarrowedByParamAndHistoryLinkOpensNotes() throws Exception {
        IFormView list = Host.openList(null, "wtpm_signcard", param("2024-03-01", "2024-03-31", 11L, 13L), null);
        // Files 11 and 13 in March leave rows 101, 102 and 104; with boids given, the list drops
        // three filter columns and defaults status to 1.
        assertEquals(Arrays.asList(101L, 102L, 104L), pks(list));
        assertTrue(Host.log.contains("[wtpm_signcard list] filter columns dropped [attfile.affiliateadminorg.name, org.name, signpointshort]"));
        assertTrue(Host.log.contains("[wtpm_signcard list] filter default status = 1"));
        assertTrue(Host.log.stream().anyMatch(l -> l.startsWith("[wtpm_signcard list] row 102:") && l.contains("modifytype=历史记录")));
        // The signpoint link opens nothing, so only the list is open; the modifytype link on row 1
        // opens the notes modal at 800x500, newest note first.
        Host.hyperlink("signpoint", 0);
        assertEquals(1, Host.opened.size());
        Host.hyperlink("modifytype", 1);
        IFormView notes = Host.current();
        assertEquals(ShowType.Modal, notes.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(" size=800x500", notes.getFormShowParameter().getOpenStyle().size());
        assertEquals(Arrays.asList(202L, 201L), pks(notes));
    }

    @Test
    public void paramNarrowsOnlyWithWhatItCarries() throws Exception {
        assertEquals(5, pks(Host.openList(null, "wtpm_signcard", null, null)).size());
        ((ListView) Host.current()).search("signpointshort", Arrays.asList((Object) new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-02"),
                new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-04")));
        assertEquals(Arrays.asList(103L, 104L), pks(Host.current()));
        // Without a start date only the end date and boid 11 narrow the list.
        assertEquals(Arrays.asList(101L, 102L, 105L), pks(Host.openList(null, "wtpm_signcard", param(null, "2024-03-31", 11L), null)));
        Host.log.clear();
        // With an empty boid list no filter-column drop or default status is logged, although the
        // dates still narrow the rows.
        assertEquals(Arrays.asList(101L, 102L, 103L, 104L), pks(Host.openList(null, "wtpm_signcard", param("2024-03-01", "2024-03-31"), null)));
        assertFalse(Host.log.stream().anyMatch(l -> l.contains("filter default") || l.contains("filter columns")));
    }

    @Test
    public void invalidEffectAccessRunAgainAfterTheirDialogs() {
        Host.openList(null, "wtpm_signcard", null, null);
        // With no row selected invalid opens no dialog.
        Host.click("invalid");
        assertEquals(1, Host.opened.size());
        Host.select(101L, 102L);
        Host.click("invalid");
        Host.setValue("note", "打错卡", -1);
        // Confirming returns the typed note and sets both selected cards to status 0.
        Host.click("confirm");
        assertTrue(Host.log.contains("[wtpm_signcardnote] closed returning {note=打错卡}"));
        assertEquals("00", Store.stored("wtpm_signcard", 101L).getString("status") + Store.stored("wtpm_signcard", 102L).getString("status"));
        Host.click("effect");
        // The first effect dialog is closed unconfirmed; the second is confirmed with no note,
        // returns a single space and counts as the second success.
        Host.close();
        Host.click("effect");
        Host.click("confirm");
        assertTrue(Host.log.contains("[wtpm_signcardnote] closed returning {note= }"));
        assertEquals(2, Host.log.stream().filter("[wtpm_signcard list] success: 更新成功"::equals).count());
        assertEquals("1", Store.stored("wtpm_signcard", 101L).getString("status"));
        assertEquals(4, Host.opened.size());
        Host.select(104L);
        // Card 104's file has expired, so effect is refused before any dialog opens.
        Host.click("effect");
        assertTrue(Host.log.contains("[wtpm_signcard list] error: 所选签卡记录的考勤档案已失效，不能操作。"));
        assertEquals(4, Host.opened.size());
        Host.select(104L, 101L);
        Host.click("effect");
        // With 104 and 101 selected the dialog still opens and is closed unconfirmed.
        Host.close();
        Host.select(101L, 102L);
        Host.click("access");
        Host.setValue("accesstag", "on", -1);
        Host.click("confirm");
        // The access dialog returns one entry per selected card, keyed by card id.
        assertTrue(Host.log.contains("[wtpm_signcardaccess] closed returning {101={accesstag=on}, 102={accesstag=on}}"));
        assertEquals("on", Store.stored("wtpm_signcard", 102L).getString("accesstag"));
        assertEquals(3, Host.log.stream().filter("[wtpm_signcard list] success: 更新成功"::equals).count());
        assertEquals(6, Host.opened.size());
        Host.hyperlink("modifytype", 0);
        // The history of card 101 now shows the note typed for the invalid action in its second
        // row.
        assertEquals("打错卡", ((ListView) Host.current()).getRows().get(1).getString("note"));
    }

    @Test
    public void noteListShowsOneCardNewestFirst() {
        Map<String, Object> params = new HashMap<>();
        params.put("id", 102L);
        // With id 102 only that card's notes show, newest first; without it all three show in
        // ascending order.
        assertEquals(Arrays.asList(202L, 201L), pks(Host.openList("wtpm_listborderless", "wtpm_signnotequery", params, null)));
        assertEquals(Arrays.asList(201L, 202L, 203L), pks(Host.openList(null, "wtpm_signnotequery", null, null)));
    }

    @Test
    public void validCardListShowsTipsBeforeBinding() {
        Host.openList(null, "wtpm_validcard", null, null);
        int tip = Host.log.indexOf("[wtpm_validcard list] tip: 有效卡由刷卡匹配生成");
        // The tip must be logged before the line for the two bound rows.
        assertTrue(tip >= 0 && tip < Host.log.indexOf("[wtpm_validcard list] 2 rows; filters []"));
    }
}
