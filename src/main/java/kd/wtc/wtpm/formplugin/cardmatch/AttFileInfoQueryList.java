/*
 * Limits an attendance-file list to the ids passed by its opener, adding an "in" filter on id
 * after the base list filter.
 */
package kd.wtc.wtpm.formplugin.cardmatch;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * 考勤档案明细列表：只列出取卡匹配查看明细传入的档案（ids）
 */
public final class AttFileInfoQueryList extends HRDataBaseList implements CardMatchConstants {

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        event.addCustomQFilter(new QFilter("id", "in", this.getView().getFormShowParameter().getCustomParam("ids")));
    }
}
