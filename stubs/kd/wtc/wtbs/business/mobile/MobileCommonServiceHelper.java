// Sibling-module replacement (kd.wtc.wtbs): common handling of mobile bill pages
package kd.wtc.wtbs.business.mobile;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.common.util.WTCStringUtils;

public class MobileCommonServiceHelper {
    private static final MobileCommonServiceHelper INSTANCE = new MobileCommonServiceHelper();

    public static MobileCommonServiceHelper getInstance() {
        return INSTANCE;
    }

    /** Nothing common needs to change before a mobile bill page opens here. */
    public void preOpenForm(PreOpenFormEventArgs args) {
    }

    /** False (with the reason shown) when the bill's attendance file may not raise that bill. */
    public boolean judgeAttFile(IFormView view, String billName) {
        DynamicObject attFile = view.getModel().getDataEntity().getDynamicObject("attfile");
        if (attFile == null) {
            return true;
        }
        String msg = BillCommonService.getInstance().judgeAttFile(attFile, billName);
        if (WTCStringUtils.isNotEmpty(msg)) {
            view.showErrorNotification(msg);
            return false;
        }
        return true;
    }

    /** Custom params of the mobile org list that carry the org F7's filters. */
    public Map<String, Object> generateMobOrgSelectParam(String otherFilters) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("_otherFilters_", otherFilters);
        return params;
    }

    /** True (tip shown, operation cancelled) when deleting would leave the entry with no row. */
    public boolean checkMinEntryCount(IFormView view, BeforeDoOperationEventArgs args, String entryKey) {
        if (view.getModel().getEntryRowCount(entryKey) > 1) {
            return false;
        }
        view.showTipNotification(ResManager.loadKDString("至少保留一条记录。", "MobileCommonServiceHelper_0", "wtc-wtbs-business"));
        args.setCancel(true);
        return true;
    }
}
