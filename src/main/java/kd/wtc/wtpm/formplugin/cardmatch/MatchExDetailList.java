/*
 * Restricts the match-exception detail list to one match task and one attendance file, both read
 * from the custom parameters the list was opened with.
 */
package kd.wtc.wtpm.formplugin.cardmatch;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * @Description 匹配异常明细列表
 */
public final class MatchExDetailList extends HRDataBaseList implements CardMatchConstants {

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        final Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        final Long attFileId = (Long)this.getView().getFormShowParameter().getCustomParam("attFile");
        // Without a taskId, only the inherited filters apply and the list is not narrowed.
        if (taskId == null ) {
            return;
        }
        QFilter qFilter = new QFilter("taskid", "=", taskId);
        qFilter.and("attfileid.id", "=", attFileId);
        event.addCustomQFilter(qFilter);

    }
}
