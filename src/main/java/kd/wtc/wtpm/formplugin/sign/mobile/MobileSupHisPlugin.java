/*
 * Shows the change history of a supplementary-sign card on mobile, one card row per bill. The "id"
 * and "pkId" parameters choose a starting wtpm_supsignpc record, and getBillHistory follows its
 * "parent" links back to the record whose parent is 0. It collects the change bills newest first
 * into a list and returns that root record as the original. setCardEntry then writes the change
 * rows with descending numbers, followed by one row for the original, and setValue formats each
 * row.
 */
package kd.wtc.wtpm.formplugin.sign.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.enums.bill.BillApplyTypeEnum;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.business.signcard.SupSignChangeService;

/**
 * description: 补签卡历史变更记录列表页界面插件
 *
 */
public final class MobileSupHisPlugin extends AbstractMobFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);
        MobileFormShowParameter formShowParameter = (MobileFormShowParameter) evt.getFormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("变更历史", "MobileSupHisPlugin_0", "wtc-wtpm-formplugin"));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取传递的id与pkId
        long pkId = 0L;
        Object pkIdObject = this.getView().getFormShowParameter().getCustomParam("pkId");
        if (pkIdObject != null){
            // The value is parsed from its string form, so a non-numeric value throws
            // NumberFormatException.
            pkId = Long.parseLong(pkIdObject.toString());
        }
        String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        // 存放变更记录
        List<DynamicObject> list = new ArrayList<>(2);
        // 根据id获取信息,id为空则根据pkid获取信息
        DynamicObject sourceDy = getBillHistory(id, pkId,list);
        // A null result (nothing found or a broken chain) leaves the entry without rows.
        if (sourceDy != null){
            setCardEntry(sourceDy,list);
        }
    }

    /**
     * 设置下面卡片分录
     * @param sourceDy 作为原单使用
     * @param billHistoryList 构建处理的变更单
     */
    private void setCardEntry(DynamicObject sourceDy,List<DynamicObject> billHistoryList) {
        for (int i = 0; i < billHistoryList.size(); i++) {
            // 变更序号倒序
            int changeCount = billHistoryList.size() - i;
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            setValue(ResManager.loadKDString("“第{0}次变更”","MobileSupHisPlugin_1",
                    "wtc-wtpm-formplugin", changeCount),billHistoryList.get(i),rowIndex);
        }
        // 添加原单
        int rowIndex = this.getModel().createNewEntryRow("entryentity");
        // The original bill is always the last row, after all the changes.
        setValue(ResManager.loadKDString("【原单】", "MobileSupHisPlugin_2","wtc-wtpm-formplugin"), sourceDy, rowIndex);
    }

    /**
     * 设置值
     * @param changeNum 变更标题如：第一次变更
     * @param dy 补签卡变更单
     */
    private void setValue(String changeNum, DynamicObject dy,int rowIndex){
        // 第几次变更
        this.getModel().setValue("changenum",changeNum,rowIndex);
        // 变更标题，申请人 + 变更 / + 为他人申请
        String applyType = dy.getString("applytyperadio");
        boolean isChange = dy.getBoolean("ischange");
        // The "变更" fragment is added only when the record's ischange flag is set.
        String oriOrChangeStr = isChange? ResManager.loadKDString("变更", "MobileSupHisPlugin_3","wtc-wtpm-formplugin")
                : "";
        // The "为他人申请" fragment is added only when applytyperadio equals the OTHER code.
        String applyTypeOther = BillApplyTypeEnum.OTHER.getCode().equals(applyType)? ResManager.loadKDString("为他人申请", "MobileSupHisPlugin_4","wtc-wtpm-formplugin")
                : "";
        this.getModel().setValue("changetitle", SupSignChangeService.getInstance().supName(dy.getString("attfilebasef7.textname"),
                applyTypeOther,oriOrChangeStr),rowIndex);
        // 单据编号
        String billNo = dy.getString("billno");
        this.getModel().setValue("billno",billNo,rowIndex);
        // 申请日期
        String applydate = WTCDateUtils.date2Str(dy.getDate("submitdate"),"yyyy-MM-dd");
        this.getModel().setValue("submitdate",applydate,rowIndex);
        // 单据状态
        String billStatusName = "";
        String billStatus = dy.getString("billstatus");
        // The display text of the status is looked up in the combo metadata. If the property is
        // not a ComboProp, the row shows an empty string.
        DataEntityPropertyCollection properties = dy.getDataEntityType().getProperties();
        IDataEntityProperty property = properties.get("billstatus");
        if (property instanceof ComboProp) {
            billStatusName = ((ComboProp) property).getItemByName(billStatus);
        }
        this.getModel().setValue("billstatus",billStatusName,rowIndex);
        // 办理人
        String creator = "";
        DynamicObject creatorDy = dy.getDynamicObject("creator");
        // A record without a creator shows an empty handler name.
        if (creatorDy != null){
            creator = creatorDy.getString("name");
        }
        this.getModel().setValue("creator",creator,rowIndex);
        // 办理时间
        String createTime = WTCDateUtils.date2Str(dy.getDate("createtime"),"yyyy-MM-dd");
        this.getModel().setValue("createtime",createTime,rowIndex);
    }

    /**
     * 获取补签信息记录
     * @param id 补签信息id
     */
    private DynamicObject getBillHistory(String id, Long pkId,List<DynamicObject> list){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtpm_supsignpc");
        // When an id is given and that record has a parent, it becomes the newest list entry, the
        // walk continues from that parent and pkId is replaced; without a parent it is the original.
        if (HRStringUtils.isNotEmpty(id)){
            DynamicObject unsavedDy = helper.loadOne(Long.parseLong(id));
            if (unsavedDy == null){
                return null;
            }
            long parentId = unsavedDy.getLong("parent");
            if (parentId == 0L){
                return unsavedDy;
            }else {
                list.add(unsavedDy);
                pkId = parentId;
            }
        }
        // Without an id or a non-zero pkId there is nothing to walk.
        if (pkId == null || pkId == 0l){
            return null;
        }
        DynamicObject startDy = helper.loadOne(pkId);
        if (startDy == null){
            return null;
        }
        long startParentId = startDy.getLong("parent");
        // A start record with no parent is the original itself, so it is returned without being
        // added to the list.
        if (startParentId == 0L){
            return startDy;
        }
        list.add(startDy);
        long originalId = startDy.getLong("originalid");
        // Every record with the same originalid is loaded in one query, and the chain is then
        // followed in memory through recordMap.
        DynamicObject[] allRecords = helper.loadDynamicObjectArray(new QFilter("originalid", "=",originalId).toArray());
        Map<Long, DynamicObject> recordMap = new HashMap<>(allRecords.length);
        for (DynamicObject dy : allRecords) {
            recordMap.put(dy.getLong("id"),dy);
        }
        long parentId = startParentId;
        // Each step moves to the parent record. The record whose own parent is 0 is returned as
        // the original, and every other record is appended. For example, for C3→C2→C1→O starting
        // at C3, the list becomes [C3, C2, C1] and O is returned.
        while (parentId != 0L){
            DynamicObject supDy = recordMap.get(parentId);
            // A parent id that is not in the originalid group stops the walk with null, so no rows
            // are shown.
            if (supDy == null){
                return null;
            }
            parentId = supDy.getLong("parent");
            if (parentId == 0L){
                return supDy;
            }
            list.add(supDy);
        }
        return null;
    }
}
