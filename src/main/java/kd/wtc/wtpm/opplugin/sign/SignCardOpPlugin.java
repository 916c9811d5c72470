/*
 * Within the operation's transaction, this plugin rewrites the selected sign cards from variables
 * the caller put into the operate option and saves them through the wtpm_signcard helper. For the
 * status operations it also saves one wtpm_signnotequery row per card. It reads the option on
 * every call, so it acts only on the call that carries the variable and otherwise returns without
 * saving anything.
 */
package kd.wtc.wtpm.opplugin.sign;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 原始卡操作插件：失效（invalid）、生效（effect）按备注（note）改状态并记历史记录，更新接入标记（access）按returndata改接入标记。
 * 列表第一次调用时尚未弹框取值，选项中没有这些变量，不做处理
 */
public final class SignCardOpPlugin extends AbstractOperationServicePlugIn {
    private static final HRBaseServiceHelper CARD_HELPER = new HRBaseServiceHelper("wtpm_signcard");
    private static final HRBaseServiceHelper NOTE_HELPER = new HRBaseServiceHelper("wtpm_signnotequery");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String opKey = e.getOperationKey();
        OperateOption option = this.getOption();
        DynamicObject[] cards = e.getDataEntities();
        if ("access".equals(opKey)) {
            if (!option.containsVariable("returndata")) {
                return;
            }
            // returndata is JSON that maps a card id to field values, for example
            // {"12":{"accesstag":"x"}}; only the accesstag entry of each map is used.
            Map<Long, Map<String, String>> returnData = JSON.parseObject(option.getVariableValue("returndata"),
                    new TypeReference<Map<Long, Map<String, String>>>() {
                    });
            for (DynamicObject card : cards) {
                // A card absent from the map keeps its tag but is still saved along with the
                // others.
                Map<String, String> access = returnData.get(card.getLong("id"));
                if (access != null) {
                    card.set("accesstag", access.get("accesstag"));
                }
            }
        } else {
            if (!option.containsVariable("note")) {
                return;
            }
            // 失效为无效（0），生效为有效（1）；修改类型记为修改后的状态，列表据此显示历史记录
            String status = "invalid".equals(opKey) ? "0" : "1";
            // Each card gets its own history row with the same note text, the current user and the
            // current time.
            List<DynamicObject> notes = new ArrayList<>(cards.length);
            for (DynamicObject card : cards) {
                card.set("status", status);
                card.set("modifytype", status);
                DynamicObject note = NOTE_HELPER.generateEmptyDynamicObject();
                note.set("signcardid", card.getLong("id"));
                note.set("modifytype", status);
                note.set("note", option.getVariableValue("note"));
                note.set("creator", RequestContext.get().getCurrUserId());
                note.set("createtime", new Date());
                notes.add(note);
            }
            // The history rows are saved first; the cards themselves are saved once, after the
            // branch, for both kinds of operation.
            NOTE_HELPER.save(notes.toArray(new DynamicObject[0]));
        }
        CARD_HELPER.save(cards);
    }
}
