package kd.wtc.wtpm.formplugin.suppleapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;

public class SupSignOtherImportTest {

    /** Import rows 2..7: person number, file number, org id, sign date; the engine keeps one plugin for all hooks. */
    @Test
    public void importValidatesRowsAndFillsFiles() {
        Host.reset();
        Host.put(JSON.parseObject(new Scanner(getClass().getResourceAsStream("/j11b/import.json"), "UTF-8")
                .useDelimiter("\\A").next()));
        String[][] rows = {{"E001", null, "100", "2025-06-01"}, {"E009", null, "100", "2026-03-02"},
            {null, null, "100", "2026-03-02"}, {"E001", "F999", "100", "2026-03-02"}, {null, "F003", "100", "2026-03-02"},
            {null, "F002", "100", "2026-03-02"}};
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            JSONObject bill = JSON.parseObject("{'entryentity': [{'signdate': '" + rows[i][3] + "'}]}");
            bill.put("$excelIndex", i + 2);
            bill.put("personnumber", rows[i][0]);
            bill.put("attfilebasef7", rows[i][1] == null ? null : JSON.parseObject("{'number': '" + rows[i][1] + "'}"));
            bill.put("org", JSON.parseObject("{'id': " + rows[i][2] + "}"));
            JSONObject data = new JSONObject();
            data.put("wtpm_supsignpc", bill);
            bills.add(new ImportBillData("wtpm_supsignpc", data, "sheet1", i + 2, i + 2));
        }
        SupSignOtherHRImportEdit plugin = new SupSignOtherHRImportEdit();
        AfterLoadStartPageEventArgs start = new AfterLoadStartPageEventArgs(
                Host.openList(null, "wtpm_supsignpc", null, null).getPageId());
        plugin.afterLoadStartPage(start);
        assertTrue(start.getExtParams().contains("\"formId\":\"wtpm_supsignpc\""));
        plugin.afterParseBillData(new AfterParseBillDataEventArgs(bills));
        plugin.beforeValidate(new BeforeValidateEventArgs(bills));
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs(start.getExtParams());
        plugin.beforeInitValidator(init);
        ImportLog log = new ImportLog();
        init.getValidator(ValidatorEnum.CUSTOM_VALIDATOR).validate(bills, log);
        assertEquals("{3=[未找到人员编号E009的考勤档案。], 4=[考勤档案编号不能为空。], 5=[该人员编号对应的考勤档案不能发起补签。], "
                + "6=[考勤档案已停止考勤，不能发起补签。], 7=[考勤档案的考勤组织与单据组织不一致，不能发起补签。]}",
                log.getRowErrors().toString());

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("wtpm_supsignpc");
        bill.set("attfilebasef7", 900L);
        plugin.beforeCallOperation(new BeforeCallOperationEventArgs(new DynamicObject[]{bill}));
        assertEquals("903 900 500", bill.getLong("attfilebasef7.id") + " " + bill.getLong("attfile.id") + " "
                + bill.getLong("employee.id"));
    }
}
