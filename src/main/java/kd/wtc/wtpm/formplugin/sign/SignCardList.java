/*
 * Drives the sign-card list. It narrows the query by the date range and attendance-file BO ids
 * passed in the "param" custom parameter, and shows a label on modified rows. It runs the invalid,
 * effect and access operations in two passes. On the first pass afterDoOperation opens a modal
 * dialog; when that dialog closes, closedCallBack stores a marker in the page cache and invokes
 * the same operation again with the dialog's data. The second pass of afterDoOperation finds the
 * marker, removes it and stops, so the dialog does not reopen. Clicking a modified-type value
 * opens that card's note history.
 */
package kd.wtc.wtpm.formplugin.sign;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.wtpd.common.constants.SignCardConstants;
import kd.wtc.wtpm.common.sign.constants.SignCardKDString;

public final class SignCardList extends HRDataBaseList implements SignCardConstants {

    private static final Log LOG = LogFactory.getLog(SignCardList.class);

    /**
     * Adds the optional date range first, then rewrites every filter on signpointshort to query
     * signpoint, and finally restricts rows to the given attendance-file BO ids. Because the date
     * filter is added before the rewrite, it is renamed as well.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        List<QFilter> qFilters = event.getQFilters();
        //日期的过滤
        Map<String, Object> param = (Map)this.getView().getFormShowParameter().getCustomParam("param");
        if (!HRMapUtils.isEmpty(param)) {
            // The dates arrive in an untyped map, so each value is turned into text and parsed
            // back to a Date by fastjson. A missing key becomes the text "null", and the range is
            // added only when both values end up as non-null dates.
            Date startDate = JSONObject.parseObject(String.valueOf(param.get("startdate")), Date.class);
            Date endDate = JSONObject.parseObject(String.valueOf(param.get("enddate")), Date.class);
            if (null != startDate && null != endDate) {
                // Both bounds are inclusive. The upper bound sits in a nested filter joined with
                // and, which is why the loop below also renames the first nest of a matching
                // filter.
                qFilters.add(new QFilter("signpointshort", ">=", startDate).and(new QFilter("signpointshort", "<=", endDate)));
            }
        }
        // For a top-level filter on signpointshort, its own property and that of its first nested
        // filter are switched to signpoint. Any further nests are left to the inner loop, which
        // renames only those that still name signpointshort.
        for (QFilter qFilter : qFilters) {
            if (HRStringUtils.equalsIgnoreCase("signpointshort", qFilter.getProperty())) {
                qFilter.__setProperty("signpoint");
                List<QFilter.QFilterNest> qFilterNest = qFilter.getNests(true);
                if(!CollectionUtils.isEmpty(qFilterNest)) {
                    QFilter.QFilterNest nest = qFilterNest.get(0);
                    QFilter qf = nest.getFilter();
                    qf.__setProperty("signpoint");
                }
            }
            // Nested filters are scanned whether or not the parent matched. A signpointshort
            // condition combined under some other field is therefore renamed too, together with
            // the first nest of that condition.
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            if(nests == null || nests.isEmpty()){
                continue;
            }
            for (QFilter.QFilterNest qFilterNest : nests) {
                QFilter qf = qFilterNest.getFilter();
                if (HRStringUtils.equalsIgnoreCase("signpointshort", qf.getProperty())) {
                    qf.__setProperty("signpoint");
                    List<QFilter.QFilterNest> subFilterNest = qf.getNests(true);
                    if(CollectionUtils.isEmpty(subFilterNest)) {
                        continue;
                    }
                    QFilter.QFilterNest nest = subFilterNest.get(0);
                    QFilter filter = nest.getFilter();
                    filter.__setProperty("signpoint");
                }
            }
        }
        if (HRMapUtils.isEmpty(param)) {
            return;
        }
        // The list is read with an unchecked cast. When it is missing or empty, no file
        // restriction is added and every card passing the other filters is listed.
        List<Long> attFileBoIdList = (List<Long>) param.get("attFileBoIdList");
        if (HRCollUtil.isEmpty(attFileBoIdList)) {
            return;
        }
        //考勤档案BO
        QFilter qFilter = new QFilter("attfile.boid", "in", attFileBoIdList);
        // Limits rows to cards whose attendance file has one of the given BO ids.
        event.getQFilters().add(qFilter);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default data provider so that modifytype is always loaded and is displayed as
        // a fixed label instead of its stored value.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if(rows.isEmpty()){
                    return rows;
                }
                // Any row with a non-empty modifytype gets the localized history-record text in
                // place of its value. This text is the value that billListHyperLinkClick reacts
                // to. Rows with an empty modifytype keep their empty value.
                rows.forEach(row -> {
                    if (HRStringUtils.isNotEmpty(row.getString("modifytype"))) {
                        row.set("modifytype", ResManager.loadKDString("历史记录", "SignCardList_3", "wtc-wtpm-formplugin", new Object[0]));
                    }
                });
                return rows;
            }

            @Override
            public List<ListField> getListFields() {
                // modifytype is appended to the loaded fields, bound to the list's own entity, so
                // that the rows returned by getData carry it for the replacement above.
                List<ListField> listFields = super.getListFields();
                ListField field = new ListField("modifytype");
                field.setFieldName("modifytype");
                field.setEntityName(getEntityType().getName());
                listFields.add(field);
                return listFields;
            }
        });
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> param = (Map)this.getView().getFormShowParameter().getCustomParam("param");
        // Only when the list was opened with attendance-file BO ids are the organisation, sign
        // point date and affiliated admin org columns dropped from the common filter, and status
        // given the default "1". Without ids the default filter panel stays unchanged.
        if (HRMapUtils.isEmpty(param)) {
            return;
        }
        List<Long> attFileBoIdList = (List<Long>) param.get("attFileBoIdList");
        if (HRCollUtil.isEmpty(attFileBoIdList)) {
            return;
        }
        args.getCommonFilterColumns().removeIf(item -> "org.name".equalsIgnoreCase(item.getFieldName())
                || "signpointshort".equalsIgnoreCase(item.getFieldName())
                || "attfile.affiliateadminorg.name".equalsIgnoreCase(item.getFieldName()));
        // 修改表头中状态字段的默认值
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            String fieldName = filterColumn.getFieldName();
            if ("status".equals(fieldName)) {
                filterColumn.setDefaultValue("1");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Nothing happens without a selected row. The primary keys of the selected rows are cast
        // to Long and collected into a set, so duplicates collapse.
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }
        Set<Long> ids = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toSet());
        switch (opKey) {
            case "invalid":
                // A marker here means this call is the second pass started from closedCallBack
                // after the note dialog. The marker is removed and the method stops, so the dialog
                // is not shown again; without the marker the note dialog opens.
                if (WTCStringUtils.isNotEmpty(this.getPageCache().get("invalid"))) {
                    this.getPageCache().remove("invalid");
                    return;
                }
                invalidSignCard();
                break;
            case "effect":
                // Same two-pass guard as invalid. Only the first pass runs the attendance-file
                // check and opens the note dialog.
                if (WTCStringUtils.isNotEmpty(this.getPageCache().get("effect"))) {
                    this.getPageCache().remove("effect");
                    return;
                }
                effectSignCard(ids);
                break;
            case "access":
                // Same two-pass guard; the first pass opens the access dialog with the selected
                // ids.
                if (WTCStringUtils.isNotEmpty(this.getPageCache().get("access"))) {
                    this.getPageCache().remove("access");
                    return;
                }
                updateAccessTag(ids);
                break;
            default:
                break;
        }
    }


    /**
     * 更新接入标记
     */
    private void updateAccessTag(Set<Long> ids) {
        // Opens the access dialog modally in edit mode and hands it the selected ids as a list.
        // Its result comes back to closedCallBack under accessback, as a map keyed by card id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("wtpm_signcardaccess");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "accessback"));
        formShowParameter.setCustomParam("ids", new ArrayList<>(ids));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 签卡生效
     */
    private void effectSignCard(Set<Long> ids) {
        // Looks up the attendance files of the selected cards before asking for a note. The effect
        // is blocked only when exactly one card is selected and at least one of its files has
        // usable status "-1". With two or more cards selected, the note dialog opens regardless of
        // the lookup.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtpm_signcard");
        DynamicObject[] signCardDys = hrBaseServiceHelper.query("id,attfilebo.id", new QFilter[]{new QFilter("id", "in", ids)});
        Set<Long> attFileBoIds = Arrays.stream(signCardDys).map(dy -> dy.getLong("attfilebo.id")).collect(Collectors.toSet());
        AttFileQueryParam queryParam = new AttFileQueryParam();
        // The lookup skips the permission check, loads only name and clears the attendance-status
        // condition, so only the BO ids and the usable status narrow it.
        queryParam.setAuthCheck(Boolean.FALSE);
        queryParam.setProperties("name");
        queryParam.setSetBoIds(attFileBoIds);
        queryParam.setAttStatus(null);
        Set<String> status = new HashSet<>(2);
        status.add("-1");
        queryParam.setUsableStatus(status);
        List<DynamicObject> attFileList = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
        if (HRCollUtil.isNotEmpty(attFileList) && ids.size() == 1) {
            this.getView().showErrorNotification(SignCardKDString.attFileHasInvalid());
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("wtpm_signcardnote");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "effectback"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开备注对话框
     */
    private void invalidSignCard() {
        // Opens the same note dialog as effect. The callback id, invalidback instead of
        // effectback, is what tells closedCallBack which operation to run again.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("wtpm_signcardnote");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "invalidback"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        OperateOption option = OperateOption.create();
        if (event.getReturnData() == null) {
            return;
        }
        Map<String, String> returnData;

        Map<Long, Map<String, String>> returnDataMap;
        switch (actionId) {
            case "invalidback":
                returnData = (Map<String, String>) event.getReturnData();
                // The note dialog turns a blank note into a single space, so a confirmed dialog
                // always passes this check.
                if (null == returnData || null == returnData.get("note")) {
                    return;
                }
                option.setVariableValue("note", returnData.get("note"));
                this.getPageCache().put("invalid", "invalidback");
                OperationResult result = this.getView().invokeOperation("invalid", option);
                refresh(result.isSuccess());
                break;
            case "effectback":
                returnData = (Map<String, String>) event.getReturnData();
                if (null == returnData || null == returnData.get("note")) {
                    return;
                }
                option.setVariableValue("note", returnData.get("note"));
                this.getPageCache().put("effect", "effectback");
                OperationResult effectResult = this.getView().invokeOperation("effect", option);
                refresh(effectResult.isSuccess());
                break;
            case "accessback":
                returnDataMap = (Map<Long, Map<String, String>>) event.getReturnData();
                if (HRMapUtils.isEmpty(returnDataMap)) {
                    return;
                }
                // The per-id map is serialized to JSON and passed as the returndata variable of
                // the access operation.
                option.setVariableValue("returndata", JSONObject.toJSONString(returnDataMap));
                this.getPageCache().put("access", "accessback");
                OperationResult accessResult = this.getView().invokeOperation("access", option);
                refresh(accessResult.isSuccess());
                break;
            default:
                break;
        }
    }


    /**
     * Only a successful result shows the success notice and reloads the list through the refresh
     * operation. A failed result shows nothing from here.
     */
    private void refresh(boolean isSuccess) {
        if (isSuccess) {
            this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "SignCardList_1", "wtc-wtpm-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default link handling is cancelled before the parent handler runs. Only the modifytype
        // column opens anything: a modal, borderless list of sign note records sized 800 by 500.
        // It receives the clicked row id as id, which the note list uses to filter by signcardid.
        args.setCancel(true);
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        Long rowId = (Long) clickEvent.getCurrentRow().getPrimaryKeyValue();
        String fieldName = args.getFieldName();
        if (HRStringUtils.equalsIgnoreCase(fieldName, "modifytype")) {
            ListShowParameter parameter = new ListShowParameter();
            StyleCss style = new StyleCss();
            style.setWidth("800");
            style.setHeight("500");
            parameter.getOpenStyle().setInlineStyleCss(style);
            parameter.setCaption(ResManager.loadKDString("原始卡历史记录", "SignCardList_2", "wtc-wtpm-formplugin", new Object[0]));
            parameter.setFormId("wtpm_listborderless");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setBillFormId("wtpm_signnotequery");
            parameter.setCustomParam("id", rowId);
            this.getView().showForm(parameter);
        }
    }
}
