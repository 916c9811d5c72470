/*
 * Shared helpers for batch supplementary-sign and sign-card bills. They give the current user's
 * data rule on a base-data property, the date range covered by a batch bill's detail rows, and
 * whether a batch bill is the multi-person kind.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 批量申请单（批量补签、签卡申请）公共服务
 */
public final class SignCardBatchService {

    /** 批量单的明细分录及其日期字段 */
    private static final String[][] ENTRY_DATE_FIELDS = {{"entryentitysupinfo", "signdate"}, {"entryentitymultipri", "prisigndate"}};

    private SignCardBatchService() {
    }

    /**
     * 当前用户对实体基础资料属性的数据规则。未给用户配置数据规则时全部放行，因此从不返回null
     *
     * @param prop         基础资料属性
     * @param entityNumber 实体
     * @param appId        应用
     * @return 数据规则过滤条件
     */
    public static QFilter getDataRuleForBdProp(String prop, String entityNumber, String appId) {
        QFilter dataRule = PermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), appId, entityNumber, prop);
        // "id is not null" matches every row, which gives an allow-all filter that callers can put
        // into a filter array without a null check.
        return dataRule == null ? new QFilter("id", "is not null", null) : dataRule;
    }

    /**
     * 批量单明细中最早和最晚的补签日期；没有明细时两者都为null
     */
    public static Tuple<Date, Date> getBatchApplyDateRange(DynamicObject bill) {
        Date start = null;
        Date end = null;
        for (String[] entryDate : ENTRY_DATE_FIELDS) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryDate[0])) {
                Date date = row.getDate(entryDate[1]);
                if (date != null) {
                    // Rows without a date are skipped. Both entries are scanned, so dates D+2, D
                    // and D+5 spread across them give (D, D+5).
                    start = start == null || date.before(start) ? date : start;
                    end = end == null || date.after(end) ? date : end;
                }
            }
        }
        return new Tuple<>(start, end);
    }

    /** 是否一单多人（多私有）补签 */
    public static boolean billIsMulPri(DynamicObject bill) {
        return "1".equals(bill.getString("batchsuptype"));
    }
}
