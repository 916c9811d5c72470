/*
 * Provides the note dialog used by the sign-card list. Confirming puts a mark in the page cache.
 * When the dialog closes, the entered note is returned to the parent only if that mark is present,
 * so closing without confirm sends nothing back and the parent does nothing.
 */
package kd.wtc.wtpm.formplugin.sign;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 签卡备注弹出有备注框插件
 */
public final class SignCardNotePlugin extends HRDataBaseEdit {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        //确定操作
        if (operateKey.equals("confirm")) {
            IPageCache pageCache = getPageCache();
            pageCache.put("note","note");
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        IFormView view = getView();
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        String opkey = pageCache.get("note");
        if (!HRStringUtils.equals("note", opkey)) {
            return;
        }
        // The mark is removed first, so a single confirm returns data only once.
        pageCache.remove("note");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Map<String, String> returnData = new HashMap<>(16);
        String note = dataEntity.getString("note");
        // A blank note becomes a single space, so the map always carries a non-null note and the
        // parent still runs its operation.
        if (HRStringUtils.isEmpty(note)) {
            note = " ";
        }
        returnData.put("note", note);
        view.returnDataToParent(returnData);
        view.sendFormAction(parentView);
    }


}
