/*
 * Edit-form plugin for a supplementary sign-card application bill. It wires the F7 pickers, gives
 * new bills a default org, and adjusts panels after data binding. It can also prefill entry rows
 * from custom parameters sent by the opener. Rows of "entryentity" hold signdate, suppleworktime
 * (seconds since midnight) and timezone. Both prefill paths (handleExOp for "from_ex" openers,
 * handleGptEnquiry for "HRAIC") write these rows and then clear the dirty flag, so a prefilled
 * bill does not count as user-edited. Field changes, row deletions and finished operations are
 * passed on to SupSignViewHelper and the sign-card services, which hold the view rules.
 */
package kd.wtc.wtpm.formplugin.suppleapply;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.util.WTCOrgUtils;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtpm.business.signcard.SignCardCommonService;
import kd.wtc.wtpm.business.signcard.SupSignChangeService;
import kd.wtc.wtpm.business.signcard.supplyapply.helper.SupSignHisHelper;
import kd.wtc.wtpm.business.signcard.supplyapply.service.SupSignService;
import kd.wtc.wtpm.constants.suppleapply.SupSignKDString;
import kd.wtc.wtpm.formplugin.suppleapply.helper.SupSignViewHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * <p> 补卡申请单编辑插件
 *
 */
public class SupSignBillEdit extends HRCoreBaseBillEdit implements BeforeF7SelectListener {


    protected static final Log LOG = LogFactory.getLog(SupSignBillEdit.class);
    /**
     * Fallback time zone id that getTimeZone returns when the attendance file has a shift date but
     * the history lookup finds no time zone record.
     */
    private static final long DEFAULT_TZ = 320881823238577152L;

    public SupSignBillEdit() {
    }

