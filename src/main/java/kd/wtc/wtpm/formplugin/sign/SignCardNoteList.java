/*
 * Lists one card's note records. When opened with an id custom parameter, it filters on signcardid
 * and sorts newest first by createtime; otherwise it keeps the default filter.
 */
package kd.wtc.wtpm.formplugin.sign;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 签卡记录查询列表插件
 */
public final class SignCardNoteList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);

        Long signCardId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
        if (signCardId == null) {
            return;
        }
        QFilter qFilter = new QFilter("signcardid", "=", signCardId);
        event.addCustomQFilter(qFilter);
        event.setOrderBy("createtime desc");
    }

}
