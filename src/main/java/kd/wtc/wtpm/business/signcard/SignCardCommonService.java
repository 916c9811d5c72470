/*
 * Small helpers shared by the supplementary-sign and sign-card bills. They stamp the submit date,
 * work out the shift date a card belongs to from its point tag, make the in/out flag mandatory
 * when the bill system parameter asks for it, and read the id of a base-data field.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.wtc.wtbs.common.enums.signcard.PointTagEnum;
import kd.wtc.wtbs.common.util.SystemParamQueryUtil;
import kd.wtc.wtbs.common.util.WTCDateUtils;

/**
 * 补签/签卡单据公共服务
 */
public final class SignCardCommonService {

    private SignCardCommonService() {
    }

    /** 提交前记录提交日期 */
    public static void setSubmitDate(DynamicObject[] bills) {
        // One timestamp is taken for the whole array, so bills submitted together share the same
        // submit date.
        Date now = new Date();
        for (DynamicObject bill : bills) {
            bill.set("submitdate", now);
        }
    }

    /**
     * 补签卡归属的班次日期：前一班次的卡归属补签日期前一天，后一班次的卡归属后一天，其余归属补签日期当天
     */
    public static Date getShiftBelongDate(DynamicObject bill, int row) {
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(row);
        Date signDate = entry.getDate("signdate");
        String pointTag = entry.getString("pointtag");
        // Without a date or a tag, the sign date is returned as it is, which may be null.
        if (signDate == null || pointTag == null) {
            return signDate;
        }
        if (pointTag.equals(PointTagEnum.MANUAL_PREVIOUS.getCode()) || pointTag.equals(PointTagEnum.AUTO_PREVIOUS.getCode())) {
            // Manual and automatic tags are treated alike: a previous-shift card signed on day D
            // belongs to D-1, and a next-shift card belongs to D+1.
            return WTCDateUtils.getCustomDate(signDate, -1);
        }
        if (pointTag.equals(PointTagEnum.MANUAL_NEXT.getCode()) || pointTag.equals(PointTagEnum.AUTO_NEXT.getCode())) {
            return WTCDateUtils.getCustomDate(signDate, 1);
        }
        return signDate;
    }

    /** 考勤单据参数要求时，进出标识必录 */
    public static void setAccessTagMustInput(IFormView view) {
        FieldEdit accessTag = view.getControl("accesstag");
        // A form without the accesstag control is skipped.
        if (accessTag != null && SystemParamQueryUtil.getBillSystemParam().isAccessTagMustInput()) {
            accessTag.setMustInput(true);
        }
    }

    /** 基础资料属性的id，未填时为0 */
    public static long getObjectId(DynamicObject obj, String prop) {
        DynamicObject value = obj.getDynamicObject(prop);
        return value == null ? 0L : value.getLong("id");
    }
}