    /**
     * 注册F7选择监听
     *
     * @param args args
     */
    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        // All three basedata fields share this plugin as their before-F7 listener, and
        // beforeF7Select tells them apart by property name. A new picker needs both a registration
        // here and a branch there.
        BasedataEdit reasonEdit = getControl("applyreason");
        reasonEdit.addBeforeF7SelectListener(this);
        BasedataEdit timezoneEdit = getControl("timezone");
        timezoneEdit.addBeforeF7SelectListener(this);
        BasedataEdit equipment = getControl("equipment");
        equipment.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentPageId = formShowParameter.getParentPageId();
        // getViewNoPlugin gives the opener's view. The instanceof test below also covers the case
        // where there is no parent view.
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);

        // 处理申请组织默认值
        Object org = this.getModel().getValue("org");
        // The org is filled only when it is still empty and the bill was opened from a list. In
        // that case the value comes from the list's default selected org. Opened any other way,
        // the org stays empty.
        if (org == null && parentView instanceof ListView) {
            long defaultSelectOrgIds = WTCOrgUtils.getDefaultSelectOrgIds((ListView) parentView, "org");
            this.getModel().setValue("org", defaultSelectOrgIds);
        }
        SupSignViewHelper.setDefaultApplicant(this.getView());
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        LOG.info("SupSignBillEdit.afterBindData.start");
        super.afterBindData(eventObject);
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // An existing bill gets its attendance policy, its hidden count limit, and its id cached
        // under "billid" as a string. A new bill only hides the count panel, because it has no
        // history to count yet.
        if (billShowParameter.getBillStatus() != BillOperationStatus.ADDNEW) {
            SupSignViewHelper.setAttPolicy(this.getView());
            SupSignViewHelper.showMultipleCountLimit(this.getView(), false);
            this.getPageCache().put("billid", String.valueOf(this.getModel().getDataEntity().getLong("id")));
        } else {
            //新增单据控制总次数和待审申请次数不可见
            this.getView().setVisible(Boolean.FALSE, new String[]{"supsigncountpanel"});
        }

        //附件默认折叠
        AttachmentPanel attachmentpanel = getView().getControl("attachmentpanel");
        // A null or empty attachment list counts as 0, and only then is the attachment content
        // panel collapsed.
        int attachmentCount = CollectionUtils.isEmpty(attachmentpanel.getAttachmentData()) ? 0 : attachmentpanel.getAttachmentData().size();
        if (attachmentCount == 0) {
            Container attchmentcontentpanel = this.getView().getControl("attchmentcontentpanel");
            attchmentcontentpanel.setCollapse(true);
        }

        SignCardCommonService.setAccessTagMustInput(this.getView());
        //设置补录日期是否可选未来
        boolean allowSignFuture = SupSignService.isAllowSignFuture();
        // When future sign dates are not allowed, the service caps the max date of signdate.
        // Otherwise the date picker has no upper bound set here.
        if (!allowSignFuture) {
            SupSignService.setDateEditMaxDate(this.getView(), new String[]{"signdate"});
        }
        LOG.info("SupSignBillEdit.afterBindData.end");
    }

    /**
     * Acts only when the form was opened with optype "from_ex". The "punchcardpoint" parameter is
     * a comma-separated list of points. Each point is either "yyyy-MM-dd HH:mm" or a bare time,
     * and each becomes one entry row.
     */
    protected void handleExOp() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object opTypeFrom = formShowParameter.getCustomParam("optype");
        if (!"from_ex".equals(opTypeFrom)) {
            return;
        }

        String punchCardPoint = (String) formShowParameter.getCustomParam("punchcardpoint");
        String shiftDateStr = (String) formShowParameter.getCustomParam("shiftdate");
        Date shiftDate = null;
        // If shiftdate fails to parse, the error is only logged and shiftDate stays null.
        // getTimeZone then returns 0 for every row.
        try {
            if (HRStringUtils.isNotEmpty(shiftDateStr)) {
                shiftDate = WTCDateUtils.parseDate(shiftDateStr, "yyyy-MM-dd");
            }
        } catch (ParseException ex) {
            SupSignBillEdit.LOG.info("SupSignBillEdit handleExOp parseDate exception:{}", ex.getMessage());
        }
        // The time zone is resolved once per call and shared by every generated row.
        long tzId = this.getTimeZone(shiftDate);
        TableValueSetter tableValueSetter = new TableValueSetter(new String[]{"signdate", "suppleworktime", "timezone"});

        // 例外操作补卡
        if (HRStringUtils.isNotEmpty(punchCardPoint)) {
            String[] punchCardPointSplit = punchCardPoint.split(",");

            // A point that fails to parse ends the loop. Rows added before it are kept, and the
            // points after it are dropped.
            try {
                for (String cardPoint : punchCardPointSplit) {
                    this.fillSupSignInfoEntry(tableValueSetter, cardPoint, tzId);
                }
            } catch (Exception exception) {
                SupSignBillEdit.LOG.info("SupSignBillEdit handleExOp parseDate exception:{}", exception.getMessage());
            }
        }

        // Existing rows are replaced only when at least one point produced a row. Otherwise the
        // entry is left as it was.
        if (tableValueSetter.getCount() > 0) {
            this.getModel().deleteEntryData("entryentity");
            AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) this.getView().getModel();

            // The entry is empty after deleteEntryData, so the new row's index equals the loop
            // index. Each field is then copied by name from the setter's row at that same index.
            for (int index = 0; index < tableValueSetter.getCount(); ++index) {
                abstractFormDataModel.createNewEntryRow("entryentity");
                List<String> fields = tableValueSetter.getFields();
                for (String field : fields) {
                    abstractFormDataModel.setValue(field, tableValueSetter.get(field, index), index);
                }
            }

            this.getView().updateView("entryentity");
            // Clearing the changed flag keeps the prefilled rows from counting as unsaved edits
            // when the user closes the form.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Length tells the two formats apart. "08:30" has 5 characters, so it takes the time-only
     * branch and gives 30600 seconds with a null signdate. A full "yyyy-MM-dd HH:mm" value is 16
     * characters and also yields a date. The value order must match the setter's field order:
     * signdate, suppleworktime, timezone.
     */
    private void fillSupSignInfoEntry(TableValueSetter tableValueSetter, String cardPoint, long tzId) {
        if (HRStringUtils.isNotEmpty(cardPoint)) {
            if (cardPoint.length() > 8) {
                LocalDateTime localDateTime = LocalDateTime.parse(cardPoint, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
                LocalDate localDate = localDateTime.toLocalDate();
                LocalTime localTime = localDateTime.toLocalTime();
                tableValueSetter.addRow(new Object[]{WTCDateUtils.toDate(localDate), localTime.toSecondOfDay(), tzId});
            } else {
                int suppleWorkTime = LocalTime.parse(cardPoint).toSecondOfDay();
                tableValueSetter.addRow(new Object[]{null, suppleWorkTime, tzId});
            }
        }
    }

    /**
     * Returns 0 when shiftDate or attfile is missing. Returns DEFAULT_TZ when the history has no
     * record. Otherwise it returns the id of the "tz" object in the history record valid on the
     * shift date.
     */
    private long getTimeZone(Date shiftDate) {
        long tzId = 0;
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject attFile = dataEntity.getDynamicObject("attfile");
        if (shiftDate != null && attFile != null) {
            long attFileBoId = attFile.getLong("id");
            DynamicObject timeZoneDy = SupSignHisHelper.getTimeZoneHis(attFileBoId, shiftDate);
            tzId = DEFAULT_TZ;
            if (timeZoneDy != null) {
                DynamicObject tz = timeZoneDy.getDynamicObject("tz");
                tzId = tz.getLong("id");
            }
        }

        return tzId;
    }

    /**
     * Acts only when sourceKey is "HRAIC". It reads the date from "supdate" (yyyy-MM-dd), the time
     * from "suptime" (HH:mm), and the reason id, remark ("remarlk"), accesstag and pointtag, then
     * writes them into row 0 and the header.
     */
    protected void handleGptEnquiry() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String sourceKey = (String) formShowParameter.getCustomParam("sourceKey");
        // sourceKey 来源于GPT时处理数据
        if (Objects.equals(sourceKey, "HRAIC")) {

            // 获取前端参数，并处理 自动赋值
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            Date signDate = null;

            String abnormalDateStr = (String) customParams.get("supdate");
            String shouldCardTime = (String) customParams.get("suptime");
            String applyReasonIdStr = (String) customParams.get("applyreason");
            String remark = (String) customParams.get("remarlk");
            String accessTag = (String) customParams.get("accesstag");
            String pointTag = (String) customParams.get("pointtag");

            // -1 marks "no time given" and is written to suppleworktime as it is. For example,
            // "09:15" would instead give 33300.
            int suppleWorkTime = -1;
            long defaultReasonId = 0;

            // Any failure in this block is only logged. Values already computed are kept, and the
            // rest keep their starting values: null date, -1 time, reason 0.
            try {
                if (!HRStringUtils.isEmpty(abnormalDateStr)) {
                    signDate = WTCDateUtils.str2Date(abnormalDateStr, "yyyy-MM-dd");
                }
                if (!HRStringUtils.isEmpty(shouldCardTime)) {
                    LocalTime localTime = LocalTime.parse(shouldCardTime, DateTimeFormatter.ofPattern("HH:mm"));
                    suppleWorkTime = localTime.toSecondOfDay();
                }
                // The time zone default is set on row 0 only when the bill already has an
                // attendance file.
                long attFileBo = getModel().getDataEntity(true).getLong("attfile.id");
                if (attFileBo != 0) {
                    SupSignViewHelper.setTimeZoneDefaultValue(this.getView(), 0, signDate, attFileBo);
                }
                if (NumberUtils.isCreatable(applyReasonIdStr)) {
                    defaultReasonId = Long.parseLong(applyReasonIdStr);
                }
                // A reason that is non-numeric, absent or 0 falls back to the helper's default
                // reason for this view.
                if (defaultReasonId == 0) {
                    defaultReasonId = SupSignViewHelper.getCusDefaultReason(this.getView());
                }
            } catch (Exception ex) {
                LOG.warn("从GPT带入数据异常，异常信息：", ex);
            }

            // 设置对应字段值
            IDataModel model = this.getView().getModel();

            int entryRowCount = model.getEntryRowCount("entryentity");
            // Row 0 must exist before the index-based setValue calls below.
            if (entryRowCount == 0) {
                model.createNewEntryRow("entryentity");
            }
            int index = 0;
            model.beginInit();
            // accesstag is written only when it is exactly "off" or "on". Any other value leaves
            // the field as it was.
            if (StringUtils.equalsAny(accessTag, "off", "on")) {
                model.setValue("accesstag", accessTag, index);
            }
            model.setValue("suppleworktime", suppleWorkTime, index);
            model.setValue("pointtag", pointTag, index);
            model.endInit();
            // signdate and applyreason are set after endInit, so they pass through propertyChanged
            // and run its signdate and applyreason branches. The values set inside the init block
            // do not need those handlers.
            model.setValue("signdate", signDate, index);
            model.setValue("applyreason", defaultReasonId, index);
            // remark is a header field, so it is set without a row index.
            model.setValue("remark", remark);

            model.setDataChanged(false);
            this.getView().updateView("entryentity");
        }
    }

    /**
     * F7选择前监听
     *
     * @param beforeF7SelectEvent beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // applyreason filtering is left to the helper. timezone and equipment are only forced to
        // single selection.
        String propName = beforeF7SelectEvent.getProperty().getName();
        if ("applyreason".equals(propName)) {
            SupSignViewHelper.reasonBeforeF7Select(beforeF7SelectEvent, this.getView());
        } else if ("timezone".equals(propName) || "equipment".equals(propName)) {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setMultiSelect(false);
        }
    }

    /**
     * 字段属性监听
     *
     * @param propertyChangedArgs propertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        String propKey = propertyChangedArgs.getProperty().getName();

        // Events with a null or empty change set are ignored. The rest of the method can then
        // safely read getChangeSet()[0].
        if (propertyChangedArgs.getChangeSet() == null || propertyChangedArgs.getChangeSet().length <= 0) {
            return;
        }

        switch (propKey) {
            case "employee":
                SupSignViewHelper.switchPerson(this.getView());
                break;
            case "attfilebasef7":
                // The attendance file is checked only when a value is picked. Clearing the field
                // skips the plan check.
                if (propertyChangedArgs.getChangeSet()[0].getNewValue() != null) {
                    SupSignViewHelper.setApplicant(getModel(), (DynamicObject) propertyChangedArgs.getChangeSet()[0].getNewValue());
                    attFilePropertyChanged();
                }
                break;
            case "applyreason":
                SupSignViewHelper.reasonPropertyChanged(propertyChangedArgs, this.getView());
                break;
            case "signdate":
                // Entry row ids are set on the data entity before the helper reacts to the new
                // date.
                BillCommonService.getInstance().setModelId(getModel().getDataEntity(), true, "entryentity");
                SupSignViewHelper.signDatePropertyChanged(propertyChangedArgs, this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs args) {
        EntryProp entryProp = args.getEntryProp();
        if (entryProp != null) {
            String name = entryProp.getName();
            if ("entryentity".equals(name)) {
                // Deletion is cancelled when it would remove every row. With 3 rows, deleting 3 is
                // refused with the mustOne tip, while deleting 2 goes ahead, so the entry always
                // keeps at least one row.
                int length = args.getRowIndexs().length;
                EntryGrid entryGrid = this.getControl("entryentity");
                DynamicObject[] dataEntities = entryGrid.getEntryData().getDataEntitys();
                if (length == dataEntities.length) {
                    this.getView().showTipNotification(SupSignKDString.mustOne());
                    args.setCancel(true);
                }
            }
        }

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        EntryProp entryProp = args.getEntryProp();
        if (entryProp != null) {
            String name = entryProp.getName();
            if ("entryentity".equals(name)) {
                // Policy and count limit are recomputed from the remaining rows, with the count
                // limit shown.
                SupSignViewHelper.setAttPolicy(this.getView());
                SupSignViewHelper.showMultipleCountLimit(this.getView(), true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A missing or failed result changes nothing, including the count panel's visibility.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        if ("change".equals(operateKey)) {
            DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
            long id = dataEntity.getLong("id");
            // Opens the change page for this bill, passing this plugin as the last argument,
            // whereas the list plugin passes null.
            SupSignChangeService.getInstance().openNewChange(id, getView(), this);
        }

        // The count limit stays visible only after save. Submit and every other successful
        // operation hide it.
        if ("submit".equals(operateKey)) {
            // 提交则隐藏待审批和总申请次数
            SupSignViewHelper.showMultipleCountLimit(this.getView(), false);
        } else if ("save".equals(operateKey)) {
            SupSignViewHelper.showMultipleCountLimit(this.getView(), true);
        } else {
            //其他操作隐藏待审批和总申请次数
            SupSignViewHelper.showMultipleCountLimit(this.getView(), false);
        }
    }

    /**
     * 考勤人员属性改变时，校验考勤档案是否有方案
     *
     * @return boolean
     */
    protected boolean attFilePropertyChanged() {
        // Returns true when no attendance file is set (id 0) or when the file has plan history.
        // Returns false and shows the noPlan tip when the history map is empty. In both of those
        // non-zero cases the count panel is hidden first.
        IFormView view = this.getView();
        IDataModel model = view.getModel();

        long attFileBoId = SignCardCommonService.getObjectId(model.getDataEntity(), "attfile");
        if (attFileBoId == 0) {
            return true;
        }
        LOG.info("SupSignViewHelper.attFilePropertyChanged.attFileBoId={}", attFileBoId);

        //查询考勤档案的方案历史
        Map<Long, List<DynamicObject>> planIdListMap = SupSignHisHelper.getAttFilePlanHis(Lists.newArrayList(attFileBoId));

        LOG.info("SupSignViewHelper.attFilePropertyChanged.planIdListMap.size={}", planIdListMap.size());
        this.getView().setVisible(Boolean.FALSE, new String[]{"supsigncountpanel"});

        // setNoPersonStyle receives false for a file without plans and true otherwise. It is empty
        // here, so any styling comes only from an override.
        if (CollectionUtils.isEmpty(planIdListMap)) {
            setNoPersonStyle(false);
            view.showTipNotification(SupSignKDString.noPlan());
            return false;
        }
        setNoPersonStyle(true);
        return true;
    }

    /**
     * 设置不同样式
     *
     * @param havePerson boolean
     */
    protected void setNoPersonStyle(boolean havePerson) {

    }

}
