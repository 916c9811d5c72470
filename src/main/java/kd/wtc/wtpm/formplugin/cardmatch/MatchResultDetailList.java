/*
 * Narrows a match-result detail list to one task and, on the status tabs, to one match status,
 * using the custom params task and tabKey.
 */
package kd.wtc.wtpm.formplugin.cardmatch;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * 匹配结果明细列表：只列出所属任务（task）的档案；成功、失败、未执行页签（tabKey）再按匹配状态筛选，执行档案数页签列出全部
 */
public final class MatchResultDetailList extends HRDataBaseList implements CardMatchConstants {

    /** 页签对应的匹配状态 */
    private static final Map<String, String> TAB_STATUS = ImmutableMapUtil.of("successtab", "success",
            "failtab", "failed", "noruntab", "notrun");

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        QFilter qFilter = new QFilter("taskid", "=", parameter.getCustomParam("task"));
        // A tab key missing from TAB_STATUS, such as runtab or null, adds no status filter, so
        // every row of the task is listed; failtab adds matchstatus = failed.
        String status = TAB_STATUS.get(parameter.getCustomParam("tabKey"));
        if (status != null) {
            qFilter.and(new QFilter("matchstatus", "=", status));
        }
        event.addCustomQFilter(qFilter);
    }
}
