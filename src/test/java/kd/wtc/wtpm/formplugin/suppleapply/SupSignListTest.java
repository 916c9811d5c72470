/*
 * Checks the list of supplementary-sign bills filed for others, reusing SupSignBillEditTest's
 * fixture loader and log drain. It covers the row marks for change bills, the date search range,
 * the change and history buttons, and list operations run on each selected bill.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class SupSignListTest {

    static String status(long id) {
        return Store.stored("wtpm_supsignpc", id).getString("billstatus");
    }

    @Test
    public void listRowsChangeAndHistory() {
        SupSignBillEditTest.load();
        Host.openList(null, "wtpm_supsignpc", null, null);
        ListView list = (ListView) Host.current();
        String s = SupSignBillEditTest.log();
        assertEquals("[3003, 3002, 3001]", Host.text(Arrays.asList(list.getRows().stream().map(r -> r.get("id")).toArray())));
        // split with limit -1 gives 3 parts only when the hidden-history line appears exactly
        // twice.
        assertTrue(s, s.contains("ischange=true, parent=3009, originalid=3009\n")
                && s.split("isnewbill=1, listoperationcolumnap hidden \\[viewchangehis]", -1).length == 3);
        assertFalse(list.chat("creator.name"));
        assertTrue(list.chat("billno"));
        list.search("entryentity.signdate", Arrays.<Object>asList(WTCDateUtils.toDate(LocalDate.of(2020, 1, 1)), null));
        // A search start before the last 30 days is moved up to 30 days back.
        assertEquals(WTCDateUtils.toDate(LocalDate.now().minusDays(30)), list.getFilterValues("entryentity.signdate").get(0));

        Host.select(3002L);
        Host.operate("change");
        // Bill 3002 is not audited, so change is refused.
        assertTrue(SupSignBillEditTest.log().contains("tip: 只有已审核的单据才能变更。"));
        Host.select(3001L);
        Host.operate("change");
        assertTrue(SupSignBillEditTest.log().contains("[wtpm_supsignpcchange] open ADDNEW caption=补签变更-张三"));
        Host.find(1).close();
        // Closing the change form clears the list's selection.
        assertTrue(SupSignBillEditTest.log().contains("[wtpm_supsignpc list] selection cleared"));
        assertTrue(list.getSelectedRows().isEmpty());
        Host.activate(list);
        Host.select(3003L);
        Host.operate("viewchangehis");
        // The history of change bill 3003 lists its parent 3009 and itself.
        assertTrue(SupSignBillEditTest.log().contains("caption=变更历史 params={}\n[wtpm_supsignpcchange list] 2 rows; filters [id in [3009, 3003]]"));
    }

    @Test
    public void operationsRunOnTheBillsOwnForm() {
        SupSignBillEditTest.load();
        Host.openList(null, "wtpm_supsignpc", null, null);
        Host.select(3001L, 3002L);
        Host.operate("submit");
        assertTrue(SupSignBillEditTest.log().contains("success: 提交成功。"));
        assertEquals("BB", status(3001) + status(3002));
        Host.select(3001L);
        Host.operate("audit");
        Host.select(3002L);
        Host.operate("unsubmit");
        Host.select(3002L);
        Host.operate("unsubmit");
        String s = SupSignBillEditTest.log();
        assertTrue(s, s.contains("operation audit succeeded") && s.contains("success: 撤销成功。")
                && s.contains("operation result 撤销 failed: 单据状态不是已提交，不能撤销。"));
        // Audit moves 3001 to C; the first unsubmit returns 3002 to A, and the second fails
        // because the bill is no longer submitted.
        assertEquals("CA", status(3001) + status(3002));
    }
}
