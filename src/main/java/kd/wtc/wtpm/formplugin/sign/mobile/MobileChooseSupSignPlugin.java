/*
 * Shows the supplementary-sign note options passed in by the caller as checkbox rows, lets the
 * user keep or clear the ticks, and on close hands the indices of the ticked rows back to the
 * opener. beforeBindData builds one row per option and ticks the first one. click handles the
 * save, clear and "vectorap" controls. beforeClosed runs on every close path, so the result always
 * reflects the ticks at the moment the form closes.
 */
package kd.wtc.wtpm.formplugin.sign.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.util.WTCCollections;

/**
 * description: 移动端选择补签说明界面
 *
 */
public final class MobileChooseSupSignPlugin extends AbstractMobFormPlugin {
    private static final Log LOG = LogFactory.getLog(MobileChooseSupSignPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners("btnsave");
        this.addClickListeners("btnempty");
        this.addClickListeners("vectorap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            // Unchecked cast: the caller must pass a List of strings under "supAbnormalOption".
            List<String> supAbnormalOption = (List<String>) customParams.get("supAbnormalOption");
            // A missing or empty option list leaves the entry without rows and caches nothing.
            if (WTCCollections.isEmpty(supAbnormalOption)) {
                return;
            }
            // The options are kept as JSON in the page cache; nothing in this class reads them
            // back.
            this.getPageCache().put("abnormalOption", SerializationUtils.toJsonString(supAbnormalOption));
            IDataModel model = this.getModel();
            // All rows are created in one batch, so row index i matches option index i. For
            // example, ["a","b","c"] gives rows 0 to 2 with only row 0 ticked.
            model.batchCreateNewEntryRow("entryentity", supAbnormalOption.size());
            for (int i = 0; i < supAbnormalOption.size(); i++) {
                // 默认选中第一个
                model.setValue("checkboxfield", i == 0, i);
                model.setValue("textfield", supAbnormalOption.get(i), i);
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Save only closes the form; the selection is collected in beforeClosed.
        if (HRStringUtils.equals("btnsave", key)) {
            //保存按钮 不做处理
            this.getView().close();
        } else if (HRStringUtils.equals("btnempty", key) || HRStringUtils.equals("vectorap", key)) {
            // 1.清空掉现在的所有勾选
            DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
            IDataModel model = this.getModel();
            // Unticks every row so that no earlier choice survives.
            for (int i = 0; i < entryEntity.getRowCount(); i++) {
                model.setValue("checkboxfield", false, i);
            }
            // "vectorap" clears the ticks and then closes, so the parent receives an empty list.
            // "btnempty" clears the ticks and keeps the form open.
            if(HRStringUtils.equals("vectorap", key)){
                this.getView().close();
            }
        }
    }

    /**
     * 关闭计算被选中的补签项
     *
     * @param beforeClosedEvent 事件参数
     */
    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // 获取选中的行号
        List<Integer> choosedAbnormal = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("entryentity");
        IDataModel model = this.getModel();
        for (int i = 0; i < entryEntity.getRowCount(); i++) {
            boolean isChoose = (boolean) model.getValue("checkboxfield", i);
            if (isChoose) {
                choosedAbnormal.add(i);
            }
        }
        // The parent receives row indices, not option text. For example, ticking rows 0 and 2
        // returns [0, 2], which the parent maps back to its own option list by position.
        this.getView().returnDataToParent(choosedAbnormal);
    }


}
