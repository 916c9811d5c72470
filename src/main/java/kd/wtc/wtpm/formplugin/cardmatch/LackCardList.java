/*
 * Customizes the lack-card bill list. It swaps in a list data provider that re-sorts each fetched
 * page and adds the shift date and lack point columns. It sets the date-type common filter to
 * default to workdays. After a "batchapply" operation, it opens the batch supplementary-sign bill
 * for the selected lack-card records that still exist. The provider's getListFields and getData
 * work as a pair: the comparator in getData reads the two fields that getListFields adds to the
 * fetched columns.
 */
package kd.wtc.wtpm.formplugin.cardmatch;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.wtc.wtbs.business.util.WtbsBusinessUtils;
import kd.wtc.wtbs.common.enums.DateAttribute;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtpm.constants.sign.CardMatchConstants;

/**
 * @Description 缺卡单列表
 */
public final class LackCardList extends HRCoreBaseBillList implements CardMatchConstants {

    /**
     * Sort key used in place of an empty lack point, so rows without one order before any row that
     * has a real lack point time.
     */
    private static final Date MIN_DATE = WTCDateUtils.str2Date("1900-01-01", "yyyy-MM-dd");


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The anonymous provider replaces the default one for this list, so its field list and
        // sort apply to every page the list loads.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                final DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page is returned unchanged because there is nothing to sort.
                if (rows.isEmpty()) {
                    return rows;
                }
                // 按班次日期倒序，再按档案、缺卡点排序；缺卡点为空时排在最前
                rows.sort(Comparator.comparing(
                    (Function<DynamicObject, Date>)
                        dyn -> dyn.getDate("shiftdate")).reversed()
                    .thenComparingLong(dyn -> dyn.getLong("attfilebo_id"))
                    .thenComparing(dyn -> null != dyn.getDate("lackpoint") ? dyn.getDate("lackpoint") : MIN_DATE));
                // The sort only reorders the rows of this page (start to start+limit), not the
                // whole result set. Example: rows (shift 03-02, file 7, no point), (03-01, file 5,
                // 18:00) and (03-02, file 7, 08:00) come out as 03-02/7/no point, then
                // 03-02/7/08:00, then 03-01/5/18:00. The later shift date comes first, then the
                // lower file id, then the empty point mapped to 1900-01-01 ahead of 08:00.
                return rows;
            }

            @Override
            public List<ListField> getListFields() {
                // Appends shiftdate and lackpoint to the fetched fields so the rows returned by
                // getData carry the values the comparator reads. Both fields are bound to this
                // provider's entity type.
                List<ListField> listFields = super.getListFields();
                final ListField shiftDateField = new ListField("shiftdate");
                shiftDateField.setFieldName("shiftdate");
                shiftDateField.setEntityName(this.getEntityType().getName());
                listFields.add(shiftDateField);

                final ListField lackPointField = new ListField("lackpoint");
                lackPointField.setFieldName("lackpoint");
                lackPointField.setEntityName(this.getEntityType().getName());
                listFields.add(lackPointField);
                return listFields;
            }
        });
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        for (FilterColumn commonFilterColumn : args.getCommonFilterColumns()) {
            // Only the common filter on the date type's date property gets a default. The WORKDAY
            // id is passed as a string because setDefaultValue receives it in that form here.
            if (commonFilterColumn.getFieldName().equals("datetype.dateproperty.name")) {
                commonFilterColumn.setDefaultValue(String.valueOf(DateAttribute.WORKDAY.getId()));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // When no row is selected, nothing happens for any operation, including a batchapply on an
        // empty selection.
        if (CollectionUtils.isEmpty(selectedRows)){
            return;

        }
        if (StringUtils.equals("batchapply", operateKey)) {
            // Primary keys are cast to Long, so this relies on the list rows having Long keys.
            List<Long> ids = selectedRows.stream().map(row -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toList());
            HRBaseServiceHelper lackCardHelper = new HRBaseServiceHelper("wtpm_lackcard");
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", ids)};
            // The selected ids are re-queried from wtpm_lackcard, so only records still found are
            // passed on. If none are found, the user is asked to refresh and no form opens.
            DynamicObject[] lackDys = lackCardHelper.queryOriginalArray("id", qFilters);
            if (lackDys.length < 1) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                    "缺卡数据不存在，请重新刷新列表。",
                    "LackCardList_1", "wtc-wtpm-formplugin"));
                return;
            }
            final List<Long> finalIds = Arrays.asList(lackDys).stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
            BillShowParameter parameter = new BillShowParameter();
            parameter.getOpenStyle().setShowType(
                ShowType.MainNewTabPage);
            parameter.setFormId("wtpm_supsignbatch");
            parameter.setCustomParam("from", "lackcardlist");
            parameter.setCustomParam("ids", finalIds);
            // Appending a freshly generated id to the current page id gives each opened batch form
            // a distinct page id, even when batchapply is run again from the same list.
            parameter.setPageId(this.getView().getPageId() + ID.genStringId());
            parameter.setBillStatus(BillOperationStatus.ADDNEW);
            parameter.setHasRight(false);
            WtbsBusinessUtils.openTargetFormView(this.getView(), parameter, "wtam");
            // The list is refreshed right after the batch form is opened, without waiting for that
            // form to close.
            this.getView().invokeOperation("refresh");
        }
    }
}
