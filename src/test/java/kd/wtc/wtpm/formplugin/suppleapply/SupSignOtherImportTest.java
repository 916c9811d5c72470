/*
 * Feeds six import rows to HRImportEngine for the other-person bill list and checks which rows are
 * saved and which errors the others log. Row 2 passes. Rows 3 to 7 each fail one check: unknown
 * person number, no file number, a file that cannot take the bill, a stopped file, and a file in
 * another org.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.Scanner;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.HRImportEngine;

public class SupSignOtherImportTest {

    /** Import rows 2..7 from the bill's list, as the start's "import" step does: person or file number, org, sign date. */
    @Test
    public void importSavesGoodRowsAndLogsBadOnes() {
        Host.reset();
        Host.put(JSON.parseObject(new Scanner(getClass().getResourceAsStream("import.json"), "UTF-8")
                .useDelimiter("\\A").next()));
        ImportLog log = new ImportLog();
        Map<Integer, DynamicObject> saved = HRImportEngine.importRows(Host.openList(null, "wtpm_supsignpc", null, null).getPageId(),
                "wtpm_supsignpc", JSON.parseArray("[{personnumber: 'E001', org: 'ORG01', signdate: '2025-06-01'},"
                + "{personnumber: 'E009', org: 'ORG01', signdate: '2026-03-02'}, {org: 'ORG01', signdate: '2026-03-02'},"
                + "{personnumber: 'E001', attfilebasef7: 'F999', org: 'ORG01', signdate: '2026-03-02'},"
                + "{attfilebasef7: 'F003', org: 'ORG01', signdate: '2026-03-02'},"
                + "{attfilebasef7: 'F002', org: 'ORG01', signdate: '2026-03-02'}]", JSONObject.class), log);
        // Errors are keyed by row number, and the saved map holds only the rows that passed.
        assertEquals("{3=[未找到人员编号E009的考勤档案。], 4=[考勤档案编号不能为空。], 5=[该人员编号对应的考勤档案不能发起补签。], "
                + "6=[考勤档案已停止考勤，不能发起补签。], 7=[考勤档案的考勤组织与单据组织不一致，不能发起补签。]}",
                log.getRowErrors().toString());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(saved.get(2).getPkValue(), "wtpm_supsignpc");
        // Row 2 gave only a person number, yet the saved bill carries file 903, attfile 900 and
        // employee 500.
        assertEquals("[2] 903 900 500 2025-06-01", saved.keySet() + " " + bill.getLong("attfilebasef7.id") + " "
                + bill.getLong("attfile.id") + " " + bill.getLong("employee.id") + " "
                + Host.text(bill.getDynamicObjectCollection("entryentity").get(0).get("signdate")));
    }
}
